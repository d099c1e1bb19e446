/*
 * Handles the configuration form of the portlet registered as "importsweb", whose page is
 * /config.jsp. processAction reads the "cmd" request parameter and runs the branch for that value.
 * "update" hands the request to the inherited DefaultConfigurationAction. "site" copies many
 * indexed rows of form fields into either this portlet's preferences or the company-wide portal
 * preferences. "customFields" and "updateMenus" pass one text field to ExpandoUtil or LayoutUtil
 * and then save it through PortletPreferencesUtil. Each branch compares against a different
 * literal, so at most one runs, and every request ends with a redirect to the "redirect"
 * parameter.
 */
package as.asac.imports.web.portlet.action;

import as.asac.imports.web.util.ExpandoUtil;
import as.asac.imports.web.util.LayoutUtil;
import as.asac.imports.web.util.PortletPreferencesUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.PropertiesParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a ConfigurationAction under the portlet name, which is how the portal links this
 * class to the portlet's configuration page.
 */
@Component(
		immediate = true,
		property = {
				"javax.portlet.name=importsweb"
		},
		service = ConfigurationAction.class
)
public class ImportsWebPortletConfigurationAction extends DefaultConfigurationAction {

	// Most trace output below is wrapped in isTraceEnabled so the strings are built only when
	// trace logging is on.
	private Log _log = LogFactoryUtil.getLog(ImportsWebPortletConfigurationAction.class);

	// Returns the same page for every request; the path is resolved in the servlet context
	// injected by setServletContext.
	@Override
	public String getJspPath(HttpServletRequest request) {
		return "/config.jsp";
	}

	// Runs when the configuration form is submitted; the branches are independent ifs keyed on
	// cmd, and an unknown or missing cmd skips them all and only redirects.
	@SuppressWarnings("deprecation")
	@Override
	public void processAction(
		PortletConfig portletConfig, ActionRequest actionRequest,
		ActionResponse actionResponse) throws Exception {

		// The portal places the ThemeDisplay on the request; its scope group id is the group that
		// the customFields and updateMenus branches work on.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// ParamUtil.getString yields an empty string for a missing parameter, which matches none
		// of the command literals.
		String cmd = ParamUtil.getString(actionRequest, "cmd");
		String redirect = ParamUtil.getString(actionRequest, "redirect");

		if(_log.isTraceEnabled()) {
			_log.trace("cmd: "+cmd);
			_log.trace("groupId: "+groupId);
			_log.trace("locale: "+locale);
			_log.trace("redirect: "+redirect);
		}

		// Saving here is left to the inherited default action.
		if( Objects.equals(cmd, "update")) {
			super.processAction(portletConfig, actionRequest, actionResponse);
		}

		if( Objects.equals(cmd, "site")) {

			// Selects the store for the "site" values: true writes them to this portlet's
			// preferences, false writes them to the company's portal preferences.
			boolean scopePreferences = ParamUtil.getBoolean(actionRequest, "scopePreferences");

			// Each *Indexes parameter is a comma-separated list of form row ids: "0,2,5" becomes
			// ["0","2","5"], so the loops below read fields such as assetPublisherTemplateId0,
			// assetPublisherTemplateId2 and assetPublisherTemplateId5, and an empty list means the
			// matching loop does nothing.
			String[] assetPublisherConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "assetPublisherConfigIndexes"));
			String[] layoutDetailsIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "layoutDetailsIndexes"));
			String[] visorJournalContentDeleteByArticleIdsConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "visorJournalContentDeleteByArticleIdsConfigIndexes"));
			String[] layoutTemplatesMapConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "layoutTemplatesMapConfigIndexes"));
			String[] themeSettingsConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "themeSettingsConfigIndexes"));
			String[] siteNavigationMenuConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "siteNavigationMenuConfigIndexes"));
			String[] layoutAddPortletsConfigIndexes = StringUtil.split(ParamUtil.getString(actionRequest, "layoutAddPortletsConfigIndexes"));

			if(_log.isTraceEnabled()) {
				_log.trace("scopePreferences: "+scopePreferences);
				_log.trace("assetPublisherConfigIndexes: "+StringUtil.merge(assetPublisherConfigIndexes));
				_log.trace("layoutDetailsIndexes: "+StringUtil.merge(layoutDetailsIndexes));
				_log.trace("visorJournalContentDeleteByArticleIdsConfigIndexes: "+StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
				_log.trace("layoutTemplatesMapConfigIndexes: "+StringUtil.merge(layoutTemplatesMapConfigIndexes));
				_log.trace("themeSettingsConfigIndexes: "+StringUtil.merge(themeSettingsConfigIndexes));
				_log.trace("siteNavigationMenuConfigIndexes: "+StringUtil.merge(siteNavigationMenuConfigIndexes));
				_log.trace("layoutAddPortletsConfigIndexes: "+StringUtil.merge(layoutAddPortletsConfigIndexes));
			}

			// The flag is always written to the portlet's own preferences and stored at once, so
			// it is saved even when the remaining values go to the company store.
			portletPreferences.setValue("scopePreferences", String.valueOf(scopePreferences));
			portletPreferences.store();
			// For the company store, the preferences are those of the owner type
			// PREFS_OWNER_TYPE_COMPANY for the current company id.
			PortletPreferences preferences = (scopePreferences)? portletPreferences
					: PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

			// Collects every parameter named like "preferences--name--" into a key "name" without
			// the markers, and copies each one unchanged into the chosen store.
			String parameterNamePrefix = "preferences--";
			UnicodeProperties properties = PropertiesParamUtil.getProperties(actionRequest, parameterNamePrefix);

			for(Map.Entry<String, String> entry : properties.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				_log.trace("key: "+key+", value: "+value);
				preferences.setValue(key, value);
			}

			// For each asset publisher row, reads nine fields whose names end with the row id and
			// saves each under the same suffixed key; a field missing from the request is saved as
			// an empty string.
			for (String assetPublisherConfigIndex: assetPublisherConfigIndexes) {

				String assetPublisherTemplateIdBackup = ParamUtil.getString(actionRequest, "assetPublisherTemplateIdBackup"+assetPublisherConfigIndex);
				String assetPublisherTemplateId = ParamUtil.getString(actionRequest, "assetPublisherTemplateId"+assetPublisherConfigIndex);
				String assetPublisherDisplayStyle = ParamUtil.getString(actionRequest, "assetPublisherDisplayStyle"+assetPublisherConfigIndex);
				String assetPublisherCols = ParamUtil.getString(actionRequest, "assetPublisherCols"+assetPublisherConfigIndex);
				String assetPublisherDelta = ParamUtil.getString(actionRequest, "assetPublisherDelta"+assetPublisherConfigIndex);
				String assetPublisherCustomTemplate = ParamUtil.getString(actionRequest, "assetPublisherCustomTemplate"+assetPublisherConfigIndex);
				String assetPublisherPager = ParamUtil.getString(actionRequest, "assetPublisherPager"+assetPublisherConfigIndex);
				String assetPublisherHome = ParamUtil.getString(actionRequest, "assetPublisherHome"+assetPublisherConfigIndex);
				// Metadata is multi-valued, so it is joined with commas before saving: ["a","b"]
				// becomes "a,b".
				String[] assetPublisherMetaData = ParamUtil.getParameterValues(actionRequest, "assetPublisherMetaData"+assetPublisherConfigIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("assetPublisherTemplateIdBackup: "+assetPublisherTemplateIdBackup);
					_log.trace("assetPublisherTemplateId: "+assetPublisherTemplateId);
					_log.trace("assetPublisherDisplayStyle: "+assetPublisherDisplayStyle);
					_log.trace("assetPublisherCols: "+assetPublisherCols);
					_log.trace("assetPublisherDelta: "+assetPublisherDelta);
					_log.trace("assetPublisherCustomTemplate: "+assetPublisherCustomTemplate);
					_log.trace("assetPublisherPager: "+assetPublisherPager);
					_log.trace("assetPublisherHome: "+assetPublisherHome);
					_log.trace("assetPublisherMetaData: "+assetPublisherMetaData);
				}

				preferences.setValue("assetPublisherTemplateIdBackup"+assetPublisherConfigIndex, assetPublisherTemplateIdBackup);
				preferences.setValue("assetPublisherTemplateId"+assetPublisherConfigIndex, assetPublisherTemplateId);
				preferences.setValue("assetPublisherDisplayStyle"+assetPublisherConfigIndex, assetPublisherDisplayStyle);
				preferences.setValue("assetPublisherCols"+assetPublisherConfigIndex, assetPublisherCols);
				preferences.setValue("assetPublisherDelta"+assetPublisherConfigIndex, assetPublisherDelta);
				preferences.setValue("assetPublisherCustomTemplate"+assetPublisherConfigIndex, assetPublisherCustomTemplate);
				preferences.setValue("assetPublisherPager"+assetPublisherConfigIndex, assetPublisherPager);
				preferences.setValue("assetPublisherHome"+assetPublisherConfigIndex, assetPublisherHome);
				preferences.setValue("assetPublisherMetaData"+assetPublisherConfigIndex, StringUtil.merge(assetPublisherMetaData));
			}

			// The row-id list is saved again in its joined form, for example "0,2,5"; keys saved
			// earlier under ids that are no longer listed are not removed, and only this list
			// shows which rows are current.
			preferences.setValue("assetPublisherConfigIndexes", StringUtil.merge(assetPublisherConfigIndexes));

			// Layout detail rows follow the same pattern: five suffixed fields per id, followed by
			// the joined id list.
			for (String layoutDetailsIndex: layoutDetailsIndexes) {

				String layoutDetailsFriendlyURL = ParamUtil.getString(actionRequest, "layoutDetailsFriendlyURL"+layoutDetailsIndex);
				String layoutDetailsStructureIdBackup = ParamUtil.getString(actionRequest, "layoutDetailsStructureIdBackup"+layoutDetailsIndex);
				String layoutDetailsStructureId = ParamUtil.getString(actionRequest, "layoutDetailsStructureId"+layoutDetailsIndex);
				String layoutDetailsLayoutTemplateId = ParamUtil.getString(actionRequest, "layoutDetailsLayoutTemplateId"+layoutDetailsIndex);
				String layoutDetailsChildren = ParamUtil.getString(actionRequest, "layoutDetailsChildren"+layoutDetailsIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("layoutDetailsFriendlyURL: "+layoutDetailsFriendlyURL);
					_log.trace("layoutDetailsStructureIdBackup: "+layoutDetailsStructureIdBackup);
					_log.trace("layoutDetailsStructureId: "+layoutDetailsStructureId);
					_log.trace("layoutDetailsLayoutTemplateId: "+layoutDetailsLayoutTemplateId);
					_log.trace("layoutDetailsChildren: "+layoutDetailsChildren);
				}

				preferences.setValue("layoutDetailsFriendlyURL"+layoutDetailsIndex, layoutDetailsFriendlyURL);
				preferences.setValue("layoutDetailsStructureIdBackup"+layoutDetailsIndex, layoutDetailsStructureIdBackup);
				preferences.setValue("layoutDetailsStructureId"+layoutDetailsIndex, layoutDetailsStructureId);
				preferences.setValue("layoutDetailsLayoutTemplateId"+layoutDetailsIndex, layoutDetailsLayoutTemplateId);
				preferences.setValue("layoutDetailsChildren"+layoutDetailsIndex, layoutDetailsChildren);
			}

			preferences.setValue("layoutDetailsIndexes", StringUtil.merge(layoutDetailsIndexes));

			// Each article-id row stores a pair of old and new ids under keys carrying the row id.
			for (String visorJournalContentDeleteByArticleIdsConfigIndex: visorJournalContentDeleteByArticleIdsConfigIndexes) {

				String journalContentArticleIdsOldId = ParamUtil.getString(actionRequest, "journalContentArticleIdsOldId"+visorJournalContentDeleteByArticleIdsConfigIndex);
				String journalContentArticleIdsNewId = ParamUtil.getString(actionRequest, "journalContentArticleIdsNewId"+visorJournalContentDeleteByArticleIdsConfigIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("journalContentArticleIdsOldId: "+journalContentArticleIdsOldId);
					_log.trace("journalContentArticleIdsNewId: "+journalContentArticleIdsNewId);
				}

				preferences.setValue("journalContentArticleIdsOldId"+visorJournalContentDeleteByArticleIdsConfigIndex, journalContentArticleIdsOldId);
				preferences.setValue("journalContentArticleIdsNewId"+visorJournalContentDeleteByArticleIdsConfigIndex, journalContentArticleIdsNewId);
			}

			preferences.setValue("visorJournalContentDeleteByArticleIdsConfigIndexes", StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));

			// Each layout-template row stores an old and a new template value plus an old and a
			// new column value, all under keys with the row id.
			for (String layoutTemplatesMapConfigIndex: layoutTemplatesMapConfigIndexes) {

				String layoutTemplateMapOld = ParamUtil.getString(actionRequest, "layoutTemplateMapOld"+layoutTemplatesMapConfigIndex);
				String layoutTemplateMapNew = ParamUtil.getString(actionRequest, "layoutTemplateMapNew"+layoutTemplatesMapConfigIndex);
				String layoutTemplateMapOldColumnMaster = ParamUtil.getString(actionRequest, "layoutTemplateMapOldColumnMaster"+layoutTemplatesMapConfigIndex);
				String layoutTemplateMapNewColumnMaster = ParamUtil.getString(actionRequest, "layoutTemplateMapNewColumnMaster"+layoutTemplatesMapConfigIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("layoutTemplateMapOld: "+layoutTemplateMapOld);
					_log.trace("layoutTemplateMapNew: "+layoutTemplateMapNew);
					_log.trace("layoutTemplateMapOldColumnMaster: "+layoutTemplateMapOldColumnMaster);
					_log.trace("layoutTemplateMapNewColumnMaster: "+layoutTemplateMapNewColumnMaster);
				}

				preferences.setValue("layoutTemplateMapOld"+layoutTemplatesMapConfigIndex, layoutTemplateMapOld);
				preferences.setValue("layoutTemplateMapNew"+layoutTemplatesMapConfigIndex, layoutTemplateMapNew);
				preferences.setValue("layoutTemplateMapOldColumnMaster"+layoutTemplatesMapConfigIndex, layoutTemplateMapOldColumnMaster);
				preferences.setValue("layoutTemplateMapNewColumnMaster"+layoutTemplatesMapConfigIndex, layoutTemplateMapNewColumnMaster);
			}

			preferences.setValue("layoutTemplatesMapConfigIndexes", StringUtil.merge(layoutTemplatesMapConfigIndexes));

			// Theme setting rows are free key/value pairs, each side saved under its own suffixed
			// key.
			for (String themeSettingsConfigIndexe: themeSettingsConfigIndexes) {

				String themeSettingKey = ParamUtil.getString(actionRequest, "themeSettingKey"+themeSettingsConfigIndexe);
				String themeSettingValue = ParamUtil.getString(actionRequest, "themeSettingValue"+themeSettingsConfigIndexe);

				if(_log.isTraceEnabled()) {
					_log.trace("themeSettingKey: "+themeSettingKey);
					_log.trace("themeSettingValue: "+themeSettingValue);
				}

				preferences.setValue("themeSettingKey"+themeSettingsConfigIndexe, themeSettingKey);
				preferences.setValue("themeSettingValue"+themeSettingsConfigIndexe, themeSettingValue);
			}

			preferences.setValue("themeSettingsConfigIndexes", StringUtil.merge(themeSettingsConfigIndexes));

			// Navigation menu rows store a name, an auto flag and a layouts string for each id.
			for (String siteNavigationMenuConfigIndex: siteNavigationMenuConfigIndexes) {

				String siteNavigationMenuName = ParamUtil.getString(actionRequest, "siteNavigationMenuName"+siteNavigationMenuConfigIndex);
				// The flag is read as a boolean, so a missing or unparsable value becomes false,
				// and it is saved as "true" or "false".
				boolean siteNavigationMenuAuto = ParamUtil.getBoolean(actionRequest, "siteNavigationMenuAuto"+siteNavigationMenuConfigIndex);
				String siteNavigationMenuLayouts = ParamUtil.getString(actionRequest, "siteNavigationMenuLayouts"+siteNavigationMenuConfigIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("siteNavigationMenuName: "+siteNavigationMenuName);
					_log.trace("siteNavigationMenuAuto: "+siteNavigationMenuAuto);
					_log.trace("siteNavigationMenuLayouts: "+siteNavigationMenuLayouts);
				}

				preferences.setValue("siteNavigationMenuName"+siteNavigationMenuConfigIndex, siteNavigationMenuName);
				preferences.setValue("siteNavigationMenuAuto"+siteNavigationMenuConfigIndex, String.valueOf(siteNavigationMenuAuto));
				preferences.setValue("siteNavigationMenuLayouts"+siteNavigationMenuConfigIndex, siteNavigationMenuLayouts);
			}

			preferences.setValue("siteNavigationMenuConfigIndexes", StringUtil.merge(siteNavigationMenuConfigIndexes));

			// Each add-portlet row stores the layout template, column, portlet id and preferences
			// text given for that id.
			for (String layoutAddPortletsConfigIndex: layoutAddPortletsConfigIndexes) {

				String layoutAddPortletLayoutTemplate = ParamUtil.getString(actionRequest, "layoutAddPortletLayoutTemplate"+layoutAddPortletsConfigIndex);
				String layoutAddPortletColumn = ParamUtil.getString(actionRequest, "layoutAddPortletColumn"+layoutAddPortletsConfigIndex);
				String layoutAddPortletId = ParamUtil.getString(actionRequest, "layoutAddPortletId"+layoutAddPortletsConfigIndex);
				String layoutAddPortletPreferences = ParamUtil.getString(actionRequest, "layoutAddPortletPreferences"+layoutAddPortletsConfigIndex);

				if(_log.isTraceEnabled()) {
					_log.trace("layoutAddPortletLayoutTemplate: "+layoutAddPortletLayoutTemplate);
					_log.trace("layoutAddPortletColumn: "+layoutAddPortletColumn);
					_log.trace("layoutAddPortletId: "+layoutAddPortletId);
					_log.trace("layoutAddPortletPreferences: "+layoutAddPortletPreferences);
				}

				preferences.setValue("layoutAddPortletLayoutTemplate"+layoutAddPortletsConfigIndex, layoutAddPortletLayoutTemplate);
				preferences.setValue("layoutAddPortletColumn"+layoutAddPortletsConfigIndex, layoutAddPortletColumn);
				preferences.setValue("layoutAddPortletId"+layoutAddPortletsConfigIndex, layoutAddPortletId);
				preferences.setValue("layoutAddPortletPreferences"+layoutAddPortletsConfigIndex, layoutAddPortletPreferences);
			}

			preferences.setValue("layoutAddPortletsConfigIndexes", StringUtil.merge(layoutAddPortletsConfigIndexes));

			// Save
			preferences.store();
		}

		// The branch acts only when the field has a value: custom attributes are first loaded into
		// the scope group from the text, and the same text is then saved as the
		// "layoutCustomFields" preference.
		if( Objects.equals(cmd, "customFields")) {

			// Custom fields

			String layoutCustomFields = ParamUtil.getString(actionRequest, "preferences--layoutCustomFields--");
			_log.trace("layoutCustomFields: "+layoutCustomFields);

			if (Validator.isNotNull(layoutCustomFields)) {
				ExpandoUtil.loadCustomAttributes(groupId, layoutCustomFields);
				PortletPreferencesUtil.storePreference(actionRequest, "layoutCustomFields", layoutCustomFields);
			}
		}

		// With a non-empty field, the site's menus are built from the text using the group, user,
		// locale and this portlet's current preferences; the text is then saved as
		// "layoutSetPublicMenus".
		if( Objects.equals(cmd, "updateMenus")) {

			String layoutSetPublicMenus = ParamUtil.getString(actionRequest, "preferences--layoutSetPublicMenus--");
			_log.trace("layoutSetPublicMenus: "+layoutSetPublicMenus);

			if (Validator.isNotNull(layoutSetPublicMenus)) {
				LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, layoutSetPublicMenus, PortletPreferencesUtil.getPreferences(actionRequest));
				PortletPreferencesUtil.storePreference(actionRequest, "layoutSetPublicMenus", layoutSetPublicMenus);
			}
		}

		// Reached after whichever branch ran, including when none did, so every submission ends by
		// sending the browser to the redirect target.
		actionResponse.sendRedirect(redirect);
	}

	protected void updateMultiValuedKeys(ActionRequest actionRequest) {
	}

	// Binds the servlet context of the bundle with this symbolic name; unbind "-" declares that
	// there is no unbind method.
	@Override
	@Reference(
			target = "(osgi.web.symbolicname=as.asac.imports.web)",
			unbind = "-"
	)
	public void setServletContext(ServletContext servletContext) {
		super.setServletContext(servletContext);
	}
}
