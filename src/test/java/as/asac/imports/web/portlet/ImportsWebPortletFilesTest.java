/*
 * Drives the portlet's import and export jobs end to end through Launcher. Each run is a job name
 * followed by key=value parameters, with files given as @path. Setup builds shared fixtures in the
 * guest group: a document registered under old id "files-doc", a structure with a text field and a
 * document field plus its template, a vocabulary with one category, and a calendar. Tests check
 * the resulting articles, assets, bookings and registry entries. All tests share these fixtures
 * and the registry, so an import in one test can update articles that another created.
 */
package as.asac.imports.web.portlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import as.asac.calendar.data.model.impl.CalendarDataImpl;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.CalendarUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Launcher;
import standin.Store;

/**
 * The file imports (contents, categories, events) and the landing export and import of a structure's articles.
 */
public class ImportsWebPortletFilesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Launcher.boot();

		// Fixtures live in the guest group of the booted portal and are owned by its default user.
		_groupId = Launcher.guestGroup.getGroupId();
		_userId = Launcher.user.getUserId();

		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setUserId(_userId);

		Folder folder = DLAppServiceUtil.addFolder(_groupId, 0, "Ficheros", "", serviceContext);

		_folderId = folder.getFolderId();

		// The uploaded file's uuid is what resolved document references must contain, both in JSON
		// and in /documents/<group>/<uuid> paths.
		FileEntry fileEntry = DLAppLocalServiceUtil.addFileEntry(_userId, _groupId, _folderId, "a.txt", "text/plain", "a.txt", "", "", new File(_DIR + "contents.csv"), serviceContext);

		_uuid = fileEntry.getUuid();
		// Registering the file under "files-doc" lets placeholders naming that old id resolve to
		// it, and lets export turn references back into them.
		RegistryEntryLocalServiceUtil.addRegistryEntry(_groupId, "files-doc", _uuid, fileEntry.getFileEntryId(), DLFileEntry.class.getName(), serviceContext);

		DDMForm ddmForm = new DDMForm();

		// US is the only and default locale, so titles are read in LocaleUtil.US unless a job
		// imports another language.
		ddmForm.setAvailableLocales(Collections.singleton(LocaleUtil.US));
		ddmForm.setDefaultLocale(LocaleUtil.US);
		// The field names must match the column names of the test files. The document-library type
		// makes the import look the cell up as a file name.
		ddmForm.addDDMFormField(new DDMFormField("Texto", "text"));
		ddmForm.addDDMFormField(new DDMFormField("Documento", "ddm-documentlibrary"));

		Map<Locale, String> nameMap = Collections.singletonMap(LocaleUtil.US, "Noticia ficheros");

		_structure = DDMStructureLocalServiceUtil.addStructure(_userId, _groupId, null, PortalUtil.getClassNameId(JournalArticle.class), null, nameMap, null, ddmForm, null, "json", 0, serviceContext);
		// The template renders Texto, and its key is expected on every imported article.
		_template = DDMTemplateLocalServiceUtil.addTemplate(_userId, _groupId, PortalUtil.getClassNameId(DDMStructure.class), _structure.getStructureId(), PortalUtil.getClassNameId(JournalArticle.class), nameMap, null, "display", "", "ftl", "${Texto.getData()}", serviceContext);

		_vocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(_userId, _groupId, "Ficheros", serviceContext);
		// The one category expected on imported articles.
		_category = AssetCategoryLocalServiceUtil.addCategory(_userId, _groupId, "Rutas", _vocabulary.getVocabularyId(), serviceContext);
		// The calendar that zip imports are expected to book events into.
		_calendar = CalendarUtil.buildDefaultcalendar(_userId, _groupId, LocaleUtil.US, TimeZone.getTimeZone("UTC"), serviceContext);
	}

	/** What the setup made, and the articles of its structure, which the registry does not all know. */
	@AfterClass
	public static void tearDown() throws Exception {
		// Articles are deleted before the structure they use.
		for (JournalArticle journalArticle : JournalArticleLocalServiceUtil.getStructureArticles(_groupId, _structure.getStructureKey())) {
			JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
		}

		DDMStructureLocalServiceUtil.deleteStructure(_structure.getStructureId());
		DLFolderLocalServiceUtil.deleteFolder(_folderId);
		// The document's registry entry is removed separately from the folder.
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(_entry("files-doc", DLFileEntry.class));

		// Every category of the vocabulary, including those that imports made, is deleted before
		// the vocabulary.
		for (AssetCategory assetCategory : AssetCategoryLocalServiceUtil.getVocabularyCategories(_vocabulary.getVocabularyId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS, null)) {
			AssetCategoryLocalServiceUtil.deleteAssetCategory(assetCategory);
		}

		AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(_vocabulary);
	}

	@Test
	public void exportJournalContentsTurnsDocumentsIntoPlaceholders() throws Exception {
		// Two jobs in one run: the import fills the structure, then the export resource reads it
		// back.
		String out = Launcher.run("importContents", "templateId=" + _template.getTemplateId(), "file=@" + _DIR + "contents.csv", "dlFolderIds=" + _folderId, "resource:exportJournalContents", "structureId=" + _structure.getStructureId());

		String xml = out.substring(out.indexOf("<articles>"));

		assertTrue(out, out.contains("-Noticia ficheros-"));
		// In attributes the placeholder is HTML-escaped twice (&amp;#39; for each quote), and the
		// image uses the path type.
		assertTrue(xml, xml.contains("Title=\"Primera\" Description=\"Uno\" Image=\"[registryEntry:{&amp;#39;registryEntryOldId&amp;#39;:&amp;#39;files-doc&amp;#39;, &amp;#39;type&amp;#39;:&amp;#39;path&amp;#39;}]\""));
		// Inside CDATA the document field keeps raw quotes and uses the json type.
		assertTrue(xml, xml.contains("<![CDATA[[registryEntry:{'registryEntryOldId':'files-doc', 'type':'json'}]]]>"));
		// No document path survives the export.
		assertFalse(xml, xml.contains("/documents/"));
	}

	@Test
	public void importCategoriesAddsLocalizedCategories() throws Exception {
		// The spreadsheet names categories by key and gives localized titles and descriptions.
		Launcher.run("importCategories", "vocabularyId=" + _vocabulary.getVocabularyId(), "file=@" + _DIR + "categories.xlsx");

		AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchCategory(_groupId, 0, "Beaches", _vocabulary.getVocabularyId());

		assertEquals("Playas", assetCategory.getTitle(LocaleUtil.SPAIN));
		assertEquals("Sand", assetCategory.getDescription(LocaleUtil.US));
		assertEquals("Montañas", AssetCategoryLocalServiceUtil.fetchCategory(_groupId, 0, "Mountains", _vocabulary.getVocabularyId()).getTitle(LocaleUtil.SPAIN));
	}

	@Test
	public void importContentsMakesArticlesOfTheTemplateStructure() throws Exception {
		// searchInVocabularyIds limits category matching to the fixture vocabulary, and
		// assetTagNames adds a fixed tag to every row.
		String out = Launcher.run("importContents", "templateId=" + _template.getTemplateId(), "file=@" + _DIR + "contents.csv", "dlFolderIds=" + _folderId, "searchInVocabularyIds=" + _vocabulary.getVocabularyId(), "assetTagNames=importado");

		JournalArticle journalArticle = _article("FN1");

		// The job sends the user back to the contents view.
		assertTrue(out, out.contains("render parameters {navigation=contents}"));
		assertEquals("Primera", journalArticle.getTitle(LocaleUtil.US));
		assertEquals(_structure.getStructureKey(), journalArticle.getDDMStructureKey());
		assertEquals(_template.getTemplateKey(), journalArticle.getDDMTemplateKey());
		// The small image is the path of the document found by name in the folder.
		assertEquals("/documents/" + _groupId + "/" + _uuid, journalArticle.getSmallImageURL());
		assertTrue(journalArticle.getContent(), journalArticle.getContent().contains("\"uuid\":\"" + _uuid + "\""));

		AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

		assertArrayEquals(new long[] {_category.getCategoryId()}, assetEntry.getCategoryIds());
		// The order follows the import: configured tags first, then the row's pipe-separated Tags.
		assertArrayEquals(new String[] {"importado", "verde", "azul"}, assetEntry.getTagNames());
		assertEquals("Segunda", _article("FN2").getTitle(LocaleUtil.US));
	}

	/** A row whose MasterColumn the registry knows updates that article: a new version, translated into localeCode. */
	@Test
	public void importContentsUpdatesTheArticleOfAKnownMasterColumn() throws Exception {
		// One job reused, so the second run differs only by locale.
		String[] job = {"importContents", "templateId=" + _template.getTemplateId(), "file=@" + _DIR + "contents.csv", "dlFolderIds=" + _folderId};

		Launcher.run(job);

		JournalArticle before = _article("FN2");

		// The same file again in es_ES: the rows now match their registry entries and update the
		// articles.
		Launcher.run(job[0], job[1], job[2], job[3], "localeCode=es_ES");

		JournalArticle after = JournalArticleLocalServiceUtil.fetchArticle(_groupId, before.getArticleId());

		// A single version step of 0.1 shows an update, not a new article.
		assertEquals(before.getVersion() + 0.1, after.getVersion(), 0.001);
		assertEquals("Segunda", after.getTitle(LocaleUtil.SPAIN));
		// No duplicate registry entry appears for FN2.
		assertEquals(1, Store.list(RegistryEntry.class, "groupId", _groupId, "registryEntryOldId", "FN2").size());

		// A translation that lacks a field of the article's content still keeps the other language's values

		after.setContent(after.getContent().replace("</root>", "<dynamic-element name=\"Antiguo\" type=\"text\"><dynamic-content language-id=\"en_US\"><![CDATA[Viejo]]></dynamic-content></dynamic-element></root>"));
		JournalArticleLocalServiceUtil.updateJournalArticle(after);

		// translation.csv is imported in es_ES onto the same article.
		Launcher.run(job[0], job[1], "file=@" + _DIR + "translation.csv", "localeCode=es_ES");

		String content = JournalArticleLocalServiceUtil.fetchArticle(_groupId, before.getArticleId()).getContent();

		assertTrue(content, content.contains("Adios") && content.contains("Hasta luego"));
	}

	/** With no file the job shows "Seleccione un fichero" and imports nothing. */
	@Test
	public void importContentsWithoutFileShowsItsError() throws Exception {
		String out = Launcher.run("importContents", "templateId=" + _template.getTemplateId());

		// Exact output: only the navigation and the error are rendered.
		assertEquals("== importContents templateId=" + _template.getTemplateId() + "\n  render parameters {navigation=contents}\n  session errors [Seleccione un fichero]\n", out);
	}

	/** With no template, or a spreadsheet it cannot read, the job shows an error instead of failing or importing nothing silently. */
	@Test
	public void importContentsWithoutTemplateOrWithAnUnreadableFileShowsAnError() throws Exception {
		String out = Launcher.run("importContents", "file=@" + _DIR + "contents.csv");

		// A missing template is reported even though a file was given.
		assertTrue(out, out.endsWith("  session errors [Seleccione una plantilla]\n"));

		out = Launcher.run("importContents", "templateId=" + _template.getTemplateId(), "file=@" + _DIR + "corrupt.xlsx");

		// For a broken xlsx, the Apache POI exception message reaches the session errors.
		assertTrue(out, out.contains("  session errors [org.apache.poi."));
	}

	@Test
	public void importContentsMultipleImportsEachFileOfTheZip() throws Exception {
		// Only the zip is passed to the job.
		Launcher.run("importContentsMultiple", "file=@" + _DIR + "contents.zip");

		JournalArticle journalArticle = _article("ZN1");

		assertEquals("Desde el zip", journalArticle.getTitle(LocaleUtil.US));
		// Only the name prefix of the chosen structure is checked.
		assertTrue(journalArticle.getDDMStructure().getName(LocaleUtil.US).startsWith("Noticia"));

		// Bookings are found through the registry, whose new id holds the booking id.
		CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.getCalendarBooking(GetterUtil.getLong(_entry("ZE1", CalendarBooking.class).getRegistryEntryNewId()));

		assertEquals("Mercado", calendarBooking.getTitle(LocaleUtil.US));
		// Events from the zip go into the fixture calendar.
		assertEquals(_calendar.getCalendarId(), calendarBooking.getCalendarId());
	}

	/** With vocabulary generation, an event gets each category of its pipe-separated Categories, made if missing. */
	@Test
	public void importContentsMultipleGivesEventsTheCategoriesItMakes() throws Exception {
		// The preference is reset in finally, so later tests run without vocabulary generation
		// even if this run throws.
		Launcher.PREFERENCES.setValue("importContentsGenerateVocabularies", "true");

		try {
			Launcher.run("importContentsMultiple", "file=@" + _DIR + "events-categories.zip");
		}
		finally {
			Launcher.PREFERENCES.setValue("importContentsGenerateVocabularies", "false");
		}

		long[] categoryIds = AssetEntryLocalServiceUtil.fetchEntry(CalendarBooking.class.getName(), GetterUtil.getLong(_entry("CE1", CalendarBooking.class).getRegistryEntryNewId())).getCategoryIds();

		// Exactly two categories, and the second id must be the one named Otra.
		assertEquals(2, categoryIds.length);
		assertEquals("Otra", AssetCategoryLocalServiceUtil.getCategory(categoryIds[1]).getName());
	}

	/** Each event brings its extra data: one CalendarData row with the image, latitude and longitude. */
	@Test
	public void importEventsAddsBookingsWithTheirData() throws Exception {
		Launcher.run("importEvents", "calendarId=" + _calendar.getCalendarId(), "file=@" + _DIR + "events.xlsx", "dlFolderIds=" + _folderId);

		CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.getCalendarBooking(GetterUtil.getLong(_entry("EV1", CalendarBooking.class).getRegistryEntryNewId()));
		// CalendarData rows are read straight from the store by booking id.
		List<CalendarDataImpl> calendarDatas = Store.list(CalendarDataImpl.class, "calendarBookingId", calendarBooking.getCalendarBookingId());

		assertEquals("Concierto", calendarBooking.getTitle(LocaleUtil.US));
		// EV1 has times and is not all-day, while EV2 below is all-day.
		assertFalse(calendarBooking.isAllDay());
		assertEquals(1, calendarDatas.size());
		assertEquals(_uuid, calendarDatas.get(0).getImageUuid());
		// Coordinates are kept as strings.
		assertEquals("43.26", calendarDatas.get(0).getLatitude());
		assertEquals("-2.93", calendarDatas.get(0).getLongitude());
		// One tag, read back in bracket form.
		assertEquals("[musica]", Arrays.toString(AssetEntryLocalServiceUtil.fetchEntry(CalendarBooking.class.getName(), calendarBooking.getCalendarBookingId()).getTagNames()));
		assertTrue(CalendarBookingLocalServiceUtil.getCalendarBooking(GetterUtil.getLong(_entry("EV2", CalendarBooking.class).getRegistryEntryNewId())).isAllDay());
	}

	/** The placeholders of the landing XML become the paths and DL JSON of this site's documents with those registry ids. */
	@Test
	public void importJournalContentsResolvesPlaceholders() throws Exception {
		Launcher.run("importJournalContents", "file=@" + _DIR + "landing.xml", "structureId=" + _structure.getStructureId());

		// The landing article is found by its url title, not through the registry.
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticleByUrlTitle(_groupId, "landing");

		assertEquals("Landing", journalArticle.getTitle(LocaleUtil.US));
		// Placeholders inside the description HTML become the document path.
		assertEquals("Portada <a href=\"/documents/" + _groupId + "/" + _uuid + "\"></a>", journalArticle.getDescription(LocaleUtil.US));
		assertEquals("/documents/" + _groupId + "/" + _uuid, journalArticle.getSmallImageURL());
		assertTrue(journalArticle.getContent(), journalArticle.getContent().contains("\"uuid\":\"" + _uuid + "\""));
		// No placeholder text remains in the content.
		assertFalse(journalArticle.getContent(), journalArticle.getContent().contains("registryEntry"));
	}

	private static JournalArticle _article(String masterColumn) {
		// The registry's new id for an article is its articleId.
		return JournalArticleLocalServiceUtil.fetchArticle(_groupId, _entry(masterColumn, JournalArticle.class).getRegistryEntryNewId());
	}

	private static RegistryEntry _entry(String oldId, Class<?> model) {
		// Looks an entry up by guest group, old id and model class name.
		return RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(_groupId, oldId, model.getName());
	}

	/**
	 * Relative to the working directory, so tests run from the module root.
	 */
	private static final String _DIR = "src/test/resources/files/";

	private static Calendar _calendar;
	private static AssetCategory _category;
	private static long _folderId;
	private static long _groupId;
	private static DDMStructure _structure;
	private static DDMTemplate _template;
	private static long _userId;
	private static String _uuid;
	private static AssetVocabulary _vocabulary;

}
