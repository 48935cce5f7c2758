/*
 * Declares an empty abstract base type with no members.
 */
package com.elnerel.PM.Fragment;

public abstract class FragmentBase2 {}
