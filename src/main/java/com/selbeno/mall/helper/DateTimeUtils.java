/*
 * Computes the age in whole years by comparing the current calendar with the birthday, one field
 * at a time.
 */
package com.selbeno.mall.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateTimeUtils {

	/**
	 * 到今天为止的周岁，如 "2"；生日晚于今天时抛出 IllegalArgumentException。
	 */
	public static String getAge(Date birthDay) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthDay);
		// Compares full timestamps, so a birthday whose time is later than now also throws.
		if (birth.after(now)) {
			throw new IllegalArgumentException("生日不能晚于今天");
		}
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Example: born on month 6, day 15, and today is month 6, day 10 three years later, so the
		// age starts at 3 and drops to 2 because the birthday has not come yet this year.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(age);
	}
}
