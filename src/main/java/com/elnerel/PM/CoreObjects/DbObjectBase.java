/*
 * An abstract Folder2 built from an AbstractFolder, with null as the second constructor argument.
 */
package com.elnerel.PM.CoreObjects;

abstract
class DbObjectBase extends Folder2 {
	public DbObjectBase(AbstractFolder aFolder) {
		super(aFolder, null);
	}
}
