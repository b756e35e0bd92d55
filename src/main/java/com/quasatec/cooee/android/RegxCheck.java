/*
 * Wraps text found between pairs of a marker string in bold and underline spans and strips the
 * markers; main runs it once on a sample sentence and prints the positions.
 */
package com.quasatec.cooee.android;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public class RegxCheck {

	public static void main(String args[]) {

		System.out.println("Hello World");

		String string = "Today, _java is_ object oriented language";
		boldUnderlineText(string, "_");
	}

	private static CharSequence boldUnderlineText(CharSequence inputString,
			String selector) {

		int start = 0;
		int end = 0;
		int lengthOfSelector = 0;
		lengthOfSelector = selector.length();

		// start points just past the opening marker; when no marker exists it becomes the selector
		// length minus one, so the end check is what stops the loop.
		start = inputString.toString().indexOf(selector) + lengthOfSelector;
		end = inputString.toString().indexOf(selector, start);

		while (start > -1 && end > -1) {
			SpannableStringBuilder str = new SpannableStringBuilder(inputString);

			str.setSpan(new UnderlineSpan(), start, end, 0);
			str.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

			System.out.println("start: " + start);
			System.out.println("end: " + end);
			System.out.println(str.subSequence(start, end));

			// Deleting the closing marker first keeps start valid for deleting the opening one.
			// For the sample, start 8 and end 15 style "java is", and after both deletions the
			// text reads "Today, java is object oriented language".
			str.delete(end, end + (lengthOfSelector));
			str.delete(start - lengthOfSelector, start);
			inputString = str;

			// The search resumes two marker lengths before the old end; in the sample that is
			// index 13, no marker is found, end is -1 and the loop stops.
			int offset = (end - lengthOfSelector) - lengthOfSelector;
			start = inputString.toString().indexOf(selector, offset)
					+ lengthOfSelector;
			end = inputString.toString().indexOf(selector, start);

		}
		return inputString;

	}

}
