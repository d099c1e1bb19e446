package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.Objects;

import javax.portlet.PortletPreferences;

public class LayoutSetUtil {

	private static final Log _log = LogFactoryUtil.getLog(LayoutSetUtil.class);

	// Clave de un ajuste del tema en los settings del layout set
	private static final String _THEME_SETTING_PREFIX = "lfr-theme:regular:";

	/**
	 * 
	 * Importa el conjunto de paginas del sitio (site.json: layoutSet.public o
	 * layoutSet.private): tema, esquema de color, CSS y JavaScript, los
	 * ajustes del tema configurados y el logo.
	 * 
	 * @param userId
	 * @param groupId
	 * @param backupFolder
	 * @param themeId, si no es vacio sustituye al tema de la copia.
	 * @param colorSchemeId
	 * @param themeSettingsConfigIndexes, indices de themeSettingKey/themeSettingValue en las preferencias.
	 * @param privateLayout
	 * @param importCSS
	 * @param importJS
	 * @param serviceContext
	 * @param portletPreferences
	 * 
	 */
	public static void importLayoutSet(
			long userId, 
			long groupId, 
			String backupFolder, 
			String themeId, 
			String colorSchemeId,
			String[] themeSettingsConfigIndexes, 
			boolean privateLayout, 
			boolean importCSS, 
			boolean importJS,
			ServiceContext serviceContext, 
			PortletPreferences portletPreferences
			) {

		try {
			LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);

			String jsonContent = new String(FileUtil.getBytes(new File(backupFolder + ImportsWebPortletKeys.IMPORT_SITE)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			String backupThemeId = StringPool.BLANK;
			String backupColorSchemeId = StringPool.BLANK;
			String backupCss = StringPool.BLANK;
			String backupJavaScript = StringPool.BLANK;

			JSONObject layoutSetsJsonObject = jsonObject.getJSONObject("layoutSet");

			if (Validator.isNotNull(layoutSetsJsonObject)) {
				JSONObject layoutSetJsonObject = layoutSetsJsonObject.getJSONObject(privateLayout ? "private" : "public");

				if (Validator.isNotNull(layoutSetJsonObject)) {
					backupThemeId = layoutSetJsonObject.getString("themeId");
					backupColorSchemeId = layoutSetJsonObject.getString("colorSchemeId");
					backupCss = layoutSetJsonObject.getString("css");

					UnicodeProperties backupSettings = new UnicodeProperties();
					backupSettings.fastLoad(layoutSetJsonObject.getString("settings"));

					backupJavaScript = backupSettings.getProperty("javascript", StringPool.BLANK);
				}
			}

			if (_log.isTraceEnabled()) {
				_log.trace("themeId: " + themeId);
				_log.trace("colorSchemeId: " + colorSchemeId);
				_log.trace("backupThemeId: " + backupThemeId);
				_log.trace("backupColorSchemeId: " + backupColorSchemeId);
				_log.trace("backupCss: " + backupCss);
				_log.trace("backupJavaScript: " + backupJavaScript);
			}

			// Tema, esquema de color y CSS
			String newThemeId = layoutSet.getThemeId();
			String newColorSchemeId = layoutSet.getColorSchemeId();

			if (Validator.isNotNull(themeId)) {
				newThemeId = themeId;
				newColorSchemeId = colorSchemeId;
			} else if (Validator.isNotNull(backupThemeId) && !Objects.equals(backupThemeId, "classic")) {
				newThemeId = backupThemeId;
				newColorSchemeId = backupColorSchemeId;
			}

			String newCss = importCSS ? backupCss : layoutSet.getCss();

			LayoutSetLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, newThemeId, newColorSchemeId, newCss);

			// JavaScript y ajustes del tema
			layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);

			UnicodeProperties settingsProperties = layoutSet.getSettingsProperties();

			if (importJS) {
				settingsProperties.setProperty("javascript", backupJavaScript);
			}

			for (String themeSettingsConfigIndex : themeSettingsConfigIndexes) {
				String themeSettingKey = portletPreferences.getValue("themeSettingKey" + themeSettingsConfigIndex, StringPool.BLANK);
				String themeSettingValue = portletPreferences.getValue("themeSettingValue" + themeSettingsConfigIndex, StringPool.BLANK);

				_log.trace("themeSettingKey: " + themeSettingKey + ", themeSettingValue: " + themeSettingValue);

				if (Validator.isNotNull(themeSettingKey)) {
					settingsProperties.setProperty(_THEME_SETTING_PREFIX + themeSettingKey, themeSettingValue);
				}
			}

			LayoutSetLocalServiceUtil.updateSettings(groupId, privateLayout, settingsProperties.toString());

			// Logo
			File logoFolder = new File(backupFolder + (privateLayout ? 
					ImportsWebPortletKeys.IMPORT_LAYOUTS_ICON_PRIVATE_FOLDER : ImportsWebPortletKeys.IMPORT_LAYOUTS_ICON_PUBLIC_FOLDER));

			File[] logoFiles = logoFolder.listFiles();

			if (Validator.isNotNull(logoFiles)) {
				for (File logoFile : logoFiles) {
					if (logoFile.isFile()) {
						_log.trace("logo: " + logoFile.getPath());

						LayoutSetLocalServiceUtil.updateLogo(groupId, privateLayout, true, logoFile);

						break;
					}
				}
			}

		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * 
	 * Asigna al conjunto de paginas el favicon importado en la base
	 * documental (fichero con ese titulo en la carpeta dada). Liferay 7.3 no
	 * tiene favicon en el layout set: se guarda su URL como el ajuste
	 * "favicon" del tema.
	 * 
	 * @param groupId
	 * @param privateLayout
	 * @param folderId
	 * @param fileName
	 * 
	 */
	public static void importLayoutSetFavicon(long groupId, boolean privateLayout, long folderId, String fileName) {

		try {
			DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, folderId, fileName);

			if (Validator.isNull(dlFileEntry)) {
				_log.debug("Favicon [NO encontrado]: {fileName: " + fileName + ", folderId: " + folderId + "}");
				return;
			}

			String faviconURL = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);

			_log.debug("Favicon: " + faviconURL);

			LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);

			UnicodeProperties settingsProperties = layoutSet.getSettingsProperties();
			settingsProperties.setProperty(_THEME_SETTING_PREFIX + "favicon", faviconURL);

			LayoutSetLocalServiceUtil.updateSettings(groupId, privateLayout, settingsProperties.toString());

		} catch (Exception e) {
			_log.error(e);
		}
	}

}
