/*
 * Converts date strings to epoch milliseconds and formats times for display, choosing a clock time
 * for today and a date otherwise.
 */
package com.evrofen.lib.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Parses as UTC, trying the dash-separated form and then the slash-separated year-month-day
	 * form; a 10-character date-only value is padded to midnight first. Null or empty input
	 * returns 0, and a value that neither form accepts returns 1.
	 */
	public static long parseToMillis(String date) {
		long millis = 0;
		if (!TextUtils.isEmpty(date)) {
			if (date.length() == 10) { // yyyy-MM-dd のみの場合
				date += " 00:00:00";
			}
			SimpleDateFormat format1 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US);
			format1.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date d1 = format1.parse(date);
				millis = d1.getTime();
			} catch (ParseException e) {
				SimpleDateFormat format2 = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.US);
				format2.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					Date d2 = format2.parse(date);
					millis = d2.getTime();
				} catch (ParseException pe) {
					e.printStackTrace();
				}
			}
			// Lifts 0 to 1 so that 0 is returned only for empty input; the epoch instant itself
			// also becomes 1.
			if (millis == 0) {
				millis = millis + 1;
			}
		}
		return millis;
	}

	public static CharSequence formatDateTime(long time) {
		Calendar current = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(time);

		// Compared in the device's default time zone, unlike parseToMillis, which reads UTC.
		if (current.get(Calendar.YEAR) == target.get(Calendar.YEAR)
				&& current.get(Calendar.MONTH) == target.get(Calendar.MONTH)
				&& current.get(Calendar.DATE) == target.get(Calendar.DATE)) {
			// 時間を返す
			return formatHourMinute(time);
		} else {
			// 日付を返す
			return formatDate(time);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static CharSequence formatHourMinute(long time) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(time);
	}

	@SuppressLint("SimpleDateFormat")
	public static CharSequence formatDate(long time) {
		// Takes the locale's medium date pattern, then builds a new formatter from it.
		SimpleDateFormat origFormat = (SimpleDateFormat) java.text.DateFormat
				.getDateInstance(java.text.DateFormat.MEDIUM, Locale
						.getDefault());
		String pattern = origFormat.toPattern();
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

		return dateFormat.format(time);
	}
}
