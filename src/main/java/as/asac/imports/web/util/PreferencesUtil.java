/*
 * Rebuilds per-page portlet preferences from an exported JSON file. For each exported layout id it
 * finds the imported page and maps each exported portlet id to a current one. It then rewrites the
 * ids inside the preference XML and stores the result as page-owned preferences. importPreferences
 * drives the loops and the writes, while updatePreferences changes one parsed PortletPreferences
 * in place before it is serialized again. Failures are not thrown to the caller; they are added as
 * ImportError entries to the shared ImportsUtil.importErrors list and logged.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletConstants;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;

public class PreferencesUtil {

	private static final Log _log = LogFactoryUtil.getLog(PreferencesUtil.class);

	/**
	 * 
	 * Importa las preferencias de los portlets de las paginas importadas
	 * (preferences.json: {preferences: {layoutId: {portletId: {preferences:
	 * xml}}}}). Los portlets de Liferay 6 se convierten con PortletUtil y los
	 * ids antiguos de las preferencias con el registro.
	 * 
	 * @param companyId
	 * @param groupId
	 * @param guestRoleId, rol Guest: permiso de ver los portlets de las paginas publicas.
	 * @param backupFolder, ruta del preferences.json.
	 * @param actionRequest
	 * 
	 */
	public static void importPreferences(long companyId, long groupId, long guestRoleId, String backupFolder, ActionRequest actionRequest) {

		// Default owner id with the layout owner type ties the preferences to the page rather than
		// to a user; the same pair is used by the fetch, add and update calls below.
		long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		try {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
			long companyGroupId = CompanyLocalServiceUtil.getCompany(companyId).getGroupId();

			// Ids inside the preferences are resolved against three groups: the target site, its
			// parent group and the company group. The page itself is resolved only in the target
			// site.
			long[] groupIds = {groupId, group.getParentGroupId(), companyGroupId};

			// A file that cannot be read, or JSON without a "preferences" object, ends in the
			// outer catch with a single error for the whole import.
			String jsonContent = new String(FileUtil.getBytes(new File(backupFolder)));
			JSONObject preferencesJsonObject = JSONFactoryUtil.createJSONObject(jsonContent).getJSONObject("preferences");

			Iterator<String> layoutIds = preferencesJsonObject.keys();

			// isImporting is checked once per layout before it starts, so a false result stops the
			// import between pages, never in the middle of one.
			while (layoutIds.hasNext() && PortletPreferencesUtil.isImporting(actionRequest)) {

				String layoutId = layoutIds.next();

				// A page that cannot be resolved is reported as NOT_FOUND and skipped together
				// with all its portlets.
				Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, layoutId, Layout.class.getName());

				if (Validator.isNull(layout)) {
					String message = "{layoutId: " + layoutId + ", message: Pagina no encontrada}";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, com.liferay.portal.kernel.model.PortletPreferences.class.getName(), message);
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
					continue;
				}

				long plid = layout.getPlid();

				JSONObject layoutPreferencesJsonObject = preferencesJsonObject.getJSONObject(layoutId);

				Iterator<String> portletIds = layoutPreferencesJsonObject.keys();

				while (portletIds.hasNext()) {

					String portletId = portletIds.next();
					// Portlet ids that map to nothing are skipped with only a trace log and are
					// not reported as errors.
					String portletId71 = PortletUtil.getPortletId71(portletId);

					if (Validator.isNull(portletId71)) {
						_log.trace("Preferencias [-]: {layoutId: " + layoutId + ", portletId: " + portletId + "}");
						continue;
					}

					// Each portlet has its own try block, so a bad XML or a failed write records
					// one ERROR and the loop moves on to the next portlet.
					try {
						String xml = layoutPreferencesJsonObject.getJSONObject(portletId).getString("preferences");

						// The rewritten ids exist only in this parsed object until toXML
						// serializes it back, so toXML must run after updatePreferences.
						PortletPreferences preferences = PortletPreferencesFactoryUtil.fromDefaultXML(xml);

						updatePreferences(groupId, groupIds, preferences);

						xml = PortletPreferencesFactoryUtil.toXML(preferences);

						// Existing preferences for the same page and portlet are overwritten.
						// Otherwise a new row is added, which needs the Portlet fetched by the
						// mapped id.
						com.liferay.portal.kernel.model.PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(ownerId, ownerType, plid, portletId71);

						if (Validator.isNull(portletPreferences)) {
							Portlet portlet = PortletLocalServiceUtil.fetchPortletById(companyId, portletId71);
							PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portletId71, portlet, xml);
						} else {
							PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType, plid, portletId71, xml);
						}

						_log.debug("Preferencias [UPDATE]: {layoutId: " + layoutId + ", plid: " + plid + ", portletId: " + portletId + ", portletId71: " + portletId71 + "}");

						// Only portlets on public pages get a permission call: the guest role
						// receives VIEW on the individual resource keyed by the plid, the layout
						// separator and the mapped portlet id.
						if (layout.isPublicLayout()) {
							ResourcePermissionLocalServiceUtil.setResourcePermissions(
									companyId, PortletIdCodec.decodePortletName(portletId71), ResourceConstants.SCOPE_INDIVIDUAL,
									plid + PortletConstants.LAYOUT_SEPARATOR + portletId71, guestRoleId, new String[] {ActionKeys.VIEW});
						}

					} catch (Exception e) {
						String message = "{layoutId: " + layoutId + ", plid: " + plid + ", portletId: " + portletId + ", portletId71: " + portletId71 + "}";
						ImportError importError = new ImportError(ImportError.ERROR, com.liferay.portal.kernel.model.PortletPreferences.class.getName(), message, e.getMessage());
						ImportsUtil.importErrors.add(importError);
						_log.error(importError);
					}
				}
			}

		} catch (Exception e) {
			// Reached for failures outside the per-portlet block, such as reading the file or
			// resolving the group or a page, and it abandons all remaining layouts.
			String message = "{method: importPreferences, message: " + e.getMessage() + "}";
			ImportError importError = new ImportError(ImportError.ERROR, com.liferay.portal.kernel.model.PortletPreferences.class.getName(), message);
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	/**
	 * Cambia los ids antiguos de las preferencias por los nuevos del registro:
	 * articulo (articleId, groupId, assetEntryId), plantilla (templateId ->
	 * ddmTemplateKey), carpetas (rootFolderId, folderId) y categorias del
	 * publicador (queryValues).
	 */
	private static void updatePreferences(long groupId, long[] groupIds, PortletPreferences preferences) throws ReadOnlyException {

		String articleId = preferences.getValue("articleId", StringPool.BLANK);
		// Fallback for the groupId preference: the target site, replaced by the group of the
		// article when one is resolved.
		String groupIdValue = String.valueOf(groupId);

		if (Validator.isNotNull(articleId)) {
			JournalArticle journalArticle = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, articleId, JournalArticle.class.getName());

			if (Validator.isNotNull(journalArticle)) {
				// Example: an articleId resolved to an article in group 20 sets articleId to its
				// current id and makes "20" the value later written to groupId. assetEntryId is
				// set only when an asset entry exists for the article.
				preferences.setValue("articleId", journalArticle.getArticleId());
				groupIdValue = String.valueOf(journalArticle.getGroupId());

				AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

				if (Validator.isNotNull(assetEntry)) {
					preferences.setValue("assetEntryId", String.valueOf(assetEntry.getEntryId()));
				}
			} else {
				_log.trace("Articulo NO encontrado: " + articleId);
			}
		}

		// groupId is rewritten only when it was already present, so portlets without one do not
		// gain it.
		if (Validator.isNotNull(preferences.getValue("groupId", StringPool.BLANK))) {
			preferences.setValue("groupId", groupIdValue);
		}

		String templateId = preferences.getValue("templateId", StringPool.BLANK);

		if (Validator.isNotNull(templateId)) {
			DDMTemplate ddmTemplate = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, templateId, DDMTemplate.class.getName());

			if (Validator.isNotNull(ddmTemplate)) {
				// The old templateId stays as it is; the resolved key goes into the separate
				// ddmTemplateKey preference.
				preferences.setValue("ddmTemplateKey", ddmTemplate.getTemplateKey());
			} else {
				_log.trace("Plantilla NO encontrada: " + templateId);
			}
		}

		for (String key : new String[] {"rootFolderId", "folderId"}) {
			String folderId = preferences.getValue(key, StringPool.BLANK);

			// Blank and "0" are left untouched, and a folder that cannot be resolved keeps its old
			// id.
			if (Validator.isNotNull(folderId) && !Objects.equals(folderId, "0")) {
				DLFolder dlFolder = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, folderId, DLFolder.class.getName());

				if (Validator.isNotNull(dlFolder)) {
					preferences.setValue(key, String.valueOf(dlFolder.getFolderId()));
				} else {
					_log.trace("Carpeta NO encontrada: " + folderId);
				}
			}
		}

		// Scans queryName0, queryName1 and so on, and stops at the first blank name, so a gap in
		// the numbering ends the scan. With queryName0=assetTags and queryName1=assetCategories,
		// only queryValues1 is rewritten.
		for (int i = 0; Validator.isNotNull(preferences.getValue("queryName" + i, StringPool.BLANK)); i++) {
			if (!Objects.equals(preferences.getValue("queryName" + i, StringPool.BLANK), "assetCategories")) {
				continue;
			}

			// Categories that cannot be resolved are dropped: old values [11, 12] with only 11
			// found leave one new id, and none found leaves an empty array.
			String[] categoryIds = {};

			for (String categoryId : preferences.getValues("queryValues" + i, new String[0])) {
				AssetCategory assetCategory = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, categoryId, AssetCategory.class.getName());

				if (Validator.isNotNull(assetCategory)) {
					categoryIds = ArrayUtil.append(categoryIds, String.valueOf(assetCategory.getCategoryId()));
				} else {
					_log.trace("Categoria NO encontrada: " + categoryId);
				}
			}

			preferences.setValues("queryValues" + i, categoryIds);
		}
	}

}
