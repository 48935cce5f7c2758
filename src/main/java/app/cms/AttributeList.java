package app.cms;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Lists of CMS attributes. */
public final class AttributeList {
	private AttributeList() {
	}

	/** Attributes (org.bouncycastle.asn1.cms.Attribute) in the order they are added. */
	public static class Entries extends AbstractCollection {
		private final List list = new ArrayList();

		@Override
		public boolean add(Object attribute) {
			return list.add(attribute);
		}

		@Override
		public Iterator iterator() {
			return list.iterator();
		}

		@Override
		public int size() {
			return list.size();
		}
	}
}
