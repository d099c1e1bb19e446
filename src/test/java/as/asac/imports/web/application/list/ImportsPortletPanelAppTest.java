package as.asac.imports.web.application.list;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Launcher;

/**
 * The site menu entry and the view it opens.
 */
public class ImportsPortletPanelAppTest {

	@Test
	public void panelShowsForSiteAdministratorOnly() throws Exception {
		String out = Launcher.run("panel", "panel", "user=member");

		assertTrue(out, out.contains("== panel\n  isShow: true\n== panel user=member\n  isShow: false\n"));
	}

	@Test
	public void renderGivesTheViewTheRegistryService() throws Exception {
		String out = Launcher.run("render");

		assertTrue(out, out.contains("included /view.jsp with request attribute registryEntryLocalService=as.asac.imports.service.impl.RegistryEntryLocalServiceImpl@"));
	}

}
