package com.dalmetor.hobo;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only digits and the minus sign from typed or pasted text.
 */
public class NumericalCharacterFilter implements InputFilter {

	public NumericalCharacterFilter() {
		/* do nothing */
	}

	/**
	 * Always returns a new plain string, so input spans are dropped even when nothing is removed.
	 * Only ASCII digits pass; other scripts' digits would not parse as an int.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder filteredStringBuilder = new StringBuilder();
		for (int i = start ; i < end ; i++) {
			char currentChar = source.charAt(i);
			if ((currentChar >= '0' && currentChar <= '9') || currentChar == '-') {
				filteredStringBuilder.append(currentChar);
			}
		}

		return filteredStringBuilder.toString();
	}
}
