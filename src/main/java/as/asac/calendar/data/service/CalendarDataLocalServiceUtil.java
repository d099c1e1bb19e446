/*
 * Gives static callers the calendar data local service through an OSGi service tracker, opened
 * once when the class loads. Each static method forwards straight to getService(). If no
 * implementation is registered, getService returns null and the forwarding call fails with a
 * NullPointerException.
 */
package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Acesso estatico a {@link CalendarDataLocalService}.
 */
public class CalendarDataLocalServiceUtil {

	public static CalendarData createCalendarData(long calendarDataId) {
		return getService().createCalendarData(calendarDataId);
	}

	public static CalendarData getByCalendarBookingId(long calendarBookingId) {
		return getService().getByCalendarBookingId(calendarBookingId);
	}

	public static CalendarData updateCalendarData(CalendarData calendarData) {
		return getService().updateCalendarData(calendarData);
	}

	public static CalendarDataLocalService getService() {
		return _serviceTracker.getService();
	}

	private static ServiceTracker
		<CalendarDataLocalService, CalendarDataLocalService> _serviceTracker;

	static {
		Bundle bundle = FrameworkUtil.getBundle(CalendarDataLocalService.class);

		ServiceTracker<CalendarDataLocalService, CalendarDataLocalService>
			serviceTracker =
				new ServiceTracker
					<CalendarDataLocalService, CalendarDataLocalService>(
						bundle.getBundleContext(),
						CalendarDataLocalService.class, null);

		// The tracker must be open before getService can return anything. It is never closed, so
		// it follows registrations for the life of the class.
		serviceTracker.open();

		_serviceTracker = serviceTracker;
	}

}
