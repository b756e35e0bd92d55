/*
 * Formats a phone number given as digits with its country code but no leading plus into the
 * library's international form.
 */
package com.quasatec.cooee.android;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneUtils {

	public static String numberFormat(String number) {

		String modifiedNumber = number;
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// Prefixing the plus lets the parser read the country code from the number itself, so
			// no default region is passed.
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + number, "");

			boolean isValid = phoneUtil.isValidNumber(phoneNumber);

			if (isValid) {
				String formatNumber = phoneUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

				if (formatNumber != null) {

					modifiedNumber = formatNumber;
				}
			}
		} catch (Exception e) {
			// unparsable numbers are returned unchanged
		}
		// Numbers that parse but fail validation also come back as given.
		return modifiedNumber;
	}
	
	
}
