/*
 * Empty abstract base type for import pages; it declares no members.
 */
package com.elnerel.PM.Fragment;

public abstract class BaseImportPage {
}
