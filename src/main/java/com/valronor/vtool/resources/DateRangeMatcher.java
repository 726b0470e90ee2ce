package com.valronor.vtool.resources;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares metadata dates by the period of days they cover. A value is yyyy, yyyyMM, yyyyMMdd,
 * yyyy followed by a season code (21-24) or yyyy followed by a quarter code (31-34); hyphens are
 * ignored, so yyyy-MM-dd is read as yyyyMMdd.
 */
public class DateRangeMatcher {

	/**
	 * The period from start to end must begin and end on the same days as the expected period.
	 * An expected period without an end ends where its start ends. Without an expected start,
	 * start and end must be absent too.
	 */
	public boolean matchesPeriod(final String expectedStart, final String expectedEnd, final String start, final String end) {
		if (StringUtils.isEmpty(expectedStart)) {
			return StringUtils.isEmpty(start) && StringUtils.isEmpty(end);
		}
		if (StringUtils.isEmpty(start) || StringUtils.isEmpty(end)) {
			return false;
		}
		LocalDate[] expectedFrom = period(expectedStart);
		LocalDate[] expectedTo = period(StringUtils.isEmpty(expectedEnd) ? expectedStart : expectedEnd);
		LocalDate[] from = period(start);
		LocalDate[] to = period(end);
		if (expectedFrom == null || expectedTo == null || from == null || to == null) {
			return false;
		}
		return expectedFrom[0].equals(from[0]) && expectedTo[1].equals(to[1]);
	}

	/** The date must cover the same days as the expected date. */
	public boolean matchesDate(final String date, final String expected) {
		LocalDate[] actual = period(date);
		LocalDate[] wanted = period(expected);
		return actual != null && wanted != null && actual[0].equals(wanted[0]) && actual[1].equals(wanted[1]);
	}

	/** The first and last day the value covers, or null when it is not a date. */
	private static LocalDate[] period(final String value) {
		String digits = value.replace("-", "");
		if (!digits.matches("[0-9]{4}([0-9]{2}([0-9]{2})?)?")) {
			return null;
		}
		int year = Integer.parseInt(digits.substring(0, 4));
		try {
			if (digits.length() == 4) {
				return new LocalDate[] { LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31) };
			}
			String code = digits.substring(4, 6);
			if (digits.length() == 8) {
				LocalDate day = LocalDate.of(year, Integer.parseInt(code), Integer.parseInt(digits.substring(6)));
				return new LocalDate[] { day, day };
			}
			String startMonth = code;
			String endMonth = code;
			if (code.startsWith("2")) {
				startMonth = Season.fromCode(code).getStartMonth();
				endMonth = Season.fromCode(code).getEndMonth();
			} else if (code.startsWith("3")) {
				startMonth = Quarter.fromCode(code).getStartMonth();
				endMonth = Quarter.fromCode(code).getEndMonth();
			}
			YearMonth first = YearMonth.of(year, Integer.parseInt(startMonth));
			YearMonth last = YearMonth.of(year, Integer.parseInt(endMonth));
			// Winter runs from December into the next year.
			if (last.isBefore(first)) {
				last = last.plusYears(1);
			}
			return new LocalDate[] { first.atDay(1), last.atEndOfMonth() };
		} catch (DateTimeException e) {
			return null;
		}
	}
}
