package com.dalmetor.hobo;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the characters a logger or gateway label may hold, the same set that
 * OnsetUtil.filterLabelString keeps, from typed or pasted text.
 */
public class LabelCharacterFilter implements InputFilter {

    public LabelCharacterFilter() {
        /* do nothing */
    }

    /**
     * Always returns a new plain string, so input spans are dropped even when nothing is removed.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return OnsetUtil.filterLabelString(source.subSequence(start, end).toString());
    }
}
