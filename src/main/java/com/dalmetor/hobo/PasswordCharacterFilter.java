/*
 * Filters text entered into an editable view, keeping only letters, digits and the listed
 * punctuation, and always dropping the letter Π. The kept characters are returned as a new string,
 * which replaces the whole inserted range.
 */
package com.dalmetor.hobo;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PasswordCharacterFilter implements InputFilter {

	private static final Character[] validCharacters = {
		'-', '/', ':', ';', '(', ')', '@', '>', '"', '.', 
		',', '?', '!', '\'', '[', ']', '{', '}', '#', '%', 
		'^', '*', '+', '=', '\\', '|', '~', '<', ',', '!', 
		'\'', '$', '&', '`'
	};
	
	private static final List<Character> validCharacterList = new ArrayList<Character>(
			Arrays.asList(validCharacters));
	
	public PasswordCharacterFilter() {
		/* do nothing */
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder filteredStringBuilder = new StringBuilder();
		for (int i = start ; i < end ; i++) {
			char currentChar = source.charAt(i);
			Character explicitLetterIgnore = 'Π';
			if ((PasswordCharacterFilter.validCharacterList.contains(currentChar) ||
					Character.isLetterOrDigit(currentChar)) && !explicitLetterIgnore.equals(currentChar)){
				filteredStringBuilder.append(currentChar);
			}
		}
		
		return filteredStringBuilder.toString();
	}
}
