/* Stand-in for the Liferay portal: its services, doing their work on the in-memory store. */
package standin;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.exception.DuplicateFolderNameException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletPreferences;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.portlet.PortletPreferences;

public class Services {

	/** Class name ids, as the ClassName table gives them. */
	public static final Map<String, Long> CLASS_NAME_IDS = new HashMap<>();

	/** Portal preferences by owner type and owner id. */
	public static final Map<String, PortletPreferences> PREFERENCES = new LinkedHashMap<>();

	/** The services by interface name; each is a proxy over its handler and the generic fetch, get, update and delete. */
	public static final Map<String, Object> SERVICES = new LinkedHashMap<>();

	public static Long classNameId(String className) {
		return CLASS_NAME_IDS.computeIfAbsent(className, c -> Store.increment());
	}

	public static Object locate(String name) {
		return SERVICES.computeIfAbsent(name, n -> {
			try {
				return Stub.of(Class.forName(n), _HANDLERS.getOrDefault(n, new Object()), new Crud());
			}
			catch (ClassNotFoundException cnfe) {
				throw new IllegalArgumentException(cnfe);
			}
		});
	}

	/** fetchX(pk), getX(pk), createX(pk), deleteX(pk), deleteX(model), updateX(model), addX(model) of every service. */
	static class Crud implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Class<?> model = method.getReturnType();
			String name = method.getName();

			if ((args == null) || (args.length != 1) || !BaseModel.class.isAssignableFrom(model)) {
				return Stub.NONE;
			}

			if (model.isInstance(args[0])) {
				return name.startsWith("delete") ? Store.remove(args[0]) : Store.put(args[0]);
			}

			if (!(args[0] instanceof Long)) {
				return Stub.NONE;
			}

			if (name.startsWith("create")) {
				return Store.create(model, args[0]);
			}

			Object entity = Store.fetch(model, args[0]);

			if ((entity == null) && !name.startsWith("fetch")) {
				throw noSuch(model, "{" + args[0] + "}");
			}

			return name.startsWith("delete") ? Store.remove(entity) : entity;
		}

	}

	static PortalException noSuch(Class<?> model, String key) {
		String pkg = model.getPackage().getName().replace(".model", ".exception") + ".NoSuch";

		// If neither name resolves to a NoSuch class with a String constructor, a plain
		// PortalException is returned, where the portal's services throw their own NoSuch
		// exception.
		for (String name : new String[] {model.getSimpleName(), model.getSimpleName().replaceFirst("^([A-Z]+(?=[A-Z][a-z])|[A-Z][a-z]+)", "")}) {
			try {
				return (PortalException)Class.forName(pkg + name + "Exception").getConstructor(String.class).newInstance(key);
			}
			catch (ReflectiveOperationException roe) {
			}
		}

		return new PortalException(key);
	}

	public static class CalendarBookingLocalService {

		/**
		 * childCalendarIds is ignored, so no child bookings are made in other calendars as the
		 * portal's service does. The reminder arguments are passed on to updateCalendarBooking,
		 * which stores none of them.
		 */
		public CalendarBooking addCalendarBooking(long userId, long calendarId, long[] childCalendarIds, long parentCalendarBookingId, long recurringCalendarBookingId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime, long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder, String secondReminderType, ServiceContext serviceContext) throws PortalException {
			Calendar calendar = Store.fetch(Calendar.class, calendarId);
			CalendarBooking calendarBooking = Store.add(CalendarBooking.class, "uuid", serviceContext.getUuid(), "groupId", calendar.getGroupId(), "companyId", calendar.getCompanyId(), "userId", userId, "calendarId", calendarId, "calendarResourceId", calendar.getCalendarResourceId(), "createDate", new Date(), "status", WorkflowConstants.STATUS_APPROVED);

			calendarBooking.setParentCalendarBookingId((parentCalendarBookingId > 0) ? parentCalendarBookingId : calendarBooking.getCalendarBookingId());
			calendarBooking.setRecurringCalendarBookingId((recurringCalendarBookingId > 0) ? recurringCalendarBookingId : calendarBooking.getCalendarBookingId());

			return updateCalendarBooking(userId, calendarBooking.getCalendarBookingId(), calendarId, titleMap, descriptionMap, location, startTime, endTime, allDay, recurrence, firstReminder, firstReminderType, secondReminder, secondReminderType, serviceContext);
		}

		public void deleteCalendarBookings(long calendarId) {
			for (CalendarBooking calendarBooking : getCalendarBookings(calendarId)) {
				ContentServices.deleteAsset(CalendarBooking.class, calendarBooking.getCalendarBookingId());
				Store.remove(calendarBooking);
			}
		}

		public List<CalendarBooking> getCalendarBookings(long calendarId) {
			return Store.list(CalendarBooking.class, "calendarId", calendarId);
		}

		/** The booking with its asset, which takes the service context's categories, tags and priority. */
		public CalendarBooking updateCalendarBooking(long userId, long calendarBookingId, long calendarId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime, long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder, String secondReminderType, ServiceContext serviceContext) throws PortalException {
			CalendarBooking calendarBooking = Store.fetch(CalendarBooking.class, calendarBookingId);

			calendarBooking.setCalendarId(calendarId);
			calendarBooking.setTitleMap(titleMap);
			calendarBooking.setDescriptionMap(descriptionMap);
			calendarBooking.setLocation(location);
			calendarBooking.setStartTime(startTime);
			calendarBooking.setEndTime(endTime);
			calendarBooking.setAllDay(allDay);
			calendarBooking.setRecurrence(recurrence);
			calendarBooking.setModifiedDate(new Date());

			ContentServices.updateAsset(ContentServices.asset(CalendarBooking.class, calendarBookingId, calendarBooking.getGroupId(), userId, calendarBooking.getUuid(), titleMap), userId, serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());

			return Store.put(calendarBooking);
		}

	}

	public static class CalendarLocalService {

		public Calendar addCalendar(long userId, long groupId, long calendarResourceId, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, String timeZoneId, int color, boolean defaultCalendar, boolean enableComments, boolean enableRatings, ServiceContext serviceContext) {
			return Store.add(Calendar.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", ContentServices.companyId(groupId), "userId", userId, "calendarResourceId", calendarResourceId, "nameMap", nameMap, "descriptionMap", descriptionMap, "timeZoneId", timeZoneId, "color", color, "defaultCalendar", defaultCalendar, "enableComments", enableComments, "enableRatings", enableRatings);
		}

	}

	public static class CalendarResourceLocalService {

		public CalendarResource addCalendarResource(long userId, long groupId, long classNameId, long classPK, String classUuid, String code, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, boolean active, ServiceContext serviceContext) {
			return Store.add(CalendarResource.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", ContentServices.companyId(groupId), "userId", userId, "classNameId", classNameId, "classPK", classPK, "classUuid", classUuid, "code", code, "nameMap", nameMap, "descriptionMap", descriptionMap, "active", active);
		}

		public CalendarResource fetchCalendarResource(long classNameId, long classPK) {
			return Store.one(CalendarResource.class, "classNameId", classNameId, "classPK", classPK);
		}

	}

	public static class ClassNameLocalService {

		public long getClassNameId(Class<?> clazz) {
			return classNameId(clazz.getName());
		}

		public long getClassNameId(String value) {
			return classNameId(value);
		}

	}

	public static class CounterLocalService {

		public long increment() {
			return Store.increment();
		}

		public long increment(String name) {
			// The name is ignored: every counter draws from the one Store sequence, where the
			// portal keeps a separate counter per name.
			return Store.increment();
		}

	}

	public static class DLAppLocalService {

		public FileEntry addFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String title, String description, String changeLog, File file, ServiceContext serviceContext) throws Exception {
			if (!Store.list(DLFileEntry.class, "groupId", repositoryId, "folderId", folderId, "title", title).isEmpty()) {
				throw new DuplicateFileEntryException(title);
			}

			String extension = FileUtil.getExtension(sourceFileName);
			long fileEntryId = Store.increment();

			// fileVersionId is set to fileEntryId and version is fixed at 1.0, so each file has
			// exactly one version, unlike the portal's versioned document library.
			DLFileEntry dlFileEntry = Store.add(DLFileEntry.class, "fileEntryId", fileEntryId, "fileVersionId", fileEntryId, "uuid", ContentServices.uuid(serviceContext), "groupId", repositoryId, "companyId", ContentServices.companyId(repositoryId), "repositoryId", repositoryId, "userId", userId, "folderId", folderId, "name", String.valueOf(fileEntryId), "fileName", sourceFileName, "title", title, "description", description, "extension", extension, "mimeType", mimeType, "version", "1.0", "createDate", new Date(), "modifiedDate", new Date(), "content", FileUtil.getBytes(file));

			ContentServices.updateAsset(ContentServices.asset(DLFileEntry.class, fileEntryId, repositoryId, userId, dlFileEntry.getUuid(), java.util.Collections.singletonMap(LocaleUtil.getSiteDefault(), title)), userId, serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());

			return Store.view(FileEntry.class, dlFileEntry);
		}

		public void deleteAll(long groupId) {
			Store.list(DLFileEntry.class, "groupId", groupId).forEach(DLAppLocalService::_delete);
			Store.list(DLFolder.class, "groupId", groupId).forEach(Store::remove);
		}

		/** The file with its asset. */
		static void _delete(DLFileEntry dlFileEntry) {
			ContentServices.deleteAsset(DLFileEntry.class, dlFileEntry.getFileEntryId());
			Store.remove(dlFileEntry);
		}

		public FileEntry getFileEntry(long groupId, long folderId, String title) throws PortalException {
			return Store.view(FileEntry.class, first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "title", title));
		}

		public FileVersion getFileVersion(long fileVersionId) throws PortalException {
			// Looks up the file entry itself, since each entry here doubles as its only version.
			return Store.view(FileVersion.class, first(DLFileEntry.class, "fileVersionId", fileVersionId));
		}

	}

	public static class DLAppService {

		public Folder addFolder(long repositoryId, long parentFolderId, String name, String description, ServiceContext serviceContext) throws PortalException {
			if (!Store.list(DLFolder.class, "groupId", repositoryId, "parentFolderId", parentFolderId, "name", name).isEmpty()) {
				throw new DuplicateFolderNameException(name);
			}

			return Store.view(Folder.class, Store.add(DLFolder.class, "uuid", serviceContext.getUuid(), "groupId", repositoryId, "companyId", ContentServices.companyId(repositoryId), "repositoryId", repositoryId, "userId", serviceContext.getUserId(), "parentFolderId", parentFolderId, "name", name, "description", description, "createDate", new Date(), "modifiedDate", new Date()));
		}

		public Folder getFolder(long repositoryId, long parentFolderId, String name) throws PortalException {
			return Store.view(Folder.class, first(DLFolder.class, "groupId", repositoryId, "parentFolderId", parentFolderId, "name", name));
		}

		public void getSubfolderIds(long repositoryId, List<Long> folderIds, long folderId) {
			for (DLFolder folder : Store.list(DLFolder.class, "groupId", repositoryId, "parentFolderId", folderId)) {
				folderIds.add(folder.getFolderId());
				getSubfolderIds(repositoryId, folderIds, folder.getFolderId());
			}
		}

	}

	public static class DLFileEntryLocalService {

		public List<Object> dynamicQuery(DynamicQuery dynamicQuery, int start, int end) {
			dynamicQuery.setLimit(start, end);

			return dynamicQuery.list();
		}

		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return Store.one(DLFileEntry.class, "uuid", uuid, "groupId", groupId);
		}

		public DLFileEntry fetchFileEntry(long groupId, long folderId, String title) {
			return Store.one(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "title", title);
		}

		public DLFileEntry fetchFileEntryByFileName(long groupId, long folderId, String fileName) {
			return Store.one(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "fileName", fileName);
		}

		public DLFileEntry fetchFileEntryByName(long groupId, long folderId, String name) {
			return Store.one(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "name", name);
		}

	}

	public static class DLFolderLocalService {

		public DLFolder deleteFolder(long folderId) throws PortalException {
			DLFolder folder = first(DLFolder.class, "folderId", folderId);

			for (DLFolder subfolder : getFolders(folder.getGroupId(), folderId)) {
				deleteFolder(subfolder.getFolderId());
			}

			Store.list(DLFileEntry.class, "groupId", folder.getGroupId(), "folderId", folderId).forEach(DLAppLocalService::_delete);

			return Store.remove(folder);
		}

		public DLFolder fetchFolder(long groupId, long parentFolderId, String name) {
			return Store.one(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name);
		}

		public List<DLFolder> getFolders(long groupId, long parentFolderId) {
			return Store.list(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId);
		}

	}

	public static class GroupLocalService {

		public Group fetchFriendlyURLGroup(long companyId, String friendlyURL) {
			return Store.one(Group.class, "companyId", companyId, "friendlyURL", friendlyURL);
		}

		/**
		 * The URL is stored as given, without the portal's validation, so a duplicate or malformed
		 * friendly URL is not refused.
		 */
		public Group updateFriendlyURL(long groupId, String friendlyURL) {
			Group group = Store.fetch(Group.class, groupId);

			group.setFriendlyURL(friendlyURL);

			return Store.put(group);
		}

	}

	public static class LayoutLocalService {

		public Layout addLayout(long userId, long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, String typeSettings, boolean hidden, Map<Locale, String> friendlyURLMap, ServiceContext serviceContext) throws PortalException {
			String name = nameMap.getOrDefault(LocaleUtil.getSiteDefault(), nameMap.values().stream().findFirst().orElse(""));
			String friendlyURL = friendlyURLMap.get(LocaleUtil.getSiteDefault());

			if ((friendlyURL == null) || friendlyURL.isEmpty()) {
				friendlyURL = "/" + FriendlyURLNormalizerUtil.normalize(name);
			}

			for (int i = 1; fetchLayoutByFriendlyURL(groupId, privateLayout, friendlyURL) != null; i++) {
				friendlyURL = friendlyURL.replaceFirst("-\\d+$", "") + "-" + i;
			}

			Group group = Store.fetch(Group.class, groupId);
			List<Layout> layouts = Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout);

			Layout layout = Store.add(Layout.class, "uuid", UUID.randomUUID().toString(), "groupId", groupId, "companyId", group.getCompanyId(), "userId", userId, "privateLayout", privateLayout, "layoutId", layouts.stream().mapToLong(Layout::getLayoutId).max().orElse(0) + 1, "parentLayoutId", parentLayoutId, "nameMap", nameMap, "titleMap", titleMap, "descriptionMap", descriptionMap, "keywordsMap", keywordsMap, "robotsMap", robotsMap, "type", type, "typeSettings", typeSettings, "hidden", hidden, "friendlyURL", friendlyURL, "priority", (int)layouts.stream().filter(l -> l.getParentLayoutId() == parentLayoutId).count());

			new ResourcePermissionLocalService().addResourcePermissions(group.getCompanyId(), groupId, userId, Layout.class.getName(), String.valueOf(layout.getPlid()), false, serviceContext.isAddGroupPermissions(), serviceContext.isAddGuestPermissions());

			return layout;
		}

		/** The texts in the site's default language. */
		public Layout addLayout(long userId, long groupId, boolean privateLayout, long parentLayoutId, String name, String title, String description, String type, boolean hidden, String friendlyURL, ServiceContext serviceContext) throws PortalException {
			Map<Locale, String>[] maps = new Map[4];
			String[] values = {name, title, description, friendlyURL};

			for (int i = 0; i < maps.length; i++) {
				maps[i] = new HashMap<>();
				maps[i].put(LocaleUtil.getSiteDefault(), values[i]);
			}

			return addLayout(userId, groupId, privateLayout, parentLayoutId, maps[0], maps[1], maps[2], null, null, type, "", hidden, maps[3], serviceContext);
		}

		/** The first top level page. */
		public Layout fetchDefaultLayout(long groupId, boolean privateLayout) {
			return fetchFirstLayout(groupId, privateLayout, 0);
		}

		public void deleteLayouts(long groupId, boolean privateLayout, ServiceContext serviceContext) {
			// Only the Layout rows are removed; the portal's deletion also removes each page's
			// portlet preferences and resources.
			Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout).forEach(Store::remove);
		}

		/** The first page under the parent, by priority, or null. */
		public Layout fetchFirstLayout(long groupId, boolean privateLayout, long parentLayoutId) {
			return getLayouts(groupId, privateLayout, parentLayoutId).stream().findFirst().orElse(null);
		}

		public Layout fetchLayout(long groupId, boolean privateLayout, long layoutId) {
			return Store.one(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
		}

		public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
			return Store.one(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL);
		}

		public List<Layout> getLayouts(long groupId, boolean privateLayout) {
			List<Layout> layouts = Store.list(Layout.class, "groupId", groupId, "privateLayout", privateLayout);

			layouts.sort(Comparator.comparing(Layout::getParentLayoutId).thenComparing(Layout::getPriority));

			return layouts;
		}

		/** The pages under the parent, by priority. */
		public List<Layout> getLayouts(long groupId, boolean privateLayout, long parentLayoutId) {
			List<Layout> layouts = getLayouts(groupId, privateLayout);

			layouts.removeIf(l -> l.getParentLayoutId() != parentLayoutId);

			return layouts;
		}

		public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, String typeSettings) throws PortalException {
			Layout layout = first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);

			layout.setTypeSettings(typeSettings);
			layout.setModifiedDate(new Date());

			return Store.put(layout);
		}

		public Layout updateIconImage(long plid, byte[] bytes) {
			Layout layout = Store.fetch(Layout.class, plid);

			// The bytes are ignored; only a new icon image id is assigned, and no image is stored.
			layout.setIconImageId(Store.increment());

			return Store.put(layout);
		}

		public Layout updateParentLayoutId(long plid, long parentPlid) {
			Layout layout = Store.fetch(Layout.class, plid);
			Layout parent = Store.fetch(Layout.class, parentPlid);

			long parentLayoutId = (parent == null) ? 0 : parent.getLayoutId();

			if (layout.getParentLayoutId() != parentLayoutId) {
				layout.setPriority(getLayouts(layout.getGroupId(), layout.isPrivateLayout()).stream().filter(l -> l.getParentLayoutId() == parentLayoutId).mapToInt(l -> l.getPriority() + 1).max().orElse(0));
			}

			layout.setParentPlid(parentPlid);
			layout.setParentLayoutId(parentLayoutId);

			return Store.put(layout);
		}

	}

	public static class PortalPreferencesLocalService {

		/** A copy of the stored preferences, as the portal hands out; its store() writes all of it back. */
		public PortletPreferences getPreferences(long ownerId, int ownerType) {
			String key = ownerType + ":" + ownerId;

			return _copy(PREFERENCES.computeIfAbsent(key, k -> new MockPortletPreferences()), new MockPortletPreferences() {

				@Override
				public void store() {
					PREFERENCES.put(key, _copy(this, new MockPortletPreferences()));
				}

			});
		}

		private static MockPortletPreferences _copy(PortletPreferences from, MockPortletPreferences to) {
			from.getMap().forEach((name, values) -> {
				try {
					to.setValues(name, values);
				}
				catch (javax.portlet.ReadOnlyException roe) {
					throw new IllegalStateException(roe);
				}
			});

			return to;
		}

	}

	public static class PortletLocalService {

		/** The module is deployed as a plugin (a WAR) of its own. */
		public PortletApp getPortletApp(String servletContextName) {
			return Stub.of(PortletApp.class, new Object() {

				public boolean isWARFile() {
					return true;
				}

			});
		}

		/** Every portlet the code names is deployed. */
		public Portlet fetchPortletById(long companyId, String portletId) {
			Portlet portlet = Store.create(Portlet.class, Store.increment());

			portlet.setCompanyId(companyId);
			portlet.setPortletId(portletId);

			return portlet;
		}

	}

	public static class PortletPreferencesLocalService {

		public com.liferay.portal.kernel.model.PortletPreferences addPortletPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId, Portlet portlet, String defaultPreferences) {
			return Store.add(com.liferay.portal.kernel.model.PortletPreferences.class, "companyId", companyId, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId, "preferences", (defaultPreferences == null) ? "<portlet-preferences />" : defaultPreferences);
		}

		public void deletePortletPreferences(long ownerId, int ownerType, long plid, String portletId) {
			Store.list(com.liferay.portal.kernel.model.PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId).forEach(Store::remove);
		}

		public void deletePortletPreferencesByPlid(long plid) {
			getPortletPreferencesByPlid(plid).forEach(Store::remove);
		}

		public com.liferay.portal.kernel.model.PortletPreferences fetchPortletPreferences(long ownerId, int ownerType, long plid, String portletId) {
			return Store.one(com.liferay.portal.kernel.model.PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
		}

		public PortletPreferences fetchPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
			com.liferay.portal.kernel.model.PortletPreferences portletPreferences = fetchPortletPreferences(ownerId, ownerType, plid, portletId);

			return (portletPreferences == null) ? null : PortletPreferencesFactoryUtil.fromDefaultXML(portletPreferences.getPreferences());
		}

		public List<com.liferay.portal.kernel.model.PortletPreferences> getPortletPreferencesByPlid(long plid) {
			return Store.list(com.liferay.portal.kernel.model.PortletPreferences.class, "plid", plid);
		}

		public com.liferay.portal.kernel.model.PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, PortletPreferences portletPreferences) {
			return updatePreferences(ownerId, ownerType, plid, portletId, PortletPreferencesFactoryUtil.toXML(portletPreferences));
		}

		public com.liferay.portal.kernel.model.PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, String xml) {
			com.liferay.portal.kernel.model.PortletPreferences portletPreferences = fetchPortletPreferences(ownerId, ownerType, plid, portletId);

			if (portletPreferences == null) {
				Layout layout = Store.fetch(Layout.class, plid);

				portletPreferences = addPortletPreferences((layout == null) ? 0 : layout.getCompanyId(), ownerId, ownerType, plid, portletId, null, xml);
			}

			portletPreferences.setPreferences(xml);

			return Store.put(portletPreferences);
		}

	}

	/** The actions of a role on a resource, kept as a comma list in the property actions. */
	public static class ResourcePermissionLocalService {

		public void addResourcePermissions(long companyId, long groupId, long userId, String name, String primKey, boolean portletActions, boolean addGroupPermissions, boolean addGuestPermissions) throws PortalException {
			for (String roleName : new String[] {addGroupPermissions ? RoleConstants.SITE_MEMBER : null, addGuestPermissions ? RoleConstants.GUEST : null}) {
				if (roleName != null) {
					// Only VIEW is granted, and only to Site Member and Guest. portletActions is
					// ignored, and neither the owner role nor the resource's configured default
					// actions get permissions as they do in the portal.
					ResourcePermission resourcePermission = _get(companyId, name, ResourceConstants.SCOPE_INDIVIDUAL, primKey, first(Role.class, "companyId", companyId, "name", roleName).getRoleId());

					_actions(resourcePermission).add(ActionKeys.VIEW);
					Store.put(resourcePermission);
				}
			}
		}

		public ResourcePermission fetchResourcePermission(long companyId, String name, int scope, String primKey, long roleId) {
			return Store.one(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId);
		}

		public void removeResourcePermission(long companyId, String name, int scope, String primKey, long roleId, String actionId) {
			ResourcePermission resourcePermission = fetchResourcePermission(companyId, name, scope, primKey, roleId);

			if ((resourcePermission != null) && _actions(resourcePermission).remove(actionId)) {
				Store.put(resourcePermission);
			}
		}

		public void setResourcePermissions(long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {
			ResourcePermission resourcePermission = _get(companyId, name, scope, primKey, roleId);

			_actions(resourcePermission).clear();
			_actions(resourcePermission).addAll(java.util.Arrays.asList(actionIds));
			Store.put(resourcePermission);
		}

		@SuppressWarnings("unchecked")
		private Set<String> _actions(ResourcePermission resourcePermission) {
			return (Set<String>)Store.props(resourcePermission).computeIfAbsent("actions", k -> new TreeSet<>());
		}

		private ResourcePermission _get(long companyId, String name, int scope, String primKey, long roleId) {
			ResourcePermission resourcePermission = fetchResourcePermission(companyId, name, scope, primKey, roleId);

			return (resourcePermission != null) ? resourcePermission : Store.add(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "primKeyId", GetterUtil.getLong(primKey), "roleId", roleId);
		}

	}

	public static class SiteNavigationMenuItemLocalService {

		public SiteNavigationMenuItem addSiteNavigationMenuItem(long userId, long groupId, long siteNavigationMenuId, long parentSiteNavigationMenuItemId, String type, String typeSettings, ServiceContext serviceContext) {
			return Store.add(SiteNavigationMenuItem.class, "userId", userId, "groupId", groupId, "siteNavigationMenuId", siteNavigationMenuId, "parentSiteNavigationMenuItemId", parentSiteNavigationMenuItemId, "type", type, "typeSettings", typeSettings, "order", Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", siteNavigationMenuId, "parentSiteNavigationMenuItemId", parentSiteNavigationMenuItemId).size());
		}

		public void deleteSiteNavigationMenuItems(long siteNavigationMenuId) {
			Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", siteNavigationMenuId).forEach(Store::remove);
		}

	}

	public static class SiteNavigationMenuLocalService {

		public SiteNavigationMenu addSiteNavigationMenu(long userId, long groupId, String name, int type, boolean auto, ServiceContext serviceContext) {
			return Store.add(SiteNavigationMenu.class, "userId", userId, "groupId", groupId, "companyId", ContentServices.companyId(groupId), "name", name, "type", type, "auto", auto);
		}

		public void deleteSiteNavigationMenus(long groupId) {
			for (SiteNavigationMenu siteNavigationMenu : Store.list(SiteNavigationMenu.class, "groupId", groupId)) {
				new SiteNavigationMenuItemLocalService().deleteSiteNavigationMenuItems(siteNavigationMenu.getSiteNavigationMenuId());
				Store.remove(siteNavigationMenu);
			}
		}

		public List<SiteNavigationMenu> getSiteNavigationMenus(long groupId, String keywords, int start, int end, OrderByComparator<SiteNavigationMenu> orderByComparator) {
			// orderByComparator is ignored, so menus come in store order before the start and end
			// bounds are applied.
			List<SiteNavigationMenu> menus = Store.rows(SiteNavigationMenu.class, m -> ((SiteNavigationMenu)m).getGroupId() == groupId && ((SiteNavigationMenu)m).getName().toLowerCase().contains(keywords.toLowerCase()));

			return ListUtil.subList(menus, start, end);
		}

	}

	/** The first stored entity of the type whose properties equal the pairs; the NoSuch exception when none does. */
	static <T> T first(Class<T> type, Object... pairs) throws PortalException {
		List<T> list = Store.list(type, pairs);

		if (list.isEmpty()) {
			throw noSuch(type, java.util.Arrays.toString(pairs));
		}

		return list.get(0);
	}

	static final Map<String, Object> _HANDLERS = new HashMap<>();

	static {
		_HANDLERS.put("com.liferay.calendar.service.CalendarBookingLocalService", new CalendarBookingLocalService());
		_HANDLERS.put("com.liferay.calendar.service.CalendarLocalService", new CalendarLocalService());
		_HANDLERS.put("com.liferay.calendar.service.CalendarResourceLocalService", new CalendarResourceLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.ClassNameLocalService", new ClassNameLocalService());
		_HANDLERS.put("com.liferay.counter.kernel.service.CounterLocalService", new CounterLocalService());
		_HANDLERS.put("com.liferay.document.library.kernel.service.DLAppLocalService", new DLAppLocalService());
		_HANDLERS.put("com.liferay.document.library.kernel.service.DLAppService", new DLAppService());
		_HANDLERS.put("com.liferay.document.library.kernel.service.DLFileEntryLocalService", new DLFileEntryLocalService());
		_HANDLERS.put("com.liferay.document.library.kernel.service.DLFolderLocalService", new DLFolderLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.GroupLocalService", new GroupLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.LayoutLocalService", new LayoutLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.PortalPreferencesLocalService", new PortalPreferencesLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.PortletLocalService", new PortletLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.PortletPreferencesLocalService", new PortletPreferencesLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.ResourcePermissionLocalService", new ResourcePermissionLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.RoleLocalService", new SiteServices.RoleLocalService());
		_HANDLERS.put("com.liferay.site.navigation.service.SiteNavigationMenuItemLocalService", new SiteNavigationMenuItemLocalService());
		_HANDLERS.put("com.liferay.site.navigation.service.SiteNavigationMenuLocalService", new SiteNavigationMenuLocalService());
		_HANDLERS.put("com.liferay.asset.kernel.service.AssetCategoryLocalService", new ContentServices.AssetCategoryLocalService());
		_HANDLERS.put("com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalService", new ContentServices.AssetDisplayPageEntryLocalService());
		_HANDLERS.put("com.liferay.asset.kernel.service.AssetEntryLocalService", new ContentServices.AssetEntryLocalService());
		_HANDLERS.put("com.liferay.asset.kernel.service.AssetLinkLocalService", new ContentServices.AssetLinkLocalService());
		_HANDLERS.put("com.liferay.asset.kernel.service.AssetTagLocalService", new ContentServices.AssetTagLocalService());
		_HANDLERS.put("com.liferay.asset.kernel.service.AssetVocabularyLocalService", new ContentServices.AssetVocabularyLocalService());
		_HANDLERS.put("com.liferay.blogs.service.BlogsEntryLocalService", new ContentServices.BlogsEntryLocalService());
		_HANDLERS.put("com.liferay.dynamic.data.mapping.util.DDM", new ContentServices.DDM());
		_HANDLERS.put("com.liferay.dynamic.data.mapping.service.DDMStructureLocalService", new ContentServices.DDMStructureLocalService());
		_HANDLERS.put("com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalService", new ContentServices.DDMTemplateLinkLocalService());
		_HANDLERS.put("com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService", new ContentServices.DDMTemplateLocalService());
		_HANDLERS.put("com.liferay.expando.kernel.service.ExpandoColumnLocalService", new SiteServices.ExpandoColumnLocalService());
		_HANDLERS.put("com.liferay.expando.kernel.service.ExpandoRowLocalService", new SiteServices.ExpandoRowLocalService());
		_HANDLERS.put("com.liferay.expando.kernel.service.ExpandoTableLocalService", new SiteServices.ExpandoTableLocalService());
		_HANDLERS.put("com.liferay.expando.kernel.service.ExpandoValueLocalService", new SiteServices.ExpandoValueLocalService());
		_HANDLERS.put("com.liferay.friendly.url.service.FriendlyURLEntryLocalService", new ContentServices.FriendlyURLEntryLocalService());
		_HANDLERS.put("com.liferay.journal.service.JournalArticleLocalService", new ContentServices.JournalArticleLocalService());
		_HANDLERS.put("com.liferay.journal.util.JournalConverter", new ContentServices.JournalConverter());
		_HANDLERS.put("com.liferay.portal.kernel.service.LayoutSetLocalService", new SiteServices.LayoutSetLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.OrganizationLocalService", new SiteServices.OrganizationLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.UserGroupRoleLocalService", new SiteServices.UserGroupRoleLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.UserLocalService", new SiteServices.UserLocalService());
		_HANDLERS.put("com.liferay.portal.kernel.service.VirtualHostLocalService", new SiteServices.VirtualHostLocalService());
	}

}
