package com.elnerel.PM;

/**
 * Column lists for queries on the messages table.
 */
public final class DbColumns {
    /** Just the flags column: readers take it as column 0. */
    public static final String[] FLAGS = {"flags"};

    private DbColumns() {
    }
}
