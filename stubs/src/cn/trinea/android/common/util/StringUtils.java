/*
 * Small replacement for the trinea Android common library's string helper.
 */
package cn.trinea.android.common.util;

public class StringUtils {

	/** True for null, "" and text of white space only. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** True for null and "". */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
