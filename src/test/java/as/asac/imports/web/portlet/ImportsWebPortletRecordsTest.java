/*
 * Exercises the records tab jobs, and the preference import and downloads, through Launcher.run.
 * Launcher.run takes a job name followed by its key=value parameters, and one call may chain
 * several jobs. It returns a text trace that the tests search for render parameters and served
 * files. Most tests first create pages and registry entries with the PortalTestUtil helpers, then
 * run the jobs and check the results by fetching entries and entities by id. Whatever survives a
 * test is deleted at its end, through clean or direct deletes.
 */
package as.asac.imports.web.portlet;

import static as.asac.imports.web.portlet.PortalTestUtil.addEntry;
import static as.asac.imports.web.portlet.PortalTestUtil.addLayout;
import static as.asac.imports.web.portlet.PortalTestUtil.getCompanyPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import javax.portlet.PortletPreferences;

import org.junit.Test;

import standin.Launcher;
import standin.Store;

/**
 * The records tab (the registry of what the imports made) and the preferences import and downloads.
 */
public class ImportsWebPortletRecordsTest {

	@Test
	public void deleteDuplicateRecordsRemovesRepeatedEntriesOnly() throws Exception {
		Layout layout = addLayout("Duplicada");
		// Both entries share the old id dup-1 and the same page, so the later one is the repeat.
		// The job must drop only that one and keep the first entry and the page.
		RegistryEntry first = addEntry("dup-1", layout, "");
		RegistryEntry repeated = addEntry("dup-1", layout, "");

		// update=true makes the job delete rather than only report;
		// withoutUpdateOnlyClassNameDeletesEntries checks the other case.
		Launcher.run("deleteDuplicateRecordsClassNameAndAssetsGroupId", "className=" + Layout.class.getName(), "update=true");

		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(first.getRegistryEntryId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(repeated.getRegistryEntryId()));
		assertNotNull(LayoutLocalServiceUtil.fetchLayout(layout.getPlid()));
		// The surviving entry and its page are all that is left; clean removes both.
		clean(first);
	}

	@Test
	public void deleteRecordsClassNameRemovesTheClassEntriesAndEntities() throws Exception {
		Layout layout = addLayout("De clase");
		RegistryEntry entry = addEntry("class-1", layout, "");
		// An entry of another class in the same guest group, which the Layout class filter must
		// leave alone.
		RegistryEntry other = RegistryEntryLocalServiceUtil.addRegistryEntry(Launcher.guestGroup.getGroupId(), "class-2", "2", 2, "com.liferay.blogs.model.BlogsEntry", new ServiceContext());

		String out = Launcher.run("deleteRecordsClassNameAndAssetsGroupId", "className=" + Layout.class.getName(), "update=true");

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNull(LayoutLocalServiceUtil.fetchLayout(layout.getPlid()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		// The job sends the portlet back to the records navigation.
		assertTrue(out, out.contains("render parameters {navigation=records}"));
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(other);
	}

	@Test
	public void deleteRecordsGroupIdRemovesTheSiteEntriesOnly() throws Exception {
		RegistryEntry entry = addEntry("all-1", addLayout("Todas"), "");
		// Group id 0 is not the guest site, so a job scoped to the site must not touch this entry.
		RegistryEntry other = RegistryEntryLocalServiceUtil.addRegistryEntry(0, "all-2", "2", 2, "com.liferay.portal.kernel.model.Organization", new ServiceContext());

		Launcher.run("deleteRecordsGroupId", "update=true");

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(other);
	}

	@Test
	public void deleteRecordsSearchRemovesFoundEntriesAndEntities() throws Exception {
		Layout found = addLayout("Encontrada");
		Layout kept = addLayout("Otra");
		// Only this entry's type settings hold the text buscada; the second entry's friendlyURL
		// does not match the search.
		RegistryEntry entry = addEntry("search-1", found, "friendlyURL=/buscada-x");
		RegistryEntry other = addEntry("search-2", kept, "friendlyURL=/otra");

		// The records tab counts what it lists

		assertEquals(1, RegistryEntryUtil.search(Launcher.guestGroup.getGroupId(), "buscada", Layout.class.getName(), QueryUtil.ALL_POS, QueryUtil.ALL_POS).size());
		assertEquals(1, RegistryEntryUtil.searchCount(Launcher.guestGroup.getGroupId(), "buscada", Layout.class.getName()));

		// The same text and class used by the search above pick what the job deletes. The entity
		// goes with its entry.
		Launcher.run("deleteRecordsSearch", "text=buscada", "className=" + Layout.class.getName(), "update=true");

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNull(LayoutLocalServiceUtil.fetchLayout(found.getPlid()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		clean(other);
	}

	/** A type setting filter keeps the other entries of the class, whatever the class. */
	@Test
	public void deleteRegistersWithASettingRemovesTheMatchingEntriesOnly() throws Exception {
		long groupId = Launcher.guestGroup.getGroupId();
		String className = "com.liferay.blogs.model.BlogsEntry";
		// The two entries differ only in their name type setting, so the filter alone decides
		// which one goes.
		RegistryEntry entry = RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, "filter-1", "1", 0, className, "name=uno", new ServiceContext());
		RegistryEntry other = RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, "filter-2", "2", 0, className, "name=dos", new ServiceContext());

		// Deletes the entries of this class in the group whose setting name equals uno.
		RegistryEntryUtil.deleteRegisters(groupId, className, true, "name", "uno");

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(other);
	}

	/** The asset entry of a page is the one of its plid. */
	@Test
	public void getAssetEntryOfAPageTakesItsPlid() throws Exception {
		Layout layout = addLayout("Con activo");
		RegistryEntry entry = addEntry("asset-1", layout, "");
		// Inserts an asset entry keyed by the Layout class name id and the page's plid. The lookup
		// below must reach exactly this pair from the old id asset-1.
		AssetEntry assetEntry = Store.add(AssetEntry.class, "classNameId", ClassNameLocalServiceUtil.getClassNameId(Layout.class), "classPK", layout.getPlid());

		// The array lists the groups to search; here it holds only the page's own group.
		assertEquals(assetEntry, RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[] {layout.getGroupId()}, "asset-1", Layout.class.getName()));
		Store.remove(assetEntry);
		clean(entry);
	}

	@Test
	public void deleteRegistryEntryRemovesEntryAndEntity() throws Exception {
		Layout layout = addLayout("Borrada");
		RegistryEntry entry = addEntry("one-1", layout, "");

		// This single-entry job deletes without update=true. text and className come back as
		// render parameters, so the list keeps its filter after the delete.
		String out = Launcher.run("deleteRegistryEntry", "registryEntryId=" + entry.getRegistryEntryId(), "text=one-1", "className=" + Layout.class.getName());

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNull(LayoutLocalServiceUtil.fetchLayout(layout.getPlid()));
		// Nothing is left to clean, since both the entry and its page are gone.
		assertTrue(out, out.contains("render parameters {className=" + Layout.class.getName() + ", navigation=records, text=one-1}"));
	}

	@Test
	public void downloadPortalPreferencesServesCompanyPreferences() throws Exception {
		PortletPreferences preferences = getCompanyPreferences();

		preferences.setValue("downloadedPath", "/tmp/portal");
		// store() persists the value to the company preferences, which the resource job then
		// reads.
		preferences.store();

		String out = Launcher.run("resource:downloadPortalPreferences");

		// The served file name appears quoted in the trace, followed by the JSON body with the
		// stored path.
		assertTrue(out, out.contains("importador_portal_preferences.json\""));
		assertTrue(out, out.contains("\"downloadedPath\": \"/tmp/portal\""));
	}

	@Test
	public void downloadScopePreferencesServesPortletPreferences() throws Exception {
		// Scope preferences are the launcher's portlet preferences, set in place without store().
		Launcher.PREFERENCES.setValue("downloadedPath", "/tmp/scope");

		String out = Launcher.run("resource:downloadScopePreferences");

		assertTrue(out, out.contains("importador_scope_preferences.json\""));
		assertTrue(out, out.contains("\"downloadedPath\": \"/tmp/scope\""));
	}

	@Test
	public void importPreferencesReadsJsonIntoChosenPreferences() throws Exception {
		// scope=false sends the file's values to the company preferences, so the portlet
		// preferences must stay without sampleTitle.
		Launcher.run("importPreferences", "scope=false", "jsonFile=@src/test/resources/records/preferences.json");

		assertEquals("Hola", getCompanyPreferences().getValue("sampleTitle", null));
		assertNull(Launcher.PREFERENCES.getValue("sampleTitle", null));

		// The same file imported with scope=true goes into the portlet preferences, shown here by
		// its importPath value.
		Launcher.run("importPreferences", "scope=true", "jsonFile=@src/test/resources/records/preferences.json");

		assertEquals("/tmp/in", Launcher.PREFERENCES.getValue("importPath", null));
	}

	/** Without update the jobs only report; deleteRecordsClassNameAndAssetsGroupId still drops the entries, keeping the entities. */
	@Test
	public void withoutUpdateOnlyClassNameDeletesEntries() throws Exception {
		Layout layout = addLayout("Sin actualizar");
		RegistryEntry entry = addEntry("report-1", layout, "friendlyURL=/informe");
		// A repeat of report-1, so that a duplicate cleanup would show if it ran.
		RegistryEntry repeated = addEntry("report-1", layout, "");
		String className = "className=" + Layout.class.getName();

		// Three jobs in one call, none with update=true. The text informe matches the first
		// entry's friendlyURL, so a real search delete would have removed it.
		Launcher.run("deleteRecordsSearch", "text=informe", className, "deleteDuplicateRecordsClassNameAndAssetsGroupId", className, "deleteRecordsGroupId");

		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(repeated.getRegistryEntryId()));

		// This job removes entries even without update, but keeps the page, so the test deletes
		// the layout itself afterwards.
		Launcher.run("deleteRecordsClassNameAndAssetsGroupId", className);

		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(repeated.getRegistryEntryId()));
		assertNotNull(LayoutLocalServiceUtil.fetchLayout(layout.getPlid()));
		LayoutLocalServiceUtil.deleteLayout(layout);
	}

	/**
	 * Deletes an entry and the page whose plid is the entry's class PK. It fits only entries made
	 * from layouts, as addEntry makes them here.
	 */
	private static void clean(RegistryEntry entry) throws Exception {
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(entry);
		LayoutLocalServiceUtil.deleteLayout(entry.getRegistryEntryClassPK());
	}

}
