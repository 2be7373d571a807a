/*
 * Packs a request's availability (times of day, days of the week and months) into a single int
 * bitmask and turns it back into either localized display text or lowercase short codes. Values
 * come in through the raw-int constructor, the JSON constructor or the setters, and each setter
 * touches only its own bit field. The three get...String methods build text from Android string
 * resources and cache each part, and setters mark the matching cache dirty so the next call
 * rebuilds it. getDayList, getMonthList and getTimeList emit the same short codes that the JSON
 * constructor accepts.
 */
package com.vc.hca.models;

import android.content.Context;

import com.vc.hca.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDate implements Serializable {
	private static final String TAG = RequestDate.class.getSimpleName();

	/*
	 * Bit layout of dateTime: bits 0-1 time of day, bits 2-8 days (Sun-Sat),
	 * bits 9-20 months (Jan-Dec).
	 */

	public static final int MONTH_DEC = 0x1 << 20;
	public static final int MONTH_NOV = 0x1 << 19;
	public static final int MONTH_OCT = 0x1 << 18;
	public static final int MONTH_SEP = 0x1 << 17;
	public static final int MONTH_AUG = 0x1 << 16;
	public static final int MONTH_JUL = 0x1 << 15;
	public static final int MONTH_JUN = 0x1 << 14;
	public static final int MONTH_MAY = 0x1 << 13;
	public static final int MONTH_APR = 0x1 << 12;
	public static final int MONTH_MAR = 0x1 << 11;
	public static final int MONTH_FEB = 0x1 << 10;
	public static final int MONTH_JAN = 0x1 << 9;
	public static final int NONE = 0x0;
	/**
	 * Same bits as DAY_MASK: all seven day flags, Sunday through Saturday.
	 */
	public static final int DAY_EVERYDAY = 0x1FC;
	public static final int DAY_SUN = 0x1 << 2;
	public static final int DAY_MON = 0x1 << 3;
	public static final int DAY_TUE = 0x1 << 4;
	public static final int DAY_WED = 0x1 << 5;
	public static final int DAY_THU = 0x1 << 6;
	public static final int DAY_FRI = 0x1 << 7;
	public static final int DAY_SAT = 0x1 << 8;
	/**
	 * Equals TIME_MOR | TIME_AFT, so a full day is both half-day bits set rather than a separate
	 * value.
	 */
	public static final int TIME_ALL = 0x03;
	public static final int TIME_MOR = 0x01;
	public static final int TIME_AFT = 0x02;

	public static final int[] DAYS = { DAY_SUN, DAY_MON, DAY_TUE, DAY_WED,
			DAY_THU, DAY_FRI, DAY_SAT };

	public static final int[] MONTHS = { MONTH_JAN, MONTH_FEB, MONTH_MAR,
			MONTH_APR, MONTH_MAY, MONTH_JUN, MONTH_JUL, MONTH_AUG, MONTH_SEP,
			MONTH_OCT, MONTH_NOV, MONTH_DEC };

	/**
	 * DAY_MASK selects bits 2-8, MONTH_MASK bits 9-20 and TIME_MASK bits 0-1, so the three fields
	 * never overlap.
	 */
	private static final int DAY_MASK = 0x1FC;
	private static final int MONTH_MASK = 0x1FFE00;
	private static final int TIME_MASK = 0x3;

	public static final String[] SHORT_MONTH_STR = { "jan", "feb", "mar",
			"apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	public static final String[] SHORT_DAY_STR = { "sun", "mon", "tue", "wed",
			"thu", "fri", "sat" };
	public static final String[] SHORT_TIME_STR = { "all", "mor", "aft" };

	private int dateTime;

	/**
	 * Display strings built lazily by the get...String methods; each is reused while its dirty
	 * flag below is false.
	 */
	private String cacheDay;
	private String cacheMonth;
	private String cacheTime;

	/**
	 * Set by the setters to force a rebuild. Constructors leave them false, which works because
	 * the caches start null and the null check forces the first build.
	 */
	private boolean dirtyD; 
	private boolean dirtyM;
	private boolean dirtyT;

	public RequestDate(int dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Requires "day", "month" and "time" to be arrays, otherwise getJSONArray throws
	 * JSONException. Entries are ORed in, so duplicates are harmless and unrecognized strings are
	 * skipped; ["mor", "aft"] yields the same bits as ["all"].
	 */
	public RequestDate(JSONObject dates) throws JSONException {
		JSONArray jDays = dates.getJSONArray("day");
		JSONArray jMonths = dates.getJSONArray("month");
		JSONArray jTime = dates.getJSONArray("time");

		dateTime = 0;

		for (int i = 0, n = jTime.length(); i < n; i++) {
			if ("all".equals(jTime.getString(i))) {
				dateTime |= TIME_ALL;
			} else if ("mor".equals(jTime.getString(i))) {
				dateTime |= TIME_MOR;
			} else if ("aft".equals(jTime.getString(i))) {
				dateTime |= TIME_AFT;
			}
		}

		for (int i = 0, n = jDays.length(); i < n; i++) {
			if ("sun".equals(jDays.getString(i))) {
				dateTime |= DAY_SUN;
			} else if ("mon".equals(jDays.getString(i))) {
				dateTime |= DAY_MON;
			} else if ("tue".equals(jDays.getString(i))) {
				dateTime |= DAY_TUE;
			} else if ("wed".equals(jDays.getString(i))) {
				dateTime |= DAY_WED;
			} else if ("thu".equals(jDays.getString(i))) {
				dateTime |= DAY_THU;
			} else if ("fri".equals(jDays.getString(i))) {
				dateTime |= DAY_FRI;
			} else if ("sat".equals(jDays.getString(i))) {
				dateTime |= DAY_SAT;
			}
		}

		for (int i = 0, n = jMonths.length(); i < n; i++) {
			if ("jan".equals(jMonths.getString(i))) {
				dateTime |= MONTH_JAN;
			} else if ("feb".equals(jMonths.getString(i))) {
				dateTime |= MONTH_FEB;
			} else if ("mar".equals(jMonths.getString(i))) {
				dateTime |= MONTH_MAR;
			} else if ("apr".equals(jMonths.getString(i))) {
				dateTime |= MONTH_APR;
			} else if ("may".equals(jMonths.getString(i))) {
				dateTime |= MONTH_MAY;
			} else if ("jun".equals(jMonths.getString(i))) {
				dateTime |= MONTH_JUN;
			} else if ("jul".equals(jMonths.getString(i))) {
				dateTime |= MONTH_JUL;
			} else if ("aug".equals(jMonths.getString(i))) {
				dateTime |= MONTH_AUG;
			} else if ("sep".equals(jMonths.getString(i))) {
				dateTime |= MONTH_SEP;
			} else if ("oct".equals(jMonths.getString(i))) {
				dateTime |= MONTH_OCT;
			} else if ("nov".equals(jMonths.getString(i))) {
				dateTime |= MONTH_NOV;
			} else if ("dec".equals(jMonths.getString(i))) {
				dateTime |= MONTH_DEC;
			}
		}
	}

	/**
	 * Each part uses its own cache, so repeated calls only read resources again after a setter has
	 * dirtied that part.
	 */
	public String toString(Context ctx) {
		String timeStr = this.getTimeString(ctx);
		String monStr = this.getMonthString(ctx);
		String dayStr = this.getDayString(ctx);

		return dayStr + " " + monStr + " " + timeStr;
	}

	/**
	 * Replaces all fields at once, so every cache is marked stale.
	 */
	public void setDateTime(int dateTime) {
		this.dateTime = dateTime;
		this.dirtyM = true;
		this.dirtyD = true;
		this.dirtyT = true;
	}

	/**
	 * Clears the two time bits and ORs in only the masked input, leaving days and months intact;
	 * setTime(DAY_MON | TIME_MOR) stores just TIME_MOR.
	 */
	public void setTime(int time) {
		this.dateTime &= ~TIME_MASK;
		this.dateTime |= time & TIME_MASK;
		this.dirtyT = true;
	}

	/**
	 * Like setTime, bits outside the day field in the argument are dropped.
	 */
	public void setDays(int days) {
		this.dateTime &= ~DAY_MASK;
		this.dateTime |= DAY_MASK & days;
		this.dirtyD = true;
	}

	public void setMonths(int months) {
		this.dateTime &= ~MONTH_MASK;
		this.dateTime |= MONTH_MASK & months;
		this.dirtyM = true;
	}

	public int getTimeBits() {
		return dateTime & TIME_MASK;
	}

	public int getDayBits() {
		return dateTime & DAY_MASK;
	}

	public int getMonthBits() {
		return dateTime & MONTH_MASK;
	}

	public String getDayString(Context context) {
		if (cacheDay != null && !dirtyD) {
			return cacheDay;
		}

		dirtyD = false;

		StringBuilder s;
		// The shift puts Sunday at bit 0 and Saturday at bit 6, so 65 is Sunday plus Saturday, 62
		// is Monday to Friday and 127 is all seven.
		int days = (dateTime >> 2) & 0x7F;
		switch (days) {
		case 0:
			cacheDay = context.getResources().getString(R.string.day_label)
					+ context.getResources().getString(R.string.not_specific);
			return cacheDay;
		case 65:
			cacheDay = context.getResources().getString(R.string.day_label)
					+ context.getResources().getString(R.string.day_weekend);
			return cacheDay;
		case 127:
			cacheDay = context.getResources().getString(R.string.day_everyday);
			return cacheDay;
		case 62:
			cacheDay = context.getResources().getString(R.string.day_label)
					+ context.getResources().getString(R.string.day_weekday);
			return cacheDay;
		default:
			int last = -99;
			boolean onRange = false;
			boolean firstVal = true;

			s = new StringBuilder(context.getResources().getString(
					R.string.day_label)
					+ " ");

			// Sunday sits at bit 0, outside the loop's 2 << i tests; setting last to -1 lets a set
			// Monday (i = 0) extend it into a range.
			if ((days & 1) == 1) {
				s.append(context.getResources().getStringArray(
						R.array.day_short_names)[0]);
				last = -1;
				firstVal = false;
			}

			// Walks Monday to Saturday keeping a run open: a day right after last only extends the
			// run, and the first unset day closes it with "-" and the run's final name. Example:
			// Sun, Mon, Tue, Thu (23) gives "Sun-Tue, Thu".
			for (int i = 0; i < 6; i++) {
				if ((days & (2 << i)) > 0) {
					if (last == i - 1) {
						onRange = true;
					} else if (firstVal) {
						s.append(context.getResources().getStringArray(
								R.array.day_short_names)[i + 1]);
						firstVal = false;
					} else {
						s.append(", " + context.getResources().getStringArray(R.array.day_short_names)[i + 1]);
					}
					last = i;
				} else if (onRange) {
					s.append("-" + context.getResources().getStringArray(
							R.array.day_short_names)[last + 1]);
					onRange = false;
				}
			}
			// Closes a run still open at Saturday, e.g. Thu, Fri, Sat becomes "Thu-Sat".
			if (onRange) {
				s.append("-" + context.getResources().getStringArray(
						R.array.day_short_names)[last + 1]);
			}

			cacheDay = s.toString();
		}
		return cacheDay;
	}

	public String getMonthString(Context context) {
		if (cacheMonth != null && !dirtyM)
			return cacheMonth;

		// The current month sets where the listing starts; the cached text keeps that starting
		// month until a setter marks it dirty.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int month = cal.get(Calendar.MONTH);

		dirtyM = false;

		StringBuilder s;
		// After masking and the shift by 8, bit k+1 holds month k (0 = January), which is why the
		// tests use 2 << index. The mask keeps Saturday's bit 8 out of bit 0.
		int months = (dateTime & MONTH_MASK) >> 8;
		if (months == 0) {
			cacheMonth = context.getResources().getString(R.string.month_label)
					+ context.getResources().getString(R.string.not_specific);
		} else {
			int last = -99;
			boolean onRange = false;
			boolean firstVal = true;
			s = new StringBuilder(context.getResources().getString(
					R.string.month_label)
					+ " ");
			// Months are listed starting from the current month
			for (int i = 0; i < 12; i++) {
				// % binds tighter than <<, so the shift uses the real month (i + month) % 12 while
				// i counts months after the current one, letting runs wrap past December. Example
				// in November (10) with Nov, Dec, Jan, Mar set: Nov starts, Dec and Jan extend the
				// run, Feb closes it as "Nov-Jan", then ", Mar" follows.
				if ((months & (2 << (i + month) % 12)) > 0) {
					// On range
					if (last == i - 1) {
						onRange = true;
					} else if (!firstVal) {
						s.append(", " + context.getResources().getStringArray(
								R.array.month_short_names)[(i + month) % 12]);
					} else {
						s.append(context.getResources().getStringArray(
								R.array.month_short_names)[(i + month) % 12]);
						firstVal = false;
					}

					last = i;
				} else if (onRange) {
					// last is a rotated index, so the current month is added back to name the
					// run's real final month.
					s.append("-" + context.getResources().getStringArray(
							R.array.month_short_names)[(last + month) % 12]);
					onRange = false;
				}
			}

			if (onRange) {
				s.append("-"
						+ context.getResources().getStringArray(
								R.array.month_short_names)[(last + month) % 12]);
			}

			cacheMonth = s.toString();
		}

		return cacheMonth;
	}

	public String getTimeString(Context context) {
		if (cacheTime != null && !dirtyT) {
			return cacheTime;
		}

		dirtyT = false;

		// A value of 0 falls to the default; the four cases cover every two-bit value.
		switch (dateTime & TIME_MASK) {
		case TIME_MOR:
			cacheTime = context.getResources().getString(R.string.time_morning);
			break;
		case TIME_AFT:
			cacheTime = context.getResources().getString(
					R.string.time_afternoon);
			break;
		case TIME_ALL:
			cacheTime = context.getResources().getString(R.string.time_all_day);
			break;
		default:
			cacheTime = context.getResources().getString(
					R.string.not_specific)
					+ context.getResources().getString(R.string.time_label);
		}

		return cacheTime;
	}

	public List<String> getDayList() {
		List<String> dayList = new ArrayList<String>();
		// Shifting by 1 makes 2 << i test bit i + 2 of dateTime, which is DAYS[i], so index i
		// picks SHORT_DAY_STR[i].
		int days = dateTime >> 1;
		for (int i = 0; i < 7; i++) {
			if ((days & (2 << i)) > 0) {
				dayList.add(SHORT_DAY_STR[i]);
			}
		}
		return dayList;
	}

	public List<String> getMonthList() {
		List<String> monthList = new ArrayList<String>();
		// After the shift by 8, 2 << i tests bit i + 9 of dateTime, the MONTHS[i] flag, which maps
		// to SHORT_MONTH_STR[i].
		int months = dateTime >> 8;
		for (int i = 0; i < 13; i++) {
			if ((months & (2 << i)) > 0) {
				monthList.add(SHORT_MONTH_STR[i]);
			}
		}
		return monthList;
	}

	public List<String> getTimeList() {
		List<String> timeList = new ArrayList<String>();
		// Produces at most one code; with no time bits the list is empty, and a full day is
		// returned as "all" rather than "mor" and "aft".
		switch (dateTime & TIME_MASK) {
		case TIME_MOR:
			timeList.add(SHORT_TIME_STR[1]);
			break;
		case TIME_AFT:
			timeList.add(SHORT_TIME_STR[2]);
			break;
		case TIME_ALL:
			timeList.add(SHORT_TIME_STR[0]);
			break;
		}
		return timeList;
	}
}
