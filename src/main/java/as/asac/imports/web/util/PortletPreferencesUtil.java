package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

public class PortletPreferencesUtil {

	private static final Log _log = LogFactoryUtil.getLog(PortletPreferencesUtil.class);

	/* Hay una importacion en curso ("true"/"false") */
	public static final String IMPORTING_PREF_KEY = "importing";

	/* Copias de seguridad importadas (multivalor) */
	public static final String IMPORTED_BACKUPS_PREF_KEY = "importedBackups";


	/**
	 * 
	 * Indica si hay una importacion en curso. Se lee de nuevo en cada llamada, para que 
	 * stopImportSite (otra peticion) detenga la importacion.
	 * 
	 * @param actionRequest
	 * 
	 */
	public static boolean isImporting(ActionRequest actionRequest) {

		PortletPreferences preferences = getPreferences(actionRequest);

		return GetterUtil.getBoolean(preferences.getValue(IMPORTING_PREF_KEY, "false"));
	}


	/**
	 * 
	 * Guarda una preferencia: en las del portlet si scopePreferences, si no en las del portal.
	 * 
	 * @param actionRequest
	 * @param key
	 * @param value
	 * 
	 */
	public static void storePreference(ActionRequest actionRequest, String key, String value) {

		PortletPreferences preferences = getPreferences(actionRequest);

		try {
			preferences.setValue(key, value);
			preferences.store();
		} catch (ReadOnlyException | ValidatorException | IOException e) {
			_log.error(e);
		}
	}


	/**
	 * 
	 * Anade un valor a una preferencia multivalor, si no lo tiene ya.
	 * 
	 * @param preferences
	 * @param key
	 * @param value
	 * 
	 */
	public static void storePreferenceValues(PortletPreferences preferences, String key, String value) {

		String[] values = preferences.getValues(key, new String[0]);

		if (ArrayUtil.contains(values, value)) {
			return;
		}

		try {
			preferences.setValues(key, ArrayUtil.append(values, value));
			preferences.store();
		} catch (ReadOnlyException | ValidatorException | IOException e) {
			_log.error(e);
		}
	}


	/**
	 * 
	 * Paginas del sitio con un portlet que usa la plantilla: visor de contenido (ddmTemplateKey) 
	 * o plantilla de visualizacion (displayStyle "ddmTemplate_" + key).
	 * 
	 * @param groupId
	 * @param ddmTemplateKey
	 * 
	 */
	public static List<Layout> getLayoutsUseDDMtemplateKey(long groupId, String ddmTemplateKey) {

		List<Layout> layouts = new ArrayList<Layout>();

		List<Layout> groupLayouts = new ArrayList<Layout>(LayoutLocalServiceUtil.getLayouts(groupId, false));
		groupLayouts.addAll(LayoutLocalServiceUtil.getLayouts(groupId, true));

		for (Layout layout : groupLayouts) {

			for (com.liferay.portal.kernel.model.PortletPreferences portletPreferences : 
					PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(layout.getPlid())) {

				PortletPreferences preferences = PortletPreferencesFactoryUtil.fromDefaultXML(portletPreferences.getPreferences());

				if (Objects.equals(ddmTemplateKey, preferences.getValue("ddmTemplateKey", null)) || 
						Objects.equals("ddmTemplate_" + ddmTemplateKey, preferences.getValue("displayStyle", null))) {

					layouts.add(layout);
					break;
				}
			}
		}

		return layouts;
	}


	/**
	 * 
	 * LayoutIds (nuevos) de las paginas del backup con un portlet que usaba la plantilla: 
	 * visor de contenido (templateId) o plantilla de visualizacion (displayStyle "ddmTemplate_" + uuid).
	 * 
	 * @param groupId
	 * @param oldDdmTemplateId
	 * @param ddmTemplateUuid
	 * @param jsonPreferences	preferencias del backup {layoutId: {portletId: {preferences: xml}}}
	 * @param themeDisplay
	 * 
	 */
	public static String[] getLayoutsUseDDMtemplateKeyBackup(long groupId, String oldDdmTemplateId, String ddmTemplateUuid, 
			JSONObject jsonPreferences, ThemeDisplay themeDisplay) {

		String[] layoutIds = new String[0];

		if (Validator.isNull(jsonPreferences)) {
			return layoutIds;
		}

		Iterator<String> oldLayoutIds = jsonPreferences.keys();

		while (oldLayoutIds.hasNext()) {

			String oldLayoutId = oldLayoutIds.next();

			JSONObject layoutPreferencesObj = jsonPreferences.getJSONObject(oldLayoutId);

			if (Validator.isNull(layoutPreferencesObj)) {
				continue;
			}

			Iterator<String> portletIds = layoutPreferencesObj.keys();

			while (portletIds.hasNext()) {

				JSONObject portletConfig = layoutPreferencesObj.getJSONObject(portletIds.next());

				String xml = Validator.isNotNull(portletConfig) ? portletConfig.getString("preferences") : StringPool.BLANK;

				if (Validator.isNull(xml)) {
					continue;
				}

				PortletPreferences preferences = PortletPreferencesFactoryUtil.fromDefaultXML(xml);

				boolean useTemplate = 
						(Validator.isNotNull(oldDdmTemplateId) && Objects.equals(oldDdmTemplateId, preferences.getValue("templateId", null))) || 
						(Validator.isNotNull(ddmTemplateUuid) && Objects.equals("ddmTemplate_" + ddmTemplateUuid, preferences.getValue("displayStyle", null)));

				if (useTemplate) {

					Layout layout = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, oldLayoutId, Layout.class.getName());

					if (Validator.isNotNull(layout)) {
						layoutIds = ArrayUtil.append(layoutIds, String.valueOf(layout.getLayoutId()));
					}

					break;
				}
			}
		}

		return layoutIds;
	}


	/**
	 * 
	 * Preferencias de la importacion, leidas de base de datos: las del portlet si scopePreferences, 
	 * si no las del portal. Las de la peticion (actionRequest.getPreferences()) no ven los cambios de otra peticion.
	 * 
	 * @param actionRequest
	 * 
	 */
	public static PortletPreferences getPreferences(ActionRequest actionRequest) {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			return PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		// preferences-owned-by-group=true, preferences-unique-per-layout=false
		PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(themeDisplay.getCompanyId(), 
				themeDisplay.getScopeGroupId(), PortletKeys.PREFS_OWNER_TYPE_GROUP, PortletKeys.PREFS_PLID_SHARED, 
				ImportsWebPortletKeys.ImportsWeb);

		return Validator.isNotNull(preferences) ? preferences : portletPreferences;
	}

}
