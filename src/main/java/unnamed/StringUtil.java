package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class StringUtil {

	/**
	 * Splits s at every occurrence of separator; null input gives null.
	 */
	public static String[] split(String s, String separator) {
		if (s == null)
			return null;
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * The date as yyyy-MM-dd, the form the service takes in its date parameters.
	 */
	public static String formatDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return calendar.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
	}

	public static boolean isDigits(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * International calling codes have one to three digits and never start with 0.
	 */
	public static boolean isValidCountryCode(String s) {
		return isDigits(s) && s.length() <= 3 && s.charAt(0) != '0';
	}
}
