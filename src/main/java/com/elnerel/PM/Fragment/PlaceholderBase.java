/*
 * Abstract class with no fields or methods.
 */
package com.elnerel.PM.Fragment;

public abstract class PlaceholderBase {}
