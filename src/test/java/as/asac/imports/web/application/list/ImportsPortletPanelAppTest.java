/*
 * Checks that the panel entry shows for the default user and is hidden for a plain member.
 */
package as.asac.imports.web.application.list;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Launcher;

/**
 * The site menu entry.
 */
public class ImportsPortletPanelAppTest {

	@Test
	public void panelShowsForSiteAdministratorOnly() throws Exception {
		String out = Launcher.run("panel", "panel", "user=member");

		// One run covers both jobs, in order.
		assertTrue(out, out.contains("== panel\n  isShow: true\n== panel user=member\n  isShow: false\n"));
	}

}
