/*
 * Imports a site's pages from a JSON backup into a Liferay group, then builds site navigation
 * menus and can turn chosen pages into single-portlet "detail" pages. importLayouts reads its
 * settings and two JSON files and calls importLayout once per public and private page.
 * importLayout rebuilds the page's type settings through buildTypeSettings, creates or updates the
 * page, and records the old-to-new id in both the registry and the shared parent map. Pages whose
 * parent had no mapping yet are queued and re-parented once both passes are done. Failures go into
 * ImportsUtil.importErrors or the log, and the import carries on.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutConstants;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.site.navigation.constants.SiteNavigationConstants;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceUtil;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;

public class LayoutUtil {

	/**
	 * Most steps log their inputs at trace level, so raising this logger to trace shows every key,
	 * portlet id and type-settings string the import handles.
	 */
	private static Log _log = LogFactoryUtil.getLog(LayoutUtil.class);

	/**
	 * For each configured index, reads a friendly URL, a structure id, a layout template id and a
	 * children flag from portletPreferences. The registry maps the new structure id back to its
	 * backup id, and companyPreferences gives that backup structure's template id. The new
	 * DDMTemplate found for it supplies the template key passed to convertLayoutToLayoutDetail. A
	 * non-blank friendlyURL limits the work to the index with that exact URL. If any lookup comes
	 * back empty, the index is skipped without an error.
	 */
	public static void convertLayoutsToLayoutDetail(long companyId, long groupId, String friendlyURL, boolean update,
			PortletPreferences portletPreferences, PortletPreferences companyPreferences) {

		// The indexes are a comma list such as "0,2", which leads to reads of
		// "layoutDetailsFriendlyURL0", "layoutDetailsFriendlyURL2" and so on. A blank preference
		// splits to an empty array, so the loop does not run.
		String[] layoutDetailsIndexes = StringUtil.split(portletPreferences.getValue("layoutDetailsIndexes", StringPool.BLANK));
		_log.debug("BUILD layoutDetailsIndexes: " + StringUtil.merge(layoutDetailsIndexes));

		if (Validator.isNotNull(layoutDetailsIndexes)) {

			for (String i : layoutDetailsIndexes) {

				_log.trace("layoutDetailsIndexes: [" + i + "]");

				String layoutDetailsFriendlyURLIndex = portletPreferences
						.getValue("layoutDetailsFriendlyURL" + i, StringPool.BLANK);

				String layoutDetailsStructureIdIndex = portletPreferences
						.getValue("layoutDetailsStructureId" + i, StringPool.BLANK);

				String layoutDetailsLayoutTemplateIdIndex = portletPreferences
						.getValue("layoutDetailsLayoutTemplateId" + i, StringPool.BLANK);

				boolean layoutDetailsChildrenIndex = GetterUtil
						.getBoolean(portletPreferences.getValue("layoutDetailsChildren" + i, StringPool.BLANK));

				if (_log.isTraceEnabled()) {
					_log.trace("layoutDetailsFriendlyURLIndex: " + layoutDetailsFriendlyURLIndex);
					_log.trace("layoutDetailsStructureIdIndex: " + layoutDetailsStructureIdIndex);
					_log.trace("layoutDetailsLayoutTemplateIdIndex: " + layoutDetailsLayoutTemplateIdIndex);
					_log.trace("layoutDetailsChildrenIndex: " + layoutDetailsChildrenIndex);
				}

				// The registry is searched by the structure's new id, and getRegistryEntryOldId
				// then gives back the id the structure had in the backup.
				RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(
						groupId, layoutDetailsStructureIdIndex, DDMStructure.class.getName());

				if (Validator.isNotNull(registryEntry)) {

					String backupStructureId = registryEntry.getRegistryEntryOldId();
					_log.trace("backupStructureId: " + backupStructureId);

					// The company preference key is the backup structure id followed by
					// "[templateId]". For a backup id of 301 the key is "301[templateId]".
					String backupTemplateId = companyPreferences.getValue(backupStructureId + "[templateId]",
							StringPool.BLANK);
					_log.trace("backupTemplateId: " + backupTemplateId);

					if (Validator.isNotNull(backupTemplateId)) {

						// The template is also looked up by its backup id, which yields the
						// template as it exists in this group after the import.
						DDMTemplate ddmTemplate = RegistryEntryUtil.getEntityByRegistryEntryOldId(
								new long[] { groupId }, backupTemplateId, DDMTemplate.class.getName());

						if (Validator.isNotNull(ddmTemplate)) {

							String defaultTemplateKey = ddmTemplate.getTemplateKey();
							_log.trace("defaultTemplateKey: " + defaultTemplateKey);

							// A blank friendlyURL means every configured index is converted.
							// Otherwise only the index whose URL equals it is converted.
							if (Validator.isNotNull(friendlyURL)) {

								if (Objects.equals(friendlyURL, layoutDetailsFriendlyURLIndex)) {
									convertLayoutToLayoutDetail(companyId, groupId, layoutDetailsFriendlyURLIndex,
											defaultTemplateKey, layoutDetailsLayoutTemplateIdIndex,
											layoutDetailsChildrenIndex, update);
								}
							}

							else {
								convertLayoutToLayoutDetail(companyId, groupId, layoutDetailsFriendlyURLIndex,
										defaultTemplateKey, layoutDetailsLayoutTemplateIdIndex,
										layoutDetailsChildrenIndex, update);
							}

						}
					}

				}

			}
		}

	}

	/**
	 * Turns one public page, or each direct child of it, into a detail page. The portlet kept is
	 * the one whose preferences hold templateKey. Failing that, it is the first web content
	 * portlet in column-1, which is then given templateKey. That portlet becomes the only entry in
	 * column-1, the layout template is set and layoutStyle becomes "detail". Every other column
	 * key is removed and the other portlets' preferences are deleted. With update false nothing is
	 * saved and the outcome is only logged.
	 */
	public static void convertLayoutToLayoutDetail(long companyId, long groupId, String friendlyURL,
			String templateKey, String layoutTemplateId, boolean layoutDetailsChildren, boolean update) {

		long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		// The lookup passes false for the private flag, so only public pages are found.
		Layout rootLayout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, friendlyURL);

		if (Validator.isNotNull(rootLayout)) {

			List<Layout> layouts = new ArrayList<>();

			// In children mode the root page itself is left untouched. Only the layouts returned
			// by getChildren are converted.
			if (layoutDetailsChildren) {
				layouts.addAll(rootLayout.getChildren());
			}

			else {
				layouts.add(rootLayout);
			}

			for (Layout layout : layouts) {

				long layoutId = layout.getLayoutId();
				long plid = layout.getPlid();
				String childFriendlyURL = layout.getFriendlyURL();
				String detailPortletId = StringPool.BLANK;

				// Holds each column's original portlet list. typeSettings is rewritten further on,
				// and this map still shows which portlets were on the page.
				Map<String, String[]> map = new HashMap<>();

				_log.debug("layout [" + (update ? "UPDATE" : "-") + "]: {layoutId: " + layoutId + ", childFriendlyURL: "
						+ childFriendlyURL + "}");

				try {

					UnicodeProperties typeSettings = new UnicodeProperties();

					typeSettings.fastLoad(layout.getTypeSettings());

					Set<String> keys = typeSettings.keySet();

					for (String key : keys) {

						_log.trace("key: " + key);

						// Only keys beginning with "column-" are scanned. Other keys, such as
						// nested portlet keys, neither take part in choosing the detail portlet
						// nor get cleaned up.
						if (StringUtil.startsWith(key, "column-")) {

							String[] portletIds = StringUtil.split(typeSettings.get(key));
							_log.trace("portletIds: " + StringUtil.merge(portletIds));

							map.put(key, portletIds);

							for (String portletId : portletIds) {

								_log.trace("portletId: " + portletId);

								PortletPreferences preferences = PortletPreferencesLocalServiceUtil
										.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);

								if (Validator.isNotNull(preferences)) {

									String ddmTemplateKey = preferences.getValue("ddmTemplateKey", StringPool.BLANK);
									_log.trace("ddmTemplateKey: " + ddmTemplateKey);

									// The loop does not stop on a match, so if several portlets
									// use the template key, the last one seen becomes the detail
									// portlet.
									if (Objects.equals(ddmTemplateKey, templateKey)) {
										detailPortletId = portletId;
									}

								}

							}

						}

					}

					// This fallback runs only when no portlet already showed templateKey. It looks
					// only in column-1 and only at ids that begin with the web content display
					// portlet name.
					if (Validator.isNull(detailPortletId)) {

						String[] portletIds = map.get("column-1");

						if (Validator.isNotNull(portletIds) && portletIds.length > 0) {

							for (String portletId : portletIds) {

								if (StringUtil.startsWith(portletId,
										"com_liferay_journal_content_web_portlet_JournalContentPortlet")) {

									PortletPreferences preferences = PortletPreferencesLocalServiceUtil
											.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);

									if (Validator.isNotNull(preferences)) {

										try {
											preferences.setValue("ddmTemplateKey", templateKey);

											// In a dry run the new template key is set only on the
											// in-memory preferences. The portlet is still picked,
											// so the log shows what a real run would do.
											if (update) {
												PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType,
														plid, portletId, preferences);
											}

											detailPortletId = portletId;

											// The break keeps the first web content portlet that
											// accepted the key, so later ones in column-1 are not
											// changed.
											break;

										}

										catch (ReadOnlyException e) {
											_log.error(e);
										}
									}

								}
							}

						}

					}

					_log.trace("detailPortletId: " + detailPortletId);

					// If no portlet was picked, detailPortletId is still blank and column-1 is
					// stored empty.
					typeSettings.put("column-1", detailPortletId);
					typeSettings.put("layout-template-id", layoutTemplateId);
					typeSettings.put("layoutStyle", "detail");

					Set<String> columns = map.keySet();

					for (String column : columns) {

						_log.trace("column: " + column);

						String[] portletIds = map.get(column);

						// Every portlet other than the detail one, in every original column, has
						// its layout-owned preferences deleted when update is true. A failed
						// deletion is caught so the remaining portlets are still processed.
						for (String portletId : portletIds) {

							if (!Objects.equals(portletId, detailPortletId)) {

								try {

									_log.trace("portletId : " + portletId);

									if (update) {
										PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType,
												plid, portletId);
									}

								}

								catch (Exception e) {
								}

							}

						}

						// column-1 was already reassigned to the detail portlet and is kept. Every
						// other original column key is removed from the type settings.
						if (!Objects.equals(column, "column-1")) {
							typeSettings.remove(column);
						}

					}

					_log.trace("typeSettings: " + typeSettings.toString());

					if (update) {
						// The save passes false for the private flag, which matches the
						// public-only lookup at the start of the method.
						LayoutLocalServiceUtil.updateLayout(groupId, false, layout.getLayoutId(),
								typeSettings.toString());
					}

				}

				catch (PortalException e) {
					_log.error(e);
				}

			}
		}

	}

	/**
	 * Runs the whole page import for one group. Settings come from the portlet's own preferences
	 * when its scopePreferences flag is set, and from company-level preferences otherwise. Request
	 * parameters can limit the run to test pages. Public pages are imported first and private
	 * pages after them. The method then repoints queued children to their new parents and remaps
	 * the targets of link-to-page pages. parentLayoutsIdsImportMap is filled with old-to-new
	 * layoutIds as pages are imported.
	 */
	public static void importLayouts(long companyId, long groupId, long companyGroupId, long userId, long guestRoleId,
			String languageId, String backupFolder, String preferencesFile, String backupImagesFolder,
			Map<Long, Long> parentLayoutsIdsImportMap, ServiceContext serviceContext, ActionRequest actionRequest) {

		Map<String, String> layoutTemplates = new HashMap<>();
		// Maps a new page's plid to its parent's backup layoutId for pages whose parent had no
		// mapping yet. importLayout fills it, and the re-parenting pass below reads it.
		Map<Long, Long> parentLayoutsMissing = new HashMap<>();
		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// The scope flag is always read from the portlet's own preferences. If it is false, every
		// later read goes to the company preferences instead.
		boolean scopePreferences = GetterUtil
				.getBoolean(portletPreferences.getValue("scopePreferences", Boolean.FALSE.toString()));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId,
					PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String[] noUpdateLayoutsByLayoutStyles = StringUtil
				.split(portletPreferences.getValue("noUpdateLayoutsByLayoutStyles", StringPool.BLANK));

		String defaultPublicThemeId = portletPreferences.getValue("defaultPublicThemeId", StringPool.BLANK);
		String defaultPublicLayoutTemplateId = portletPreferences.getValue("defaultPublicLayoutTemplateId",
				StringPool.BLANK);

		String defaultPrivateThemeId = portletPreferences.getValue("defaultPrivateThemeId", StringPool.BLANK);

		String defaultPrivateLayoutTemplateId = portletPreferences.getValue("defaultPrivateLayoutTemplateId",
				StringPool.BLANK);

		String[] layoutsAssignIconToSettings = StringUtil
				.split(portletPreferences.getValue("layoutsAssignIconToSettings", StringPool.BLANK));

		boolean updatelayouts = GetterUtil
				.getBoolean(portletPreferences.getValue("updatelayouts", Boolean.FALSE.toString()));

		String layoutMovePortletsToColumn = portletPreferences.getValue("layoutMovePortletsToColumn",
				StringPool.BLANK);

		String[] layoutTemplatesMapConfigIndexes = StringUtil
				.split(portletPreferences.getValue("layoutTemplatesMapConfigIndexes", StringPool.BLANK));

		String[] layoutAddPortletsConfigIndexes = StringUtil
				.split(portletPreferences.getValue("layoutAddPortletsConfigIndexes", StringPool.BLANK));

		// The test parameters come from the request, not from preferences. Blank test values do
		// not filter anything.
		boolean testLayouts = ParamUtil.getBoolean(actionRequest, "testLayouts");
		String testLayoutFriendlyURL = ParamUtil.getString(actionRequest, "testLayoutFriendlyURL", StringPool.BLANK);
		String testLayoutPlid = ParamUtil.getString(actionRequest, "testLayoutPlid", StringPool.BLANK);
		String testLayoutLayoutId = ParamUtil.getString(actionRequest, "testLayoutLayoutId", StringPool.BLANK);
		String testLayoutParentLayoutId = ParamUtil.getString(actionRequest, "testLayoutParentLayoutId",
				StringPool.BLANK);

		if (_log.isTraceEnabled()) {
			_log.trace("layoutsAssignIconToSettings: " + StringUtil.merge(layoutsAssignIconToSettings));
			_log.trace("testLayouts: " + testLayouts);
			_log.trace("testLayoutFriendlyURL: " + testLayoutFriendlyURL);
			_log.trace("testLayoutPlid: " + testLayoutPlid);
			_log.trace("testLayoutLayoutId: " + testLayoutLayoutId);
			_log.trace("testLayoutParentLayoutId: " + testLayoutParentLayoutId);
		}

		try {

			// The icon folder is looked up, or created, in the group's root folder only when
			// icon-to-setting keys are configured. Otherwise layoutsIconsDLFolder stays null and
			// importLayout falls back to plain layout icon images.
			String dlFolderName = "Importador - Iconos Paginas";
			String dlFolderDescription = StringPool.BLANK;

			long parentFolderId = DLFolderConstants.DEFAULT_PARENT_FOLDER_ID;

			DLFolder layoutsIconsDLFolder = null;

			if (Validator.isNotNull(layoutsAssignIconToSettings)) {

				layoutsIconsDLFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId,
						DLValidatorUtil.fixName(dlFolderName));

				if (Validator.isNull(layoutsIconsDLFolder)) {

					Folder folder = DLAppServiceUtil.addFolder(groupId, parentFolderId,
							DLValidatorUtil.fixName(dlFolderName), dlFolderDescription, serviceContext);

					layoutsIconsDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());

				}

			}

			// backupFolder is used directly as the path of the layouts JSON file. That file must
			// contain "publicLayouts" and/or "privateLayouts" arrays.
			String layoutsJson = backupFolder;

			String jsonContent = new String(FileUtil.getBytes(new File(layoutsJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			String preferencesContent = new String(FileUtil.getBytes(new File(preferencesFile)));

			// The "preferences" object is keyed by each page's backup layoutId. buildTypeSettings
			// reads a page's entry by portlet id and takes its "preferences" XML.
			JSONObject preferencesJsonObject = JSONFactoryUtil.createJSONObject(preferencesContent)
					.getJSONObject("preferences");

			// Stays null when no template mappings are configured. Only the public pass receives
			// this map, and private pages are always given null.
			Map<String, Map<String, String>> layoutTemplatesMap = null;

			_log.trace("BUILD layoutTemplatesMapConfigIndexes: " + StringUtil.merge(layoutTemplatesMapConfigIndexes));

			if (Validator.isNotNull(layoutTemplatesMapConfigIndexes)) {

				layoutTemplatesMap = new HashMap<>();

				// Each index adds an entry keyed by a backup layout template id. For example,
				// index 0 with layoutTemplateMapOld0 "2_columns_i", layoutTemplateMapNew0
				// "1_column" and master column "column-1" maps "2_columns_i" to those values. A
				// repeated old id overwrites the earlier index.
				for (String i : layoutTemplatesMapConfigIndexes) {

					_log.trace("layoutTemplatesMapConfigIndexes: [" + i + "]");

					String layoutTemplateMapOld = portletPreferences.getValue("layoutTemplateMapOld" + i,
							StringPool.BLANK);
					String layoutTemplateMapNew = portletPreferences.getValue("layoutTemplateMapNew" + i,
							StringPool.BLANK);
					String layoutTemplateMapOldColumnMaster = portletPreferences
							.getValue("layoutTemplateMapOldColumnMaster" + i, StringPool.BLANK);
					String layoutTemplateMapNewColumnMaster = portletPreferences
							.getValue("layoutTemplateMapNewColumnMaster" + i, StringPool.BLANK);

					Map<String, String> map = new HashMap<>();
					map.put("layoutTemplateMapNew", layoutTemplateMapNew);
					map.put("layoutTemplateMapOldColumnMaster", layoutTemplateMapOldColumnMaster);
					map.put("layoutTemplateMapNewColumnMaster", layoutTemplateMapNewColumnMaster);

					layoutTemplatesMap.put(layoutTemplateMapOld, map);

				}

			}

			// Groups the configured add-portlet rules by target column. Two rules that both name
			// "column-2" end up as a list of two maps under that key. Every value is stored as a
			// string, including the instanciable flag.
			Map<String, List<Map<String, String>>> layoutAddPortletsMap = new HashMap<>();
			for (String layoutAddPortletsConfigIndex : layoutAddPortletsConfigIndexes) {

				String layoutAddPortletLayoutTemplate = portletPreferences
						.getValue("layoutAddPortletLayoutTemplate" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				String layoutAddPortletColumn = portletPreferences
						.getValue("layoutAddPortletColumn" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				String layoutAddPortletId = portletPreferences
						.getValue("layoutAddPortletId" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				boolean layoutAddPortletInstance = GetterUtil.getBoolean(portletPreferences
						.getValue("layoutAddPortletInstance" + layoutAddPortletsConfigIndex, Boolean.FALSE.toString()));
				String layoutAddPortletPreferences = portletPreferences
						.getValue("layoutAddPortletPreferences" + layoutAddPortletsConfigIndex, StringPool.BLANK);

				if (_log.isTraceEnabled()) {
					_log.trace("layoutAddPortletLayoutTemplate: " + layoutAddPortletLayoutTemplate);
					_log.trace("layoutAddPortletColumn: " + layoutAddPortletColumn);
					_log.trace("layoutAddPortletId: " + layoutAddPortletId);
					_log.trace("layoutAddPortletInstance: " + layoutAddPortletInstance);
					_log.trace("layoutAddPortletPreferences: " + layoutAddPortletPreferences);
				}

				Map<String, String> map = new HashMap<>();
				map.put("layoutTemplateId", layoutAddPortletLayoutTemplate);
				map.put("portletId", layoutAddPortletId);
				map.put("instanciable", String.valueOf(layoutAddPortletInstance));
				map.put("preferences", layoutAddPortletPreferences);

				if (layoutAddPortletsMap.containsKey(layoutAddPortletColumn)) {

					// The existing list is changed in place, so putting it back under the same key
					// has no further effect.
					List aux = layoutAddPortletsMap.get(layoutAddPortletColumn);

					aux.add(map);

					layoutAddPortletsMap.put(layoutAddPortletColumn, aux);

				}

				else {

					List aux = new ArrayList<>();
					aux.add(map);

					layoutAddPortletsMap.put(layoutAddPortletColumn, aux);
				}

			}

			JSONArray publiclayouts = jsonObject.getJSONArray("publicLayouts");
			if (Validator.isNotNull(publiclayouts)) {

				int total = publiclayouts.length();

				_log.debug("Importando paginas publicas: " + total);

				// isImporting is checked before every page, so clearing the importing flag stops
				// the loop between pages. The index and total are only used for progress messages.
				for (int i = 0; i < publiclayouts.length() && PortletPreferencesUtil.isImporting(actionRequest); i ++) {

					JSONObject layoutObj = publiclayouts.getJSONObject(i);

					String layoutId = layoutObj.getString("layoutId");
					String parentLayoutId = layoutObj.getString("parentLayoutId");
					String plid = layoutObj.getString("plid");
					String friendlyURL = layoutObj.getString("friendlyURL");

					// Without test mode every page is imported. In test mode a page must match
					// every non-blank test value. For example, testLayoutPlid "42" with the other
					// values blank imports only the page whose plid is "42".
					if (!testLayouts || ((!Validator.isNotNull(testLayoutFriendlyURL)
							|| Objects.equals(friendlyURL, testLayoutFriendlyURL))
							&& (!Validator.isNotNull(testLayoutPlid) || Objects.equals(plid, testLayoutPlid))
							&& (!Validator.isNotNull(testLayoutLayoutId)
									|| Objects.equals(layoutId, testLayoutLayoutId))
							&& (!Validator.isNotNull(testLayoutParentLayoutId)
									|| Objects.equals(parentLayoutId, testLayoutParentLayoutId)))) {

						// Gets null when the preferences file has no entry for this layoutId.
						JSONObject layoutPreferencesObj = preferencesJsonObject.getJSONObject(layoutId);

						importLayout(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, layoutObj,
								layoutPreferencesObj, backupImagesFolder, parentLayoutsIdsImportMap,
								parentLayoutsMissing, layoutTemplates, defaultPublicThemeId,
								defaultPublicLayoutTemplateId, layoutTemplatesMap, layoutMovePortletsToColumn,
								layoutAddPortletsMap, layoutsAssignIconToSettings, layoutsIconsDLFolder,
								updatelayouts, noUpdateLayoutsByLayoutStyles, i, total, serviceContext);

					}

				}
			}

			JSONArray privateLayouts = jsonObject.getJSONArray("privateLayouts");
			// Private pages use the private default theme and template and get no template
			// mapping. Their test filter checks only the friendly URL and the plid.
			if (Validator.isNotNull(privateLayouts) && privateLayouts.length() > 0) {

				int total = privateLayouts.length();

				_log.debug("Importando paginas privadas: " + privateLayouts.length());
				for (int i = 0; i < privateLayouts.length() && PortletPreferencesUtil.isImporting(actionRequest); i ++) {

					JSONObject layoutObj = privateLayouts.getJSONObject(i);

					String layoutId = layoutObj.getString("layoutId");
					String plid = layoutObj.getString("plid");
					String friendlyURL = layoutObj.getString("friendlyURL");

					if (!testLayouts || ((!Validator.isNotNull(testLayoutFriendlyURL)
							|| Objects.equals(friendlyURL, testLayoutFriendlyURL))
							&& (!Validator.isNotNull(testLayoutPlid) || Objects.equals(plid, testLayoutPlid)))) {

						JSONObject layoutPreferencesObj = preferencesJsonObject.getJSONObject(layoutId);

						importLayout(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, layoutObj,
								layoutPreferencesObj, backupImagesFolder, parentLayoutsIdsImportMap,
								parentLayoutsMissing, layoutTemplates, defaultPrivateThemeId,
								defaultPrivateLayoutTemplateId, null, layoutMovePortletsToColumn,
								layoutAddPortletsMap, layoutsAssignIconToSettings, layoutsIconsDLFolder,
								updatelayouts, noUpdateLayoutsByLayoutStyles, i, total, serviceContext);

					}

				}
			}

			// At this point both passes are done, so parents that appeared later in the file have
			// mappings. Each queued plid is moved under its parent's new plid. A backup parent id
			// with no mapping is recorded as NOT_FOUND.
			if (parentLayoutsMissing.size() > 0) {

				_log.debug("Actualizando arbol de paginas: " + parentLayoutsMissing.size());

				for (Map.Entry<Long, Long> entry : parentLayoutsMissing.entrySet()) {

					long plid = entry.getKey();

					if (parentLayoutsIdsImportMap.containsKey(entry.getValue())) {

						long parentLayoutId = parentLayoutsIdsImportMap.get(entry.getValue());

						Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

						// The parent is fetched as a public page, so for a private page queued
						// here the parent may not be found and nothing is changed.
						Layout parentLayout = LayoutLocalServiceUtil.fetchLayout(groupId, false, parentLayoutId);

						if (Validator.isNotNull(parentLayout)) {

							_log.trace("Actualizando pagina {friendlyURL: " + layout.getFriendlyURL() + "}");

							LayoutLocalServiceUtil.updateParentLayoutId(plid, parentLayout.getPlid());

						}

					}

					else {

						String message = "{plid: " + plid + ", layoutId: " + entry.getValue()
								+ ", message: layoutId no encontrado}";

						ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(), message);
						ImportsUtil.importErrors.add(importError);
						_log.error(importError);

					}

				}
			}

			_log.trace("Actualizando TypeSettings");

			// Walks all public pages. For link-to-page pages, linkToLayoutId still holds a backup
			// id, which is replaced with the new id, or with 0 if it cannot be resolved. Setting
			// linkToLayoutReset marks the page as done, so a later run will not treat an id that
			// is already new as a backup id.
			for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {

				if (layout.isTypeLinkToLayout()
						&& !GetterUtil.getBoolean(layout.getTypeSettingsProperty("linkToLayoutReset"))) {

					String linkToLayoutIdOld = layout.getTypeSettingsProperty("linkToLayoutId");
					long linkToLayoutIdNew = 0;

					Layout linkedLayout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
							linkToLayoutIdOld, Layout.class.getName());

					if (Validator.isNotNull(linkedLayout)) {
						linkToLayoutIdNew = linkedLayout.getLayoutId();
					}

					UnicodeProperties typeSettings = layout.getTypeSettingsProperties();

					typeSettings.setProperty("linkToLayoutId", String.valueOf(linkToLayoutIdNew));
					typeSettings.setProperty("linkToLayoutReset", Boolean.TRUE.toString());

					LayoutLocalServiceUtil.updateLayout(groupId, layout.isPrivateLayout(), layout.getLayoutId(),
							typeSettings.toString());

					_log.trace("Actualizando pagina {friendlyURL: " + layout.getFriendlyURL() + ", linkToLayoutIdOld: "
							+ linkToLayoutIdOld + ", linkToLayoutIdNew: " + linkToLayoutIdNew + " }");

				}

			}

		}

		catch (PortalException | IOException e) {
			// An I/O or portal failure anywhere above ends the import here and is recorded as one
			// ERROR for the whole method.
			String message = "{method: importLayouts, message: " + e.getMessage() + "}";

			ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), message);
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

	}

	/**
	 * Imports one page from its backup JSON. It maps the parent, builds the localized maps and new
	 * type settings, fills a missing description from meta-description keys and stores the icon.
	 * It then creates the page, or updates an existing one if the settings allow it, adds the
	 * configured portlets and adjusts guest VIEW permission. It records backup layoutId to new
	 * layoutId in parentLayouts. Any exception is turned into an ImportError. The returned layout
	 * may be null when the failure happened before a page was found or created.
	 */
	private static Layout importLayout(long companyId, long groupId, long companyGroupId, long userId, long roleId,
			String languageId, JSONObject layoutObj, JSONObject layoutPreferences, String backupImagesFolder,
			Map<Long, Long> parentLayouts, Map<Long, Long> parentLayoutsMissing, Map<String, String> layoutTemplates,
			String defaultThemeId, String defaultLayoutTemplateId, Map<String, Map<String, String>> layoutTemplatesMap,
			String layoutMovePortletsToColumn, Map<String, List<Map<String, String>>> layoutAddPortletsMap,
			String[] layoutsAssignIconToSettings, DLFolder layoutsIconsDLFolder, boolean updatelayouts,
			String[] noUpdateLayoutsByLayoutStyles, int count, int total, ServiceContext serviceContext) {

		// The same ServiceContext is shared by every page, and guest permissions are switched off
		// further down for pages hidden from guests. Resetting both flags here gives each page the
		// same starting point.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);

		Layout layout = null;

		String layoutTemplateId = StringPool.BLANK;
		long layoutId = layoutObj.getLong("layoutId");
		long parentLayoutId = layoutObj.getLong("parentLayoutId");
		long plid = layoutObj.getLong("plid");
		String uuid = layoutObj.getString("uuid");
		String friendlyURL = layoutObj.getString("friendlyURL");
		String type = layoutObj.getString("type");
		String description = layoutObj.getString("description");
		String nameCurrentValue = layoutObj.getString("nameCurrentValue");
		String name = layoutObj.getString("name");
		String title = layoutObj.getString("title");
		String keywords = layoutObj.getString("keywords");
		String robots = layoutObj.getString("robots");
		String typeSettings = layoutObj.getString("typeSettings");
		boolean hidden = layoutObj.getBoolean("hidden");
		boolean privateLayout = layoutObj.getBoolean("privateLayout");
		String iconImageId = layoutObj.getString("iconImageId");
		String themeId = layoutObj.getString("themeId");
		String css = layoutObj.getString("css");
		String colorSchemeId = layoutObj.getString("colorSchemeId");
		boolean permissionViewGuest = layoutObj.getBoolean("permissionViewGuest");

		if (_log.isTraceEnabled()) {
			_log.trace("layoutId: " + layoutId);
			_log.trace("parentLayoutId: " + parentLayoutId);
			_log.trace("plid: " + plid);
			_log.trace("uuid: " + uuid);
			_log.trace("friendlyURL: " + friendlyURL);
			_log.trace("type: " + type);
			_log.trace("name: " + name);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("keywords: " + keywords);
			_log.trace("robots: " + robots);
			_log.trace("typeSettings: " + typeSettings);
			_log.trace("hidden: " + hidden);
			_log.trace("privateLayout: " + privateLayout);
			_log.trace("themeId: " + themeId);
			_log.trace("css: " + css);
			_log.trace("colorSchemeId: " + colorSchemeId);
			_log.trace("iconImageId: " + iconImageId);
			_log.trace("permissionViewGuest: " + permissionViewGuest);
		}

		byte[] icon = null;
		boolean parentLayoutMissing = false;

		// A top-level page has parent id 0 and keeps it. If the parent's backup id has no mapping
		// yet, the id is left as it is and the page is queued for re-parenting after all pages are
		// done.
		if (Validator.isNotNull(parentLayoutId)) {

			if (parentLayouts.containsKey(parentLayoutId)) {
				parentLayoutId = parentLayouts.get(parentLayoutId);
			}

			else {
				parentLayoutMissing = true;
			}

		}

		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> keywordsMap = LocalizationUtil.getLocalizationMap(keywords);
		Map<Locale, String> robotsMap = LocalizationUtil.getLocalizationMap(robots);
		// A numeric last path segment yields an empty map and leaves the URL to the platform. For
		// example, "/section/42" gives an empty map, while "/news" gives a single entry for
		// languageId.
		Map<Locale, String> friendlyURLMap = (Validator.isNumber(StringUtil.extractLast(friendlyURL, "/"))
				? new HashMap<>()
				: LocalizationUtil.getLocalizationMap(new String[] { languageId }, new String[] { friendlyURL }));

		// The template id is taken from the backup type settings before buildTypeSettings remaps
		// it. The add-portlet rules further down are matched against this original id.
		if (Validator.isNotNull(typeSettings)) {

			UnicodeProperties layoutTypeSettingsProperties = new UnicodeProperties();

			layoutTypeSettingsProperties.fastLoad(typeSettings);

			if (layoutTypeSettingsProperties.containsKey("layout-template-id")) {
				layoutTemplateId = layoutTypeSettingsProperties.get("layout-template-id");
			}
		}

		typeSettings = buildTypeSettings(groupId, layoutId, typeSettings, defaultLayoutTemplateId, layoutTemplatesMap,
				layoutMovePortletsToColumn, layoutPreferences);

		// With no backup description, the rebuilt type settings are searched for
		// "meta-description_" plus each site locale, for example "meta-description_es_ES". Any
		// "_SAFE_NEWLINE_CHARACTER_" markers are removed from the value.
		if (Validator.isNull(description)) {

			try {

				UnicodeProperties typeSettingsProperties = new UnicodeProperties();
				typeSettingsProperties.load(typeSettings);

				if (_log.isTraceEnabled()) {
					_log.trace("typeSettingsProperties: " + typeSettingsProperties.toString());

					for (Map.Entry<String, String> entry : typeSettingsProperties.entrySet()) {

						_log.trace("key: " + entry.getKey());
						_log.trace("value: " + entry.getValue());

					}
				}

				for (Locale availableLocale : LanguageUtil.getAvailableLocales(groupId)) {

					String key = "meta-description_" + availableLocale;

					if (typeSettingsProperties.containsKey(key)) {

						String value = typeSettingsProperties.get(key);

						value = StringUtil.replace(value, "_SAFE_NEWLINE_CHARACTER_", StringPool.BLANK);

						descriptionMap.put(availableLocale, value);

					}
				}

			}

			catch (IOException e) {
				_log.error(e);
			}

		}

		// This switch is also what stops the platform from adding guest permissions to a page that
		// is created in this call.
		if (!permissionViewGuest) {
			serviceContext.setAddGuestPermissions(false);
		}

		try {

			if (Validator.isNotNull(iconImageId)) {

				// The icon is expected at backupImagesFolder/layoutId/iconImageId. Its bytes are
				// read whenever the file exists, so a create without icon settings can use them as
				// the page icon image.
				String filePath = backupImagesFolder + ImportsWebPortletKeys.SEPARATOR + layoutId
						+ ImportsWebPortletKeys.SEPARATOR + iconImageId;

				_log.trace("filePath: " + filePath);

				if (Validator.isNotNull(filePath)) {

					File file = new File(filePath);

					if (Validator.isNotNull(file) && file.isFile()) {

						icon = FileUtil.getBytes(file);

						String extension = FileUtil.getExtension(file.getName());
						String dlFileEntryName = "layout-icon-" + layoutId;
						String dlFileEntryTitle = nameMap.get(LocaleUtil.getDefault());
						String dlFileEntryDescription = StringPool.BLANK;

						if (_log.isTraceEnabled()) {
							_log.trace("icon: " + icon);
							_log.trace("dlFileEntryName: " + dlFileEntryName);
							_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
						}

						// With icon settings configured and the folder present, the icon is stored
						// as a document and its uuid is written under each configured
						// type-settings key. For example, a default-locale name "Contact Us" on
						// layoutId 7 with a PNG file gives "contact-us 7.png". An existing
						// document with that file name is reused, so reruns do not add copies.
						if (Validator.isNotNull(layoutsAssignIconToSettings) && layoutsAssignIconToSettings.length > 0
								&& Validator.isNotNull(layoutsIconsDLFolder)) {

							long folderId = layoutsIconsDLFolder.getFolderId();

							String mimeType = MimeTypesUtil.getContentType(file);

							// The extension is taken from the detected mime type rather than the
							// file name, so the stored name does not depend on how the backup file
							// was named.
							extension = MimeTypeUtil.getDefaultExt(mimeType);

							String sourceFileName = FriendlyURLNormalizerUtil.normalize(dlFileEntryTitle) + StringPool.SPACE + layoutId + StringPool.PERIOD + extension;

							long repositoryId = groupId;
							String changeLog = StringPool.BLANK;

							if (_log.isTraceEnabled()) {
								_log.trace("dlFileEntryName: " + dlFileEntryName);
								_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
								_log.trace("extension: " + extension);
								_log.trace("sourceFileName: " + sourceFileName);
								_log.trace("mimeType: " + mimeType);
								_log.trace("folderId: " + folderId);
							}

							DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId,
									folderId, sourceFileName);

							if (Validator.isNull(dlFileEntry)) {

								FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, folderId,
										sourceFileName, mimeType, sourceFileName, sourceFileName,
										dlFileEntryDescription, changeLog, file, serviceContext);

								if (Validator.isNotNull(fileEntry)) {

									UnicodeProperties typeSettingsProperties = new UnicodeProperties();
									typeSettingsProperties.load(typeSettings);

									for (String layoutsAssignIconToSetting : layoutsAssignIconToSettings) {

										typeSettingsProperties.put(layoutsAssignIconToSetting, fileEntry.getUuid());

									}

									typeSettings = typeSettingsProperties.toString();
								}

							}

							else {

								UnicodeProperties typeSettingsProperties = new UnicodeProperties();
								typeSettingsProperties.load(typeSettings);

								for (String layoutsAssignIconToSetting : layoutsAssignIconToSettings) {

									typeSettingsProperties.put(layoutsAssignIconToSetting, dlFileEntry.getUuid());

								}

								typeSettings = typeSettingsProperties.toString();

							}
						}
					}

				} else {
					_log.trace("Fichero no encontrado");
				}
			}

		}

		catch (IOException | PortalException e) {
			_log.error(e);
		}

		try {

			// The registry lookup by backup layoutId decides between creating and updating. A page
			// imported in an earlier run is therefore updated, not duplicated.
			layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
					String.valueOf(layoutId), Layout.class.getName());

			if (Validator.isNull(layout)) {
				
				_log.debug("Importando layout [NEW]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid
						+ ", layoutId: " + layoutId + " } " + (count + 1) + " de " + total);

				layout = LayoutLocalServiceUtil.addLayout(userId, groupId, privateLayout, parentLayoutId, nameMap,
						titleMap, descriptionMap, keywordsMap, robotsMap, type, typeSettings, hidden, friendlyURLMap,
						serviceContext);

				// Adds an empty preferences row for every portlet placed in the new page's
				// columns.
				buildPreferences(layout);

				// The page's own icon image is set only when no icon-to-setting keys are
				// configured, because otherwise the icon lives in the document store.
				if (Validator.isNotNull(icon) && icon.length > 0
						&& (Validator.isNull(layoutsAssignIconToSettings) || ArrayUtil.isEmpty(layoutsAssignIconToSettings))) {

					String filePath = backupImagesFolder + FileSystems.getDefault().getSeparator() + layoutId
							+ FileSystems.getDefault().getSeparator() + iconImageId;

					File file = new File(filePath);

					if (Validator.isNotNull(file) && file.isFile()) {
						LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), icon);
					}
				}

				// On creation the backup theme is applied only when there is no default theme and
				// the backup theme is not "classic". When a default theme is configured, no look
				// and feel is set here.
				if (Validator.isNull(defaultThemeId) && Validator.isNotNull(themeId)
						&& !Objects.equals(themeId, "classic")) {

					LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(), themeId,
							colorSchemeId, css);

				}

				if (parentLayoutMissing) {
					parentLayoutsMissing.put(layout.getPlid(), parentLayoutId);
				}

				// The registry entry links the backup layoutId to the new layoutId and plid. It
				// also keeps the backup uuid, plid, parent id and friendly URL as properties.
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				registryEntryTypeSettings.setProperty("uuid", uuid);
				registryEntryTypeSettings.setProperty("layoutId", String.valueOf(layoutId));
				registryEntryTypeSettings.setProperty("plid", String.valueOf(plid));
				registryEntryTypeSettings.setProperty("parentLayoutId", String.valueOf(parentLayoutId));
				registryEntryTypeSettings.setProperty("friendlyURL", String.valueOf(friendlyURL));

				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(layoutId),
						String.valueOf(layout.getLayoutId()), layout.getPlid(), Layout.class.getName(),
						registryEntryTypeSettings.toString(), serviceContext);
			}

			else {

				String layoutStyle = layout.getTypeSettingsProperty("layoutStyle");

				// An existing page is updated only when updatelayouts is true and its current
				// layoutStyle is not in the excluded list. Listing "detail", for example, protects
				// pages that convertLayoutToLayoutDetail changed.
				boolean checkUpdateLayoutsByLayoutStyles = (Validator.isNotNull(noUpdateLayoutsByLayoutStyles)
						? (!ArrayUtil.contains(noUpdateLayoutsByLayoutStyles, layoutStyle) ? true : false)
						: true);

				if (updatelayouts && checkUpdateLayoutsByLayoutStyles) {

					// On update a configured default theme replaces the backup theme. Without one,
					// the backup theme is applied.
					if (Validator.isNull(defaultThemeId)) {

						layout = LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(),
								themeId, colorSchemeId, css);

					}

					else {

						layout = LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(),
								defaultThemeId, colorSchemeId, css);

					}

					// The stored type settings are replaced as a whole by the rebuilt string, so
					// keys set on the page since the last import are dropped.
					layout = LayoutLocalServiceUtil.updateLayout(groupId, layout.isPrivateLayout(), layout.getLayoutId(),
							typeSettings);

					if (Validator.isNotNull(icon) && icon.length > 0) {

						if (Validator.isNull(layoutsAssignIconToSettings) || ArrayUtil.isEmpty(layoutsAssignIconToSettings)) {

							String filePath = backupImagesFolder + FileSystems.getDefault().getSeparator() + layoutId
									+ FileSystems.getDefault().getSeparator() + iconImageId;

							File file = new File(filePath);

							if (Validator.isNotNull(file) && file.isFile()) {

								layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), icon);

							}

						}

						else {

							// When icons go to the document store, any existing icon image on the
							// page is cleared.
							layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), null);
							
						}

					}
					
					_log.debug("Importando layout [UPDATE]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid
							+ ", layoutId: " + layoutId + "} " + (count + 1) + " de " + total);

				}
				
				else {
					_log.debug("Importando layout [-]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid
							+ ", layoutId: " + layoutId + "} " + (count + 1) + " de " + total);
				}

			}

			// The add-portlet rules run for new pages and for existing pages alike, including
			// pages that were not updated. A rule applies when its template id is blank or equals
			// the page's backup template id, and it must name a portlet.
			if (Validator.isNotNull(layoutAddPortletsMap) && !layoutAddPortletsMap.isEmpty() && Validator.isNotNull(layout)) {

				_log.trace("AddPortletsToLayout");
				
				for (Map.Entry<String, List<Map<String, String>>> entry : layoutAddPortletsMap.entrySet()) {// TRAE LAS COLUMNAS A ALIMENTAR
					
					for (Map<String, String> item : entry.getValue()) {// TRAE EL ITEM A ALIMENTAR
						
						String column = entry.getKey();
						String layoutTemplateIdConfig = item.get("layoutTemplateId");
						String portletId = item.get("portletId");
						boolean instanciable = GetterUtil.getBoolean(item.get("instanciable"));
						String preferences = item.get("preferences");

						if (_log.isTraceEnabled()) {
							_log.trace("column: " + column);
							_log.trace("layoutTemplateId: " + layoutTemplateId);
							_log.trace("portletId: " + portletId);
							_log.trace("instanciable: " + instanciable);
							_log.trace("preferences: " + preferences);
						}

						if ((!Validator.isNotNull(layoutTemplateIdConfig)
								|| Objects.equals(layoutTemplateId, layoutTemplateIdConfig))
								&& Validator.isNotNull(portletId)) {

							PortletUtil.addPortletToLayout(companyGroupId, column, portletId, instanciable,
									preferences, layout);
						}
					}
				}

			}

			else {
				_log.trace("NO AddPortletsToLayout");
			}

			String actionId = "VIEW";
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;
			String primKey = String.valueOf(layout.getPlid());
			String className = Layout.class.getName();

			// roleId is the role passed in as guestRoleId. Group and guest permissions are added
			// only if an individual permission for that role already exists on the page.
			ResourcePermission resourcePermission = ResourcePermissionLocalServiceUtil
					.fetchResourcePermission(companyId, className, scope, primKey, roleId);

			if (Validator.isNotNull(resourcePermission)) {
				ResourcePermissionLocalServiceUtil.addResourcePermissions(companyId, groupId, userId, className,
						primKey, false, true, true);
			}

			// For pages marked as not visible to guests, VIEW is taken away from that role after
			// any permissions were added above.
			if (!permissionViewGuest) {

				ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, className, scope, primKey,
						roleId, actionId);

			}

			// The mapping is recorded only on success. The children of a page that failed
			// therefore stay unmapped and end up reported as NOT_FOUND in the re-parenting pass.
			parentLayouts.put(layoutId, layout.getLayoutId());

		} catch (Exception e) {
			
			// Any failure for this page is recorded with its name and friendly URL, and the import
			// goes on to the next page.
			String message = "{name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", message: " + e.getMessage() + "}";

			ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), message);
			e.printStackTrace();
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);

		}

		return layout;
	}

	/**
	 * menus is JSON such as {"public":{"main":"10,11"},"private":{...}}, where each menu name maps
	 * to backup layoutIds. Both sections are applied, and the menus configured in preferences are
	 * built in every case. Invalid JSON or a blank string leaves only the preference-driven menus.
	 */
	public static void buildLayoutSetMenus(long groupId, long userId, Locale locale, String menus,
			PortletPreferences portletPreferences) {

		if (Validator.isNotNull(menus)) {

			try {

				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(menus);

				JSONObject jsonObjectPublic = jsonObject.getJSONObject("public");

				JSONObject jsonObjectPrivate = jsonObject.getJSONObject("private");

				if (Validator.isNotNull(jsonObjectPublic) && jsonObjectPublic.length() > 0) {

					_log.trace("Public buildLayoutSetMenusJSON");

					buildLayoutSetMenusJSON(groupId, userId, locale, jsonObjectPublic);

				}

				if (Validator.isNotNull(jsonObjectPrivate) && jsonObjectPrivate.length() > 0) {

					_log.trace("Private buildLayoutSetMenusJSON");

					buildLayoutSetMenusJSON(groupId, userId, locale, jsonObjectPrivate);

				}

				_log.trace("buildLayoutSetMenusFromImport");

				buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);

			}

			catch (JSONException e) {

				_log.trace("buildLayoutSetMenusFromImport");

				buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);

			}

		}

		else {

			// Procesamos las configuraciones del importador

			_log.trace("buildLayoutSetMenusFromImport");

			buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);

		}

	}

	/**
	 * Each key of jsonObject is a menu name and its value is a comma list of backup layoutIds. The
	 * menu is found or created, emptied, and then given one top-level item for each id that
	 * resolves, in list order. Ids that do not resolve are skipped.
	 */
	private static void buildLayoutSetMenusJSON(long groupId, long userId, Locale locale, JSONObject jsonObject) {

		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;

		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		Iterator<String> it = jsonObject.keys();

		while (it.hasNext()) {

			String menu = it.next();

			String layoutIds = jsonObject.getString(menu);

			SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId, menu);

			if (Validator.isNotNull(siteNavigationMenu)) {

				long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();

				try {

					// Existing items are deleted first, so each run rebuilds the menu from scratch
					// instead of adding to it.
					SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

					for (String layoutId : StringUtil.split(layoutIds)) {

						_log.trace("layoutId: " + layoutId);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("groupId", String.valueOf(groupId));

						Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
								layoutId, Layout.class.getName());

						if (Validator.isNotNull(layout)) {

							typeSettings.put("layoutUuid", layout.getUuid());
							typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
							typeSettings.put("title", layout.getName(locale));

							SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId,
									siteNavigationMenuId, parentSiteNavigationMenuItemId, type,
									typeSettings.toString(), serviceContext);

						}

					}

				}

				catch (PortalException e) {
					_log.error(e);
				}

			}

		}

	}

	/**
	 * Reads indexed menu settings: a name, an auto flag and a comma list of friendly URLs. Auto
	 * menus list every visible top-level public page except the first one. Manual menus list the
	 * public pages at the given URLs. Every page added goes through updateFontAesomeVisibility,
	 * which also unhides it and saves it.
	 */
	private static void buildLayoutSetMenusFromImport(long groupId, long userId, Locale locale,
			PortletPreferences portletPreferences) {

		_log.trace("buildLayoutSetMenusFromImport: ");

		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;

		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		String[] siteNavigationMenuConfigIndexes = StringUtil
				.split(portletPreferences.getValue("siteNavigationMenuConfigIndexes", StringPool.BLANK));

		_log.trace("BUILD siteNavigationMenuConfigIndexes: " + StringUtil.merge(siteNavigationMenuConfigIndexes));

		if (Validator.isNotNull(siteNavigationMenuConfigIndexes)) {

			for (String i : siteNavigationMenuConfigIndexes) {

				String siteNavigationMenuName = portletPreferences.getValue("siteNavigationMenuName" + i,
						StringPool.BLANK);

				boolean siteNavigationMenuAuto = GetterUtil.getBoolean(
						portletPreferences.getValue("siteNavigationMenuAuto" + i, StringPool.BLANK));

				String siteNavigationMenuLayouts = portletPreferences
						.getValue("siteNavigationMenuLayouts" + i, StringPool.BLANK);

				if (_log.isTraceEnabled()) {
					_log.trace("siteNavigationMenuName: " + siteNavigationMenuName);
					_log.trace("siteNavigationMenuAuto: " + siteNavigationMenuAuto);
					_log.trace("siteNavigationMenuLayouts: " + siteNavigationMenuLayouts);
				}

				if (Validator.isNotNull(siteNavigationMenuName)) {

					SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId,
							siteNavigationMenuName);

					if (Validator.isNotNull(siteNavigationMenu)) {

						long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();

						try {

							SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

							if (siteNavigationMenuAuto) {

								long parentLayoutId = LayoutConstants.DEFAULT_PARENT_LAYOUT_ID;
								List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, false, parentLayoutId);
								// The first top-level page is taken as the home page and left out
								// of auto menus, as are hidden pages.
								Layout home = LayoutLocalServiceUtil.fetchFirstLayout(groupId, false, parentLayoutId);

								for (Layout layout : layouts) {

									if (layout.isHidden() || Objects.equals(layout, home)) {
										continue;
									}

									updateFontAesomeVisibility(layout);

									UnicodeProperties typeSettings = new UnicodeProperties();
									typeSettings.put("groupId", String.valueOf(groupId));
									typeSettings.put("layoutUuid", layout.getUuid());
									typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
									typeSettings.put("title", layout.getName(locale));

									SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId,
											siteNavigationMenuId, parentSiteNavigationMenuItemId, type,
											typeSettings.toString(), serviceContext);

								}

							}

							else {

								// Manual entries are public friendly URLs such as "/contacto".
								// Unknown URLs are skipped without an error.
								for (String siteNavigationMenuLayout : StringUtil.split(siteNavigationMenuLayouts)) {

									_log.trace("siteNavigationMenuLayout: " + siteNavigationMenuLayout);

									UnicodeProperties typeSettings = new UnicodeProperties();
									typeSettings.put("groupId", String.valueOf(groupId));

									Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false,
											siteNavigationMenuLayout);

									if (Validator.isNotNull(layout)) {

										updateFontAesomeVisibility(layout);

										typeSettings.put("layoutUuid", layout.getUuid());
										typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
										typeSettings.put("title", layout.getName(locale));

										SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId,
												groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type,
												typeSettings.toString(), serviceContext);

									}

								}

							}

						}

						catch (PortalException e) {
							_log.error(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets a "fontAwesome" type setting for three fixed friendly URLs, unhides the page and saves
	 * it. The type-settings string is written back to the layout only for "/mapa-web", where
	 * typeSettingsUpdate is true. The updateLayout call runs for every page.
	 */
	private static void updateFontAesomeVisibility(Layout layout) {

		boolean typeSettingsUpdate = false;

		UnicodeProperties typeSettings = layout.getTypeSettingsProperties();

		if (Objects.equals(layout.getFriendlyURL(), "/contacto")) {

			typeSettings.put("fontAwesome", "fas fa-envelope");
			typeSettingsUpdate = false;
		}

		if (Objects.equals(layout.getFriendlyURL(), "/localizacion")) {

			typeSettings.put("fontAwesome", "fas fa-map-marker-alt");
			typeSettingsUpdate = false;
		}

		if (Objects.equals(layout.getFriendlyURL(), "/mapa-web")) {

			typeSettings.put("fontAwesome", "fas fa-sitemap");
			typeSettingsUpdate = true;
		}

		if (typeSettingsUpdate) {

			layout.setTypeSettings(typeSettings.toString());

		}

		if (layout.isHidden()) {
			layout.setHidden(false);
		}

		LayoutLocalServiceUtil.updateLayout(layout);

	}

	/**
	 * Builds menus from pipe-separated text whose first line is a header and is skipped. Each
	 * further line has the form "menu|ids", for example "main|10,11", with the ids given as backup
	 * layoutIds. The input must have at least the header line, and each later line must have two
	 * fields. Each menu named is emptied and refilled like the JSON form.
	 */
	private static void buildLayoutSetMenusParse(long groupId, long userId, Locale locale, String layoutCustomFields) {

		_log.trace("buildLayoutSetMenus: ");

		String separator = StringPool.PIPE;
		String blank = StringPool.DASH;
		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;

		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		Scanner scanner = new Scanner(layoutCustomFields);

		/** Descartamos la primera linea del archivo CSV **/
		scanner.nextLine();

		while (scanner.hasNextLine()) {

			String line = scanner.nextLine();

			String[] fields = StringUtil.split(line, separator);

			if (_log.isTraceEnabled()) {
				_log.trace("line: " + line);
				_log.trace("fields: " + StringUtil.merge(fields));
			}

			String menu = fields[0];
			String layoutIds = fields[1];

			SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId, menu);

			if (Validator.isNotNull(siteNavigationMenu)) {

				long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();

				try {

					SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

					for (String layoutId : StringUtil.split(layoutIds)) {

						_log.trace("layoutId: " + layoutId);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("groupId", String.valueOf(groupId));

						Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
								layoutId, Layout.class.getName());

						if (Validator.isNotNull(layout)) {

							typeSettings.put("layoutUuid", layout.getUuid());
							typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
							typeSettings.put("title", layout.getName(locale));

							SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId,
									siteNavigationMenuId, parentSiteNavigationMenuItemId, type,
									typeSettings.toString(), serviceContext);
						}

					}

				}

				catch (PortalException e) {
					_log.error(e);
				}

			}

		}

	}

	/**
	 * Searches the group's menus with name and keeps the one whose name matches exactly, the last
	 * one if there are several. If none matches, a menu is created, primary only for
	 * "layout-section-menu". Returns null if creation fails.
	 */
	private static SiteNavigationMenu getSiteNavigationMenu(long groupId, long userId, String name) {

		SiteNavigationMenu siteNavigationMenu = null;

		int type = Objects.equals(name, "layout-section-menu") ? SiteNavigationConstants.TYPE_PRIMARY : SiteNavigationConstants.TYPE_DEFAULT;
		boolean auto = false;

		List<SiteNavigationMenu> siteNavigationMenus = SiteNavigationMenuLocalServiceUtil
				.getSiteNavigationMenus(groupId, name, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);

		for (SiteNavigationMenu siteNavigationMenuIt : siteNavigationMenus) {

			if (Objects.equals(siteNavigationMenuIt.getName(), name)) {
				siteNavigationMenu = siteNavigationMenuIt;
			}

		}

		if (Validator.isNull(siteNavigationMenu)) {

			ServiceContext serviceContext = new ServiceContext();
			serviceContext.setScopeGroupId(groupId);

			try {

				siteNavigationMenu = SiteNavigationMenuLocalServiceUtil.addSiteNavigationMenu(userId, groupId, name,
						type, auto, serviceContext);
			}

			catch (PortalException e) {
				_log.error(e);
			}

		}

		return siteNavigationMenu;
	}

	/**
	 * For every "column…" key and nested-portlet key in the page's type settings, adds an empty
	 * preferences row owned by the layout for each portlet id listed.
	 */
	public static void buildPreferences(Layout layout) {

		_log.trace("buildPreferences: ");

		long companyId = layout.getCompanyId();
		long plid = layout.getPlid();
		long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		for (String key : layout.getTypeSettingsProperties().keySet()) {

			String value = layout.getTypeSettingsProperties().get(key);

			_log.trace("key: " + key + ", value: " + value);

			if (StringUtil.startsWith(key, "column")) {

				String[] portletIds = StringUtil.split(value);

				for (String portletId : portletIds) {

					_log.trace("portletId: " + portletId);

					Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);

					PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid,
							portletId, portletObj, "<portlet-preferences />");

				}

			}

			if (StringUtil.startsWith(key,
					"_com_liferay_nested_portlets_web_portlet_NestedPortletsPortlet")) {

				String[] portletIds = StringUtil.split(value);

				_log.trace("portletIds: " + StringUtil.merge(portletIds));

				for (String portletId : portletIds) {

					_log.trace("portletId: " + portletId);

					Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);

					PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid,
							portletId, portletObj, "<portlet-preferences />");

				}

			}

		}

	}

	/**
	 * Converts backup type settings into the form this site uses. Portlet ids in column keys and
	 * "_118" nested keys go through PortletUtil.getPortletId71, and ids that come back blank are
	 * dropped. groupId is set to the target group, nested-column-ids is dropped and other keys are
	 * copied. Template mapping and column merging follow, and finally the backup layoutId is
	 * stored. On an I/O error it returns whatever was built so far.
	 */
	public static String buildTypeSettings(long groupId, long layoutId, String typeSettings,
			String defaultLayoutTemplateId, Map<String, Map<String, String>> layoutTemplatesMap,
			String layoutMovePortletsToColumn, JSONObject layoutPreferencesObj) {

		_log.trace("BUILDTYPESETTINGS START");

		UnicodeProperties typeSettingsPropertiesPRE = new UnicodeProperties();
		UnicodeProperties typeSettingsPropertiesPOS = new UnicodeProperties();

		try {

			typeSettingsPropertiesPRE.load(typeSettings);

			for (String key : typeSettingsPropertiesPRE.keySet()) {

				String value = typeSettingsPropertiesPRE.get(key);

				_log.trace("key: " + key + ", value: " + value);

				if (Validator.isNull(key)) {
					continue;
				}

				if (StringUtil.startsWith(key, "column")) {

					String[] portletIds = StringUtil.split(value);

					String[] portletsSupported = {};

					for (String portletId : portletIds) {

						_log.trace("portletId: " + portletId);

						String portlet61 = PortletUtil.getPortletName(portletId);
						String portletId61 = portletId;
						String portletId71 = PortletUtil.getPortletId71(portletId);

						// This calendar portlet's saved preferences XML is read from
						// layoutPreferencesObj under its backup id, so this page needs a
						// preferences entry. A displayStyle of "calendar_display" renames the
						// converted id to the navigation portlet.
						if (Objects.equals(portlet61, "caleventweek_WAR_caleventportlet")) {

							_log.trace("portlet61: " + portlet61);

							JSONObject portletConfig = layoutPreferencesObj.getJSONObject(portletId61);

							String xml = portletConfig.getString("preferences");

							PortletPreferences portletPreferences = PortletPreferencesFactoryUtil.fromDefaultXML(xml);

							String displayStyle = portletPreferences.getValue("displayStyle", StringPool.BLANK);

							_log.trace("displayStyle: " + displayStyle);

							if (Objects.equals(displayStyle, "calendar_display")) {
								portletId71 = StringUtil.replace(portletId71,
										"as_asac_calendar_suite_CalendarSuitePortlet",
										"as_asac_calendar_suite_CalendarNavigation");
							}

							_log.trace("portletId71: " + portletId71);

						}

						if (Objects.equals(portlet61, "caleventsearch_WAR_caleventportlet")) {

							// This search portlet is replaced by a fixed portlet id, and its
							// backup instance is not carried over.
							portletId71 = "as_asac_asset_search_AssetSearchInstancePortlet";
						}

						if (Validator.isNotNull(portletId71)) {
							portletsSupported = ArrayUtil.append(portletsSupported, portletId71);
						}

					}

					typeSettingsPropertiesPOS.put(key, StringUtil.merge(portletsSupported));

				}

				else if (StringUtil.startsWith(key, "_118")) {

					_log.trace("key: " + key);

					String[] nestedPortletMap = StringUtil.split(key, "__");

					String[] portletIds = StringUtil.split(value);

					String[] portletsSupported = {};

					if (!ArrayUtil.isEmpty(nestedPortletMap)) {

						String portletId = nestedPortletMap[0];
						String column = nestedPortletMap[1];

						_log.trace("portletId: " + portletId + ", column: " + column);

						String portletId71 = PortletUtil.getPortletId71(portletId);

						key = "_" + portletId71 + "__" + column;
					}

					_log.trace("key: " + key);

					for (String portletId : portletIds) {

						String portletId61 = portletId;
						String portletId71 = PortletUtil.getPortletId71(portletId);

						// One exact backup instance id is mapped to a fixed new id, and this
						// overrides the generic conversion.
						if (Objects.equals(portletId61, "caleventweek_WAR_caleventportlet_INSTANCE_WI10Fh1iula7")) {
							portletId71 = "calendarnavigation_INSTANCE_WI10Fh1iula7";
						}

						_log.trace("portletId: " + portletId + ", portletId71: " + portletId71);

						if (Validator.isNotNull(portletId71)) {
							portletsSupported = ArrayUtil.append(portletsSupported, portletId71);
						}
					}

					_log.trace("key: " + key + ", portletsSupported: " + StringUtil.merge(portletsSupported));

					typeSettingsPropertiesPOS.put(key, StringUtil.merge(portletsSupported));

				}

				else if (Objects.equals(key, "groupId")) {
					typeSettingsPropertiesPOS.put(key, String.valueOf(groupId));
				}

				else if (Objects.equals(key, "nested-column-ids")) {

					// nested-column-ids is left out of the output completely.
					continue;

				}

				else {
					typeSettingsPropertiesPOS.put(key, value);
				}

			}

			// Mapping is keyed by the backup template id. A configured master column blanks every
			// other "column-" key, keeping the keys but with empty values. Then the new template
			// id is used, or the default if no new one is set. For unmapped templates the default
			// replaces the copied id only when one is configured.
			String layoutTemplateId = typeSettingsPropertiesPRE.get("layout-template-id");

			if (Validator.isNotNull(layoutTemplatesMap) && !layoutTemplatesMap.isEmpty()
					&& layoutTemplatesMap.containsKey(layoutTemplateId)) {

				Map<String, String> map = layoutTemplatesMap.get(layoutTemplateId);

				String columnMaster = map.get("layoutTemplateMapOldColumnMaster");
				String layoutTemplateIdNew = map.get("layoutTemplateMapNew");

				if (Validator.isNotNull(columnMaster)) {
					for (String key : typeSettingsPropertiesPOS.keySet()) {

						if (StringUtil.startsWith(key, "column-") && !Objects.equals(key, columnMaster)) {
							typeSettingsPropertiesPOS.put(key, "");
						}

					}

				}

				if (Validator.isNotNull(layoutTemplateIdNew)) {
					typeSettingsPropertiesPOS.put("layout-template-id", layoutTemplateIdNew);
				}

				else if (Validator.isNotNull(defaultLayoutTemplateId)) {
					typeSettingsPropertiesPOS.put("layout-template-id", defaultLayoutTemplateId);
				}

			}

			else {
				if (Validator.isNotNull(defaultLayoutTemplateId)) {
					typeSettingsPropertiesPOS.put("layout-template-id", defaultLayoutTemplateId);
				}
			}

			// Every other "column…" key is appended to the target column and then removed. For
			// example, column-1 "a" and column-2 "b,c" with target column-1 give column-1 "a,b,c".
			// Keys are copied first so removing them does not disturb the loop. Columns are
			// appended in the set's iteration order, which is not sorted.
			if (Validator.isNotNull(layoutMovePortletsToColumn)
					&& typeSettingsPropertiesPOS.containsKey(layoutMovePortletsToColumn)) {

				String[] aux = StringUtil.split(typeSettingsPropertiesPOS.get(layoutMovePortletsToColumn));

				Set<String> keys = new HashSet<>();
				keys.addAll(typeSettingsPropertiesPOS.keySet());

				for (String key : keys) {

					if (StringUtil.startsWith(key, "column") && !Objects.equals(key, layoutMovePortletsToColumn)) {

						String value = typeSettingsPropertiesPOS.get(key);

						_log.trace("key: " + key + ", value: " + value);

						aux = ArrayUtil.append(aux, StringUtil.split(value));

						typeSettingsPropertiesPOS.remove(key);
					}

				}

				typeSettingsPropertiesPOS.put(layoutMovePortletsToColumn, StringUtil.merge(aux));

			}

			// The layoutId stored here is the backup id passed in by importLayout.
			typeSettingsPropertiesPOS.put("layoutId", String.valueOf(layoutId));

		}

		catch (IOException e) {
			_log.error(e);
		}

		_log.trace("typeSettingsPropertiesPRO: " + typeSettingsPropertiesPOS.toString());

		return typeSettingsPropertiesPOS.toString();
	}

	/**
	 * Resolves a page reference found in imported content and returns a JSON string with groupId,
	 * name, privateLayout and the new layoutId, or blank. It accepts "backupId@scope" such as
	 * "15@public", a bare backup id such as "15", or a public friendly URL such as "/news". An
	 * unresolved id is reported only if jsonLayouts, the raw backup text, contains that layoutId.
	 */
	public static String getLayoutByDyanamicContent(long groupId, String text, String jsonLayouts, String info) {

		String link = StringPool.BLANK;
		if (Validator.isNotNull(text)) {

			String separator = StringPool.AT;

			if (text.indexOf(separator) > -1) {

				String[] params = StringUtil.split(text, separator);

				if (ArrayUtil.isNotEmpty(params) && params.length > 1) {

					String layoutId = params[0];

					String scope = params[1];

					_log.trace("layoutId: " + layoutId);

					Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
							layoutId, Layout.class.getName());

					if (Validator.isNotNull(layout)) {

						long newLayoutId = layout.getLayoutId();

						// This "id@scope@group" string is replaced a few lines down by the JSON
						// form, which is what the method returns.
						link = newLayoutId + separator + scope + separator + groupId;

						JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
						jsonObject.put("groupId", groupId);
						jsonObject.put("name", layout.getName(LocaleUtil.getDefault()));
						jsonObject.put("privateLayout", layout.isPrivateLayout());
						jsonObject.put("layoutId", layout.getLayoutId());

						link = jsonObject.toJSONString();
						
						_log.trace("newLayoutId: " + newLayoutId);

					}

					else {

						// Checks whether the page was present in the backup by searching the raw
						// text. For id 15 the search is for "layoutId":15 followed by a comma. Ids
						// that are not in the backup are left blank without an error.
						String search = "\"layoutId\":" + layoutId + StringPool.COMMA;

						if (jsonLayouts.contains(search)) {

							String message = "{text: " + text + "}";

							ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(),
									message, "", info);
							ImportsUtil.importErrors.add(importError);

						}

					}

				}

			}

			if (Validator.isNumber(text)) {
				
				String layoutId = text;

				Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
						layoutId, Layout.class.getName());

				if (Validator.isNotNull(layout)) {

					long newLayoutId = layout.getLayoutId();

					link = newLayoutId + separator + "public" + separator + groupId;
					
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					jsonObject.put("groupId", groupId);
					jsonObject.put("name", layout.getName(LocaleUtil.getDefault()));
					jsonObject.put("privateLayout", layout.isPrivateLayout());
					jsonObject.put("layoutId", layout.getLayoutId());

					link = jsonObject.toJSONString();

					_log.trace("newLayoutId: " + newLayoutId);

				}

				else {

					String search = "\"layoutId\":" + layoutId + StringPool.COMMA;

					if (jsonLayouts.contains(search)) {

						String message = "{text: " + text + "}";

						ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(),
								message, "", info);
						ImportsUtil.importErrors.add(importError);

					}

				}

			}

			if (StringUtil.startsWith(text, StringPool.FORWARD_SLASH)) {

				// Friendly URLs are resolved among public pages. A miss is always recorded, with
				// no check against the backup.
				Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, text);

				if (Validator.isNull(layout)) {

					String message = "{text: " + text + "}";

					ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(),
							message, "", info);
					ImportsUtil.importErrors.add(importError);

				}

				else {
					
					link = layout.getFriendlyURL();
					
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					jsonObject.put("groupId", groupId);
					jsonObject.put("name", layout.getName(LocaleUtil.getDefault()));
					jsonObject.put("privateLayout", layout.isPrivateLayout());
					jsonObject.put("layoutId", layout.getLayoutId());

					link = jsonObject.toJSONString();
					
				}

			}

		}

		return link;

	}

}
