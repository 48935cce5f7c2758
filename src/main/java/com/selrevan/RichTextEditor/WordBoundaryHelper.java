package com.selrevan.RichTextEditor;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Finds word bounds around a cursor offset. Letter and digit runs follow locale word breaks; other
 * non-whitespace runs count as whole words.
 */
class WordBoundaryHelper {
    private final BreakIterator wordIterator;
    private final String text;
    private final int length;

    WordBoundaryHelper(CharSequence text) {
        wordIterator = BreakIterator.getWordInstance(Locale.getDefault());
        // The text is copied once, so later edits to the source are not seen.
        this.text = text.toString();
        length = this.text.length();
        wordIterator.setText(this.text);
    }

    /**
     * Offset equal to length is allowed, as a cursor after the last character.
     */
    private void checkOffset(int offset) {
        if (offset < 0 || offset > length) {
            throw new IllegalArgumentException("Invalid offset: " + offset + ". Valid range is [0, " + length + "]");
        }
    }

    private boolean isWordCharBefore(int offset) {
        return offset >= 1 && offset <= length && Character.isLetterOrDigit(text.codePointBefore(offset));
    }

    private boolean isWordCharAt(int offset) {
        return offset < length && Character.isLetterOrDigit(text.codePointAt(offset));
    }

    int findWordStart(int offset, boolean continuePreviousWord) {
        checkOffset(offset);

        // Offset is on a word character
        if (isWordCharAt(offset)) {
            if (wordIterator.isBoundary(offset)) {
                return offset;
            } else {
                // preceding returns DONE (-1) when no earlier boundary exists, so the result is
                // clamped to 0.
                return Math.max(0, wordIterator.preceding(offset));
            }
        }

        // Check cases where the word actually starts BEFORE offset
        if (isWordCharBefore(offset)) {
            // Move search to last position if it is at the length of the string
            if (offset == length && offset > 0) {
                // Step back inside the last word so the search starts within it.
                offset--;
                if (wordIterator.isBoundary(offset)) {
                    return offset;
                }
            }
            return Math.max(0, wordIterator.preceding(offset));
        }

        // Skip the whitespace before the offset.
        if (continuePreviousWord) {
            // In "ab  " from 4, this gives 0 with the flag and 4 without.
            while (offset > 0 && Character.isWhitespace(text.charAt(offset - 1))) {
                offset--;
            }
        }

        // Move back to the start of the preceding non-whitespace run.
        while (offset > 0 && !Character.isWhitespace(text.charAt(offset - 1))) {
            offset--;
        }

        return offset;
    }

    int findWordEnd(int offset) {
        checkOffset(offset);

        // Offset follows a word character
        if (isWordCharBefore(offset)) {
            if (offset == length || wordIterator.isBoundary(offset)) {
                return offset;
            } else {
                int res = wordIterator.following(offset);
                // No later boundary means the word runs to the end of the text.
                if (res == BreakIterator.DONE) {
                    return length;
                }
                return res;
            }
        }

        // Check cases where the word actually ends AFTER offset
        if (isWordCharAt(offset)) {
            int res = wordIterator.following(offset);
            if (res == BreakIterator.DONE) {
                return length;
            }
            return res;
        }

        // Advance to the next whitespace.
        while (offset < length && !Character.isWhitespace(text.charAt(offset))) {
            offset++;
        }

        return offset;
    }

}
