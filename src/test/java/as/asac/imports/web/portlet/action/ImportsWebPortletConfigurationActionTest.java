/*
 * Runs the configuration action as Launcher.run("config", "cmd=…", …) and checks where the values
 * land. Plain cmd=site values go to the company preferences, read through
 * PortalTestUtil.getCompanyPreferences; with scopePreferences=true they go to
 * Launcher.PREFERENCES, the portlet's preferences. Launcher.PREFERENCES is a static field shared
 * by every test, so the tests that turn scopePreferences on turn it off in finally; a cmd=site run
 * without it stores "false", as siteStoresPathsInCompanyPreferences checks.
 */
package as.asac.imports.web.portlet.action;

import static as.asac.imports.web.portlet.PortalTestUtil.addEntry;
import static as.asac.imports.web.portlet.PortalTestUtil.addLayout;
import static as.asac.imports.web.portlet.PortalTestUtil.getCompanyPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;

import javax.portlet.PortletPreferences;

import org.junit.Test;

import standin.Launcher;

public class ImportsWebPortletConfigurationActionTest {

	/** The values are keyed by the backup's plid, which the page's registry entry keeps in its type settings. */
	@Test
	public void customFieldsLoadsValuesIntoTheImportedEntities() throws Exception {
		Layout layout = addLayout("Con campos");
		long companyId = Launcher.company.getCompanyId();
		// The company's default table for pages may not exist yet, so it is created on first use.
		ExpandoTable table = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, Layout.class.getName());

		if (table == null) {
			table = ExpandoTableLocalServiceUtil.addDefaultTable(companyId, Layout.class.getName());
		}

		ExpandoColumnLocalServiceUtil.addColumn(table.getTableId(), "cfgColor", ExpandoColumnConstants.STRING);
		// The registry entry's type settings carry plid=9001, which is the key the JSON uses
		// below.
		addEntry("9001", layout, "plid=9001");

		// cfgMissing has no column, and the save must still load cfgColor.
		String json = "{\"com.liferay.portal.model.Layout\":{\"9001\":{\"cfgColor\":\"red\",\"cfgMissing\":\"x\"}}}";

		Launcher.run("config", "cmd=customFields", "preferences--layoutCustomFields--=" + json);

		assertEquals("red", layout.getExpandoBridge().getAttribute("cfgColor"));
		// The raw JSON is also kept, unchanged, in the company preferences.
		assertEquals(json, getCompanyPreferences().getValue("layoutCustomFields", null));
	}

	@Test
	public void siteStoresIndexedGroupsInPortletPreferencesUnderEachIndex() throws Exception {
		try {
			// Indexes 2 and 5 give two theme-setting groups, and the repeated
			// assetPublisherMetaData4 is stored joined with commas.
			Launcher.run("config", "cmd=site", "scopePreferences=true", "themeSettingsConfigIndexes=2,5", "themeSettingKey2=color", "themeSettingValue2=red", "themeSettingKey5=font", "themeSettingValue5=serif", "assetPublisherConfigIndexes=4", "assetPublisherMetaData4=tags", "assetPublisherMetaData4=author");

			assertEquals("2,5", Launcher.PREFERENCES.getValue("themeSettingsConfigIndexes", null));
			assertEquals("red", Launcher.PREFERENCES.getValue("themeSettingValue2", null));
			assertEquals("font", Launcher.PREFERENCES.getValue("themeSettingKey5", null));
			assertEquals("tags,author", Launcher.PREFERENCES.getValue("assetPublisherMetaData4", null));
			// Scoped values must not also reach the company preferences.
			assertNull(getCompanyPreferences().getValue("themeSettingValue2", null));
		}
		finally {
			Launcher.PREFERENCES.setValue("scopePreferences", "false");
		}
	}

	@Test
	public void siteStoresPathsInCompanyPreferences() throws Exception {
		Launcher.run("config", "cmd=site", "preferences--importPath--=/tmp/imports", "preferences--logsPath--=/tmp/logs");

		PortletPreferences preferences = getCompanyPreferences();

		assertEquals("/tmp/imports", preferences.getValue("importPath", null));
		assertEquals("/tmp/logs", preferences.getValue("logsPath", null));
		assertEquals("false", Launcher.PREFERENCES.getValue("scopePreferences", null));
	}

	@Test
	public void updateStoresFieldsInPortletPreferences() throws Exception {
		String out = Launcher.run("config", "cmd=update", "preferences--sampleDelta--=5", "redirect=/web/guest/imports");

		assertEquals("5", Launcher.PREFERENCES.getValue("sampleDelta", null));
		// The action reports the redirect it was given in the output.
		assertTrue(out, out.contains("redirect /web/guest/imports"));
	}

	/** The menus of the configuration are read under each stored index value: 1 and 3, after 2 was removed. */
	@Test
	public void updateMenusBuildsTheJsonMenusAndTheConfiguredOnesByIndexValue() throws Exception {
		Layout first = addLayout("Menu uno");
		Layout third = addLayout("Menu tres");

		// Only the first page has a registry entry; the JSON menu names it by its old id,
		// menu-old-1.
		addEntry("menu-old-1", first, "");

		try {
			Launcher.run("config", "cmd=site", "scopePreferences=true", "siteNavigationMenuConfigIndexes=1,3", "siteNavigationMenuName1=cfg-menu-1", "siteNavigationMenuLayouts1=" + first.getFriendlyURL(), "siteNavigationMenuName3=cfg-menu-3", "siteNavigationMenuLayouts3=" + third.getFriendlyURL());

			// The JSON maps the public layout set to a menu name and then to a page's old id.
			String out = Launcher.run("config", "cmd=updateMenus", "preferences--layoutSetPublicMenus--={\"public\":{\"cfg-menu-json\":\"menu-old-1\"}}");

			for (String menu : new String[] {"cfg-menu-json", "cfg-menu-1", "cfg-menu-3"}) {
				assertTrue(out, out.contains("name=" + menu + ","));
			}

			// Three items: the first page in cfg-menu-json and cfg-menu-1, and the third page in
			// cfg-menu-3; splitting the output gives one more part than matches.
			assertEquals(3, out.split("created SiteNavigationMenuItem").length - 1);
			assertTrue(out, out.contains("title=Menu tres"));
			assertEquals("{\"public\":{\"cfg-menu-json\":\"menu-old-1\"}}", Launcher.PREFERENCES.getValue("layoutSetPublicMenus", null));

			// Without scopePreferences the configured menus are in the company preferences; an automatic menu takes the top pages but the first

			Launcher.run("config", "cmd=site", "siteNavigationMenuConfigIndexes=1,4", "siteNavigationMenuName1=cfg-menu-company", "siteNavigationMenuLayouts1=" + first.getFriendlyURL(), "siteNavigationMenuName4=cfg-menu-auto", "siteNavigationMenuAuto4=true");
			out = Launcher.run("config", "cmd=updateMenus", "preferences--layoutSetPublicMenus--={}");

			assertTrue(out, out.contains("name=cfg-menu-company,"));
			// The automatic menu takes the top pages except the first, so "Menu tres" is in it.
			assertTrue(out, out.contains("title=Menu tres"));
		}
		finally {
			// A bare cmd=site stores scopePreferences as false again for later tests.
			Launcher.run("config", "cmd=site");
		}
	}

}
