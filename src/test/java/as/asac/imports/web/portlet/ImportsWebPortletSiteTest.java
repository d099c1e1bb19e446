/*
 * Runs the site tab jobs on backup folders under the import path, importing into the guest site
 * through Launcher.run. Imported entities are then found through the registry by their old ids
 * with _entity, in the site or the global group. setUp boots the launcher and writes the company
 * preferences every import reads: the import path, a new temporary logs folder and the site data
 * flag. Tests that change other preferences, the user's zone or the site's parent group set them
 * back after the run. _groupId and _logsPath are static and filled in setUp, so every helper
 * depends on setUp having run first.
 */
package as.asac.imports.web.portlet;

import static as.asac.imports.web.portlet.PortalTestUtil.getCompanyPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.service.VirtualHostLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.portlet.PortletPreferences;

import org.junit.Before;
import org.junit.Test;

import standin.Launcher;
import standin.Store;

/**
 * The site tab: a backup (src/test/resources/backup/site1) imported into the guest site, the delete flags, the
 * import of many backups, the progress, the stop, the import log download and the per-backup configuration.
 */
public class ImportsWebPortletSiteTest {

	@Before
	public void setUp() throws Exception {
		Launcher.boot();
		// Turns scopePreferences off in the portlet preferences; the settings below go to the
		// company preferences through _setPreference.
		Launcher.PREFERENCES.setValue("scopePreferences", "false");

		_groupId = Launcher.guestGroup.getGroupId();
		// A new temporary folder for each test, so its file listing shows only the logs written by
		// that test.
		_logsPath = Files.createTempDirectory("logs").toString();

		_setPreference("importPath", "src/test/resources/backup");
		_setPreference("logsPath", _logsPath);
		_setPreference("enabledImportDataSite", "true");
	}

	@Test
	public void importSiteLoadsTheBackupOnce() throws Exception {
		// deleteAllSite empties the site first and loadAll loads every part of the backup. The
		// redirect is echoed at the end of the trace.
		String out = Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true", "redirect=/web/guest");

		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(_groupId, false);

		assertEquals("[/inicio, /hijo]", _list(layouts, "friendlyURL"));
		// The second page is the child of the first: its parentLayoutId equals the first page's
		// layoutId.
		assertEquals(layouts.get(0).getLayoutId(), layouts.get(1).getParentLayoutId());

		JournalArticle article = JournalArticleLocalServiceUtil.getArticles(_groupId).get(0);
		DDMTemplate template = _entity("T1", DDMTemplate.class);
		// Preferences of the journal content instance a1 on the first page, with owner 0 and the
		// layout owner type. The import must have rewritten articleId and ddmTemplateKey to the
		// keys of the newly created article and template.
		PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(Launcher.company.getCompanyId(), 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layouts.get(0).getPlid(), "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_a1");

		assertEquals(article.getArticleId(), preferences.getValue("articleId", null));
		assertEquals(template.getTemplateKey(), preferences.getValue("ddmTemplateKey", null));
		assertNotNull(PortletPreferencesLocalServiceUtil.fetchPreferences(Launcher.company.getCompanyId(), 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layouts.get(1).getPlid(), "as_asac_asset_search_AssetSearchInstancePortlet_INSTANCE_b1"));
		// The article points at the imported structure S1 by its key, and the template points at
		// it by class PK.
		assertEquals(_entity("S1", DDMStructure.class).getStructureKey(), article.getDDMStructureKey());
		assertEquals(_entity("S1", DDMStructure.class).getStructureId(), template.getClassPK());
		assertEquals("rojo", article.getExpandoBridge().getAttribute("color"));

		SiteNavigationMenu menu = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(_groupId, "Principal", QueryUtil.ALL_POS, QueryUtil.ALL_POS, null).get(0);

		// The Principal menu is rebuilt with its two items.
		assertEquals(2, Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", menu.getSiteNavigationMenuId()).size());

		DLFolder folder = DLFolderLocalServiceUtil.fetchFolder(_groupId, 0, "Docs");

		DLFileEntry fileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(_groupId, folder.getFolderId(), "a.txt");

		// The file a.txt in folder Docs carries the tag verde on its asset entry.
		assertEquals("[verde]", Arrays.toString(AssetEntryLocalServiceUtil.fetchEntry(DLFileEntry.class.getName(), fileEntry.getFileEntryId()).getTagNames()));

		// A file with no extension and a type of none known is imported all the same

		assertEquals(folder.getFolderId(), _entity("d8", DLFileEntry.class).getFolderId());

		long globalGroupId = Launcher.globalGroup.getGroupId();
		// Temas lives in the global group, not the site. Its second category must be Cine, and
		// Cine's parent must be the category imported from old id 61.
		AssetCategory cine = AssetCategoryLocalServiceUtil.getVocabularyCategories(AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(globalGroupId, "Temas").getVocabularyId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS, null).get(1);

		assertEquals("Cine", cine.getTitle(LocaleUtil.getDefault()));
		assertEquals(_entity("61", AssetCategory.class).getCategoryId(), cine.getParentCategoryId());

		AssetEntry articleEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), article.getResourcePrimKey());
		BlogsEntry blogsEntry = _entity("50", BlogsEntry.class);

		assertEquals("[Cultura]", _list(articleEntry.getCategories(), "name"));
		// Exactly one asset link joins the article's asset entry, as entryId1, to the asset entry
		// of blog 50, as entryId2.
		assertEquals(1, Store.list(AssetLink.class, "entryId1", articleEntry.getEntryId(), "entryId2", AssetEntryLocalServiceUtil.fetchEntry(BlogsEntry.class.getName(), blogsEntry.getEntryId()).getEntryId()).size());
		assertEquals("Fiesta", _entity("70", CalendarBooking.class).getTitle(LocaleUtil.getDefault()));

		User ana = UserLocalServiceUtil.fetchUserByScreenName(Launcher.company.getCompanyId(), "ana");

		assertTrue(UserLocalServiceUtil.getGroupUsers(_groupId).contains(ana));
		// ana is a member of the site, and her first user group role there is the Editor role.
		assertEquals(RoleLocalServiceUtil.fetchRole(Launcher.company.getCompanyId(), "Editor").getRoleId(), UserGroupRoleLocalServiceUtil.getUserGroupRoles(ana.getUserId(), _groupId).get(0).getRoleId());

		LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(_groupId, false);

		assertEquals("tema_WAR_tema", layoutSet.getThemeId());
		// The host sitio.test points at the public layout set, which also gets the theme
		// tema_WAR_tema.
		assertEquals(layoutSet.getLayoutSetId(), VirtualHostLocalServiceUtil.fetchVirtualHost("sitio.test").getLayoutSetId());
		// The trace shows the portlet data Luis, the log written to the logs folder and the
		// not-found message for a missing page.
		assertTrue(out, out.contains("data=Luis"));
		assertTrue(out, out.contains("import log " + _logsPath));
		assertTrue(out, out.contains("Pagina no encontrada"));
		// Once the run ends, site1 is listed in importedBackups and the importing flag is back to
		// false.
		assertTrue(Arrays.asList(getCompanyPreferences().getValues("importedBackups", null)).contains("site1"));
		assertEquals("false", getCompanyPreferences().getValue("importing", null));
		assertTrue(out, out.contains("redirect /web/guest"));

		// A second run of the same backup, without a delete flag.
		out = Launcher.run("importSite", "backupFolderName=site1", "loadAll=true");

		// (?s) lets .* cross line breaks. No created line for any of these classes may appear, so
		// nothing is imported twice.
		assertFalse(out, out.matches("(?s).*created (Layout|DLFileEntry|AssetVocabulary|AssetCategory|DDMStructure|DDMTemplate|JournalArticle|CalendarBooking|BlogsEntry|User|Role|AssetLink) .*"));
	}

	/** With the preference updateAssets, an imported article the registry knows gets a new version. */
	@Test
	public void importSiteWithUpdateAssetsAddsArticleVersions() throws Exception {
		// Stored in the company preferences and not set by setUp, hence the reset below.
		_setPreference("updateAssets", "true");

		// The first job loads everything. The second reimports only the articles, which with
		// updateAssets adds a version to the known article.
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true", "importSite", "backupFolderName=site1", "loadContents=true", "loadArticles=true");

		_setPreference("updateAssets", "false");

		JournalArticle article = _entity("A1", JournalArticle.class);

		// Versions are listed newest first: 1.1 from the second run, then 1.0.
		assertEquals("[1.1, 1.0]", _list(JournalArticleLocalServiceUtil.getArticles(_groupId, article.getArticleId()), "version"));
	}

	/** With templates managed in the parent site, a template whose structure is not imported still comes in. */
	@Test
	public void importSiteInParentImportsATemplateWithoutItsStructure() throws Exception {
		// A site group stored directly, which becomes the guest site's parent below.
		Group parentGroup = Store.add(Group.class, "companyId", Launcher.company.getCompanyId(), "groupKey", "Padre", "name", "Padre", "site", true);

		_setParentGroupId(parentGroup.getGroupId());
		_setPreference("manageStructuresTemplatesInParent", "true");

		String out = Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadContents=true", "loadTemplates=true");

		// Both settings are put back, so later tests see a site with no parent.
		_setPreference("manageStructuresTemplatesInParent", "false");
		_setParentGroupId(0);

		// The template is found in the parent group, though loadStructures was not given and its
		// structure S1 was never imported.
		assertEquals(parentGroup.getGroupId(), _entity("T1", DDMTemplate.class, parentGroup.getGroupId()).getGroupId());
		assertTrue(out, out.contains("import log " + _logsPath));
	}

	/** An article field without an index-type (backup journal1) is imported. */
	@Test
	public void importSiteImportsAFieldWithoutIndexType() throws Exception {
		_setPreference("enabledImportDataSite", "false");

		Launcher.run("importSite", "backupFolderName=journal1", "deleteAllSite=true", "loadContents=true", "loadStructures=true", "loadTemplates=true", "loadArticles=true");

		assertTrue(_entity("A9", JournalArticle.class).getContent().contains("Hola"));
	}

	/** A Liferay 6.0 event sensitive to time zones moves back by the user's zone offset on its date, half hours included. */
	@Test
	public void importSiteMovesLiferay60EventsByTheirZoneOffset() throws Exception {
		_setPreference("liferayVersion", "liferay60");
		// Asia/Kolkata is five and a half hours ahead of UTC, so a rounding to whole hours would
		// show in the result.
		Launcher.user.setTimeZoneId("Asia/Kolkata");

		try {
			Launcher.run("importSite", "backupFolderName=site1", "deleteContents=true", "loadContents=true", "loadCalEvents=true");
		}
		finally {
			_setPreference("liferayVersion", "liferay61");
			Launcher.user.setTimeZoneId("UTC");
		}

		// 5 h 30 min is 19800000 ms. An offset cut to 5 h or rounded to 6 h would give 18000000 or
		// 21600000 instead.
		assertEquals(1700000000000L - 19800000, _entity("70", CalendarBooking.class).getStartTime());
	}

	@Test
	public void importSiteDeleteAllSiteRemovesTheSiteContents() throws Exception {
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true");

		// Taken before the delete so that its asset entry can be looked up afterwards.
		JournalArticle article = _entity("A1", JournalArticle.class);

		// deleteAllSite with no load flag, so the site must end empty.
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true");

		assertTrue(LayoutLocalServiceUtil.getLayouts(_groupId, false).isEmpty());
		assertTrue(JournalArticleLocalServiceUtil.getArticles(_groupId).isEmpty());
		// Beyond pages and articles, the delete also reaches asset entries, document folders, site
		// users, the expando table and the registry entries of the deleted classes.
		assertNull(AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), article.getResourcePrimKey()));
		assertNull(DLFolderLocalServiceUtil.fetchFolder(_groupId, 0, "Docs"));
		assertNull(UserLocalServiceUtil.fetchUserByScreenName(Launcher.company.getCompanyId(), "ana"));
		assertNull(ExpandoTableLocalServiceUtil.fetchDefaultTable(Launcher.company.getCompanyId(), JournalArticle.class.getName()));
		assertTrue(RegistryEntryLocalServiceUtil.findByG_CN(_groupId, Layout.class.getName()).isEmpty());
		assertTrue(RegistryEntryLocalServiceUtil.findByG_CN(_groupId, DDMStructure.class.getName()).isEmpty());
	}

	/** Each delete flag removes what it names and leaves the rest. */
	@Test
	public void importSiteDeleteFlagsRemoveWhatTheyName() throws Exception {
		// Two jobs in one call: a full load, then deletePages alone. Pages and menus go, while the
		// documents must stay.
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true", "importSite", "backupFolderName=site1", "deletePages=true");

		assertTrue(LayoutLocalServiceUtil.getLayouts(_groupId, false).isEmpty());
		assertTrue(SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(_groupId, "", QueryUtil.ALL_POS, QueryUtil.ALL_POS, null).isEmpty());
		assertNotNull(DLFolderLocalServiceUtil.fetchFolder(_groupId, 0, "Docs"));

		// The custom field values of another site stay

		JournalArticle other = Store.add(JournalArticle.class, "companyId", Launcher.company.getCompanyId(), "groupId", Launcher.globalGroup.getGroupId());

		// A color value on an article of the global group, which must survive the site's
		// deleteDataExpandos.
		other.getExpandoBridge().setAttribute("color", "azul");

		Launcher.run("importSite", "backupFolderName=site1", "deleteDataExpandos=true");

		// A1's color reads back empty after deleteDataExpandos.
		assertEquals("", _entity("A1", JournalArticle.class).getExpandoBridge().getAttribute("color"));
		// Store.remove hands back the removed article, whose value is still azul.
		assertEquals("azul", Store.remove(other).getExpandoBridge().getAttribute("color"));

		Launcher.run("importSite", "backupFolderName=site1", "deleteDocuments=true", "deleteUsers=true", "deleteAssetLinks=true");

		assertNull(DLFolderLocalServiceUtil.fetchFolder(_groupId, 0, "Docs"));
		assertNull(UserLocalServiceUtil.fetchUserByScreenName(Launcher.company.getCompanyId(), "ana"));
		assertTrue(Store.list(AssetLink.class, "entryId2", AssetEntryLocalServiceUtil.fetchEntry(BlogsEntry.class.getName(), _entity("50", BlogsEntry.class).getEntryId()).getEntryId()).isEmpty());
		// Documents, users and asset links are gone, while the one article stays because
		// deleteContents was not given.
		assertEquals(1, JournalArticleLocalServiceUtil.getArticles(_groupId).size());

		// Both are fetched through the registry before deleteContents, so they can be checked by
		// id afterwards.
		DDMStructure structure = _entity("S1", DDMStructure.class);
		CalendarBooking calendarBooking = _entity("70", CalendarBooking.class);

		Launcher.run("importSite", "backupFolderName=site1", "deleteContents=true", "deleteExpandos=true");

		assertTrue(JournalArticleLocalServiceUtil.getArticles(_groupId).isEmpty());
		assertNull(DDMStructureLocalServiceUtil.fetchDDMStructure(structure.getStructureId()));
		assertNull(CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBooking.getCalendarBookingId()));
		assertNull(ExpandoTableLocalServiceUtil.fetchDefaultTable(Launcher.company.getCompanyId(), JournalArticle.class.getName()));
	}

	/** The contact dates are in the database format, whatever the dateFormat of the users. */
	@Test
	public void importSiteReadsContactDatesInTheDatabaseFormat() throws Exception {
		// A users' dateFormat unlike the stored contact dates. The run must still read them with
		// the database pattern.
		_setPreference("dateFormat", "MMddyyHHmmss");

		String out = Launcher.run("importSite", "backupFolderName=site1", "loadPortletsData=true");

		// Restores the pattern the other tests import with.
		_setPreference("dateFormat", "yyyy-MM-dd HH:mm:ss");

		// The portlet data holds the parsed time in milliseconds, followed by a comma.
		assertTrue(out, out.contains("data=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-01-02 10:00:00").getTime() + ","));
	}

	/** A backup named outside the import path is not read. */
	@Test
	public void importSiteIgnoresABackupOutsideTheImportPath() throws Exception {
		// ../../resources climbs out of the import path, so nothing may be created and no log may
		// be written.
		String out = Launcher.run("importSite", "backupFolderName=../../resources", "loadAll=true");

		assertFalse(out, out.contains("created"));
		assertFalse(out, out.contains("import log"));
	}

	@Test
	public void importStructuresBackupsImportsEachBackupIntoTheSite() throws Exception {
		// entryIds names the backup folders to import. resource:progress, served after the job,
		// gives 100, which is the 3 bytes in the trace.
		String out = Launcher.run("importStructuresBackups", "entryIds=site1", "deleteContents=true", "loadContents=true", "loadStructures=true", "loadTemplates=true", "resource:progress");

		DDMStructure structure = _entity("S1", DDMStructure.class);

		assertEquals(_groupId, structure.getGroupId());
		// The structure gets only its template Detalle.
		assertEquals("[Detalle]", _list(structure.getTemplates(), "name"));
		// No articles, since loadArticles was not given even though the contents were deleted and
		// loaded.
		assertTrue(JournalArticleLocalServiceUtil.getArticles(_groupId).isEmpty());
		assertTrue(out, out.contains(" 3 bytes:\n100\n"));
	}

	@Test
	public void importSitesMakesOrganizationSites() throws Exception {
		String out = Launcher.run("importSites", "entryIds=org1", "loadContents=true", "loadStructures=true", "loadTemplates=true");

		// The organization is registered with group 0 under old id 31, and the entry's class PK is
		// the organization id.
		RegistryEntry entry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(0, "31", Organization.class.getName());
		Organization organization = OrganizationLocalServiceUtil.fetchOrganization(entry.getRegistryEntryClassPK());
		Group group = GroupLocalServiceUtil.fetchGroup(organization.getGroupId());

		assertEquals("/org", group.getFriendlyURL());
		assertEquals("Org", group.getName());
		// The organization's site takes its friendly URL and name from the backup, and its
		// comments read Importada.
		assertEquals("Importada", organization.getComments());

		// A backup with no journals, assets or expando file still brings its contents

		assertEquals(group.getGroupId(), _entity("S2", DDMStructure.class, group.getGroupId()).getGroupId());

		// Each field repeated in the structure gets its new name in the template

		assertEquals("$B.BFoto.getData() $B.BPie.getData()", _entity("T2", DDMTemplate.class, group.getGroupId()).getScript());
		// The log file name starts with the backup name and an underscore, inside the logs folder.
		assertTrue(out, out.contains("import log " + _logsPath + File.separator + "org1_"));
	}

	@Test
	public void progressServesThePercentageDone() throws Exception {
		// After a pages-only run the progress served is complete: 100, which is 3 bytes.
		String out = Launcher.run("importSite", "backupFolderName=site1", "loadPages=true", "testLayouts=true", "resource:progress");

		assertTrue(out, out.contains(" 3 bytes:\n100\n"));
	}

	@Test
	public void stopImportSiteClearsTheImportingFlag() throws Exception {
		// Marks an import as running, so stopImportSite has a flag to clear.
		_setPreference("importing", "true");

		String out = Launcher.run("stopImportSite");

		// The trace shows the preference written back as false.
		assertTrue(out, out.contains("{importing=false}"));
	}

	/** Only a file inside the logs folder is served. */
	@Test
	public void downloadFileServesAnImportLog() throws Exception {
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadPages=true", "loadPreferences=true");

		// The first file listed in this test's own logs folder, which holds the log just written.
		String logName = new File(_logsPath).list()[0];
		// A file beside the logs folder, reachable only with ../ in logName.
		File outside = File.createTempFile("outside", ".log", new File(_logsPath).getParentFile());

		Files.write(outside.toPath(), "secreto".getBytes());

		// Two downloads in one call: the real log, then the path that steps out of the folder.
		String out = Launcher.run("resource:downloadFile", "logName=" + logName, "resource:downloadFile", "logName=../" + outside.getName());

		// Deleted before the asserts, so the file goes even if one of them fails.
		outside.delete();

		// The log holds one NOT-FOUND line for the preferences of layout 9, and the whole file is
		// 87 bytes.
		assertTrue(out, out.contains("filename=\"" + logName + "\", 87 bytes:\nPortletPreferences [NOT-FOUND] (message: {layoutId: 9, message: Pagina no encontrada})\n"));
		// The outside file is refused: the download has a null name, a null type and 0 bytes.
		assertTrue(out, out.contains("logName=../" + outside.getName() + "\n  served null, null, 0 bytes:"));
	}

	@Test
	public void saveConfigBackupBuildsMenusExpandosAndStructureDefaults() throws Exception {
		Launcher.run("importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true");

		// select=custom takes the JSON in layoutCustomFields instead of the backup's values. The
		// JSON is keyed by class name, then old id, then field.
		String out = Launcher.run("saveConfigBackup", "backupFolderName=site1", "cmd=expandos", "site1[select]=custom", "site1[layoutCustomFields]={\"com.liferay.portlet.journal.model.JournalArticle\":{\"A1\":{\"color\":\"azul\"}}}");

		assertEquals("azul", _entity("A1", JournalArticle.class).getExpandoBridge().getAttribute("color"));
		// After saving, the job sends the portlet back to the backup's config page.
		assertTrue(out, out.contains("render parameters {backupFolderName=site1, mvcPath=/tabs/site/config.jsp}"));

		out = Launcher.run("render", "backupFolderName=site1", "mvcPath=/tabs/site/config.jsp");

		// The render job includes the requested JSP.
		assertTrue(out, out.contains("included /tabs/site/config.jsp "));

		// The menu configured in the company preferences is built too; the last config job empties that configuration

		Launcher.run("importSite", "backupFolderName=site1", "deletePages=true", "loadPages=true", "testLayouts=true", "config", "cmd=site", "siteNavigationMenuConfigIndexes=0", "siteNavigationMenuName0=Cabecera", "siteNavigationMenuLayouts0=/hijo", "saveConfigBackup", "backupFolderName=site1", "cmd=menus", "site1[select]=backup", "config", "cmd=site");

		// The Principal menu from the backup keeps its two items, and the Cabecera menu from the
		// company configuration has one item.
		SiteNavigationMenu menu = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(_groupId, "Principal", QueryUtil.ALL_POS, QueryUtil.ALL_POS, null).get(0);

		assertEquals(2, Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", menu.getSiteNavigationMenuId()).size());
		assertEquals(1, Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(_groupId, "Cabecera", QueryUtil.ALL_POS, QueryUtil.ALL_POS, null).get(0).getSiteNavigationMenuId()).size());

		// A menu that exists already is emptied and built again

		Launcher.run("saveConfigBackup", "backupFolderName=site1", "cmd=menus", "site1[select]=custom", "site1[layoutSetPublicMenus]={\"public\":{\"Principal\":\"2\"}}");

		// The existing Principal menu was emptied and refilled from the custom JSON.
		List<SiteNavigationMenuItem> items = Store.list(SiteNavigationMenuItem.class, "siteNavigationMenuId", menu.getSiteNavigationMenuId());

		assertEquals(1, items.size());
		// Its single item is the page titled Hijo.
		assertTrue(items.get(0).getTypeSettings(), items.get(0).getTypeSettings().contains("title=Hijo"));

		// Repeated S1[title] values are stored together, joined by a comma.
		Launcher.run("saveConfigBackup", "backupFolderName=site1", "cmd=structures", "structureIds=S1", "templateIds=T1", "S1[image]=Imagen", "S1[title]=Titulo", "S1[title]=Nombre", "T1[script]=${Texto}");

		assertEquals("Imagen", getCompanyPreferences().getValue("S1[image]", null));
		assertEquals("Titulo,Nombre", getCompanyPreferences().getValue("S1[title]", null));
		assertEquals("${Texto}", getCompanyPreferences().getValue("T1[script]", null));
		// Saving also sets site1 to true in the portlet preferences.
		assertEquals("true", Launcher.PREFERENCES.getValue("site1", null));
	}

	/**
	 * Looks in the guest site or the global group.
	 */
	private static <T> T _entity(String oldId, Class<T> model) {
		return _entity(oldId, model, _groupId);
	}

	/**
	 * Resolves an old id and class name through the registry to the imported entity, searching
	 * groupId and the global group.
	 */
	private static <T> T _entity(String oldId, Class<T> model, long groupId) {
		return RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId, Launcher.globalGroup.getGroupId()}, oldId, model.getName());
	}

	/**
	 * Joins a property of each entity as "[a, b]". Two pages give "[/inicio, /hijo]", while an
	 * empty list gives just "]".
	 */
	private static String _list(List<?> entities, String property) {
		StringBuilder sb = new StringBuilder();

		for (Object entity : entities) {
			sb.append((sb.length() == 0) ? "[" : ", ").append(Store.value(entity, property));
		}

		return sb.append(']').toString();
	}

	private static void _setParentGroupId(long parentGroupId) {
		Group group = GroupLocalServiceUtil.fetchGroup(_groupId);

		group.setParentGroupId(parentGroupId);
		// Store.put saves the changed group. A parentGroupId of 0 takes the parent off.
		Store.put(group);
	}

	/**
	 * Stores on every call, so each change persists before the next job runs.
	 */
	private static void _setPreference(String key, String value) throws Exception {
		PortletPreferences preferences = getCompanyPreferences();

		preferences.setValue(key, value);
		preferences.store();
	}

	/**
	 * Static so the static helpers can read it; setUp sets it again before each test.
	 */
	private static long _groupId;
	private static String _logsPath;

}
