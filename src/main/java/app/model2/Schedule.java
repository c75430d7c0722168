/*
 * Works out whether a place is open now from opening-hours entries, each naming a day range such
 * as "Su-Th" and a list of "HHMM-HHMM" times. getOpenState parses every entry with parseDays and
 * parseTimes into one reused ParsedHours, compares the current HHMM time against each window, and
 * writes the chosen window into a caller's TimeRange. getOpenStateFor and getOpeningHours first
 * pick the group with a given title. dayLabels turns day indices (0 = Sunday) into range labels
 * through toDayRanges.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.billing.MapUtils;
import app.model.AdGroup;
import app.model.AdTag;
import app.util.Predicate;

public class Schedule
{
	public static final List<String> DAY_NAMES = Arrays.asList("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa");
	public static final String[] MONTH_NAMES = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Indices must lie in 0..6, as they index a seven-slot array; a null array gives no labels.
	 */
	public static List<String> dayLabels(int[] days)
	{
		boolean[] expand = new boolean[7];

		if (days != null)
		{
			for (int day: days) {
				expand[day] = true;
			}
		}

		return dayLabels(expand);
	}

	/**
	 * A lone day gives a label like "Mo-Mo"; days 1, 2 and 3 give "Mo-We".
	 */
	public static List<String> dayLabels(boolean[] days)
	{
		List<String> labels = new ArrayList<String>();

		for (DayRange range: toDayRanges(days)) {
			labels.add(String.format("%s-%s",
				DAY_NAMES.get(range.startDay),
				DAY_NAMES.get(range.endDay)));
		}

		return labels;
	}

	public static OpeningStatus getOpenState(List<AdTag> entries,
		TimeRange hours)
	{
		if (entries == null) {
			return OpeningStatus.UNKNOWN;
		}

		OpeningStatus openStatus = OpeningStatus.NOT_DEFINED;
		Calendar calendar = Calendar.getInstance();

		//	  Sun	  Mon  Tue  Wed  Thu	    Fri		Sat
		//	0	1	2	3	4	5	6
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int previousDay = currentDay > 0 ? currentDay - 1 : 6;
		// Time becomes an HHMM integer, e.g. 14:05 gives 1405, matching the parsed entry times.
		int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 +
							calendar.get(Calendar.MINUTE);

		int openTime = 0, closeTime = 0;
		int previousOpenTime = 0, previousCloseTime = 0;

		ParsedHours loopHours = new ParsedHours();

		for (AdTag entry: entries)
		{
			// A single day range that cannot be parsed makes the whole result UNKNOWN.
			if (parseDays(entry.getName(), loopHours) == false) {
				return OpeningStatus.UNKNOWN;
			}

			List<Integer> days = loopHours.days;
			String[] times = entry.getTimes();

			for (String range: times)
			{
				if (parseTimes(range, loopHours) == false) {
					return OpeningStatus.UNKNOWN;
				}

				int testOpenTime = loopHours.startTime;
				int testCloseTime = loopHours.endTime;

				// Equal ends, or 0000-2359, mean open around the clock on the listed days.
				if (testOpenTime == testCloseTime ||
					(testOpenTime == 0 && testCloseTime == 2359))
				{
					// Open 24 hours
					if (days.contains(currentDay)) {
						openStatus = OpeningStatus.OPEN_24_HOURS;
						openTime = testOpenTime;
						closeTime = testCloseTime;
					}
				}
				else if (testOpenTime < testCloseTime)
				{
					if (days.contains(currentDay))
					{
						if (currentTime >= testOpenTime
							&& currentTime <= testCloseTime)
						{
							openStatus = OpeningStatus.OPEN;
							openTime = testOpenTime;
							closeTime = testCloseTime;
						}
						else if ((openTime == 0 && closeTime == 0) ||
							(currentTime < testOpenTime && testOpenTime < openTime) ||
							(currentTime > testCloseTime && testCloseTime > closeTime))
						{
							openTime = testOpenTime;
							closeTime = testCloseTime;
						}
					}
				}
				else
				{
					if (days.contains(currentDay))
					{
						if (currentTime >= testOpenTime
							&& currentTime <= 2359)
						{
							openStatus = OpeningStatus.OPEN;
							openTime = testOpenTime;
							closeTime = testCloseTime;
						}
						else if ((openTime == 0 && closeTime == 0) ||
							(currentTime < testOpenTime && testOpenTime < openTime))
						{
							openTime = testOpenTime;
							closeTime = testCloseTime;
						}
					}
					// The early hours also count when yesterday is listed, e.g. 0130 with a Friday
					// 2200-0200 window on Saturday.
					if (openStatus == OpeningStatus.NOT_DEFINED && days.contains(previousDay))
					{
						if (currentTime >= 0
							&& currentTime <= testCloseTime)
						{
							openStatus = OpeningStatus.OPEN;
							openTime = testOpenTime;
							closeTime = testCloseTime;
						}
					}
				}

				// This leaves only the current entry's time list; later entries are still scanned
				// and may change the recorded times.
				if (openStatus != OpeningStatus.NOT_DEFINED)
					break;

				// Check for previous day
				if (days.contains(previousDay))
				{
					// The last window listed for yesterday is kept for the closed case below.
					previousOpenTime = testOpenTime;
					previousCloseTime = testCloseTime;
				}
			}
		}

		if (openStatus == OpeningStatus.NOT_DEFINED)
		{
			openStatus = OpeningStatus.CLOSED;

			// Before today's opening, the distances since yesterday's close and until today's
			// opening are compared in HHMM units: at 0700 with a 0200 close and a 0900 opening,
			// 500 against 200 picks today's window.
			if (currentTime < openTime)
			{
				// time since the previous closing, wrapping past midnight
				int previousDayEndTime;

				if (currentTime >= previousCloseTime) {
					previousDayEndTime = currentTime - previousCloseTime;
				}
				else {
					// Wraps past midnight, e.g. a 2300 close seen at 0100 gives (2400 - 2300) +
					// 100 = 200.
					previousDayEndTime = (2400 - previousCloseTime) + currentTime;
				}

				int nextDayStartTime = openTime - currentTime;

				if (previousDayEndTime <= nextDayStartTime)
				{
					hours.setOpenHour(previousOpenTime / 100);
					hours.setOpenMinute(previousOpenTime % 100);
					hours.setCloseHour(previousCloseTime / 100);
					hours.setCloseMinute(previousCloseTime % 100);

					return openStatus;
				}
			}
		}

		hours.setOpenHour(openTime / 100);
		hours.setOpenMinute(openTime % 100);
		hours.setCloseHour(closeTime / 100);
		hours.setCloseMinute(closeTime % 100);

		return openStatus;
	}

	/**
	 * Returns UNKNOWN when groups is null or no group's title equals category; TextUtils.equals
	 * also matches two null titles.
	 */
	public static OpeningStatus getOpenStateFor(
		List<AdGroup> groups, TimeRange hours, final String category)
	{
		Predicate<AdGroup> match = new Predicate<AdGroup>() {
			@Override
			public boolean test(AdGroup entity) {
				return TextUtils.equals(entity.getTitle(), category);
			}
		};

		if (groups == null) {
			return OpeningStatus.UNKNOWN;
		}

		AdGroup hoursGroup = MapUtils.findFirstInCollection(groups, match);

		if (hoursGroup == null) {
			return OpeningStatus.UNKNOWN;
		}

		return getOpenState(hoursGroup.getEntries(), hours);
	}

	/**
	 * Collects runs of selected days; rawDays must hold at least seven entries, since slots 0 and
	 * 6 are read directly.
	 */
	private static List<DayRange> toDayRanges(boolean[] rawDays)
	{
		List<DayRange> ranges = new ArrayList<DayRange>();
		Integer startDay = null;
		Integer endDay = null;
		boolean startDaySpecified = rawDays[0];
		boolean endDaySpecified = rawDays[6];

		for (int day = 0; day < rawDays.length; day++)
		{
			boolean selected = rawDays[day];

			if (selected)
			{
				if (startDay == null) {
					startDay = day;
				}
				else {
					endDay = day;
				}
			}
			else
			{
				if (startDay != null)
				{
					int e = endDay != null ? endDay : startDay;
					ranges.add(new DayRange(startDay, e));
				}

				startDay = endDay = null;
			}
		}

		if (startDay != null) {
			int e = endDay != null ? endDay : startDay;
			ranges.add(new DayRange(startDay, e));
		}

		// When both Sunday and Saturday are set, the run that ends the week is merged with the
		// first run: Fr, Sa, Su and Mo give runs 0-1 and 5-6, which become the single range 5-1,
		// "Fr-Mo".
		if (startDaySpecified && endDaySpecified && ranges.size() > 1)
		{
			DayRange first = ranges.get(0);
			DayRange last = ranges.get(ranges.size() - 1);
			ranges.remove(last);

			DayRange accumulated = new DayRange(
				last.startDay, first.endDay
			);

			ranges.set(0, accumulated);
		}

		return ranges;
	}

	/**
	 * Returns null for UNKNOWN or NOT_DEFINED, and for CLOSED when no window was found, which
	 * leaves all four fields at zero.
	 */
	public static TimeRange getOpeningHours(List<AdGroup> groups, String category)
	{
		TimeRange range = new TimeRange();
		OpeningStatus status = getOpenStateFor(groups, range, category);

		switch (status)
		{
			case OPEN:
			case OPEN_24_HOURS:
				break;

			case CLOSED:
				if (range.getOpenHour() == 0
					&& range.getOpenMinute() == 0
					&& range.getCloseHour() == 0
					&& range.getCloseMinute() == 0)
				{
					return null;
				}
				else {
					break;
				}

			default:
				return null;
		}

		return range;
	}

	/**
	 * Yields from, from+1, ... with count values, e.g. (5, 2) gives [5, 6]; no wrap at 7 is
	 * applied here.
	 */
	public static List<Integer> consecutiveDays(int from, int count)
	{
		List<Integer> days = new ArrayList<Integer>(count);

		for (int i = 0; i < count; i++) {
			days.add(from + i);
		}

		return days;
	}

	private static class DayRange
	{
		public int startDay;
		public int endDay;

		public DayRange(int a, int b) {
			startDay = a; endDay = b;
		}
	}

	private static class ParsedHours
	{
		public List<Integer> days;
		public int startTime;
		public int endTime;
	}

	/**
	 * Accepts exactly "Xx-Yy" with names from DAY_NAMES; "Fr-Mo" wraps to [5, 6, 0, 1]. On false,
	 * result.days is left as it was.
	 */
	public static boolean parseDays(String rawDays, ParsedHours result)
	{
		if (rawDays != null && rawDays.length() == 5)
		{
			// e.g. Su-Th
			String[] splitDays = rawDays.split("-");

			if (splitDays != null && splitDays.length == 2)
			{
				int startDay = DAY_NAMES.indexOf(splitDays[0]);
				int endDay = DAY_NAMES.indexOf(splitDays[1]);

				if (startDay != -1 && endDay != -1)
				{
					if (startDay <= endDay)
					{
						List<Integer> days;
						days = consecutiveDays(startDay, endDay - startDay + 1);
						result.days = days;
					}
					else
					{
						List<Integer> days;
						days = consecutiveDays(startDay, 7 - startDay);

						for (int i = 0; i <= endDay; i++) {
							days.add(i);
						}

						result.days = days;
					}

					return true;
				}
			}
		}

		return false;
	}

	// ---- internal helpers ---- //

	public static boolean parseTimes(String rawTimes, ParsedHours result)
	{
		if (rawTimes != null)
		{
			String[] splitTimes = rawTimes.split("-");

			if (splitTimes != null && splitTimes.length == 2)
			{
				try
				{
					result.startTime = Integer.parseInt(splitTimes[0]);
					result.endTime = Integer.parseInt(splitTimes[1]);

					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
		}

		return false;
	}
}
