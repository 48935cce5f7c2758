/*
 * Declares a second empty abstract class, also without any members.
 */
package com.elnerel.PM.Fragment;

public abstract class EmptyFragmentStub {
}
