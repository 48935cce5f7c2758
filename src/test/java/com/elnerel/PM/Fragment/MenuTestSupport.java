package com.elnerel.PM.Fragment;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elnerel.PM.CoreObjects.Account;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;

/**
 * Starts the account list screen and opens its options menu and an account row's actions the way
 * taps do; makes the keys the screens' tests import or serve with.
 */
final class MenuTestSupport {
	private MenuTestSupport() {
	}

	static ActivityController<AccountListFragment.AccountListActivity> startAccountList() {
		ActivityController<AccountListFragment.AccountListActivity> c =
				Robolectric.buildActivity(AccountListFragment.AccountListActivity.class).setup().visible();
		idle();
		return c;
	}

	/** The composer that the activity started, as the next activity it started. */
	static ComposeActivity startedComposer(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor("composer started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(ComposeActivity.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(ComposeActivity.class, next[0]).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the options button in the list's action bar and returns the submenu's list. */
	static ListView openOptionsMenu(AccountListFragment f) {
		View button = f.actionBar.getViewForItem(f.getOptionsMenu().get(0));
		assertNotNull("options button shown in the bar", button);
		assertTrue(button.performClick());
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView();
	}

	static int positionOf(ListView list, int titleRes) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ActionItemBar.BarItem) list.getAdapter().getItem(i)).titleRes == titleRes)
				return i;
		throw new AssertionError("no menu item " + titleRes);
	}

	/** Clicks a row the way the list does when it is tapped. */
	static View clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		idle();
		return row;
	}

	/** The first view of that kind in the tree. */
	static <T extends View> T find(View root, Class<T> kind) {
		if (kind.isInstance(root)) return kind.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T e = find(((ViewGroup) root).getChildAt(i), kind);
				if (e != null) return e;
			}
		return null;
	}

	static View rowView(AccountListFragment list, Account acc) {
		ListView lv = list.getListView();
		int pos = list.entries.indexOf(list.findEntry(acc));
		assertTrue(pos >= 0);
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String title(ActionItemBar.BarItem i) {
		return i.title != null ? i.title.toString() : i.titleRes != 0 ? RuntimeEnvironment.getApplication().getString(i.titleRes) : "";
	}

	/** A shown bar button for the item of that title under root, or null. */
	private static View button(View root, String title) {
		if (root.getTag() instanceof ActionItemBar.BarItem && title.equals(title((ActionItemBar.BarItem) root.getTag())))
			return root.isShown() ? root : null;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = button(((ViewGroup) root).getChildAt(i), title);
				if (v != null) return v;
			}
		return null;
	}

	private static void pickFromPopup(String title) {
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++)
			if (title.equals(title((ActionItemBar.BarItem) menu.getItemAtPosition(i)))) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				idle();
				return;
			}
		fail("no action " + title);
	}

	/**
	 * Long-presses the account's row and picks the actions of those titles (string ids or texts) in
	 * turn: from the bar, else from its overflow, and then from the submenu the previous one opened.
	 */
	static void act(AccountListFragment list, Account acc, Object... titles) {
		ListView lv = list.getListView();
		View row = rowView(list, acc);
		int pos = list.entries.indexOf(list.findEntry(acc));
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
		idle();
		CommandModePopup bar = find(list.getActivity().getWindow().getDecorView(), CommandModePopup.class);
		for (int n = 0; n < titles.length; n++) {
			String t = titles[n] instanceof Integer ? RuntimeEnvironment.getApplication().getString((Integer) titles[n]) : (String) titles[n];
			View b = n == 0 ? button(bar, t) : null;
			if (b != null) {
				assertTrue(b.performClick());
				idle();
				continue;
			}
			if (n == 0) {
				assertTrue(bar.performOverflowClick());
				idle();
			}
			pickFromPopup(t);
		}
	}

	/**
	 * A PKCS12 store (of the providers in force) holding under "key", with the password "pw", an RSA
	 * key and its self-signed certificate for dn with that subject alternative name.
	 */
	static KeyStore selfSigned(String dn, GeneralName altName) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name(dn);
		JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, kp.getPublic());
		cb.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altName));
		Certificate cert = new JcaX509CertificateConverter().getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", kp.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
		return ks;
	}

	/**
	 * Runs the job with BouncyCastle as the first provider, as on Android, whose PKCS12 key store is
	 * BouncyCastle's, which keeps keys under the store's password; the providers are restored after.
	 */
	static void withBouncyCastleFirst(ThrowingRunnable job) throws Throwable {
		Provider bc = Security.getProvider("BC");
		Security.removeProvider("BC");
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		try {
			job.run();
		} finally {
			Security.removeProvider("BC");
			if (bc != null)
				Security.addProvider(bc);
		}
	}
}
