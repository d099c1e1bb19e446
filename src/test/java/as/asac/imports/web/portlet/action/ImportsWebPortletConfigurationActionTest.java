package as.asac.imports.web.portlet.action;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.PortletKeys;

import javax.portlet.PortletPreferences;

import org.junit.Test;

import standin.Launcher;

public class ImportsWebPortletConfigurationActionTest {

	@Test
	public void siteStoresPathsInCompanyPreferences() throws Exception {
		Launcher.run("config", "cmd=site", "preferences--importPath--=/tmp/imports", "preferences--logsPath--=/tmp/logs");

		PortletPreferences preferences = PortalPreferencesLocalServiceUtil.getPreferences(Launcher.company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		assertEquals("/tmp/imports", preferences.getValue("importPath", null));
		assertEquals("/tmp/logs", preferences.getValue("logsPath", null));
		assertEquals("false", Launcher.PREFERENCES.getValue("scopePreferences", null));
	}

}
