/*
 * Builds the signature_images table SQL: each row holds an image BLOB with its MIME type and
 * content id, keyed by sigId.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

public abstract class SignatureImagesTable {
    static String signatureImagesCreateSql() {
        return "CREATE TABLE signature_images (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, sigId INTEGER, mimeType TEXT, contentId TEXT, data BLOB)";
    }
}
