/*
 * Finds or creates the calendar tied to a site. A site's calendars hang off a CalendarResource
 * keyed by the Group class name id and the group id. buildDefaultcalendar creates that resource
 * and a default calendar when none exists. getDefaultCalendar and getCalendarsByGroupId only read
 * the resource and never create one.
 */
package as.asac.imports.web.util;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarUtil {

	private static Log _log = LogFactoryUtil.getLog(CalendarUtil.class); 
	
	/**
	 * When the site's resource already exists, returns its default calendar. Otherwise the new
	 * calendar takes its name and description from the group in the given locale and its time zone
	 * from timeZone.
	 */
	public static Calendar buildDefaultcalendar(long userId, long groupId, Locale locale, TimeZone timeZone, ServiceContext serviceContext) throws PortalException {

		Calendar calendar = null;
		
		long classNameId = PortalUtil.getClassNameId(Group.class);
		long classPK = groupId;
		
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		// The group's name and description strings for the given locale are turned into locale
		// maps for the resource and the calendar.
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(group.getDescriptiveName(locale));
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(group.getDescription(locale));
		
		String code = StringPool.BLANK;
		boolean active = true;
		
		boolean defaultCalendar = true; 
		
		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);

		if (Validator.isNull(calendarResource)) {
			
			_log.trace("Creando Calendario: " + nameMap.get(locale));
			
			//Add calendar resource
			calendarResource = CalendarResourceLocalServiceUtil.addCalendarResource(userId, groupId, classNameId, classPK, StringPool.BLANK, code, nameMap, descriptionMap, active, serviceContext);
			
				//Add calendar
				boolean enableComments = false;
				boolean enableRatings = false;
				// This fixed color value is passed unchanged to every calendar created here.
				int color = 14247526;
				String timeZoneId = timeZone.getID();
				
				calendar = CalendarLocalServiceUtil.addCalendar(userId, groupId, calendarResource.getCalendarResourceId(), nameMap, descriptionMap, timeZoneId, color, defaultCalendar, enableComments, enableRatings, serviceContext);
		} else {
			// Because an existing resource is reused, repeated calls return the same calendar
			// instead of adding another.
			calendar = calendarResource.getDefaultCalendar();
			_log.trace("Recuperando Calendario por defecto: " + calendar.getName(locale));
		}
		
		return calendar;
	}

	/**
	 * Returns null when the site has no calendar resource yet.
	 */
	public static Calendar getDefaultCalendar(long groupId) throws PortalException {

		Calendar calendar = null;
		
		long classNameId = PortalUtil.getClassNameId(Group.class);
		long classPK = groupId;
		
		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);

		if (Validator.isNotNull(calendarResource)) {
			calendar = calendarResource.getDefaultCalendar();
		}
		
		return calendar;
	}

	/**
	 * Returns an empty list, not null, when the site has no calendar resource.
	 */
	public static List<Calendar> getCalendarsByGroupId(long groupId) throws PortalException {

		List<Calendar> calendars = new ArrayList<Calendar>();
		
		long classNameId = PortalUtil.getClassNameId(Group.class);
		long classPK = groupId;
		
		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);

		if (Validator.isNotNull(calendarResource)) {
			calendars = calendarResource.getCalendars();
		}
		
		return calendars;
	}

}
