/*
 * Runs a site import from a backup folder under the configured import path. importSite first wipes
 * the chosen parts of the target site through deleteSite, then calls importBackup. importBackup
 * reads the load flags from the request and runs each selected stage in a fixed order, handing
 * file paths inside the backup to helper classes. Deletion and import share static state:
 * ImportsUtil.importErrors collects ImportError records, which importSite writes to the logs path,
 * and ImportsWebPortlet.tasksCount, tasksTotal and tasksPercentage carry progress that finished
 * stages advance. importSite brackets the whole run with an importing flag in portlet preferences
 * and the ExportImportThreadLocal layout-import flag, and resets both in its finally block.
 * Per-type content deletion finds imported records through RegistryEntry rows, looked up by group
 * id and class name.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.portlet.ImportsWebPortlet;
import as.asac.imports.web.util.portlets.ContactUtil;

import com.liferay.asset.kernel.exception.NoSuchTagException;
import com.liferay.asset.kernel.exception.NoSuchVocabularyException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoRow;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoRowLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoValueLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.GroupedModel;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * Holds the site import and deletion logic. importSite and deleteSite are instance methods, while
 * importBackup and importSiteData are static and can be called without an instance. Progress and
 * error state live in static fields of other classes, not in this one.
 */
@SuppressWarnings("unused")
public class SiteUtil {

	private static Log _log = LogFactoryUtil.getLog(SiteUtil.class);

	/**
	 * Reports whether path lies under folderPath after both are made absolute and normalized, so
	 * ".." segments are resolved before comparing. Path.startsWith compares whole name elements,
	 * so "/imports/a" is under "/imports" but "/importsX" is not. Example: folderPath "/imports/"
	 * and path "/imports/../etc" normalize to "/imports" and "/etc", giving false. Relative inputs
	 * are resolved against the JVM working directory before the comparison.
	 */
	private static boolean isInsideFolder(String folderPath, String path) {
		Path folder = Paths.get(folderPath).toAbsolutePath().normalize();
		return Paths.get(path).toAbsolutePath().normalize().startsWith(folder);
	}


	/**
	 * 
	 * Importa un sitio a partir de una copia de seguridad.
	 * 
	 * @param groupId
	 * @param backupFolderName
	 * @param importPath
	 * @param logsPath
	 * @param resourceBundle
	 * @param actionRequest
	 * @param actionResponse
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void importSite(
			long groupId, 
			String backupFolderName, 
			String importPath, 
			String logsPath,
			ResourceBundle resourceBundle, 
			ActionRequest actionRequest, 
			ActionResponse actionResponse
			) {

		// The theme display supplies the locale used for the site name in the log lines and the
		// time zone used when the error file is written.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		final Locale locale = themeDisplay.getLocale();
		final TimeZone timeZone = themeDisplay.getTimeZone();

		// fetchGroup returns null for an unknown id. The first dereference of group is inside the
		// try below, so that case ends as a logged exception, and the finally block still resets
		// the shared state.
		Group group =  GroupLocalServiceUtil.fetchGroup(groupId);

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// Company-level portal preferences receive the record of imported backups whatever the
		// scopePreferences setting is.
		javax.portlet.PortletPreferences portalPreferences =  PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		// When scopePreferences is not true, the company-wide preferences replace the portlet's
		// own; importBackup applies the same rule when it reads its settings.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences)
			portletPreferences =  PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		try {

			final String scopeGroupName = group.getDescriptiveName(locale);

			// Each delete flag defaults to false when its request parameter is absent, and
			// deleteAllSite takes precedence over the individual flags below.
			boolean deleteAllSite = 					ParamUtil.getBoolean(actionRequest, "deleteAllSite", 						false);
			boolean deleteExpandos = 					ParamUtil.getBoolean(actionRequest, "deleteExpandos", 						false);
			boolean deletePages = 						ParamUtil.getBoolean(actionRequest, "deletePages", 						false);
			boolean deleteDocuments = 					ParamUtil.getBoolean(actionRequest, "deleteDocuments", 					false);
			boolean deleteContents = 					ParamUtil.getBoolean(actionRequest, "deleteContents", 						false);
			boolean deleteContentsGlobal = 				ParamUtil.getBoolean(actionRequest, "deleteContentsGlobal", 				false);
			boolean deletePreferences = 				ParamUtil.getBoolean(actionRequest, "deletePreferences", 					false);
			boolean deleteUsers = 						ParamUtil.getBoolean(actionRequest, "deleteUsers", 						false);
			boolean deleteDataExpandos = 				ParamUtil.getBoolean(actionRequest, "deleteDataExpandos", 				false);
			boolean deletePortletsData = 				ParamUtil.getBoolean(actionRequest, "deletePortletsData", 				false);
			boolean deleteAssetLinks = 					ParamUtil.getBoolean(actionRequest, "deleteAssetLinks", 					false);
			
			// backupPath joins importPath, the separator constant and the chosen folder name. The
			// containment check rejects any name that normalizes to a location outside importPath.
			// The IOException is caught and logged by this method's catch, so nothing is recorded,
			// deleted or imported in that case.
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;

			if (!isInsideFolder(importPath + ImportsWebPortletKeys.SEPARATOR, backupPath)) {
				throw new IOException("Backup folder outside import path: " + backupFolderName);
			}

			// Resets the shared state held by ImportsUtil before this run starts; the finally
			// block calls it again after the run.
			ImportsUtil.clean();

			if (_log.isTraceEnabled()) {
				_log.trace("groupId: " + groupId);
				_log.trace("importPath: " + importPath);
				_log.trace("backupFolderName: " + backupFolderName);
				_log.trace("backupPath: " + backupPath);
				_log.trace("deleteAllSite: " + deleteAllSite);
				_log.trace("deleteExpandos: " + deleteExpandos);
				_log.trace("deletePages: " + deletePages);
				_log.trace("deleteDocuments: " + deleteDocuments);
				_log.trace("deleteContents: " + deleteContents);
				_log.trace("deleteContentsGlobal: " + deleteContentsGlobal);
				_log.trace("deletePreferences: " + deletePreferences);
				_log.trace("deleteUsers: " + deleteUsers);
				_log.trace("deleteDataExpandos: " + deleteDataExpandos);
				_log.trace("deletePortletsData: " + deletePortletsData);
				_log.trace("deleteAssetLinks: " + deleteAssetLinks);
			}

			_log.info("Importacion de SITIO: INICIO :: " + scopeGroupName + " (" + DateUtil.newDate() + ")");

			// Registra la copia de seguridad importada
			PortletPreferencesUtil.storePreferenceValues(portalPreferences, PortletPreferencesUtil.IMPORTED_BACKUPS_PREF_KEY, backupFolderName);
			// Marca que hay una importacion en curso
			PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "true");

			// Set after the preference writes and before any deletion. The finally block clears
			// it, so the thread never keeps the layout-import flag once this method returns.
			ExportImportThreadLocal.setLayoutImportInProcess(true);

			// deleteAllSite turns on every deletion category except global contents, the fifth
			// flag, so the company group keeps its articles, structures, templates, tags and
			// vocabularies; only an explicit deleteContentsGlobal removes those. Afterwards the
			// group's friendly URL entries for journal articles are dropped as well.
			if (deleteAllSite) {

				deleteSite(groupId, true, true, true, true, false, true, true, true, true, true);

				// borrar las URLs amigables de los articulos
				FriendlyURLEntryLocalServiceUtil.deleteGroupFriendlyURLEntries(groupId,
						ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class));

			} else if (
					deleteExpandos || 
					deletePages ||
					deleteDocuments ||
					deleteContents ||
					deleteContentsGlobal ||
					deletePreferences ||
					deleteUsers || 
					deleteDataExpandos ||
					deletePortletsData ||
					deleteAssetLinks
					) {
				// Without deleteAllSite, deleteSite runs only if at least one individual flag is
				// set, and the flags are passed through unchanged in the same order.
				deleteSite(groupId, 
						deleteExpandos, 
						deletePages, 
						deleteDocuments, 
						deleteContents, 
						deleteContentsGlobal,
						deletePreferences, 
						deleteUsers, 
						deleteDataExpandos, 
						deletePortletsData, 
						deleteAssetLinks
						);
			}

			// Import runs after deletion, so removed records are replaced from the backup. If
			// importBackup throws, control jumps to the catch below, and writeErrors is not
			// reached before the finally block cleans the shared state.
			importBackup(groupId, backupFolderName, resourceBundle, actionRequest, actionResponse);

			_log.info("Importacion de SITIO: FIN :: " + scopeGroupName + " (" + DateUtil.newDate() + ")");
			_log.info("Importacion de SITIO: ERRORES : " + ImportsUtil.importErrors.size());

			// Must run before the finally block, because the clean call there resets the
			// ImportsUtil state the error file is built from.
			ImportsUtil.writeErrors(logsPath, backupFolderName, timeZone);

		} catch (Exception e) {
			// Any failure, including a rejected path or a null group, is only logged and never
			// rethrown, so callers cannot detect failure through an exception.
			_log.error(e);
		} finally {
			// Runs on success and on failure: it clears the importing preference, the
			// layout-import thread flag and the ImportsUtil state.
			PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "false");
			ExportImportThreadLocal.setLayoutImportInProcess(false);
			ImportsUtil.clean();
		}
	}


	/**
	 * 
	 * Importacion de una copia de seguridad en un sitio.
	 * 
	 * @param groupId
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static void importBackup(
			long groupId, 
			String backupFolderName, 
			ResourceBundle resourceBundle, 
			ActionRequest actionRequest, 
			ActionResponse actionResponse
			) throws PortalException, IOException {

		// Reads the company, the company (global) group, the user, the time zone, the language and
		// the locale once; every stage below receives them from here.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		String languageId = themeDisplay.getLanguageId();
		Locale locale = themeDisplay.getLocale();


		/* Obtenemos la importacion seleccionada para el sitio */
		backupFolderName = Validator.isNull(backupFolderName) ? 
				HttpUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName")) : backupFolderName;

		// Each load flag defaults to false, and loadAll enables every stage below regardless of
		// the others. The backup folder name was taken from the URL-decoded backupFolderName
		// request parameter when the argument was null or empty.
		boolean loadAll = ParamUtil.getBoolean(actionRequest, "loadAll", false);
		boolean loadBuildExpandos = ParamUtil.getBoolean(actionRequest, "loadBuildExpandos", false);
		boolean loadPages = ParamUtil.getBoolean(actionRequest, "loadPages", false);
		boolean loadDocuments = ParamUtil.getBoolean(actionRequest, "loadDocuments", false);
		boolean loadContents = ParamUtil.getBoolean(actionRequest, "loadContents", false);
		boolean loadPreferences = ParamUtil.getBoolean(actionRequest, "loadPreferences", false);
		boolean loadGlobal = ParamUtil.getBoolean(actionRequest, "loadGlobal", false);
		boolean loadUsers = ParamUtil.getBoolean(actionRequest, "loadUsers", false);
		boolean loadPortletsData = ParamUtil.getBoolean(actionRequest, "loadPortletsData", false);
		boolean loadExpandos = ParamUtil.getBoolean(actionRequest, "loadExpandos", false);
		boolean loadAssetLinks = ParamUtil.getBoolean(actionRequest, "loadAssetLinks", false);

		// The company-level preferences are passed separately to the menu builder and to both
		// content stages, independent of which preferences portletPreferences ends up holding.
		javax.portlet.PortletPreferences portalPreferences =  PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// When scopePreferences is not true, every setting read below, from importPath to the
		// structure options, comes from the company-wide preferences instead of this portlet
		// instance.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences)
			portletPreferences =  PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		String importPath = portletPreferences.getValue("importPath", "");
		// Defaults: user dates use MMddyyHHmmss, database-style dates use yyyy-MM-dd HH:mm:ss, and
		// the imported users' password and the contact date format default to blank.
		String dateFormat = portletPreferences.getValue("dateFormat", "MMddyyHHmmss");
		String dateFormatBBDD = portletPreferences.getValue("dateFormatBBDD", "yyyy-MM-dd HH:mm:ss");
		String usersPassword = portletPreferences.getValue("usersPassword", StringPool.BLANK);
		boolean usersSendMail = GetterUtil.getBoolean(portletPreferences.getValue("usersSendMail", "false"));
		String contactDateFormat = portletPreferences.getValue("contactDateFormat", StringPool.BLANK);
		

		// enabledImportDataSite gates the site data step, enabledLocalizedExpandos is passed to
		// the expando builder, and manageStructuresTemplatesInParent goes only to the current-site
		// contents stage; all default to false.
		boolean enabledImportDataSite = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportDataSite", "false"));
		boolean enabledLocalizedExpandos = GetterUtil.getBoolean(portletPreferences.getValue("enabledLocalizedExpandos", "false"));
		boolean manageStructuresTemplatesInParent = GetterUtil.getBoolean(portletPreferences.getValue("manageStructuresTemplatesInParent", "false"));
		boolean assignStructureIdFromName = GetterUtil.getBoolean(portletPreferences.getValue("assignStructureIdFromName", "false"));


		// Repeats the containment check because importBackup is public and static and can run
		// without importSite. Here the IOException propagates to the caller.
		String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;

		if (!isInsideFolder(importPath + ImportsWebPortletKeys.SEPARATOR, backupPath)) {
			throw new IOException("Backup folder outside import path: " + backupFolderName);
		}

		/* MAPS PARA IDENTIFICAR LOS ELEMENTOS YA IMPORTADOS */
		Map<Long, Long> layoutsIdsImportMap = new HashMap<Long, Long>();

		// The vocabulary, category, tag, structure and template maps are the same instances passed
		// to both the global and the current-site content stages, so any entries the global stage
		// records are visible when site contents are imported. Structures and templates are keyed
		// by String, the rest by Long.
		Map<Long, Long> vocabulariesImportMap = new HashMap<Long, Long>();
		Map<Long, Long> categoriesImportMap = new HashMap<Long, Long>();
		Map<Long, Long> tagsImportMap = new HashMap<Long, Long>();
		Map<String, Long> structuresImportMap = new HashMap<String, Long>();
		Map<String, Long> templatesImportMap = new HashMap<String, Long>();

		// getRole throws if the company has no Guest role, which aborts the import before any
		// stage runs. Its id goes to the document, page, content and preference importers.
		Role guest = RoleLocalServiceUtil.getRole(companyId, RoleConstants.GUEST);
		long guestRoleId = guest.getRoleId();
		// SimpleDateFormat instances are not thread-safe. These are created on each call and
		// handed to the user and contact importers.
		DateFormat format = DateFormatFactoryUtil.getSimpleDateFormat(dateFormat);
		DateFormat formatBBDD = DateFormatFactoryUtil.getSimpleDateFormat(dateFormatBBDD);

		// Contact and suggestion dates use contactDateFormat when it is set, otherwise the
		// database-style format.
		DateFormat formatContact;
		if (Validator.isNotNull(contactDateFormat)) {
			formatContact = DateFormatFactoryUtil.getSimpleDateFormat(contactDateFormat);
		} else {
			formatContact = formatBBDD;
		}

		// Built from the request, so it carries the current user, company and scope; every stage
		// shares this one context.
		ServiceContext serviceContext =  ServiceContextFactory.getInstance(actionRequest);

		_log.trace("loadAll: " + loadAll);
		_log.trace("loadPages: " + loadPages);

		// The structure check over the backup runs once, before any stage, and its result is given
		// to both content stages.
		Map<String, Map<String, String>> checkStructures = CheckUtil.checkStructures(backupPath);

		/**
		 * 
		 * 
		 * Importamos los datos del sitio.
		 * 
		 *
		 */
		if (enabledImportDataSite) {
			// Site data comes first and depends only on the enabledImportDataSite preference; no
			// request flag controls this step.
			importSiteData(userId, groupId, backupPath, portletPreferences, serviceContext);
		}

		if (loadAll || loadBuildExpandos) {
			/* CONSTRUCCION DE EXPANDOS */
			_log.debug("Importando expandos");
			// Expando columns are built here, before documents, pages and contents. Their values
			// load only in the later expando-data stage, so the columns exist when the values
			// arrive.
			ExpandoUtil.buildCustomAttributes(companyId, groupId, backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_EXPANDOS, 
					enabledLocalizedExpandos);
		}


		/**
		 * 
		 * BASE DOCUMENTAL: CARPETAS Y DOCUMENTOS.
		 * 
		 *
		 */
		if (loadAll || loadDocuments) {
			_log.debug("Importando documentos y carpetas");

			// Documents are imported before pages, users and contents. The call receives both the
			// site group and the company group along with the guest role and the request.
			DLUtil.importDocuments(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, backupPath, portletPreferences, serviceContext, actionRequest);

			// Advances the shared progress counter. Example: tasksCount 3 and tasksTotal 8 give
			// 0.375, or 37.5, which NumberFormat with no fraction digits and its default half-even
			// rounding formats as "38", parsed back to 38. If tasksTotal is 0 the quotient is
			// infinite or NaN, the text is not an integer, and GetterUtil returns its default of
			// 0.
			ImportsWebPortlet.tasksCount++;
			Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int perentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = perentageInt;
		}


		/**
		 * 
		 * JERARQUIA PAGINAS Y SUBPAGINAS.
		 * 
		 *
		 */
		if (loadAll || loadPages) {
			// Pages are imported together with the preferences file and the layouts folder.
			// layoutsIdsImportMap starts empty for each call and is handed only to this importer.
			_log.debug("Importando paginas");

			/* IMPORTAR LAYOUTS */
			LayoutUtil.importLayouts(
					companyId, groupId, companyGroupId, userId, guestRoleId, languageId,
					backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS, 
					backupPath + ImportsWebPortletKeys.IMPORT_PREFERENCES, 
					backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS_FOLDER, 
					layoutsIdsImportMap, 
					serviceContext, 
					actionRequest
					);

			// testLayouts skips the navigation menus and the favicon, leaving only the page tree.
			// Otherwise a missing menus file fails the whole import with an IOException.
			boolean testLayouts = ParamUtil.getBoolean(actionRequest, "testLayouts");

			if (!testLayouts) {
				// new String(bytes) decodes with the JVM default charset, as does every other file
				// read in this method with new String.
				String menus = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_MENUS)));
				
				// Menus are built only after importLayouts has run. The favicon is requested by
				// the name favicon.ico from the root folder id, after the documents stage of this
				// same run when that stage was selected.
				LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, menus, portalPreferences);
				LayoutSetUtil.importLayoutSetFavicon(groupId, false, DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, "favicon.ico");
			}

			ImportsWebPortlet.tasksCount++;
			Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int perentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = perentageInt;
		}

		/**
		 * 
		 * 
		 * USUARIOS
		 * 
		 * 
		 * */
		if (loadAll || loadUsers) {

			// Portal users and site users come from two files with the same shape, an object whose
			// users key holds the array, and both go through the same importer with identical
			// options. Roles are assigned only after both user sets are imported. This stage does
			// not advance the progress counter.
			_log.debug("Importando usuarios de portal");
			String jsonUsersPortalContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_USERS)));
			JSONObject jsonUserPortalObject = JSONFactoryUtil.createJSONObject(jsonUsersPortalContent);
			JSONArray jsonUsersPortalArray = jsonUserPortalObject.getJSONArray("users");
			UsersUtil.importUsers(companyId, groupId, jsonUsersPortalArray, usersPassword, usersSendMail, format, 
					true, themeDisplay, serviceContext);

			_log.debug("Importando usuarios de sitio");
			String jsonContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			JSONArray jsonArray = jsonObject.getJSONArray("users");
			UsersUtil.importUsers(companyId, groupId, jsonArray, usersPassword, usersSendMail, format, 
					true, themeDisplay, serviceContext);

			_log.debug("Importando roles");
			// The group-role and portal-role files hold bare JSON arrays, while the portal roles
			// file wraps its array in an object under the roles key, so each is parsed with the
			// matching JSON factory call.
			String jsonUsersGroupRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS_GROUP_ROLES)));
			JSONArray jsonUserGroupRolesArray = JSONFactoryUtil.createJSONArray(jsonUsersGroupRolesContent);

			String jsonUsersPortalRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS_PORTAL_ROLES)));
			JSONArray jsonUserPortalRolesArray = JSONFactoryUtil.createJSONArray(jsonUsersPortalRolesContent);

			String jsonRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_ROLES)));
			JSONObject jsonRolesObject = JSONFactoryUtil.createJSONObject(jsonRolesContent);
			JSONArray jsonRolesArray = jsonRolesObject.getJSONArray("roles");

			UsersUtil.importUsersRoles(companyId, groupId, jsonUserGroupRolesArray, jsonUserPortalRolesArray, 
					jsonRolesArray, themeDisplay, serviceContext);
		}


		/**
		 * 
		 * ESTRUCTURAS, PLANTILLAS, VOCABULARIOS, ETIQUETAS, CATEGORIAS
		 * 
		 *
		 */
		if (loadAll || loadGlobal) {

			_log.debug("Importando contenidos AMBITO GLOBAL");

			// Global contents go into the company group, which is passed both as the target group
			// and as the company group whatever groupId is. This stage runs before the
			// current-site contents, so its map entries are already present there.
			ContentUtil.importGlobal(
					companyId, companyGroupId, companyGroupId, userId, guestRoleId, 
					timeZone, locale, languageId, 
					resourceBundle, backupPath, backupFolderName, 
					
					vocabulariesImportMap, categoriesImportMap, tagsImportMap, 
					structuresImportMap, templatesImportMap,
					checkStructures, portletPreferences, portalPreferences, serviceContext, actionRequest);

			ImportsWebPortlet.tasksCount++;
			Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int perentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = perentageInt;
		}


		/**
		 * 
		 * ESTRUCTURAS, PLANTILLAS, VOCABULARIOS, ETIQUETAS, CATEGORIAS
		 * 
		 *
		 */
		if (loadAll || loadContents) {

			_log.debug("Importando contenidos AMBITO ACTUAL");

			// Current-site contents target groupId and reuse the maps and structure check filled
			// earlier; manageStructuresTemplatesInParent is passed only to this stage.
			ContentUtil.importContents(
					companyId, groupId, companyGroupId, userId, guestRoleId, 
					timeZone, locale, languageId, 
					resourceBundle, backupPath, backupFolderName,
					
					vocabulariesImportMap, categoriesImportMap, tagsImportMap, 
					structuresImportMap, templatesImportMap, 
					checkStructures, manageStructuresTemplatesInParent, 
					
					portletPreferences, portalPreferences, serviceContext, actionRequest);

			ImportsWebPortlet.tasksCount++;
			Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int perentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = perentageInt;
		}


		/**
		 * 
		 * CONTENIDOS RELACIONADOS
		 * 
		 */
		if (loadAll || loadAssetLinks) {

			_log.debug("Importando contenidos relacionados");
			// Related-content links are imported after both content stages have run, and this
			// stage does not advance the progress counter.
			AssetLinkUtil.importAssetLinks(
					companyId, 
					groupId, 
					companyGroupId, 
					userId, 
					backupPath + ImportsWebPortletKeys.IMPORT_ASSETS_LINKS, 
					actionRequest);

		}


		/**
		 * 
		 * DATOS DE LOS EXPANDOS.
		 * 
		 *
		 */
		if (loadAll || loadExpandos) {


			_log.debug("Importando datos expandos");
			// Expando values come from the expando file via ImportsUtil.getFileString.
			// loadExpandos alone does not build the columns; that takes loadBuildExpandos or
			// loadAll. This stage does not advance the progress counter.
			ExpandoUtil.loadCustomAttributes(groupId, 
					ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_EXPANDO));

		}


		/*
		 * PORTLETS DE USUARIO
		 * 
		 * IMPORTACION DE DATOS DE LOS PORTLETS SOPORTADOS
		 * 
		 **/
		if (loadAll || loadPortletsData) {

			_log.debug("Importando portlets soportados:");

			/**
			 * 
			 * CONSULTAS
			 * 
			 */
			_log.debug("Importando portlet Contacto");
			// Both portlet data files go through the same importer with a different integer
			// argument for each and with formatContact for their dates. This stage does not
			// advance the progress counter.
			String jsonContactContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTACT);
			ContactUtil.importConsults(
					groupId, 
					jsonContactContent, 
					0, 
					formatContact, 
					themeDisplay, 
					serviceContext);

			/**
			 * 
			 * SUGERENCIAS
			 * 
			 */
			_log.debug("Importando portlet Sugerencias");
			String jsonSuggestionsContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_SUGGESTION);
			ContactUtil.importConsults(
					groupId, 
					jsonSuggestionsContent, 
					1, 
					formatContact, 
					themeDisplay, 
					serviceContext);

		}


		/**
		 * 
		 * PREFERENCIAS
		 * 
		 */
		if (loadAll || loadPreferences) {
			_log.debug("Importando preferencias");

			// Preferences are the last stage, after pages, so the pages they apply to have already
			// been imported in this run when loadPages or loadAll is set.
			PreferencesUtil.importPreferences(companyId, groupId, guestRoleId, 
					backupPath + ImportsWebPortletKeys.IMPORT_PREFERENCES, 
					actionRequest);

			ImportsWebPortlet.tasksCount++;
			Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int perentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = perentageInt;
		}

		
		// Tarea final de la importacion
		ImportsWebPortlet.tasksCount++;
		// The closing step always runs, so a call with no stage selected still advances progress
		// by one. The percentage reads 100 only if tasksTotal equals all increments made by
		// deleteSite and importBackup during the run.
		Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
		Double percentage = progress * 100;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		int perentageInt = GetterUtil.getInteger(nf.format(percentage));
		ImportsWebPortlet.tasksPercentage = perentageInt;
		
	}




	/**
	 * 
	 * Eliminar un sitio.
	 * 
	 * @param groupId
	 * @param deleteExpandos
	 * @param deletePages
	 * @param deleteDocuments
	 * @param deleteContents
	 * @param deleteContentsGlobal
	 * @param deletePreferences
	 * @param deleteUsers
	 * @param deleteDataExpandos
	 * @param deletePortletsData
	 * @param deleteAssetLinks
	 * 
	 */
	@SuppressWarnings("unused")
	public void deleteSite(
			long groupId, 
			boolean deleteExpandos, 
			boolean deletePages, 
			boolean deleteDocuments, 
			boolean deleteContents,
			boolean deleteContentsGlobal,
			boolean deletePreferences,
			boolean deleteUsers,
			boolean deleteDataExpandos,
			boolean deletePortletsData,
			boolean deleteAssetLinks
			) {
		// A bare context, passed to LayoutLocalServiceUtil.deleteLayouts when pages are deleted.
		ServiceContext serviceContext = new ServiceContext();

		try {

			// Only PortalException is turned into an ImportError by the final catch. An unknown
			// groupId makes fetchGroup return null, and the NullPointerException that follows
			// propagates to the caller instead.
			Group group =  GroupLocalServiceUtil.fetchGroup(groupId);
			long companyId = group.getCompanyId();

			_log.debug("Eliminando sitio: INICIO : " + group.getDescriptiveName());

			/* BORRADO DE LOS EXPANDOS */
			if (deleteExpandos) {
				_log.debug("Eliminando expandos");
				// Removes the company's default expando tables for these classes with all rows,
				// values and columns. This affects custom attributes of every site in the company,
				// not only this one; importBackup rebuilds definitions only with loadBuildExpandos
				// or loadAll.
				String[] classNames = new String [] {
						com.liferay.portal.kernel.model.Layout.class.getName(), 
						com.liferay.document.library.kernel.model.DLFileEntry.class.getName(), 
						com.liferay.journal.model.JournalArticle.class.getName(),
						com.liferay.portal.kernel.model.Group.class.getName(),
						com.liferay.portal.kernel.model.Organization.class.getName(),
						com.liferay.portal.kernel.model.Layout.class.getName(),
						com.liferay.blogs.model.BlogsEntry.class.getName(),
						com.liferay.portal.kernel.model.User.class.getName()
				};

				for (String className : classNames) {
					_log.trace("className: " + className);
					// fetchDefaultTable returns null when a class has no table, and that class is
					// skipped.
					ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);
					if (Validator.isNotNull(expandoTable)) {
						_log.trace("expandoTable: " + expandoTable.getName());

						List<ExpandoRow> expandoRows = ExpandoRowLocalServiceUtil.getRows(expandoTable.getTableId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS);
						// Values and rows go before the columns and the table, so no value is left
						// pointing at a deleted row.
						for (ExpandoRow expandoRow : expandoRows) {
							ExpandoValueLocalServiceUtil.deleteRowValues(expandoRow.getRowId());
							ExpandoRowLocalServiceUtil.deleteExpandoRow(expandoRow);
						}
						ExpandoColumnLocalServiceUtil.deleteColumns(expandoTable.getTableId());
						ExpandoTableLocalServiceUtil.deleteTables(group.getCompanyId(), className);

					}
				}

				// Each deletion category that completes advances the shared progress counter once,
				// using the same percentage arithmetic as the import stages.
				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * Preferencias.
			 * 
			 */
			if (deletePreferences) {

				_log.debug("Eliminando preferencias");

				// Eliminar todas las preferencias de cualquier pagina
				for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {
					// false lists public pages and true lists private ones, so preferences on both
					// page sets are cleared.
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());

				}

				for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, true)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());

				}

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * PAGINAS Y MENUS.
			 * 
			 */
			if (deletePages) {
				_log.debug("Eliminando paginas");
				
				// Portlet preferences are removed first, while getLayouts can still list each
				// page's plid; then public and private layouts are deleted.
				for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, true)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				LayoutLocalServiceUtil.deleteLayouts(groupId, false, serviceContext);
				LayoutLocalServiceUtil.deleteLayouts(groupId, true, serviceContext);

				// Clears the registry rows for pages in this group, so later lookups by this group
				// and the Layout class name find none.
				RegistryEntryLocalServiceUtil.delete(groupId, com.liferay.portal.kernel.model.Layout.class.getName());

				// tambien se eliminan los menus
				_log.debug("Eliminando menus");
				// Navigation menus are removed too; on import the page stage rebuilds them from
				// the menus file unless testLayouts is set.
				SiteNavigationMenuLocalServiceUtil.deleteSiteNavigationMenus(groupId);

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * BASE DOCUMENTAL.
			 * 
			 */
			if (deleteDocuments) {
				_log.debug("Eliminando documentos");
				serviceContext = new ServiceContext();

				// Removes every folder and file in the group's document library, then the registry
				// rows for both folders and file entries.
				DLAppLocalServiceUtil.deleteAll(groupId);

				RegistryEntryLocalServiceUtil.delete(groupId, com.liferay.document.library.kernel.model.DLFolder.class.getName());
				RegistryEntryLocalServiceUtil.delete(groupId, com.liferay.document.library.kernel.model.DLFileEntry.class.getName());

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * CONTENIDOS (ARTICULOS, ESTRUCTURAS/PLANTILLAS, VOCABULARIOS/CATEGORIAS) DEL SITIO ACTUAL.
			 * 
			 */
			if (deleteContents) {
				_log.debug("Eliminando contenidos (articulos, estructuras/plantillas, vocabularios/categorias) del sitio actual");
				// deleteContents records its own errors per content type and never lets them
				// escape, so the progress counter advances even when a type fails.
				deleteContents(groupId);

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * CONTENIDOS (ARTICULOS, ESTRUCTURAS/PLANTILLAS, VOCABULARIOS/CATEGORIAS) DEL COMPAÑIA (GLOBAL).
			 * 
			 */
			if (deleteContentsGlobal) {
				_log.debug("Eliminando contenidos (articulos, estructuras/plantillas, vocabularios/categorias) del global");
				// Targets the company's own group, so the global articles, events, templates,
				// structures, tags and vocabularies tracked in the registry are removed for the
				// whole company.
				Company company = CompanyLocalServiceUtil.fetchCompany(group.getCompanyId());
				deleteContents(company.getGroupId());

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}

			/**
			 * 
			 * CONTENIDOS RELACIONADOS.
			 * 
			 */
			if (deleteAssetLinks) {
				// Removes every asset link of the group.
				deleteAssetLinks(groupId);				

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}

			/**
			 * 
			 * DATOS GENERADOS MEDIANTE LOS EXPANDOS DE SITIO O PAGINA, CONTENIDOS, ETC.
			 * 
			 */
			if (deleteDataExpandos) {

				_log.debug("Eliminando datos expandos");

				// Unlike the expando deletion above, tables and columns stay in place. Only rows
				// whose entity belongs to this site, as decided by isGroupExpandoRow, lose their
				// values and the row itself.
				String[] classNames = new String [] {
						com.liferay.portal.kernel.model.Layout.class.getName(), 
						com.liferay.document.library.kernel.model.DLFileEntry.class.getName(), 
						com.liferay.journal.model.JournalArticle.class.getName(),
						com.liferay.portal.kernel.model.Group.class.getName(),
						com.liferay.portal.kernel.model.Organization.class.getName(),
						com.liferay.portal.kernel.model.Layout.class.getName(),
						com.liferay.blogs.model.BlogsEntry.class.getName(),
						com.liferay.portal.kernel.model.User.class.getName()
				};

				for (String className : classNames) {
					_log.trace("className: " + className);
					ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);
					if (Validator.isNotNull(expandoTable)) {
						_log.trace("expandoTable: " + expandoTable.getName());
						List<ExpandoRow> expandoRows = ExpandoRowLocalServiceUtil.getRows(expandoTable.getTableId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS);
						for (ExpandoRow expandoRow : expandoRows) {
							// Each row is tested on its own, so every row may trigger a lookup of
							// its entity or of the site's members.
							if (!isGroupExpandoRow(group, className, expandoRow.getClassPK())) {
								continue;
							}
							ExpandoValueLocalServiceUtil.deleteRowValues(expandoRow.getRowId());
							ExpandoRowLocalServiceUtil.deleteExpandoRow(expandoRow);
						}
					}
				}

				ImportsWebPortlet.tasksCount++;
				Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int perentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = perentageInt;
			}


			/**
			 * 
			 * DATOS ALMACENADOS EN LOS PORTLETS SOPORTADOS.
			 * 
			 */
			if (deletePortletsData) {
				_log.debug("Eliminando datos de portlets del sitio:");

				// PORTLET CONTACTO
				_log.debug("Eliminando datos del portlet de Contacto");
				//TODO Eliminar los datos guardados en el portlet "Contacto"

			}


			/**
			 * 
			 * USUARIOS.
			 * 
			 */
			if (deleteUsers) {

				_log.debug("Eliminando usuarios del sitio");

				// The registry rows for users are removed before the accounts.
				RegistryEntryLocalServiceUtil.delete(groupId, com.liferay.portal.kernel.model.User.class.getName());

				// An organization site takes the organization's members, and any other site takes
				// its direct members. deleteUser removes each account from the portal, not only
				// its membership, including users who also belong to other sites.
				List<User> users = group.isOrganization() ? 
						UserLocalServiceUtil.getOrganizationUsers(group.getOrganizationId()) :
							UserLocalServiceUtil.getGroupUsers(groupId);

						for (User user : users) {
							UserLocalServiceUtil.deleteUser(user);
						}

						ImportsWebPortlet.tasksCount++;
						Double progress = (double)ImportsWebPortlet.tasksCount/(double)ImportsWebPortlet.tasksTotal; 
						Double percentage = progress * 100;
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(0);
						int perentageInt = GetterUtil.getInteger(nf.format(percentage));
						ImportsWebPortlet.tasksPercentage = perentageInt;
			}

			_log.debug("Eliminando sitio: FIN : " + group.getDescriptiveName());

		} catch (PortalException e) {
			// A PortalException from any category ends deleteSite, and the categories after it are
			// not attempted. The recorded error names only the group id and the exception message.
			String message = "Error eliminando sitio {groupId: " + groupId + "}";
			ImportError importError = new ImportError(ImportError.DELETE, 
					Group.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}


	/**
	 * 
	 * Eliminar los contenidos relacionados del sitio.
	 * 
	 * @param groupId
	 * 
	 */
	private void deleteAssetLinks(long groupId) throws PortalException {
		
		// ELIMINAR CONTENIDOS RELACIONADOS
		AssetLinkLocalServiceUtil.deleteGroupLinks(groupId);
		
	}


	/**
	 * 
	 * Si la fila de expandos es de una entidad del sitio (la tabla es de toda la compañia).
	 * 
	 */
	private boolean isGroupExpandoRow(Group group, String className, long classPK) {

		// Stays null for class names not handled below, so rows of such classes never count as
		// belonging to the site.
		GroupedModel groupedModel = null;

		if (Objects.equals(className, Group.class.getName())) {
			// Group and Organization rows are matched directly: classPK must equal the site's
			// group id or its organization id.
			return classPK == group.getGroupId();
		} else if (Objects.equals(className, Organization.class.getName())) {
			return classPK == group.getOrganizationId();
		} else if (Objects.equals(className, User.class.getName())) {
			// User rows match when the user is a member under the same rule used for user
			// deletion. A missing user gives null from fetchUser, which the member list does not
			// contain.
			List<User> users = group.isOrganization() ? 
					UserLocalServiceUtil.getOrganizationUsers(group.getOrganizationId()) :
						UserLocalServiceUtil.getGroupUsers(group.getGroupId());
			return users.contains(UserLocalServiceUtil.fetchUser(classPK));
		} else if (Objects.equals(className, Layout.class.getName())) {
			groupedModel = LayoutLocalServiceUtil.fetchLayout(classPK);
		} else if (Objects.equals(className, DLFileEntry.class.getName())) {
			// File-entry rows are looked up as file versions, and the version's group id is
			// compared.
			groupedModel = DLFileVersionLocalServiceUtil.fetchDLFileVersion(classPK);
		} else if (Objects.equals(className, JournalArticle.class.getName())) {
			groupedModel = JournalArticleLocalServiceUtil.fetchJournalArticle(classPK);
		} else if (Objects.equals(className, BlogsEntry.class.getName())) {
			groupedModel = BlogsEntryLocalServiceUtil.fetchBlogsEntry(classPK);
		}

		// Validator.isNotNull on an object is a null check, so a row whose entity no longer exists
		// never matches. Otherwise the entity's group id must equal the site's.
		return Validator.isNotNull(groupedModel) && (groupedModel.getGroupId() == group.getGroupId());
	}

		
	/**
	 * 
	 * Eliminar los contenidos (articulos, estructuras/plantillas, vocabularios/categorias).
	 * 
	 * @param groupId
	 * 
	 */
	private void deleteContents(long groupId) throws PortalException {
		
		// Each content type has its own try block, so a failure is recorded as an ImportError and
		// the next type is still attempted. The registry rows of a type are removed only after its
		// loop finished without error, so a failed type keeps its rows for a later attempt.
		try {
			_log.debug("Eliminando articulos");

			// ELIMINAR ARTICULOS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, JournalArticle.class.getName());
			for (RegistryEntry registryEntry : registries) {
				// Articles are tracked by their new article id, a String, not a primary key.
				// getArticles returns every version with that id in the group, so all versions are
				// deleted.
				String articleId = registryEntry.getRegistryEntryNewId();
				// A NoSuchArticleException for one registry entry is ignored, so the remaining
				// entries are still processed.
				try {
					for (JournalArticle journalArticle : JournalArticleLocalServiceUtil.getArticles(groupId, articleId)) {
						JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
					}
				} catch (NoSuchArticleException ex) {}
			}

			RegistryEntryLocalServiceUtil.delete(groupId, JournalArticle.class.getName());
		} catch (Exception e) {
			String message = "Error eliminando articulos";
			ImportError importError = new ImportError(ImportError.DELETE, 
					JournalArticle.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		try {
			_log.debug("Eliminando eventos");
			// ELIMINAR EVENTOS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, CalendarBooking.class.getName());
			for (RegistryEntry registryEntry : registries) {
				// Events, templates, structures, tags and vocabularies are deleted by the primary
				// key stored as the registry entry's classPK.
				long id = registryEntry.getRegistryEntryClassPK();
				CalendarBookingLocalServiceUtil.deleteCalendarBooking(id);
			}

			RegistryEntryLocalServiceUtil.delete(groupId, CalendarBooking.class.getName());
		} catch (Exception e) {
			String message = "Error eventos";
			ImportError importError = new ImportError(ImportError.DELETE, 
					CalendarBooking.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		// Templates are deleted before structures, and articles before both, so dependents are
		// removed ahead of the structures they use.
		try {
			_log.debug("Eliminando plantillas");

			// ELIMINAR PLANTILLAS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, DDMTemplate.class.getName());
			for (RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				DDMTemplateLocalServiceUtil.deleteDDMTemplate(id);
			}

			RegistryEntryLocalServiceUtil.delete(groupId, DDMTemplate.class.getName());
		} catch (Exception e) {
			String message = "Error eliminando plantillas";
			ImportError importError = new ImportError(ImportError.DELETE, 
					DDMTemplate.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		try {
			_log.debug("Eliminando estructuras");
			// ELIMINAR ESTRUCTURAS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, DDMStructure.class.getName());
			for (RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				DDMStructureLocalServiceUtil.deleteDDMStructure(id);
			}

			RegistryEntryLocalServiceUtil.delete(groupId, DDMStructure.class.getName());
		} catch (Exception e) {
			String message = "Error eliminando estructuras";
			ImportError importError = new ImportError(ImportError.DELETE, 
					DDMStructure.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		try {
			_log.debug("Eliminando etiquetas");
			// ELIMINAR ETIQUETAS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, AssetTag.class.getName());
			for (RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();

				// A tag that no longer exists is skipped; any other exception ends the tag block
				// and keeps its registry rows.
				try {
					AssetTagLocalServiceUtil.deleteAssetTag(id);
				} catch (NoSuchTagException e) {}
			}

			RegistryEntryLocalServiceUtil.delete(groupId, AssetTag.class.getName());
		} catch (Exception e) {
			String message = "Error eliminando etiquetas";
			ImportError importError = new ImportError(ImportError.DELETE, 
					AssetTag.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		try {
			_log.debug("Eliminando vocabularios/categorias");
			// ELIMINAR VOCABULARIOS Y CATEGORIAS
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, AssetVocabulary.class.getName());
			for (RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();

				// A vocabulary that no longer exists is skipped. Categories are not deleted one by
				// one; only their registry rows are cleared together with the vocabularies' rows.
				try {
					AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(id);
				} catch (NoSuchVocabularyException e) {}
			}

			RegistryEntryLocalServiceUtil.delete(groupId, AssetVocabulary.class.getName());
			RegistryEntryLocalServiceUtil.delete(groupId, AssetCategory.class.getName());

		} catch (Exception e) {
			String message = "Error eliminando vocabularios/categorias";
			ImportError importError = new ImportError(ImportError.DELETE, 
					AssetVocabulary.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

	}


	/**
	 * 
	 * 
	 * Importar los datos del sitio (grupo, layout set, hosts virtuales y organizacion).
	 * 
	 * @param userId
	 * @param groupId
	 * @param backupFolder
	 * @param portletPreferences
	 * @param serviceContext
	 * 
	 */
	public static void importSiteData(
			long userId, 
			long groupId, 
			String backupFolder,
			PortletPreferences portletPreferences,
			ServiceContext serviceContext
			) {
		
		// fetchGroup may return null; group is first used only in the organization check at the
		// end, after the other imports have run.
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);

		// Layout set
		boolean enabledImportLayoutSetCSS = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportLayoutSetCSS", "true"));
		boolean enabledImportLayoutSetJS = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportLayoutSetJS", "true"));
		String defaultPublicThemeId = portletPreferences.getValue("defaultPublicThemeId", "");
		String defaultPublicColorSchemeId = portletPreferences.getValue("defaultPublicColorSchemeId", "");
		// StringUtil.split without a delimiter splits on commas, so "1,3" yields two indexes and
		// an empty value yields an empty array.
		String[] themeSettingsConfigIndexes = StringUtil.split(portletPreferences.getValue("themeSettingsConfigIndexes", ""));
		
		String defaultPrivateThemeId = portletPreferences.getValue("defaultPrivateThemeId", StringPool.BLANK);
		String defaultPrivateColorSchemeId = portletPreferences.getValue("defaultPrivateColorSchemeId", StringPool.BLANK);


		// Group
		GroupUtil.importGroup(groupId, backupFolder + ImportsWebPortletKeys.IMPORT_SITE);
		

		// Layout set
		LayoutSetUtil.importLayoutSet(userId, groupId, backupFolder, defaultPublicThemeId, defaultPublicColorSchemeId,
				themeSettingsConfigIndexes, false, enabledImportLayoutSetCSS, enabledImportLayoutSetJS, 
				serviceContext, portletPreferences);


		// Virtual host: public
		VirtualHostUtil.importVirtualHost(groupId, backupFolder, false);

		// Virtual host: privado
		VirtualHostUtil.importVirtualHost(groupId, backupFolder, true);

		// Organization
		if (group.isOrganization()) {
			// Only organization sites import organization data, read from the same site file used
			// for the group, after the group, layout set and both virtual hosts have been
			// imported.
			OrganizationUtil.importOrganization(group.getOrganizationId(), 
					backupFolder + ImportsWebPortletKeys.IMPORT_SITE, serviceContext);
		}

	}

	

}
