/*
 * Stores and finds the extra data of a calendar booking through the portal ORM. Each method opens
 * its own session and closes it in a finally block. createCalendarData only builds an unsaved
 * object carrying its id and persists nothing. The object is written through updateCalendarData,
 * which merges it, and found again through getByCalendarBookingId.
 */
package as.asac.calendar.data.service.impl;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.model.impl.CalendarDataImpl;
import as.asac.calendar.data.service.CalendarDataLocalService;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.dao.orm.SessionFactory;

import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementacao do servico local dos dados adicionais dos eventos. Os dados
 * ficam na tabela CalendarData, gravados pelo ORM do portal.
 */
@Component(service = CalendarDataLocalService.class)
public class CalendarDataLocalServiceImpl implements CalendarDataLocalService {

	@Override
	public CalendarData createCalendarData(long calendarDataId) {
		CalendarDataImpl calendarData = new CalendarDataImpl();

		calendarData.setCalendarDataId(calendarDataId);

		return calendarData;
	}

	@Override
	public CalendarData getByCalendarBookingId(long calendarBookingId) {
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(
			CalendarDataImpl.class, CalendarDataImpl.class.getClassLoader());

		dynamicQuery.add(
			RestrictionsFactoryUtil.eq("calendarBookingId", calendarBookingId));

		Session session = _sessionFactory.openSession();

		try {
			// The query must be compiled against the open session before list() can run.
			dynamicQuery.compile(session);

			List<?> calendarDatas = dynamicQuery.list();

			if (calendarDatas.isEmpty()) {
				return null;
			}

			// No row gives null. With several rows for one booking, only the first is returned,
			// and no ordering is set to decide which one that is.
			return (CalendarData)calendarDatas.get(0);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	@Override
	public CalendarData updateCalendarData(CalendarData calendarData) {
		Session session = _sessionFactory.openSession();

		try {
			// merge returns the session's managed instance, which may not be the argument itself.
			// Callers should keep the returned object.
			return (CalendarData)session.merge(calendarData);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	/**
	 * Only a session factory whose origin bundle matches this filter is injected. The registry
	 * entry service uses the same filter.
	 */
	@Reference(target = "(origin.bundle.symbolic.name=as.asac.imports.web)")
	private SessionFactory _sessionFactory;

}
