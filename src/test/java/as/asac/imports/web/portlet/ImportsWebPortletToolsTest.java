/*
 * Every test boots the portal, imports backup site1 into the guest site and then runs one or more
 * tool commands through Launcher.run, a flat list of command names each followed by its key=value
 * parameters. Results are read back by the backup's old ids: _entity maps an old id to the entity
 * the import made through the guest group's registry entries, so a lookup only works for what an
 * import recorded. Commands that change data are given update=true, and
 * toolsChangeNothingWithoutUpdate runs the same tools with update=false. _groupId is static and
 * shared by the static helpers, and setUp sets it before each test.
 */
package as.asac.imports.web.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.RoleUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.nio.file.Files;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Launcher;
import standin.Store;

/**
 * The tools, users and sample contents tabs, each on the guest site filled by importing the sample backup
 * (src/test/resources/backup/site1) first; src/test/resources/tools holds what that backup lacks.
 */
public class ImportsWebPortletToolsTest {

	@Before
	public void setUp() throws Exception {
		Launcher.boot();

		_groupId = Launcher.guestGroup.getGroupId();

		// The config run stores importPath before importSite reads it, and it points logs at a
		// fresh temporary folder so that no test sees another test's import log.
		Launcher.run("config", "cmd=site", "preferences--importPath--=src/test/resources/backup", "preferences--logsPath--=" + Files.createTempDirectory("logs"), "importSite", "backupFolderName=site1", "deleteAllSite=true", "loadAll=true");
	}

	/** The articles the jobs made outside the backup (the landing and the sample articles), which the registry does not know, then the site; its import log is left out of the next job's logs path. */
	@After
	public void tearDown() throws Exception {
		// An article without a registry entry was made by a test (landing.xml or a generated
		// sample); articles that have an entry are left for the site step below.
		for (JournalArticle article : JournalArticleLocalServiceUtil.getArticles(_groupId)) {
			if (RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(_groupId, article.getArticleId(), JournalArticle.class.getName()) == null) {
				JournalArticleLocalServiceUtil.deleteArticle(article);
			}
		}

		// importPath is set back to the backup folder first, because _importExtra repoints it to
		// src/test/resources/tools.
		Launcher.run("config", "cmd=site", "preferences--importPath--=src/test/resources/backup", "importSite", "backupFolderName=site1", "deleteAllSite=true", "config", "cmd=site", "preferences--logsPath--=" + Files.createTempDirectory("logs"));
	}

	@Test
	public void assignExpandoLayoutImageGivesPagesTheirIconAndImage() throws Exception {
		// The icon URL uses the long document form (group, folder, title, uuid), while the image
		// uses the short one.
		String url = "http://old/documents/20/5/a.txt/d7";

		// The image's URL is the short form, group and uuid alone

		Launcher.run("assignExpandoLayoutImage", "json={\"com.liferay.portal.model.Layout\":{\"11\":{\"Icono\":\"" + url + "\",\"Imagen\":\"http://old/documents/20/d7?t=1\"}}}");

		Layout layout = _entity("1", Layout.class);

		// The page's image setting must hold the uuid of the document imported from old uuid d7,
		// not the old uuid.
		assertEquals(_entity("d7", DLFileEntry.class).getUuid(), layout.getTypeSettingsProperty("image"));
		assertTrue(layout.getIconImageId() > 0);
	}

	@Test
	public void assignUsersGivesArticlesBackTheirAuthors() throws Exception {
		JournalArticle article = _entity("A1", JournalArticle.class);

		// Giving the article the launcher's user first makes assignUsers change something: it has
		// to restore the backup's author, user 80.
		article.setUserId(Launcher.user.getUserId());
		JournalArticleLocalServiceUtil.updateJournalArticle(article);

		Launcher.run("assignUsers", "permissions=true", "update=true");

		// The resource primary key does not change with the update, so the article object read
		// before the run still finds the permission of role 81.
		ResourcePermission resourcePermission = ResourcePermissionLocalServiceUtil.fetchResourcePermission(Launcher.company.getCompanyId(), JournalArticle.class.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(article.getResourcePrimKey()), _entity("81", Role.class).getRoleId());

		article = _entity("A1", JournalArticle.class);

		assertEquals(_entity("80", User.class).getUserId(), article.getUserId());
		assertEquals("ana", article.getUserName());
		// String.valueOf turns missing actions into "null", so the assert fails rather than
		// throwing.
		assertEquals("[UPDATE]", String.valueOf(Store.props(resourcePermission).get("actions")));
	}

	@Test
	public void checkBrokenImageGalleryLinksPointsLinksToTheImportedDocuments() throws Exception {
		JournalArticle article = _landingArticle();

		Launcher.run("checkBrokenImageGalleryLinks", "articleId=" + article.getArticleId(), "update=true");

		// The old gallery link must become /documents/, then the guest group id, then the uuid of
		// the imported d7.
		assertTrue(_content(article).contains("<a href=\"/documents/" + _groupId + "/" + _entity("d7", DLFileEntry.class).getUuid() + "\">"));
	}

	@Test
	public void checksDocumentsLinksTurnsDocumentPathsIntoDocuments() throws Exception {
		JournalArticle article = _landingArticle();

		// search=/documents/20 limits the check to links under the old group 20, which is the
		// group in the landing article's document paths.
		Launcher.run("checksDocumentsLinks", "search=/documents/20", "articleId=" + article.getArticleId(), "update=true");

		DLFileEntry dlFileEntry = _entity("d7", DLFileEntry.class);

		// The document field now holds JSON naming the imported entry by classPK, group and uuid,
		// while the old path still stays in the content, as the next assert checks.
		assertTrue(_content(article).contains("<![CDATA[{\"classPK\":" + dlFileEntry.getFileEntryId() + ",\"groupId\":" + _groupId + ",\"title\":\"a.txt\",\"type\":\"document\",\"uuid\":\"" + dlFileEntry.getUuid() + "\"}]]>"));
		assertTrue(_content(article).contains("<![CDATA[/documents/20/5/a.txt/d7]]>"));
	}

	@Test
	public void configureLayoutsDetailsMakesDetailPages() throws Exception {
		Layout layout = _entity("1", Layout.class);

		// The stored configuration ties page 1 to structure S1 with layout template 2_columns_ii,
		// and configureLayoutsDetails reads it; friendlyURL restricts the run to that page.
		Launcher.run(_configureTools(layout));
		Launcher.run("configureLayoutsDetails", "friendlyURL=" + layout.getFriendlyURL(), "update=true");

		UnicodeProperties typeSettings = _entity("1", Layout.class).getTypeSettingsProperties();

		assertEquals("detail", typeSettings.getProperty("layoutStyle"));
		assertEquals("2_columns_ii", typeSettings.getProperty("layout-template-id"));
		// Only the start is compared, because the portlet id of the viewer is followed by an
		// instance suffix.
		assertTrue(typeSettings.getProperty("column-1").startsWith("com_liferay_journal_content_web_portlet_JournalContentPortlet"));
	}

	@Test
	public void deleteJournalContentsByArticleIdsRemovesTheArticleViewers() throws Exception {
		Layout layout = _entity("1", Layout.class);

		// The same configuration also names article A1, whose viewers
		// deleteJournalContentsByArticleIds removes.
		Launcher.run(_configureTools(layout));

		// A dry run first leaves the stored page as it is, viewer included

		Launcher.run("deleteJournalContentsByArticleIds", "update=false");

		assertTrue(_entity("1", Layout.class).getTypeSettings().contains("JournalContentPortlet"));

		String out = Launcher.run("deleteJournalContentsByArticleIds", "update=true");

		// Real changes are reported as lines that start with two spaces and a verb;
		// toolsChangeNothingWithoutUpdate relies on that format.
		assertTrue(out, out.contains("  updated Layout " + layout.getPlid()));
		// The backup page has exactly one portlet preference, the A1 viewer (see the count of 1 in
		// toolsChangeNothingWithoutUpdate), so an empty list means that viewer's preferences were
		// removed.
		assertTrue(PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(layout.getPlid()).isEmpty());
		assertFalse(_entity("1", Layout.class).getTypeSettings().contains("JournalContentPortlet"));
	}

	/** The landing export of the backup's articles, which have no description. */
	@Test
	public void exportJournalContentsKeepsArticlesWithoutDescription() throws Exception {
		// The backup's articles have no description, so the export must write an empty Description
		// attribute and still list the article.
		String out = Launcher.run("resource:exportJournalContents", "structureId=" + _entity("S1", DDMStructure.class).getStructureId());

		assertTrue(out, out.contains("Title=\"Noticia uno\" Description=\"\""));
	}

	@Test
	public void generateDefaultContentsMakesASamplePerStructureAndTemplate() throws Exception {
		Layout parent = _entity("1", Layout.class);

		// The sample pages go under page 1 with layout template 2_columns_ii; both values must be
		// stored before generateDefaultContents reads them.
		Launcher.run("config", "cmd=site", "preferences--sampleParentlayoutPlid--=" + parent.getPlid(), "preferences--sampleLayoutTemplateId--=2_columns_ii", "generateDefaultContents", "backupFolderName=site1");

		JournalArticle sample = JournalArticleLocalServiceUtil.fetchArticleByUrlTitle(_groupId, "sample-noticia");
		// generateDefaultContents makes one page per structure, named "Estructura :: " and the
		// structure name, and under it one page per template, named "Plantilla :: " and the
		// template name.
		Layout structureLayout = _child(parent, "Estructura :: Noticia");
		Layout templateLayout = _child(structureLayout, "Plantilla :: Detalle");

		assertEquals(_entity("S1", DDMStructure.class).getStructureKey(), sample.getDDMStructureKey());
		// The template page's setting lists three layout ids in this order: parent, structure
		// page, parent.
		assertEquals(parent.getLayoutId() + "," + structureLayout.getLayoutId() + "," + parent.getLayoutId(), templateLayout.getTypeSettingsProperty("layouts-use-ddmtemplatekey"));
		// The viewer on the template page has the fixed instance 7xJGQvbdFLAC and must show the
		// sample article.
		assertEquals(sample.getArticleId(), PortletPreferencesLocalServiceUtil.fetchPreferences(Launcher.company.getCompanyId(), 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, templateLayout.getPlid(), "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_7xJGQvbdFLAC").getValue("articleId", null));
	}

	@Test
	public void importUsersAddsTheUsersOfAFileToTheSite() throws Exception {
		Launcher.run("importUsers", "file=@src/test/resources/tools/users.json");

		// Old id 82 is the id the user has in users.json.
		User user = _entity("82", User.class);

		assertEquals("Luis Paz", user.getFullName());
		assertTrue(user.isMale());
		assertTrue(UserLocalServiceUtil.getGroupUsers(_groupId).contains(user));
		// The user's first branch role in the guest group is Revisor.
		assertEquals("Revisor", RoleUtil.getBranchRolesByUserId(_groupId, user.getUserId()).get(0).getName());
	}

	@Test
	public void relatedAssetEntriesLinksImportedEntriesOnce() throws Exception {
		String article = "{\"className\":\"com.liferay.portlet.journal.model.JournalArticle\",\"articleId\":\"A1\"}";
		String document = "{\"className\":\"com.liferay.portlet.documentlibrary.model.DLFileEntry\",\"uuid\":\"d7\"}";

		// Pairs are separated by "|" and the two entries of a pair by a tab; the second pair is
		// the first reversed, and entries are named with their old class names.
		Launcher.run("relatedAssetEntries", "relatedAssetEntriesText=" + article + "\t" + document + "|" + document + "\t" + article);

		AssetEntry articleEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), _entity("A1", JournalArticle.class).getResourcePrimKey());
		AssetEntry documentEntry = AssetEntryLocalServiceUtil.fetchEntry(DLFileEntry.class.getName(), _entity("d7", DLFileEntry.class).getFileEntryId());

		// The links in both directions are counted together, so the reversed duplicate must not
		// add a second link.
		assertEquals(1, Store.list(AssetLink.class, "entryId1", articleEntry.getEntryId(), "entryId2", documentEntry.getEntryId()).size() + Store.list(AssetLink.class, "entryId1", documentEntry.getEntryId(), "entryId2", articleEntry.getEntryId()).size());
	}

	@Test
	public void renameFoldersOffersAndGetawaysRenamesArticleFolders() throws Exception {
		_importExtra();

		// _importExtra supplies folders 90 and 91; the tool renames folders under folderId.
		Launcher.run("renameFoldersOffersAndGetaways", "folderId=" + _entity("90", DLFolder.class).getFolderId(), "update=true");

		// Folder 91 must end up named with the article id of the imported A1.
		assertEquals(_entity("A1", JournalArticle.class).getArticleId(), DLFolderLocalServiceUtil.getFolder(_entity("91", DLFolder.class).getFolderId()).getName());
	}

	@Test
	public void toolsChangeNothingWithoutUpdate() throws Exception {
		_importExtra();

		Layout layout = _entity("1", Layout.class);
		JournalArticle article = _landingArticle();
		long vocabularyId = _entity("64", AssetVocabulary.class).getVocabularyId();

		// Stores the same detail-page and viewer-deletion configuration as the tests that do
		// update.
		Launcher.run(_configureTools(layout));

		// An article viewer that shows no template, which configureLayoutsDetails would turn into the detail viewer
		String portletId = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_a1";
		javax.portlet.PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(Launcher.company.getCompanyId(), 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), portletId);

		// An empty template key is what configureLayoutsDetails acts on, so the dry run has a
		// viewer it would change.
		preferences.setValue("ddmTemplateKey", "");
		PortletPreferencesLocalServiceUtil.updatePreferences(0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), portletId, preferences);

		// All the tools run in one Launcher.run, each with update=false;
		// checkBrokenImageGalleryLinks and checksDocumentsLinks get no articleId here.
		String out = Launcher.run("configureLayoutsDetails", "update=false", "updateAssetCategoryNames", "vocabularyId=" + vocabularyId, "update=false", "deleteJournalContentsByArticleIds", "update=false", "checkBrokenImageGalleryLinks", "update=false", "assignUsers", "permissions=true", "update=false", "renameFoldersOffersAndGetaways", "folderId=" + _entity("90", DLFolder.class).getFolderId(), "update=false", "checksDocumentsLinks", "search=/documents/20", "update=false");

		// Matches any report line of a real change, such as "  updated Layout …" at the start of a
		// line.
		assertFalse(out, Pattern.compile("^  (created|updated|deleted) ", Pattern.MULTILINE).matcher(out).find());
		// The category still has the "&&&" mark and its suffix; with update=true the name is cut
		// to "Norte".
		assertEquals("Norte&&&66", AssetVocabularyLocalServiceUtil.getVocabulary(vocabularyId).getCategories().get(0).getName());
		// One preference left means the A1 viewer was not deleted.
		assertEquals(1, PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(layout.getPlid()).size());
		// The old gallery link in the landing article is unchanged.
		assertTrue(_content(article).contains("/image/image_gallery?uuid=d7"));
	}

	@Test
	public void updateAssetCategoryNamesCutsNamesAtTheMark() throws Exception {
		_importExtra();

		AssetVocabulary vocabulary = _entity("64", AssetVocabulary.class);

		Launcher.run("updateAssetCategoryNames", "vocabularyId=" + vocabulary.getVocabularyId(), "update=true");

		// Everything from the "&&&" mark on is dropped, so "Norte&&&66" becomes "Norte".
		assertEquals("Norte", vocabulary.getCategories().get(0).getName());
	}

	private static Layout _child(Layout layout, String name) {
		// Matches by name in the default locale; get() throws NoSuchElementException when no child
		// has that name.
		return layout.getChildren().stream().filter(l -> l.getName(LocaleUtil.getDefault()).equals(name)).findFirst().get();
	}

	/** The configuration of the detail pages (the backup's structure S1 shown with its template T1) and of the article viewers to delete (article A1). */
	private static String[] _configureTools(Layout layout) {
		// Two commands: saveConfigBackup gives structure S1 the template T1, and config cmd=site
		// fills indexed groups, where each *Indexes value lists the indexes in use and every field
		// of a group ends with its index (0 here).
		return new String[] {"saveConfigBackup", "backupFolderName=site1", "cmd=structures", "structureIds=S1", "S1[templateId]=T1", "config", "cmd=site", "layoutDetailsIndexes=0", "layoutDetailsFriendlyURL0=" + layout.getFriendlyURL(), "layoutDetailsStructureId0=" + _entity("S1", DDMStructure.class).getStructureId(), "layoutDetailsLayoutTemplateId0=2_columns_ii", "visorJournalContentDeleteByArticleIdsConfigIndexes=0", "journalContentArticleIdsNewId0=" + _entity("A1", JournalArticle.class).getArticleId()};
	}

	private static String _content(JournalArticle article) throws Exception {
		// Re-reads the stored article by primary key, so changes a tool saved show even when the
		// caller's object is stale.
		return JournalArticleLocalServiceUtil.getArticle(article.getId()).getContent();
	}

	private static <T> T _entity(String oldId, Class<T> model) {
		// Looks only in the guest group, by the model's class name.
		return RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {_groupId}, oldId, model.getName());
	}

	/** Imports src/test/resources/tools/extra: a vocabulary whose category lost its parent, and a folder named after the article A1. */
	private static void _importExtra() throws Exception {
		// This adds to the site1 import (no deleteAllSite), and it leaves importPath on the tools
		// folder until tearDown resets it.
		Launcher.run("config", "cmd=site", "preferences--importPath--=src/test/resources/tools", "importSite", "backupFolderName=extra", "loadContents=true", "loadVocabularies=true", "loadCategories=true", "loadDocuments=true");
	}

	/** Imports src/test/resources/tools/landing.xml: an article with links to the backup's document d7; returns it. */
	private static JournalArticle _landingArticle() throws Exception {
		Launcher.run("importJournalContents", "structureId=" + _entity("S1", DDMStructure.class).getStructureId(), "file=@src/test/resources/tools/landing.xml");

		// Several articles may have the url title "enlaces", so the one with the highest id is
		// taken.
		return JournalArticleLocalServiceUtil.getArticles(_groupId).stream().filter(a -> a.getUrlTitle().equals("enlaces")).max(Comparator.comparing(JournalArticle::getId)).get();
	}

	private static long _groupId;

}
