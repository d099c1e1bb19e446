/*
 * Each test runs portlet commands through Launcher.run and then reads the resulting pages or
 * output through Liferay's services. Both import tests pass deleteAllPages=true so that only the
 * CSV's pages remain in the guest site's public layouts.
 */
package as.asac.imports.web.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.List;

import org.junit.Test;

import standin.Launcher;

public class ImportsWebPortletTest {

	@Test
	public void importLayoutsMakesPagesFromCsv() throws Exception {
		Launcher.run("importLayouts", "layoutSet=publicLayouts", "deleteAllPages=true", "file=@src/test/resources/layouts.csv");

		// false selects the public layouts, which match layoutSet=publicLayouts in the run above.
		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(Launcher.guestGroup.getGroupId(), false);
		StringBuilder sb = new StringBuilder();

		for (Layout layout : layouts) {
			sb.append(layout.getName(LocaleUtil.getDefault())).append(' ').append(layout.getFriendlyURL()).append(' ').append(layout.getParentLayoutId()).append(' ').append(layout.isHidden()).append('\n');
		}

		// Both later rows have parent 1, which is the first page's layoutId, as the next assert
		// checks; only the third page is hidden.
		assertEquals("Inicio /inicio 0 false\nQuiénes somos /quienes-somos 1 false\nAviso legal /aviso-legal 1 true\n", sb.toString());
		assertEquals(layouts.get(1).getParentLayoutId(), layouts.get(0).getLayoutId());
	}

	/** Title and Description reach the pages; a row with a value past the last column loses only that value. */
	@Test
	public void importLayoutsKeepsTitlesDescriptionsAndRowsWithExtraValues() throws Exception {
		Launcher.run("importLayouts", "layoutSet=publicLayouts", "deleteAllPages=true", "file=@src/test/resources/layouts-more.csv");

		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(Launcher.guestGroup.getGroupId(), false);

		// Two pages: the row with a value past the last column is still imported.
		assertEquals(2, layouts.size());
		assertEquals("Escríbenos", layouts.get(0).getTitle(LocaleUtil.getDefault()));
		assertEquals("Cómo llegar", layouts.get(0).getDescription(LocaleUtil.getDefault()));
		assertEquals("Plano", layouts.get(1).getTitle(LocaleUtil.getDefault()));
	}

	@Test
	public void renderGivesTheViewTheRegistryService() throws Exception {
		String out = Launcher.run("render");

		// Only the prefix is compared, because the default toString of the service ends in an
		// identity hash after the "@".
		assertTrue(out, out.contains("included /view.jsp with request attribute registryEntryLocalService=as.asac.imports.service.impl.RegistryEntryLocalServiceImpl@"));
	}

}
