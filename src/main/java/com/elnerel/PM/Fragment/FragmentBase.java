/*
 * Declares an empty abstract base type with no members or behaviour of its own.
 */
package com.elnerel.PM.Fragment;

public abstract class FragmentBase {
}
