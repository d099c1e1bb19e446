/*
 * Converts a Liferay 6 event recurrence into a serialized recurrence rule for the newer calendar.
 * importCalEvent maps the old frequency code through a static table, then copies interval,
 * weekdays, months and the end condition into a Recurrence. It then serializes that Recurrence. A
 * null input, or a frequency code missing from the table, yields null instead of a rule.
 */
package as.asac.imports.web.util;

import com.liferay.calendar.recurrence.Frequency;
import com.liferay.calendar.recurrence.PositionalWeekday;
import com.liferay.calendar.recurrence.Recurrence;
import com.liferay.calendar.recurrence.RecurrenceSerializer;
import com.liferay.calendar.recurrence.Weekday;
import com.liferay.portal.kernel.cal.DayAndPosition;
import com.liferay.portal.kernel.cal.TZSRecurrence;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarImporterUtil {

	private static final Log _log = LogFactoryUtil.getLog(CalendarImporterUtil.class);

	/**
	 * Recurrencia iCal (RRULE) de un evento de Liferay 6
	 *
	 * @param tzsRecurrence recurrencia del evento de Liferay 6
	 * @return la recurrencia serializada, null si el evento no se repite
	 */
	public static String importCalEvent(TZSRecurrence tzsRecurrence) {

		if (Validator.isNull(tzsRecurrence)) {
			return null;
		}

		// Only the four codes in _frequencyMap convert. Any other code returns null, the same
		// result as an event that does not repeat.
		Frequency frequency = _frequencyMap.get(tzsRecurrence.getFrequency());

		if (Validator.isNull(frequency)) {
			return null;
		}

		Recurrence recurrence = new Recurrence();

		int interval = tzsRecurrence.getInterval();

		List<PositionalWeekday> positionalWeekdays = new ArrayList<PositionalWeekday>();

		// Diario sin intervalo: todos los dias laborables

		if ((frequency == Frequency.DAILY) && (interval == 0)) {
			// The interval is forced to 1, so the rule becomes every week on the five days added
			// below. Weekday position 0 carries no ordinal.
			frequency = Frequency.WEEKLY;

			interval = 1;

			positionalWeekdays.add(new PositionalWeekday(Weekday.MONDAY, 0));
			positionalWeekdays.add(new PositionalWeekday(Weekday.TUESDAY, 0));
			positionalWeekdays.add(new PositionalWeekday(Weekday.WEDNESDAY, 0));
			positionalWeekdays.add(new PositionalWeekday(Weekday.THURSDAY, 0));
			positionalWeekdays.add(new PositionalWeekday(Weekday.FRIDAY, 0));
		}
		else {
			DayAndPosition[] dayAndPositions = tzsRecurrence.getByDay();

			if (dayAndPositions != null) {
				for (DayAndPosition dayAndPosition : dayAndPositions) {
					// The day number is mapped with Weekday.getWeekday, and the old day position
					// is carried over unchanged.
					Weekday weekday = Weekday.getWeekday(dayAndPosition.getDayOfWeek());

					positionalWeekdays.add(new PositionalWeekday(weekday, dayAndPosition.getDayPosition()));
				}
			}

			int[] months = tzsRecurrence.getByMonth();

			// Months are copied only when present and only in this branch. The weekday rewrite
			// above therefore never carries a month list.
			if (ArrayUtil.isNotEmpty(months)) {
				List<Integer> monthsList = new ArrayList<Integer>();

				for (int month : months) {
					monthsList.add(month);
				}

				recurrence.setMonths(monthsList);
			}
		}

		recurrence.setInterval(interval);
		recurrence.setFrequency(frequency);
		recurrence.setPositionalWeekdays(positionalWeekdays);

		Calendar untilJCalendar = tzsRecurrence.getUntil();

		int occurrence = tzsRecurrence.getOccurrence();

		// An end date wins: if both an until date and a count are set, only the date is kept. A
		// count of 0 or less with no date leaves the rule open-ended.
		if (untilJCalendar != null) {
			recurrence.setUntilJCalendar(untilJCalendar);
		}
		else if (occurrence > 0) {
			recurrence.setCount(occurrence);
		}

		String rrule = RecurrenceSerializer.serialize(recurrence);

		_log.trace("recurrence: " + rrule);

		return rrule;
	}

	/**
	 * Keys are the old Recurrence frequency constants. The static block below fills the map once,
	 * and importCalEvent only reads it afterwards.
	 */
	private static final Map<Integer, Frequency> _frequencyMap = new HashMap<Integer, Frequency>();

	static {
		_frequencyMap.put(com.liferay.portal.kernel.cal.Recurrence.DAILY, Frequency.DAILY);
		_frequencyMap.put(com.liferay.portal.kernel.cal.Recurrence.WEEKLY, Frequency.WEEKLY);
		_frequencyMap.put(com.liferay.portal.kernel.cal.Recurrence.MONTHLY, Frequency.MONTHLY);
		_frequencyMap.put(com.liferay.portal.kernel.cal.Recurrence.YEARLY, Frequency.YEARLY);
	}

}
