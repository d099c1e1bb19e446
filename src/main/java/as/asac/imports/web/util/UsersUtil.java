/*
 * Imports users and roles from exported JSON into the current company and site, recording each old
 * id against the new entity id in the registry. The upload entry point reads settings and the
 * file, then calls importUsers and, when the file has roles, importUsersRoles. importUsers finds
 * or creates each user, adds it to the site or its organization and registers it. importUsersRoles
 * then finds or creates the roles and assigns them by resolving old user and role ids through
 * those registry entries, so users must be imported first. Failures are added per item to the
 * shared ImportsUtil.importErrors list.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * 
 * Importacion de usuarios y roles (ficheros users.json, portal/users.json,
 * users_group_roles.json, users_portal_roles.json y portal/roles.json de una
 * copia de seguridad). Las claves son las columnas de Liferay 6.
 * 
 */
public class UsersUtil {

	private static final Log _log = LogFactoryUtil.getLog(UsersUtil.class);

	/**
	 * 
	 * Importa los usuarios de un fichero subido (parametro "file") con el
	 * formato del users.json de una copia de seguridad: {"users": [...]}, y
	 * sus roles, si los trae, con el de los ficheros de roles:
	 * {"roles": [...], "usersPortalRoles": [...], "usersGroupRoles": [...]}.
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * 
	 */
	public static void importUsers(ActionRequest actionRequest, ActionResponse actionResponse) {

		// Company and site come from the request's theme display, so users land in the scope group
		// the portlet is used in.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		File file = uploadRequest.getFile("file");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Unless the portlet's own scopePreferences is "true", the import settings are read from
		// the company-wide portal preferences instead.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		// A blank password makes addUser generate one, and sendMail defaults to false. Dates in
		// the file are parsed with the configured pattern, "MMddyyHHmmss" by default.
		String usersPassword = portletPreferences.getValue("usersPassword", StringPool.BLANK);
		boolean usersSendMail = GetterUtil.getBoolean(portletPreferences.getValue("usersSendMail", "false"));
		String dateFormat = portletPreferences.getValue("dateFormat", "MMddyyHHmmss");

		_log.debug("file: " + file);

		try {
			String jsonContent = new String(FileUtil.getBytes(file));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

			importUsers(companyId, groupId, jsonObject.getJSONArray("users"), usersPassword, usersSendMail,
					DateFormatFactoryUtil.getSimpleDateFormat(dateFormat), true, themeDisplay, serviceContext);

			// Only "roles" is tested, but the two assignment arrays are read too. Any failure from
			// reading, parsing or either import step lands in the catch below as one error for the
			// file.
			if (jsonObject.has("roles")) {
				importUsersRoles(companyId, groupId, jsonObject.getJSONArray("usersGroupRoles"), 
						jsonObject.getJSONArray("usersPortalRoles"), jsonObject.getJSONArray("roles"), themeDisplay, serviceContext);
			}

		} catch (Exception e) {
			String message = "{method: importUsers, file: " + file + "}";
			ImportError importError = new ImportError(ImportError.ERROR, User.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	/**
	 * 
	 * Importa usuarios: cada usuario se busca (screenName, emailAddress) o se
	 * crea, se hace miembro del sitio (o de su organizacion) y se registra
	 * (userId antiguo -> userId nuevo).
	 * 
	 * @param companyId
	 * @param groupId
	 * @param users
	 * @param password, vacio para generarla.
	 * @param sendEmail
	 * @param dateFormat, formato de las fechas (birthday, createDate).
	 * @param update, siempre true.
	 * @param themeDisplay
	 * @param serviceContext
	 * 
	 */
	public static void importUsers(
			long companyId, 
			long groupId, 
			JSONArray users, 
			String password, 
			boolean sendEmail,
			DateFormat dateFormat, 
			boolean update, 
			ThemeDisplay themeDisplay, 
			ServiceContext serviceContext
			) {

		// The site decides membership below: an organization site adds users to its organization,
		// and any other site adds them to the group directly.
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);

		// Las categorias y etiquetas de la ultima entidad importada no pasan a los usuarios
		serviceContext.setAssetCategoryIds(new long[0]);
		serviceContext.setAssetTagNames(new String[0]);

		int total = users.length();

		_log.debug("Importando usuarios: " + total);

		for (int i = 0; i < total; i++) {

			JSONObject userJSONObject = users.getJSONObject(i);

			String oldUserId = userJSONObject.getString("userId");
			String screenName = userJSONObject.getString("screenName");
			String emailAddress = userJSONObject.getString("emailAddress");

			try {
				// Lookup tries the screen name first, then the email address; a blank value skips
				// that lookup. A user found either way is reused as it is, and none of its fields
				// are updated from the file.
				User user = Validator.isNotNull(screenName) ? UserLocalServiceUtil.fetchUserByScreenName(companyId, screenName) : null;

				if (Validator.isNull(user) && Validator.isNotNull(emailAddress)) {
					user = UserLocalServiceUtil.fetchUserByEmailAddress(companyId, emailAddress);
				}

				if (Validator.isNull(user)) {
					_log.debug("Importando usuario [NEW]: {userId: " + oldUserId + ", screenName: " + screenName + "} (" + (i + 1) + " de " + total + ")");

					user = addUser(companyId, userJSONObject, password, sendEmail, dateFormat, themeDisplay, serviceContext);
				} else {
					_log.debug("Importando usuario [EXISTS]: {userId: " + oldUserId + ", screenName: " + screenName + "} (" + (i + 1) + " de " + total + ")");
				}

				// Miembro del sitio
				if (group.isOrganization()) {
					UserLocalServiceUtil.addOrganizationUsers(group.getOrganizationId(), new long[] {user.getUserId()});
				} else {
					UserLocalServiceUtil.addGroupUsers(groupId, new long[] {user.getUserId()});
				}

				// The registry entry is written for existing users as well as new ones, so role
				// rows with the old userId can be resolved later.
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				registryEntryTypeSettings.setProperty("screenName", screenName);
				registryEntryTypeSettings.setProperty("emailAddress", emailAddress);

				addRegistryEntry(groupId, oldUserId, user.getUserId(), User.class.getName(), registryEntryTypeSettings, serviceContext);

			} catch (Exception e) {
				// One failing user is recorded with its old id, screen name and email, and the
				// loop continues with the next.
				String message = "{userId: " + oldUserId + ", screenName: " + screenName + ", emailAddress: " + emailAddress + "}";
				ImportError importError = new ImportError(ImportError.ERROR, User.class.getName(), message, e.getMessage());
				ImportsUtil.importErrors.add(importError);
				_log.error(importError);
			}
		}
	}

	/**
	 * 
	 * Importa los roles (por nombre, se crean si no existen) y los asigna a
	 * los usuarios importados: roles de portal y roles del sitio.
	 * 
	 * @param companyId
	 * @param groupId
	 * @param userGroupRoles, [{userId, groupId, roleId}].
	 * @param userPortalRoles, [{userId, roleId}].
	 * @param roles, [{roleId, name, title, description, type, subtype}].
	 * @param themeDisplay
	 * @param serviceContext
	 * 
	 */
	public static void importUsersRoles(
			long companyId, 
			long groupId, 
			JSONArray userGroupRoles, 
			JSONArray userPortalRoles, 
			JSONArray roles,
			ThemeDisplay themeDisplay, 
			ServiceContext serviceContext
			) {

		// Assignment lookups search only the target site, the group under which users and roles
		// are registered in this class.
		long[] groupIds = {groupId};

		_log.debug("Importando roles: " + roles.length());

		for (int i = 0; i < roles.length(); i++) {

			JSONObject roleJSONObject = roles.getJSONObject(i);

			String oldRoleId = roleJSONObject.getString("roleId");
			String name = roleJSONObject.getString("name");
			String title = roleJSONObject.getString("title");
			String description = roleJSONObject.getString("description");
			int type = roleJSONObject.getInt("type");
			String subtype = roleJSONObject.getString("subtype");

			try {
				// Roles are matched by name within the company. A missing one is added by the
				// current user with title and description maps built from the exported strings.
				Role role = RoleLocalServiceUtil.fetchRole(companyId, name);

				if (Validator.isNull(role)) {
					_log.debug("Importando rol [NEW]: {roleId: " + oldRoleId + ", name: " + name + "}");

					role = RoleLocalServiceUtil.addRole(themeDisplay.getUserId(), null, 0, name, 
							LocalizationUtil.getLocalizationMap(title), LocalizationUtil.getLocalizationMap(description), 
							type, subtype, serviceContext);
				} else {
					_log.debug("Importando rol [EXISTS]: {roleId: " + oldRoleId + ", name: " + name + "}");
				}

				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				registryEntryTypeSettings.setProperty("name", name);

				// Existing roles are registered too, so every exported role can be resolved by its
				// old id in the assignment loops below.
				addRegistryEntry(groupId, oldRoleId, role.getRoleId(), Role.class.getName(), registryEntryTypeSettings, serviceContext);

			} catch (Exception e) {
				String message = "{roleId: " + oldRoleId + ", name: " + name + "}";
				ImportError importError = new ImportError(ImportError.ERROR, Role.class.getName(), message, e.getMessage());
				ImportsUtil.importErrors.add(importError);
				_log.error(importError);
			}
		}

		// Roles de portal
		for (int i = 0; i < userPortalRoles.length(); i++) {

			JSONObject userRoleJSONObject = userPortalRoles.getJSONObject(i);

			String oldUserId = userRoleJSONObject.getString("userId");
			String oldRoleId = userRoleJSONObject.getString("roleId");

			try {
				User user = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, oldUserId, User.class.getName());
				Role role = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, oldRoleId, Role.class.getName());

				// An assignment whose user or role was not registered is skipped with a debug log
				// and is not counted as an error.
				if (Validator.isNull(user) || Validator.isNull(role)) {
					_log.debug("Rol de portal [NO encontrado]: {userId: " + oldUserId + ", roleId: " + oldRoleId + "}");
					continue;
				}

				RoleLocalServiceUtil.addUserRoles(user.getUserId(), new long[] {role.getRoleId()});

			} catch (Exception e) {
				String message = "{userId: " + oldUserId + ", roleId: " + oldRoleId + "}";
				ImportError importError = new ImportError(ImportError.ERROR, Role.class.getName(), message, e.getMessage());
				ImportsUtil.importErrors.add(importError);
				_log.error(importError);
			}
		}

		// Roles del sitio
		for (int i = 0; i < userGroupRoles.length(); i++) {

			JSONObject userGroupRoleJSONObject = userGroupRoles.getJSONObject(i);

			String oldUserId = userGroupRoleJSONObject.getString("userId");
			String oldRoleId = userGroupRoleJSONObject.getString("roleId");

			// Site roles always go to the target site; the groupId field of each row is never
			// read.
			User user = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, oldUserId, User.class.getName());
			Role role = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, oldRoleId, Role.class.getName());

			if (Validator.isNull(user) || Validator.isNull(role)) {
				_log.debug("Rol de sitio [NO encontrado]: {userId: " + oldUserId + ", roleId: " + oldRoleId + "}");
				continue;
			}

			UserGroupRoleLocalServiceUtil.addUserGroupRoles(user.getUserId(), groupId, new long[] {role.getRoleId()});
		}
	}

	/**
	 * Builds a new user from the exported fields. A blank screen name lets the portal generate
	 * one, and a blank password lets it generate the password.
	 */
	private static User addUser(
			long companyId, JSONObject userJSONObject, String password, boolean sendEmail, DateFormat dateFormat,
			ThemeDisplay themeDisplay, ServiceContext serviceContext) throws PortalException {

		String screenName = userJSONObject.getString("screenName");
		String emailAddress = userJSONObject.getString("emailAddress");
		String firstName = userJSONObject.getString("firstName");
		String middleName = userJSONObject.getString("middleName");
		String lastName = userJSONObject.getString("lastName");
		String jobTitle = userJSONObject.getString("jobTitle");
		String languageId = userJSONObject.getString("languageId");
		String timeZoneId = userJSONObject.getString("timeZoneId");
		// A missing "male" field defaults to true.
		boolean male = GetterUtil.getBoolean(userJSONObject.getString("male", "true"));
		Date birthday = ImportsUtil.parseDate(userJSONObject.getString("birthday"), dateFormat);
		Date createDate = ImportsUtil.parseDate(userJSONObject.getString("createDate"), dateFormat);

		boolean autoPassword = Validator.isNull(password);
		boolean autoScreenName = Validator.isNull(screenName);
		// A blank languageId falls back to the current display locale.
		Locale locale = Validator.isNotNull(languageId) ? LocaleUtil.fromLanguageId(languageId) : themeDisplay.getLocale();

		// The birthday defaults to 1 January 1970, and a parsed date replaces it. Month, day and
		// year are read back from the calendar with a zero-based month, so 15 March 1985 gives 2,
		// 15, 1985.
		Calendar birthdayCalendar = CalendarFactoryUtil.getCalendar(1970, Calendar.JANUARY, 1);
		if (Validator.isNotNull(birthday)) {
			birthdayCalendar.setTime(birthday);
		}

		// The password fills both confirmation arguments. Prefix and suffix ids are 0, and the
		// group, organization, role and user group arrays are null, so the caller adds membership
		// separately.
		User user = UserLocalServiceUtil.addUser(
				themeDisplay.getUserId(), companyId, autoPassword, password, password, autoScreenName, screenName,
				emailAddress, locale, firstName, middleName, lastName, 0, 0, male,
				birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DATE), birthdayCalendar.get(Calendar.YEAR),
				jobTitle, null, null, null, null, sendEmail, serviceContext);

		// Time zone and original creation date are applied after creation, with one extra
		// updateUser call made only when at least one of them is present.
		if (Validator.isNotNull(timeZoneId) || Validator.isNotNull(createDate)) {
			if (Validator.isNotNull(timeZoneId)) {
				user.setTimeZoneId(timeZoneId);
			}
			if (Validator.isNotNull(createDate)) {
				user.setCreateDate(createDate);
			}
			user = UserLocalServiceUtil.updateUser(user);
		}

		return user;
	}

	/**
	 * Registro id antiguo -> id nuevo, sin duplicar el de un id antiguo ya registrado.
	 */
	private static void addRegistryEntry(
			long groupId, String oldId, long newId, String className, UnicodeProperties typeSettings,
			ServiceContext serviceContext) throws PortalException {

		// Example: old id 101 registered to 5001 while the entity now has 5002 leads to the old
		// entry being deleted and 101 to 5002 being added. If the entry already points to 5002,
		// nothing is written.
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, oldId, className);

		if (Validator.isNotNull(registryEntry) && registryEntry.getRegistryEntryClassPK() != newId) {
			RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
			registryEntry = null;
		}

		if (Validator.isNull(registryEntry)) {
			RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, oldId, String.valueOf(newId), newId, className, 
					typeSettings.toString(), serviceContext);
		}
	}

}
