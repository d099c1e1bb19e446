/*
 * Imports calendar events into Liferay calendar bookings from two sources: a column map read from
 * a spreadsheet-like import (importCalendarBooking) and JSON exported from an older portal
 * (importCalendarBookingJSON). Each new booking is written to a registry entry keyed by its source
 * identifier, and the JSON path looks that registry up first so that a rerun updates or skips a
 * booking instead of duplicating it. Location data and image, gallery and document UUIDs go into a
 * separate CalendarData record tied to the booking id, built by buildCalendarData from columns or
 * by getExtradaData from an XML blob. Custom attributes from the JSON are copied through
 * calendarBookingExpando and setExpandoValue.
 */
package as.asac.imports.web.util;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.calendar.constants.CalendarBookingConstants;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.portal.kernel.cal.TZSRecurrence;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Holder of static import helpers only; the logger is its one field, so calls share no other state
 * apart from the error list in ImportsUtil.
 */
public class CalendarBookingUtil {

	private static Log _log = LogFactoryUtil.getLog(CalendarBookingUtil.class);	

	/**
	 * Incluir agenda
	 * 
	 * @param companyId
	 * @param groupId
	 * @param userId
	 * @param timeZone
	 * @param locale
	 * @param assetCategoryIds
	 * @param assetTagNames
	 * @param searchInVocabularyIds
	 * @param searchInCategoryIds
	 * @param importContentsGenerateVocabularies
	 * @param calendarId
	 * @param contentFieldsMap
	 * @param dateFormat
	 * @param folderIds
	 * @param count
	 * @param total
	 * @param serviceContext
	 * @return
	 * @throws PortalException
	 */
	public static CalendarBooking importCalendarBooking(
			long companyId, long groupId, long userId, TimeZone timeZone,
			Locale locale, String assetCategoryIds, String assetTagNames,
			String searchInVocabularyIds, String searchInCategoryIds,
			boolean importContentsGenerateVocabularies, long calendarId, Map<String, List<String>> contentFieldsMap,
			String dateFormat, long[] folderIds, int count, int total, ServiceContext serviceContext)
					throws PortalException {
	
		// New bookings get no child calendars, no parent booking, zero reminder offsets and no
		// recurrence; these locals exist only to fill the service signature.
		long[] childCalendarIds = new long[0];
		long parentCalendarBookingId = CalendarBookingConstants.PARENT_CALENDAR_BOOKING_ID_DEFAULT;
		long firstReminder = 0;
		long secondReminder = 0;
		String firstReminderType = "email";
		String secondReminderType = "email";
		String recurrence = "";
		boolean allDay = false;

		// Current time in the import's zone and locale, used below as the fallback for the
		// CreateDate and ModifiedDate columns.
		Date currentDate = (CalendarFactoryUtil.getCalendar(timeZone, locale)).getTime();

		// Each column is read by key with a type name and a default; StartDate and EndDate get a
		// null default, and the null checks further down test for exactly that.
		String masterColumn = (String) ToolsUtil.getValueFromMap("MasterColumn", "String", "", locale, dateFormat, contentFieldsMap);
		String title = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, dateFormat, contentFieldsMap);
		String description = (String) ToolsUtil.getValueFromMap("Description", "String", "", locale, dateFormat, contentFieldsMap);
		String image = (String) ToolsUtil.getValueFromMap("Image", "String", "", locale, dateFormat, contentFieldsMap);
		String images = (String) ToolsUtil.getValueFromMap("Images", "String", "", locale, dateFormat, contentFieldsMap);
		String documents = (String) ToolsUtil.getValueFromMap("Documents", "String", "", locale, dateFormat, contentFieldsMap);
		Date createDate = (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", currentDate, locale, dateFormat, contentFieldsMap);
		Date modifiedDate = (Date) ToolsUtil.getValueFromMap("ModifiedDate", "Date", currentDate, locale, dateFormat, contentFieldsMap);
		Date startDate = (Date) ToolsUtil.getValueFromMap("StartDate", "Date", null, locale, dateFormat, contentFieldsMap);		
		Date endDate = (Date) ToolsUtil.getValueFromMap("EndDate", "Date", null, locale, dateFormat, contentFieldsMap);
		boolean visible = (boolean) ToolsUtil.getValueFromMap("Visible", "Boolean", true, locale, dateFormat, contentFieldsMap);
		String categories = (String) ToolsUtil.getValueFromMap("Categories", "String", "", locale, dateFormat, contentFieldsMap);
		String tags = (String) ToolsUtil.getValueFromMap("Tags", "String", "", locale, dateFormat, contentFieldsMap);
		String location = (String) ToolsUtil.getValueFromMap("Location", "String", "", locale, dateFormat, contentFieldsMap);
		
		String latitude = (String) ToolsUtil.getValueFromMap("Latitude", "String", "", locale, dateFormat, contentFieldsMap);
		String longitude = (String) ToolsUtil.getValueFromMap("Longitude", "String", "", locale, dateFormat, contentFieldsMap);
		String address = (String) ToolsUtil.getValueFromMap("Address", "String", "", locale, dateFormat, contentFieldsMap);
		String addressDescription = (String) ToolsUtil.getValueFromMap("AddressDescription", "String", "", locale, dateFormat, contentFieldsMap);
		
		// Debug trace of the parsed event, useful for matching log lines to spreadsheet rows.
		_log.debug("Evento: {title: " + title + ", startDate: " + startDate + ", endDate: " + endDate + ", location: " + location + ", categories: " + categories + ", tags: " + tags + "}");
		
		// Tags merge the comma-separated form value with the pipe-separated Tags column, e.g.
		// "a,b" and "c|d" give [a, b, c, d], before generateTags processes the combined list.
		String[] contentAassetTagNames = Validator.isNotNull(assetTagNames) ? StringUtil.split(assetTagNames) : new String[0];
		contentAassetTagNames = Validator.isNotNull(tags) ? ArrayUtil.append(contentAassetTagNames, StringUtil.split(tags, "|")) : contentAassetTagNames;
		contentAassetTagNames = ToolsUtil.generateTags(userId, groupId, contentAassetTagNames, serviceContext);
		
		// Vocabulary and category building happens only when the option is on and the row has
		// categories, and it runs before the category lookup below.
		if (importContentsGenerateVocabularies && Validator.isNotNull(categories)) {
			ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"), searchInVocabularyIds, serviceContext);
		}
		
		// Category ids are the comma-separated ids from the form plus those matched from the
		// pipe-separated Categories column against the given vocabularies and categories.
		long[] contentAssetCategoryIds = Validator.isNotNull(assetCategoryIds) ? ToolsUtil.getLongValues(StringUtil.split(assetCategoryIds)) :  new long[0];
		contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, ToolsUtil.filterCategories(companyId, StringUtil.split(categories, "|"), searchInVocabularyIds, searchInCategoryIds, locale));

		// Title and description may hold localization XML; getLocalizationMap turns each into a
		// locale-to-text map as the booking service expects.
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		
		// With no StartDate the event starts at its create date; with no EndDate, or an EndDate
		// before the start, it ends at its start, e.g. start 10:00 and end 09:00 give an end of
		// 10:00.
		long startTime = Validator.isNotNull(startDate) ? startDate.getTime() : createDate.getTime();
		long endTime = Validator.isNotNull(endDate) ? (DateUtil.compareTo(startDate, endDate) > 0 ? startTime : endDate.getTime()) : startTime;
		// A missing EndDate marks the booking as all-day, even though start and end are the same
		// instant.
		if (Validator.isNull(endDate)) {
			allDay = true;
		}
		
		// The caller's serviceContext is changed here, so these categories, tags and the
		// guest-permission flag apply to the booking and registry entry created next; Visible
		// false means guest permissions are not added.
		serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
		serviceContext.setAssetTagNames(contentAassetTagNames);
		serviceContext.setAddGuestPermissions(visible);
		
		long recurringCalendarBookingId = CalendarBookingConstants.RECURRING_CALENDAR_BOOKING_ID_DEFAULT;
		
		CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.addCalendarBooking(
				userId, calendarId, childCalendarIds, parentCalendarBookingId,
				recurringCalendarBookingId, titleMap, descriptionMap,
				location, startTime, endTime, allDay,
				recurrence, firstReminder, firstReminderType,
				secondReminder, secondReminderType, serviceContext);
		
		long calendarBookingId = calendarBooking.getCalendarBookingId();
		
		// Registra a entrada
		
		UnicodeProperties typeSettings = new UnicodeProperties();
		// The registry entry maps the row's MasterColumn value to the new booking id, so the
		// imported row can later be matched to its booking.
		typeSettings.setProperty("calendarBookingId", String.valueOf(calendarBookingId));
		
		RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, masterColumn, String.valueOf(calendarBookingId), calendarBooking.getCalendarBookingId(), 
				CalendarBooking.class.getName(), typeSettings.toString(), serviceContext);
		
		//
		// Ajusta a data da coluna CreateDate
		//
		if (Validator.isNotNull(createDate)) {
			// CreateDate and ModifiedDate from the row are set only on the returned model; they
			// reach the database through the updateCalendarBooking call at the end of the method.
			calendarBooking.setCreateDate(createDate);
		}

		//
		// Ajusta a data da coluna ModifiedDate
		//
		if(Validator.isNotNull(modifiedDate)) {
			calendarBooking.setModifiedDate(modifiedDate);
		}

		//
		// Ajusta as informações adicionais
		//
		CalendarData calendarData = buildCalendarData(groupId, calendarBooking, image, images, documents,
					latitude, longitude, address, addressDescription, folderIds);
		// The extra data record is saved separately from the booking, before the booking update
		// below.
		CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

		// Persists the date changes made above; without it the booking keeps the dates set at
		// creation.
		CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);

		return calendarBooking;
	}


	/**
	 * Importar agenda
	 * 
	 * @param companyId
	 * @param groupId
	 * @param companyGroupId
	 * @param userId
	 * @param calendarId
	 * @param timeZone
	 * @param locale
	 * @param languageId
	 * @param assetentries
	 * @param calEventObj
	 * @param calEventExpandoObj
	 * @param updateAssets
	 * @param testCalendar
	 * @param testCalendarBookingId
	 * @param liferayVersion
	 * @param count 
	 * @param total 
	 * @param serviceContext
	 * @return
	 */
	public static CalendarBooking importCalendarBookingJSON(long companyId, long groupId, long companyGroupId, long userId, long calendarId, 
			TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, JSONObject calEventObj, JSONObject calEventExpandoObj, 
			boolean updateAssets, boolean testCalendar, String testCalendarBookingId, String liferayVersion, 
			int count, int total, ServiceContext serviceContext) {
		
		// Existing bookings are looked up in both the site group and the company group.
		long groupIds[] = {groupId, companyGroupId};

		//
		// Resgata as informações
		//
		String eventId = calEventObj.getString("eventId");
		String uuid = calEventObj.getString("uuid");
		String title = calEventObj.getString("title");
		String description = calEventObj.getString("description");
		long startDate = calEventObj.getLong("startDate");
		long endDate = calEventObj.getLong("endDate");
		boolean allDay = calEventObj.getBoolean("allDay");
		boolean repeating = calEventObj.getBoolean("repeating");
		boolean timeZoneSensitive = calEventObj.getBoolean("timeZoneSensitive");
		// Whether the key exists, not its value, decides below if the old-portal offset correction
		// is applied.
		boolean hasTimeZoneSensitive = calEventObj.has("timeZoneSensitive");
		String location = calEventObj.getString("location");
		String recurrence = calEventObj.getString("recurrence");
		String recurrenceObj = calEventObj.getString("recurrenceObj");
		String rrule = calEventObj.getString("rrule");
		int durationHour = calEventObj.getInt("durationHour");
		int durationMinute = calEventObj.getInt("durationMinute");
		
		if (_log.isTraceEnabled()) {
			_log.trace("calendarId: " + calendarId);		
			_log.trace("eventId: " + eventId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("startDate: " + startDate);
			_log.trace("endDate: " + endDate);		
			_log.trace("allDay: " + allDay);				
			_log.trace("repeating: " + repeating);
			_log.trace("timeZoneSensitive: " + timeZoneSensitive);
			_log.trace("hasTimeZoneSensitive: " + hasTimeZoneSensitive);
			_log.trace("location: " + location);						
			_log.trace("recurrence: " + recurrence);						
			_log.trace("recurrenceObj: " + recurrenceObj);						
			_log.trace("rrule: " + rrule);
			_log.trace("durationHour: " + durationHour);
			_log.trace("durationMinute: " + durationMinute);
		}
		
		
		// Fills serviceContext from the asset entry matching this event and returns that entry's
		// id, which is stored in the registry type settings.
		long entryId = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(eventId), groupId, companyGroupId, serviceContext);
		
		// The old recurrence JSON is read leniently into a TZSRecurrence; it is converted to the
		// new format further down only when the string is non-empty.
		TZSRecurrence tzsRecurrence = JSONFactoryUtil.looseDeserialize(recurrence, TZSRecurrence.class);
		
		long[] childCalendarIds = new long[0];
		long parentCalendarBookingId = CalendarBookingConstants.PARENT_CALENDAR_BOOKING_ID_DEFAULT;

		// Removes every inline style attribute from the description, e.g. <p
		// style="color:red">x</p> becomes <p >x</p>.
		description = StringUtil.stripBetween(description, "style=\"", "\"");
		
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		
		//
		// Ajusta a hora, principalmente para o portal com liferay 6.0
		//
		
		Calendar startCalendar = CalendarFactoryUtil.getCalendar(startDate, timeZone);
		Calendar endCalendar = CalendarFactoryUtil.getCalendar(endDate, timeZone);

		// Only for liferay60 exports that carry timeZoneSensitive, both times are shifted by minus
		// the zone offset at the start instant; with an offset of -3 h (-10800000 ms) they move 3
		// hours later.
		if (Objects.equals(liferayVersion, "liferay60") && hasTimeZoneSensitive) {

			//
			// Calcula o offset do fuso horário
			//
			
			Integer offset = timeZone.getOffset(startDate);
			_log.trace("offset: " + offset);

			startCalendar.add(Calendar.MILLISECOND, -offset);
			endCalendar.add(Calendar.MILLISECOND, -offset);
		}

		// The shifted values replace the raw epoch millis; without this the correction above would
		// be lost.
		startDate = startCalendar.getTimeInMillis();
		endDate = endCalendar.getTimeInMillis();

		if (_log.isTraceEnabled()) {
			_log.trace("startCalendar: " + startCalendar.getTime());
			_log.trace("endCalendar: " + endCalendar.getTime());
			_log.trace("startDate: " + startDate);
			_log.trace("endDate: " + endDate);
		}
		
		long startTime = startDate;
		long endTime = endDate;
		
		long firstReminder = 0;
		long secondReminder = 0;
		String firstReminderType = "email";
		String secondReminderType = "email";
		
		// An empty recurrence becomes null so the booking is stored without repetition.
		recurrence = Validator.isNotNull(recurrence) ? CalendarImporterUtil.importCalEvent(tzsRecurrence) : null;
		
		// The end is rebuilt from the exported duration, replacing the endDate just computed; e.g.
		// 1 h 30 min gives start + 5,400,000 ms.
		endTime = startTime + durationHour * 3600 * 1000L + durationMinute * 60 * 1000L;

		// Subtrai 1 milissegundo para eventos de dia inteiro

		if (allDay) {
			// For all-day events one millisecond is taken off, so a midnight start with a 24 h
			// duration ends at 23:59:59.999 the same day.
			--endTime;
		}
		
		CalendarBooking calendarBooking = null;
		
		//
		// Resgata a agenda
		//
		try {

			// Finds a booking already imported for this old event id through the registry,
			// searching both groups.
			calendarBooking = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, eventId, CalendarBooking.class.getName());

			//
			// Verifica se já existe a agenda para atualizá-la, caso contrário cria uma nova
			//
			if (Validator.isNull(calendarBooking)) {

				// Em modo de teste, processa apenas a agenda indicada
				if (testCalendar && Validator.isNotNull(testCalendarBookingId)) {
					return null;
				}

				// count is a local copy, so the increment affects only this log line, not the
				// caller's counter.
				_log.debug("Importando evento [NEW]: {title: " + title + "} (" + (++count) + " de " + total + ")");
				
				long recurringCalendarBookingId = CalendarBookingConstants.RECURRING_CALENDAR_BOOKING_ID_DEFAULT;
				
				calendarBooking = CalendarBookingLocalServiceUtil.addCalendarBooking(
						userId, calendarId, childCalendarIds, parentCalendarBookingId,
						recurringCalendarBookingId, titleMap, descriptionMap,
						location, startTime, endTime, allDay,
						recurrence, firstReminder, firstReminderType,
						secondReminder, secondReminderType, serviceContext);

				// Registra a entrada
			
				UnicodeProperties typeSettings = new UnicodeProperties();
				
				// Stores the old uuid, event id and asset entry id; keying the entry by eventId is
				// what lets the lookup above find this booking on the next run.
				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("eventId", eventId);
				typeSettings.setProperty("entryId", String.valueOf(entryId));
				
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, eventId, String.valueOf(calendarBooking.getCalendarBookingId()), 
						calendarBooking.getCalendarBookingId(), CalendarBooking.class.getName(), typeSettings.toString(), serviceContext);
				
				//
				// Salva informações extras
				//
				calendarBookingExpando(groupId, calendarBooking, calEventExpandoObj);

				return calendarBooking;
			}
			else {
				
				// Em modo de teste, processa apenas a agenda indicada
				if (testCalendar && Validator.isNotNull(testCalendarBookingId)) {
					// In test mode only the booking whose id equals testCalendarBookingId goes on;
					// a non-numeric id parses to 0 and matches none.
					if (!Objects.equals(calendarBooking.getCalendarBookingId(), GetterUtil.getLong(testCalendarBookingId))) {

						return null;
					}
				}

				if (_log.isTraceEnabled()) {
					_log.trace("getAssetCategoryIds: " + StringUtil.merge(serviceContext.getAssetCategoryIds()));
				}
				
				// Without updateAssets the existing booking is returned unchanged and only logged.
				if (updateAssets) {
					
					_log.debug("Importando evento [UPDATE]: {title: " + StringUtil.shorten(title, 50) + ", createDate: " + calendarBooking.getCreateDate() + "} (" + (++count) + " de " + total + ")");
					
					// The update reuses the same serviceContext built from the asset entries, so
					// categories and tags are refreshed together with times and text.
					calendarBooking = CalendarBookingLocalServiceUtil.updateCalendarBooking(userId, 
							calendarBooking.getCalendarBookingId(), calendarId, titleMap, descriptionMap, location, startTime, endTime, 
							allDay, recurrence, firstReminder, firstReminderType, secondReminder, secondReminderType, serviceContext);
					//
					// Salva informações extras
					//
					calendarBookingExpando(groupId, calendarBooking, calEventExpandoObj);
				}
				else {

					_log.debug("Importando evento [-]: {title: " + StringUtil.shorten(title, 50) + ", createDate: " + calendarBooking.getCreateDate() + "} (" + (++count) + " de " + total + ")");
				}

				return calendarBooking;
			}
		}
		catch (PortalException p) {

			String message = "{title: " + title + "}";

			ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message, p.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
		}
		
		return null;
	}
	
	/**
	 * Copies each key of the expando JSON onto the booking: "extradata" is parsed as XML into
	 * CalendarData, and other keys are set only if the booking already has that attribute. A null
	 * object does nothing; a parse failure is logged and the loop goes on.
	 */
	public static void calendarBookingExpando(long groupId, CalendarBooking calendarBooking, JSONObject calEventExpandoObj){

		if (Validator.isNotNull(calEventExpandoObj)) {

			Iterator<String> it = calEventExpandoObj.keys();
			ExpandoBridge expandoBridge = calendarBooking.getExpandoBridge();

			while (it.hasNext()) {

				String attribute = it.next();
				String value = calEventExpandoObj.getString(attribute);

				_log.trace("attribute: " + attribute+ ", value: " + value);

				if (Objects.equals(attribute, "extradata")) {

					CalendarData calendarData;
					
					try {
						
						calendarData = getExtradaData(groupId, calendarBooking, value);
						
						CalendarDataLocalServiceUtil.updateCalendarData(calendarData);
					} 
					catch (DocumentException e) {

						_log.error(e);
					}
					
					// Skips the attribute check so "extradata" is never written as a custom
					// attribute.
					continue;
				}
				// Keys with no matching expando column are silently dropped.
				if (expandoBridge.hasAttribute(attribute)) {

					setExpandoValue(expandoBridge, value, attribute);
				}
			}

			// The bridge values are written back to the model and the booking is persisted once
			// after the loop.
			calendarBooking.setExpandoBridgeAttributes(expandoBridge);
			
			CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);
		}
	}
	
	/**
	 * Cria dados adicionais para a agenda
	 * 
	 * @param groupId
	 * @param calendarBooking
	 * @param image
	 * @param images
	 * @param documents
	 * @return
	 */
	private static CalendarData buildCalendarData(long groupId, CalendarBooking calendarBooking, 
			String image, String images, String documents,
			String latitude, String longitude, String address, String addressDescription, 
			long[] folderIds) {

		// A fresh property set means the record's earlier typeSettings are replaced, so gallery or
		// documents from a previous run are dropped when none are found now.
		UnicodeProperties calendarDataTypeSettings = new UnicodeProperties();

		CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		if (Validator.isNull(calendarData)) {

			calendarData = CalendarDataLocalServiceUtil.createCalendarData(
					CounterLocalServiceUtil.increment(CalendarData.class.getName()));
		}

		calendarData.setCompanyId(calendarBooking.getCompanyId());
		calendarData.setGroupId(calendarBooking.getGroupId());
		calendarData.setCalendarBookingId(calendarBooking.getCalendarBookingId());
		calendarData.setUserId(calendarBooking.getUserId());
		calendarData.setUserName(calendarBooking.getUserName());
		// Create and modified dates are reset on every call, even for an existing record.
		calendarData.setCreateDate(new Date());
		calendarData.setModifiedDate(new Date());

		// Location fields are overwritten only when the row has a value, so empty columns keep
		// what the record already holds.
		if (Validator.isNotNull(latitude)) {
			calendarData.setLatitude(latitude);
		}
		if (Validator.isNotNull(longitude)) {
			calendarData.setLongitude(longitude);
		}
		if (Validator.isNotNull(address)) {
			calendarData.setAddress(address);
		}
		if (Validator.isNotNull(addressDescription)) {
			calendarData.setAddressDescription(addressDescription);
		}
		
		if (Validator.isNotNull(image)) {
			
			// The image name is searched in the given folders; if no entry is found the image UUID
			// is left as it was.
			DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, image, folderIds);
			
			if (Validator.isNotNull(dlFileEntry)) {
				calendarData.setImageUuid(dlFileEntry.getUuid());
			}
		}

		if (Validator.isNotNull(images)) {

			String[] values = new String[0];

			// Entries are pipe-separated and trimmed; UUIDs of files found are kept in order and
			// joined with commas, e.g. "a.jpg | b.jpg" with only b found gives gallery=uuidB.
			for (String imagePath : StringUtil.split(images, "|")) {

				imagePath = StringUtil.trim(imagePath);
				DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, imagePath, folderIds);

				if (Validator.isNotNull(dlFileEntry)) {
					values = ArrayUtil.append(values, dlFileEntry.getUuid());
				}

			}
			
			// The key is set only when at least one file was found.
			if (values.length > 0) {
				calendarDataTypeSettings.put("gallery", StringUtil.merge(values));
			}
		}

		if (Validator.isNotNull(documents)) {

			String[] values = new String[0];

			for (String document : StringUtil.split(documents, "|")) {

				document = StringUtil.trim(document);
				DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, document, folderIds);

				if (Validator.isNotNull(dlFileEntry)) {
					values = ArrayUtil.append(values, dlFileEntry.getUuid());
				}
			}
			
			if (values.length > 0) {
				calendarDataTypeSettings.put("documents", StringUtil.merge(values));
			}
		}

		calendarData.setTypeSettings(calendarDataTypeSettings.toString());

		return calendarData;
	}
	
	/**
	 * Builds CalendarData from the exported XML: each field is the first <data> under the named
	 * element anywhere in the tree, and documents and gallery take every match. The record is
	 * returned unsaved.
	 */
	private static CalendarData getExtradaData(long groupId, CalendarBooking calendarBooking, String value) throws DocumentException {

		UnicodeProperties calendarDataTypeSettings = new UnicodeProperties();
		
		// Malformed XML raises DocumentException here, before any record is touched;
		// calendarBookingExpando logs it.
		Document document = SAXReaderUtil.read(value);
		Element root = document.getRootElement();
		Element titleData = (Element) root.selectSingleNode("//title/data");
		Element addressData = (Element) root.selectSingleNode("//address/data");
		Element addressTitle = (Element) root.selectSingleNode("//addresstitle/data");
		Element longitudeData = (Element) root.selectSingleNode("//longitude/data");
		Element latitudeData = (Element) root.selectSingleNode("//latitude/data");
		Element mainimageData = (Element) root.selectSingleNode("//mainimage/data");

		@SuppressWarnings("unchecked")
		final List<Node> documents = root.selectNodes("//documents/data");
		
		@SuppressWarnings("unchecked")
		final List<Node> gallery = root.selectNodes("//gallery/data");

		// Trace dump of every parsed value, built only when trace logging is on.
		if (_log.isTraceEnabled()) {
			_log.trace("titleData: " + (Validator.isNotNull(titleData) ? titleData.getText() : ""));
			_log.trace("addressData: " + (Validator.isNotNull(addressData) ? addressData.getText() : ""));
			_log.trace("addressTitle: " + (Validator.isNotNull(addressTitle) ? addressTitle.getText() : ""));
			_log.trace("longitudeData: " + (Validator.isNotNull(longitudeData) ? longitudeData.getText() : ""));
			_log.trace("latitudeData: " + (Validator.isNotNull(latitudeData) ? latitudeData.getText() : ""));
			_log.trace("mainimageData: " + (Validator.isNotNull(mainimageData) ? mainimageData.getText() : ""));

			if (Validator.isNotNull(documents) && documents.size() > 0) {
				for (final Node node : documents) {
					Element e = (Element) node;
					_log.trace("document: " + e.getText());
				}
			}

			if (Validator.isNotNull(gallery) && gallery.size() > 0) {
				for (final Node node : gallery) {
					Element e = (Element) node;
					_log.trace("gallery: " + e.getText());
				}
			}
		}
		
		CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		if (Validator.isNull(calendarData)) {

			calendarData = CalendarDataLocalServiceUtil.createCalendarData(
					CounterLocalServiceUtil.increment(CalendarData.class.getName()));
		}

		calendarData.setCompanyId(calendarBooking.getCompanyId());
		calendarData.setGroupId(calendarBooking.getGroupId());
		calendarData.setCalendarBookingId(calendarBooking.getCalendarBookingId());
		calendarData.setUserId(calendarBooking.getUserId());
		calendarData.setUserName(calendarBooking.getUserName());
		calendarData.setCreateDate(new Date());
		calendarData.setModifiedDate(new Date());

		// The old file path is resolved to a document library UUID; a missing file or portal error
		// is only logged and the image UUID is left unset.
		if (Validator.isNotNull(mainimageData) && Validator.isNotNull(mainimageData.getText())) {
			
			//
			// Resgate o UUID da imagem
			//
			
			try {
				String imageUuid = DLFileEntryUtil.getDLFileEntryPath(groupId, mainimageData.getText(), "uuid", "", "getExtradaData");

				if (Validator.isNotNull(imageUuid)) {
					calendarData.setImageUuid(imageUuid);
				}
			} 
			catch (FileNotFoundException | PortalException e) {
				
				_log.error(e);
			}
		}
		
		if (Validator.isNotNull(addressData) && Validator.isNotNull(addressData.getText())) {
			calendarData.setAddress(addressData.getText());
		}
		
		// The address name prefers the addresstitle element and falls back to the title element.
		if (Validator.isNotNull(addressTitle) && Validator.isNotNull(addressTitle.getText())) {
			calendarData.setAddressName(addressTitle.getText());
		}
		else if (Validator.isNotNull(titleData) && Validator.isNotNull(titleData.getText())) {
			calendarData.setAddressName(titleData.getText());
		}
		
		// The booking's location text becomes the address description.
		if (Validator.isNotNull(calendarBooking) && Validator.isNotNull(calendarBooking.getLocation())) {
			calendarData.setAddressDescription(calendarBooking.getLocation());
		}
		
		if (Validator.isNotNull(longitudeData) && Validator.isNotNull(longitudeData.getText())) {
			calendarData.setLongitude(longitudeData.getText());
		}
		
		if (Validator.isNotNull(latitudeData) && Validator.isNotNull(latitudeData.getText())) {
			calendarData.setLatitude(latitudeData.getText());
		}
		
		// An empty node list still passes this null check, so the documents key is written, with
		// an empty value when nothing matches.
		if (Validator.isNotNull(documents)) {

			String[] values = new String[0];

			for (final Node node : documents) {
				Element element = (Element) node;

				// Each document path is resolved on its own, so one missing file is logged and
				// skipped while the rest are kept.
				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(groupId, element.getText(), "uuid", "", "getExtradaData");

					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				} 
				catch (FileNotFoundException | PortalException e) {
					
					_log.error(e);
				}
			}
			
			calendarDataTypeSettings.put("documents", StringUtil.merge(values));
		}
		
		if (Validator.isNotNull(gallery)) {

			String[] values = new String[0];

			for (final Node node : gallery) {
				Element element = (Element) node;
				
				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(groupId, element.getText(), "uuid", "", "getExtradaData");
					
					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				} 
				catch (FileNotFoundException | PortalException e) {
					
					_log.error(e);
				}
			}
			
			// Gallery UUIDs are joined with commas like the documents; a path that fails to
			// resolve is left out.
			calendarDataTypeSettings.put("gallery", StringUtil.merge(values));
		}

		calendarData.setTypeSettings(calendarDataTypeSettings.toString());

		return calendarData;
	}

	
	/**
	 * Localized string columns receive a map from the default locale to the value; every other
	 * column receives the raw string. Returns what was set, which calendarBookingExpando does not
	 * use.
	 */
	private static Object setExpandoValue(ExpandoBridge expandoBridge, String defaultValue, String attribute) {

		Object value = "";

		int type = expandoBridge.getAttributeType(attribute);

		switch (type) {

			// Atributo do tipo texto localizado
			case ExpandoColumnConstants.STRING_LOCALIZED:
	
				Hashtable<Locale, String> valueMap = new Hashtable<Locale, String>();
	
				// Only the default locale is filled, so other locales of the attribute stay empty.
				valueMap.put(LocaleUtil.getDefault(), defaultValue);
	
				expandoBridge.setAttribute(attribute, valueMap);
	
				value = valueMap;
	
				break;
				
			default:
	
				expandoBridge.setAttribute(attribute, defaultValue);
	
				value = defaultValue;
	
				break;
		}

		return value;
	}		

}
