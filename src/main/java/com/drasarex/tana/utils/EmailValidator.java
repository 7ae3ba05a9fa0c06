package com.drasarex.tana.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells an e-mail address from the other kinds of address the app handles: phone numbers and chat
 * handles. The domain must end in a dot and a name of two or more letters, so a chat handle such
 * as "name@taname" is not taken for an e-mail address.
 */
public class EmailValidator {

	private static final String EMAIL_PATTERN =
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

	private final Pattern pattern;

	public EmailValidator() {
		pattern = Pattern.compile(EMAIL_PATTERN);
	}

	/**
	 * True when the whole text is one e-mail address; surrounding spaces make it false.
	 */
	public boolean validate(final String address) {
		// A null address throws NullPointerException.
		Matcher matcher = pattern.matcher(address);
		return matcher.matches();
	}
}
