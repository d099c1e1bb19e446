package as.asac.imports.web.portlet.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortletKeys;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

import org.junit.Test;

import standin.Launcher;

public class ImportsWebPortletConfigurationActionTest {

	/** The values are keyed by the backup's plid, which the page's registry entry keeps in its type settings. */
	@Test
	public void customFieldsLoadsValuesIntoTheImportedEntities() throws Exception {
		Layout layout = _addLayout("Con campos");
		long companyId = Launcher.company.getCompanyId();
		ExpandoTable table = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, Layout.class.getName());

		if (table == null) {
			table = ExpandoTableLocalServiceUtil.addDefaultTable(companyId, Layout.class.getName());
		}

		ExpandoColumnLocalServiceUtil.addColumn(table.getTableId(), "cfgColor", ExpandoColumnConstants.STRING);
		RegistryEntryLocalServiceUtil.addRegistryEntry(layout.getGroupId(), "9001", String.valueOf(layout.getLayoutId()), layout.getPlid(), Layout.class.getName(), "plid=9001", new ServiceContext());

		String json = "{\"com.liferay.portal.model.Layout\":{\"9001\":{\"cfgColor\":\"red\",\"cfgMissing\":\"x\"}}}";

		Launcher.run("config", "cmd=customFields", "preferences--layoutCustomFields--=" + json);

		assertEquals("red", layout.getExpandoBridge().getAttribute("cfgColor"));
		assertEquals(json, _companyPreferences().getValue("layoutCustomFields", null));
	}

	@Test
	public void siteStoresIndexedGroupsInPortletPreferencesUnderEachIndex() throws Exception {
		try {
			Launcher.run("config", "cmd=site", "scopePreferences=true", "themeSettingsConfigIndexes=2,5", "themeSettingKey2=color", "themeSettingValue2=red", "themeSettingKey5=font", "themeSettingValue5=serif", "assetPublisherConfigIndexes=4", "assetPublisherMetaData4=tags", "assetPublisherMetaData4=author");

			assertEquals("2,5", Launcher.PREFERENCES.getValue("themeSettingsConfigIndexes", null));
			assertEquals("red", Launcher.PREFERENCES.getValue("themeSettingValue2", null));
			assertEquals("font", Launcher.PREFERENCES.getValue("themeSettingKey5", null));
			assertEquals("tags,author", Launcher.PREFERENCES.getValue("assetPublisherMetaData4", null));
			assertNull(_companyPreferences().getValue("themeSettingValue2", null));
		}
		finally {
			Launcher.PREFERENCES.setValue("scopePreferences", "false");
		}
	}

	@Test
	public void siteStoresPathsInCompanyPreferences() throws Exception {
		Launcher.run("config", "cmd=site", "preferences--importPath--=/tmp/imports", "preferences--logsPath--=/tmp/logs");

		PortletPreferences preferences = PortalPreferencesLocalServiceUtil.getPreferences(Launcher.company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		assertEquals("/tmp/imports", preferences.getValue("importPath", null));
		assertEquals("/tmp/logs", preferences.getValue("logsPath", null));
		assertEquals("false", Launcher.PREFERENCES.getValue("scopePreferences", null));
	}

	@Test
	public void updateStoresFieldsInPortletPreferences() throws Exception {
		String out = Launcher.run("config", "cmd=update", "preferences--sampleDelta--=5", "redirect=/web/guest/imports");

		assertEquals("5", Launcher.PREFERENCES.getValue("sampleDelta", null));
		assertTrue(out, out.contains("redirect /web/guest/imports"));
	}

	@Test
	public void updateIsRefusedToWhoDoesNotAdministerTheSite() throws Exception {
		assertThrows(PrincipalException.class, () -> Launcher.run("config", "cmd=update", "user=member", "preferences--memberDelta--=5"));
		assertNull(Launcher.PREFERENCES.getValue("memberDelta", null));
	}

	/** The menus of the configuration are read under each stored index value: 1 and 3, after 2 was removed. */
	@Test
	public void updateMenusBuildsTheJsonMenusAndTheConfiguredOnesByIndexValue() throws Exception {
		Layout first = _addLayout("Menu uno");
		Layout third = _addLayout("Menu tres");

		RegistryEntryLocalServiceUtil.addRegistryEntry(first.getGroupId(), "menu-old-1", String.valueOf(first.getLayoutId()), first.getPlid(), Layout.class.getName(), new ServiceContext());

		try {
			Launcher.run("config", "cmd=site", "scopePreferences=true", "siteNavigationMenuConfigIndexes=1,3", "siteNavigationMenuName1=cfg-menu-1", "siteNavigationMenuLayouts1=" + first.getFriendlyURL(), "siteNavigationMenuName3=cfg-menu-3", "siteNavigationMenuLayouts3=" + third.getFriendlyURL());

			String out = Launcher.run("config", "cmd=updateMenus", "preferences--layoutSetPublicMenus--={\"public\":{\"cfg-menu-json\":\"menu-old-1\"}}");

			for (String menu : new String[] {"cfg-menu-json", "cfg-menu-1", "cfg-menu-3"}) {
				assertTrue(out, out.contains("name=" + menu + ","));
			}

			assertEquals(3, out.split("created SiteNavigationMenuItem").length - 1);
			assertTrue(out, out.contains("title=Menu tres"));
			assertEquals("{\"public\":{\"cfg-menu-json\":\"menu-old-1\"}}", Launcher.PREFERENCES.getValue("layoutSetPublicMenus", null));
		}
		finally {
			Launcher.PREFERENCES.setValue("scopePreferences", "false");
		}
	}

	private static Layout _addLayout(String name) throws Exception {
		Map<Locale, String> none = Collections.emptyMap();

		Launcher.boot();

		return LayoutLocalServiceUtil.addLayout(Launcher.user.getUserId(), Launcher.guestGroup.getGroupId(), false, 0, Collections.singletonMap(LocaleUtil.getDefault(), name), none, none, none, none, "portlet", "", false, none, new ServiceContext());
	}

	private static PortletPreferences _companyPreferences() {
		return PortalPreferencesLocalServiceUtil.getPreferences(Launcher.company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
	}

}
