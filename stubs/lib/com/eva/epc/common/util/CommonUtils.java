/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): number
 * parsing with defaults, empty-text checks and readable file sizes.
 */
package com.eva.epc.common.util;

import java.math.BigDecimal;

public class CommonUtils {

	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isStringEmpty(String s, boolean trimFirst) {
		return s == null || (trimFirst ? s.trim() : s).length() == 0;
	}

	public static int getIntValue(Object o) {
		return getIntValue(o == null ? null : String.valueOf(o), 0);
	}

	public static int getIntValue(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLongValue(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** 1536 bytes with 2 decimals is "1.5KB". */
	public static String getConvenientFileSize(double bytes, int decimals) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int unit = 0;
		while (bytes >= 1024 && unit < units.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return new BigDecimal(bytes).setScale(decimals, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + units[unit];
	}
}
