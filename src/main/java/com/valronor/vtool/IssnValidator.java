package com.valronor.vtool;

/**
 * Validates ISSN strings and computes their check characters.
 *
 */
public final class IssnValidator {

	/**
	 * Check whether the inputString is a correctly formatted ISSN, check the
	 * alphanumeric values and compute the check characters.
	 * 
	 * @param inputString
	 *            the input string
	 * @param checkIfLUsefulFlag
	 *            the check if l useful flag
	 * @param checkDigitsBuf
	 *            the check digits buf
	 * @param errorBuff
	 *            receives the error message
	 * @return true, if successful
	 * @throws IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	private static boolean checkIssnFormat(final String inputString, final boolean checkIfLUsefulFlag, StringBuffer checkDigitsBuf, StringBuffer errorBuff)
			throws IndexOutOfBoundsException {
		// Expects 15 characters, or 16 of which the last is ignored. The first 8 must form an ISSN
		// whose 8th character is its check digit; characters 9 and 10 then decide how the further
		// check characters are computed.
		final int len;
		Character c;
		int intS;
		int cSum = 0;
		char checkDigit;
		String s = new String();
		s = inputString;
		if (s.length() == 16) {
			len = s.length();
			c = new Character(s.charAt(len - 1));
		} else if (s.length() != 15) {
			errorBuff.append("*Error: Inputstring (without S) not length 15");
			return false;
		}
		for (int i = 0; i < 7; i++) {
			if (!Character.isDigit(s.charAt(i))) {
				errorBuff.append("*Error: First 7 chars of ISSN may only be 0..9");
				return false;
			}
		}
		// ISSN length 15 or 16 now
		for (int i = 0; i < 7; i++) {
			// Subtracting 48 turns an ASCII digit into its value. Weights run from 8 down to 2:
			// for "1234567" the sum is 112, 112 % 11 = 2 and 11 - 2 = 9, so the 8th character must
			// be '9'.
			intS = s.charAt(i) - 48;
			cSum = cSum + intS * (8 - i);
		}
		// A remainder of 0 gives '0', and a remainder of 1 gives 'X'.
		intS = 11 - (cSum % 11);
		if (intS == 11) {
			checkDigit = '0';
		} else if (intS == 10) {
			checkDigit = 'X';
		} else {
			checkDigit = new Character((char) (intS + 48)).charValue();
		}
		if (checkDigit != s.charAt(7)) {
			errorBuff.append("Error: First 8 chars not a valid ISSN");
			return false;
		}
		// '9' followed by '0' to '3' gets one alphanumeric check character. '9' followed by '4' or
		// '5' gets that character plus a trailing digit when characters 9 to 15 are all digits.
		// Anything else gets a mod-11 digit over all 15 characters.
		if (s.charAt(8) == '9' && (s.charAt(9) == '0' || s.charAt(9) == '1' || s.charAt(9) == '2' || s.charAt(9) == '3')) {
			if (!computeAlphaCheckChar(s, checkDigitsBuf, errorBuff)) {
				return false;
			}
		} else if (s.charAt(8) == '9' && (s.charAt(9) == '4' || s.charAt(9) == '5')) {
			if (!computeAlphaCheckChar(s, checkDigitsBuf, errorBuff)) {
				return false;
			}
			int count = 0;
			// Counts consecutive digits from index 8; the trailing digit is added only when all
			// seven are digits.
			while (count < 7 && Character.isDigit(s.charAt(count + 8))) {
				count++;
			}
			if (count == 7) {
				if (!computeTrailingCheckDigit(s, checkDigitsBuf, errorBuff)) {
					return false;
				}
			}
		} else {
			if (!computeMod11CheckDigit(s, checkDigitsBuf, errorBuff)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compute_alpha_check_char.
	 * 
	 * @param s
	 *            the s
	 * @param checkDigitsBuf
	 *            the check digits buf
	 * @return true, if successful
	 * @throws IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	private static boolean computeAlphaCheckChar(final String s, StringBuffer checkDigitsBuf, StringBuffer errorBuff)
			throws IndexOutOfBoundsException {
		// Letters A to Z map to 1-26, '1' to '9' to 27-35 and '0' to 36, and each value is
		// multiplied by the weight of its position. Only digits and upper-case letters are
		// allowed.
		final int w[] = { 47, 43, 41, 37, 31, 29, 23, 19, 17, 13, 11, 7, 5, 3, 1 };
		final char ac[] = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
				'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };

		/* machine readable ISSNs have 15 */
		final int n = 15;
		int i;
		int j;
		char c;
		int sum = 0;
		for (i = 0; i < n; i++) {
			for (j = 0; j < 36; j++) {
				if (!Character.isDigit(s.charAt(i)) && !Character.isUpperCase(s.charAt(i))) {
					errorBuff.append("Error: Inputstring may only be A..Z, 0..9");
					return false;
				}
				if (s.charAt(i) == ac[j]) {
					sum = sum + (j + 1) * w[i];
				}
			}
		}

		// Remainder 0 gives '9', 1 to 26 give 'A' to 'Z', and 27 to 33 give ac[27] to ac[33], that
		// is '2' to '8'. The character goes to the front of the buffer.
		j = sum % 34;

		if (j == 0) {
			checkDigitsBuf.insert(0, '9');
		} else {
			if (j <= 26) {
				c = ac[j - 1];
				checkDigitsBuf.insert(0, c);
			} else {
				c = ac[j];
				checkDigitsBuf.insert(0, c);
			}
		}
		return true;
	}

	/**
	 * Compute_trailing_check_digit.
	 * 
	 * @param s
	 *            the s
	 * @param checkValueBuf
	 *            the check value buf
	 * @return true, if successful
	 * @throws IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	private static boolean computeTrailingCheckDigit(final String s, StringBuffer checkValueBuf, StringBuffer errorBuf)
			throws IndexOutOfBoundsException {
		// Same weighting as the ISSN check digit, applied to indices 8 to 14. It is inserted at
		// the front, so it precedes any alpha check character already there.
		int cSum = 0;
		int intS;

		for (int i = 0; i < 7; i++) {
			if (!Character.isDigit(s.charAt(i + 8))) {
				errorBuf.append("*Error: Only 0..9 and X allowed");
				return false;
			}
			intS = s.charAt(i + 8) - 48;
			cSum = cSum + (8 - i) * intS;
		}

		intS = 11 - (cSum % 11);
		if (intS == 11) {
			checkValueBuf.insert(0, '0');
		} else if (intS == 10) {
			checkValueBuf.insert(0, 'X');
		} else {
			checkValueBuf.insert(0, new Character((char) (intS + 48)).charValue());
		}

		return true;
	}

	/**
	 * Compute_mod_11_check_digit.
	 * 
	 * @param s
	 *            the s
	 * @param checkValueBuf
	 *            the check value buf
	 * @return true, if successful
	 * @throws IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	private static boolean computeMod11CheckDigit(final String s, StringBuffer checkValueBuf, StringBuffer errorBuff)
			throws IndexOutOfBoundsException {
		// Digits count at face value and 'X' as 10. The result is sum % 11, with 10 written as
		// 'X', and it is appended to the buffer.
		final int w[] = { 53, 47, 43, 41, 37, 31, 29, 23, 19, 17, 13, 7, 5, 3, 2 };
		final char c[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'X' };
		final int n = 15;
		/* machine readable ISSNs have 15 */
		int sum = 0;

		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 11; j++) {
				if (!Character.isDigit(s.charAt(i)) && s.charAt(i) != 'X') {
					errorBuff.append("*Error: Only 0..9 and X allowed");
					return false;
				}
				if (s.charAt(i) == c[j]) {
					sum = sum + j * w[i];
				}
			}
		}
		int j = sum % 11;
		if (j == 10) {
			checkValueBuf.append("X");
		} else {
			checkValueBuf.append(new Character((char) (j + 48)).toString());
		}

		return true;
	}

	/**
	 * Validate issn.
	 * 
	 * @param issn
	 *            the issn
	 * @return the check characters, or the error message
	 * @throws IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public static String validateIssn(final String issn) throws IndexOutOfBoundsException {
		StringBuffer checkDigitsBuf = new StringBuffer();
		StringBuffer errorBuff = new StringBuffer();
		// The boolean result is not used; success is judged by an empty error buffer. An empty
		// string throws here, before any length check.
		checkIssnFormat(issn, issn.charAt(0) == 'S', checkDigitsBuf, errorBuff);
		if (errorBuff.length() != 0) {
			return errorBuff.toString();
		} else {
			return checkDigitsBuf.toString();
		}
	}
}
