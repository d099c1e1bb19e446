/*
 * Imports a site's content from backup JSON files: vocabularies, categories, tags, dynamic data
 * mapping structures and templates, journal articles, calendar events and blog entries.
 * importGlobal and importContents read the files under a backup path and pass each array item to a
 * per-entity method. That method reuses an entity already found through the registry, or creates
 * one and records a registry entry pairing the backup id with the new id. Old-to-new id maps from
 * the caller carry results from earlier passes to later ones, so vocabularies precede categories
 * and structures precede templates and articles. Every item loop re-checks
 * PortletPreferencesUtil.isImporting, and caught item failures go into ImportsUtil.importErrors.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.model.JournalArticleFieldMap;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetCategoryConstants;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.dynamic.data.mapping.constants.DDMStructureConstants;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormLayout;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.dynamic.data.mapping.storage.StorageType;
import com.liferay.dynamic.data.mapping.util.DDMUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.GroupConstants;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.DocumentException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

/**
 * The class has only static members and no fields besides the logger and two language keys. State
 * carried from one import step to the next lives elsewhere: in the id maps the caller passes in,
 * in the ServiceContext reused for every item, and in the static collections of ImportsUtil.
 */
public class ContentUtil {

	// ########################## VARIABLES ##########################

	private static Log _log = LogFactoryUtil.getLog(ContentUtil.class);

	// ###############################################################

	// language keys
	private static final String JOURNAL_IMAGES_FOLDER_NAME = "journal-images-folder-name";
	/**
	 * Both keys are resolved with LanguageUtil against the current HTTP request, and only when
	 * importContents has no configured journal images folder. The folder it then looks up for
	 * article images is therefore named and described in the requester's language.
	 */
	private static final String JOURNAL_IMAGES_FOLDER_DESCRIPTION = "journal-images-folder-description";

	// ######### [IMPORT BACKUP STATIC METHODS ] #############
           public static void importGlobal(long companyId, long groupId, long companyGroupId, long userId, long guestRoleId, TimeZone timeZone, Locale locale,
                        String languageId, ResourceBundle resourceBundle, String backupPath, String backupFolderName, Map<Long, Long> vocabulariesImportMap, Map<Long, Long> categoriesImportMap,
                        Map<Long, Long> tagsImportMap, Map<String, Long> structuresImportMap, Map<String, Long> templatesImportMap, Map<String, Map<String, String>> checkStructures,
                        PortletPreferences portletPreferences, PortletPreferences portalPreferences, ServiceContext serviceContext, ActionRequest actionRequest) {
                     
                      // parent site
                      boolean manageStructuresTemplatesInParent = false;
                      // The global pass never moves structures or templates to a parent site. The
                      // flag stays false and the parent id is the default one, so importStructure
                      // and importTemplate keep the given groupId. Their registry search then
                      // covers the site, the default parent id and the company group.
                      long parentGroupId = GroupConstants.DEFAULT_PARENT_GROUP_ID;
                      
                      // test
                      boolean testStructure = ParamUtil.getBoolean(actionRequest, "testStructure");
                      // With testStructure set, only structures and templates whose structureId
                      // equals this value are imported, and the vocabulary, category and tag
                      // passes are skipped. If testStructure is set while this id is empty, no
                      // structure or template matches and the pass imports nothing.
                      String testStructureId = ParamUtil.getString(actionRequest, "testStructureId");
                      
                      
                      // Preference values are stored as strings. GetterUtil turns "true" into true
                      // and anything else, including the "false" default, into false. When true,
                      // importStructure replaces the form and layout of a structure that already
                      // exists instead of leaving it as it is.
                      boolean updateStructures = GetterUtil.getBoolean(portletPreferences.getValue("updateStructures", "false"));
                      // This template language is applied only when an adapted script from the
                      // portal preferences creates or rewrites a template. The empty default keeps
                      // the backup langType for new templates and the stored language for updated
                      // ones.
                      String updateTemplatesLanguage = portletPreferences.getValue("updateTemplatesLanguage", "");
                      // When true, an existing template gets the adapted script and fresh dates,
                      // provided an adapted script is present. Without an adapted script, an
                      // existing template is left unchanged whatever this flag says.
                      boolean updateTemplates = GetterUtil.getBoolean(portletPreferences.getValue("updateTemplates", "false"));
                      
                      // When true, importStructure registers each structure under its
                      // default-locale name instead of its backup structureId. Backup structures
                      // that share a name then resolve to one portal structure, whose registry
                      // entry collects all of their old ids in structureIds.
                      boolean assignStructureIdFromName = GetterUtil.getBoolean(portletPreferences.getValue("assignStructureIdFromName", "false"));
                      
                      // One try covers the whole pass. An IOException reading the global file, or
                      // a PortalException raised directly in this method, ends the import after a
                      // single error log line. Such a failure is not added to
                      // ImportsUtil.importErrors.
                      try {
                                   // The DDMStructure class name id is handed to importTemplate as
                                   // the template's owning class, so each new template is attached
                                   // to a structure through classPK.
                                   long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
                                   // The JournalArticle class name id serves twice: as the class a
                                   // new structure is created for, and as the resource class of
                                   // each new template.
                                   long journalArticleClassNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
                                   
                                   // The path is the backup path concatenated directly with the
                                   // constant file name; no separator is added here.
                                   String fileGlobalJson = backupPath + ImportsWebPortletKeys.IMPORT_GLOBAL;
                                   // The whole file is read into memory and decoded with the
                                   // platform default charset, since the String constructor is
                                   // given no charset. Unlike importContents, this method does not
                                   // check first whether the file exists.
                                   String jsonGlobal = new String(FileUtil.getBytes(new File(fileGlobalJson)));
                                   // The parsed object is expected to hold the arrays
                                   // "vocabularies", "categories", "tags", "structures" and
                                   // "templates". Each pass below reads one of them and is skipped
                                   // when the array is absent.
                                   JSONObject jsonGlobalObject = JSONFactoryUtil.createJSONObject(jsonGlobal);
                                   
                                   // Here isTest only mirrors testStructure; in importContents the
                                   // same name also covers journal test mode.
                                   boolean isTest = testStructure;
                                   
                                   // vocabularies
                                   if (!isTest) {
                                                // The class name id is looked up once per pass, not
                                                // once per item, and then forwarded with each
                                                // vocabulary.
                                                long vocabularyClassNameId = ClassNameLocalServiceUtil.getClassNameId(AssetVocabulary.class);

                                                // vocabularies
                                                JSONArray vocabularies = jsonGlobalObject.getJSONArray("vocabularies");
                                                // The stop flag is checked before a section starts
                                                // and again before every item. Once
                                                // PortletPreferencesUtil.isImporting returns false,
                                                // the items already imported stay in place, and the
                                                // remaining items and every later section are
                                                // skipped.
                                                if (Validator.isNotNull(vocabularies) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             _log.debug("Importando vocabularios: " + vocabularies.length());
                                                             for (int i = 0; i < vocabularies.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          // Each vocabulary adds its old-to-new id pair to
                                                                          // vocabulariesImportMap. importCategory reads that
                                                                          // map next to place categories in the new
                                                                          // vocabularies.
                                                                          JSONObject vocabularyObj = vocabularies.getJSONObject(i);
                                                                          // import
                                                                          importVocabulary(groupId, companyGroupId, userId, languageId, vocabularyObj, vocabulariesImportMap, vocabularyClassNameId, serviceContext);
                                                             }
                                                }
                                   }

                                   // categories
                                   if (!isTest) {
                                                // missingParentCategory
                                                Map<Long, Long> missingParentCategoryMap = new HashMap<Long, Long>();
                                                
                                                // Looked up once for the category pass and passed
                                                // along with every item.
                                                long categoryClassNameId = ClassNameLocalServiceUtil.getClassNameId(AssetCategory.class);

                                                // Categories are processed in backup array order, so
                                                // a child listed before its parent cannot be
                                                // attached to it during the loop. Such children are
                                                // collected in missingParentCategoryMap and
                                                // re-parented after the loop.
                                                JSONArray categories = jsonGlobalObject.getJSONArray("categories");

                                                if (Validator.isNotNull(categories) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             
                                                             // total and the loop index feed the "n de total"
                                                             // progress line in importCategory, which logs the
                                                             // index plus one.
                                                             int total = categories.length();
                                                             
                                                             _log.debug("Importando categorias: " + total);
                                                             
                                                             // import
                                                             for (int i = 0; i < categories.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          // Each call records its old-to-new category id in
                                                                          // categoriesImportMap, so a parent listed earlier is
                                                                          // found by the children that come after it in the
                                                                          // same loop.
                                                                          JSONObject categoryObj = categories.getJSONObject(i);
                                                                          
                                                                          // import
                                                                          importCategory(groupId, companyGroupId, userId, locale, languageId, categoryObj, vocabulariesImportMap,
                                                                                                                         categoriesImportMap, missingParentCategoryMap, categoryClassNameId, i, total, serviceContext); 
                                                             }
                                                             
                                                             // update treePath
                                                             _log.trace("missingParentCategoryMap: " + missingParentCategoryMap.size());
                                                             
                                                             // processing missingParentCategoryMap
                                                             if (Validator.isNotNull(missingParentCategoryMap) && !missingParentCategoryMap.isEmpty() && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                                          // A second pass over the children created at the
                                                                          // root: the key is the new child id and the value is
                                                                          // the backup id of its parent. For example, child 42
                                                                          // whose parent 7 appeared later is stored as
                                                                          // newChildId to 7. Once 7 maps to 1050 in
                                                                          // categoriesImportMap, the child is moved under
                                                                          // 1050.
                                                                          for (Map.Entry<Long, Long> entry : missingParentCategoryMap.entrySet()) {
                                                                                       long categoryId = entry.getKey();
                                                                                       // A parent that was never imported maps to 0, which
                                                                                       // Validator treats as null, so that child stays at
                                                                                       // the root with its marked title.
                                                                                       long parentCategoryId = categoriesImportMap.containsKey(entry.getValue()) ? categoriesImportMap.get(entry.getValue()) : 0;

                                                                                       // parent category
                                                                                       if (Validator.isNotNull(parentCategoryId)) {
                                                                                                    AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(categoryId);
                                                                                                    if (Validator.isNotNull(assetCategory)) {
                                                                                                                 _log.trace("Actualizando missingParentCategory : " + assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)));
                                                                                                                 // The title in the import language and the name are
                                                                                                                 // cut before the first "&&&", dropping the marker
                                                                                                                 // plus backup id that importCategory appended. For
                                                                                                                 // example, "Sports&&&42" becomes "Sports".
                                                                                                                 String[] title = StringUtil.split(assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)), "&&&");
                                                                                                                 String[] name = StringUtil.split(assetCategory.getName(), "&&&");
                                                                                                                 assetCategory.setTitle(title[0]);
                                                                                                                 assetCategory.setName(name[0]);
                                                                                                                 // Only the parent id, title and name change before
                                                                                                                 // updateAssetCategory saves the entity.
                                                                                                                 assetCategory.setParentCategoryId(parentCategoryId);
                                                                                                                 AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
                                                                                                    }
                                                                                       }
                                                                          }
                                                             }
                                                }
                                   }

                                   // tags
                                   if (!isTest) {
                                                // Tags do not depend on vocabularies or categories.
                                                // Each one records its old-to-new id in
                                                // tagsImportMap.
                                                JSONArray tags = jsonGlobalObject.getJSONArray("tags");
                                                if (Validator.isNotNull(tags) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             _log.trace("Importando etiquetas: " + tags.length());
                                                             // import
                                                             for (int i = 0; i < tags.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject tagObj = tags.getJSONObject(i);
                                                                          // import
                                                                          importTag(groupId, companyGroupId, userId, languageId, tagObj, tagsImportMap, serviceContext);
                                                             }
                                                }
                                   }

                                   // structures
                                   JSONArray structures = jsonGlobalObject.getJSONArray("structures");
                                   // Unlike vocabularies, categories and tags, the structure pass
                                   // also runs in test mode, where the filter below keeps only the
                                   // requested structure.
                                   if (Validator.isNotNull(structures) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                
                                                // The array length is taken once; importStructure
                                                // logs the index plus one against it.
                                                int total = structures.length();
                                                _log.trace("Importando estructuras: " + total);
                                                
                                                // import structures
                                                for (int i = 0; i < structures.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                             JSONObject structureObj = structures.getJSONObject(i);
                                                             
                                                             // The backup structureId is the key for both the
                                                             // test filter and the checkStructures lookup.
                                                             String structureId = structureObj.getString("structureId");
                                                             
                                                             // in test mode
                                                             boolean isTestStructureId = false;
                                                             
                                                             if (testStructure) {
                                                                          // A match needs a non-empty testStructureId equal to
                                                                          // this structure's id. With an empty test id, every
                                                                          // structure fails the filter.
                                                                          isTestStructureId = (Validator.isNotNull(testStructureId) && Objects.equals(structureId, testStructureId));
                                                             }
                                                             
                                                             if (!testStructure || (isTestStructureId)) {
                                                                          
                                                                          // checkStructures is keyed by backup structure id. A
                                                                          // structure without an entry passes null, which
                                                                          // XMLUtil.convertXSD receives together with the XSD.
                                                                          Map<String, String> checkStructure = (checkStructures.containsKey(structureId)) ? checkStructures.get(structureId) : null;
                                                                          
                                                                          // import
                                                                          importStructure(groupId, parentGroupId, companyGroupId, userId, languageId, structureObj, structuresImportMap,
                                                                                                                         journalArticleClassNameId, checkStructure, updateStructures, manageStructuresTemplatesInParent, 
                                                                                                                         assignStructureIdFromName, resourceBundle, i, total, serviceContext);
                                                             }
                                                }
                                   }

                                   // templates
                                   JSONArray templates = jsonGlobalObject.getJSONArray("templates");

                                   // Templates follow structures because importTemplate finds its
                                   // structure through the registry entry that importStructure
                                   // writes. A template whose structure was never registered is
                                   // created with classPK 0.
                                   if (Validator.isNotNull(templates) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                
                                                int total = templates.length();
                                                _log.trace("Importando plantillas: " + total);
                                                
                                                // import templates
                                                for (int i = 0; i < templates.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                             JSONObject templateObj = templates.getJSONObject(i);
                                                             
                                                             String templateId = templateObj.getString("templateId");
                                                             // The template's own structureId drives the test
                                                             // filter, so in structure test mode only templates
                                                             // of the tested structure are imported.
                                                             String structureId = templateObj.getString("structureId");
                                                             
                                                             // script
                                                             String key = templateId + "[script]";
                                                             // An adapted script may be stored in the portal
                                                             // preferences under the template's backup id
                                                             // followed by "[script]", for example key
                                                             // "12345[script]" for template 12345. With the empty
                                                             // default, importTemplate builds a new template's
                                                             // script from the backup XSL and leaves an existing
                                                             // template unchanged.
                                                             String script = portalPreferences.getValue(key, "");
                                                             
                                                             // in test mode
                                                             boolean isTestStructureId = false;
                                                             
                                                             if (testStructure) {
                                                                          // The same filter rule as for structures: a
                                                                          // non-empty testStructureId must equal the
                                                                          // template's structureId.
                                                                          isTestStructureId = (Validator.isNotNull(testStructureId) && Objects.equals(structureId, testStructureId));
                                                             }

                                                             if (!testStructure || (isTestStructureId)) {
                                                                          // import
                                                                          importTemplate(groupId, parentGroupId, companyGroupId, userId, languageId, templateObj, structuresImportMap, templatesImportMap, manageStructuresTemplatesInParent,  
                                                                                                                         ddmStructureClassNameId, journalArticleClassNameId, i, total, updateTemplatesLanguage, script, updateTemplates, serviceContext);
                                                             }
                                                }
                                   }

                      } catch (IOException | PortalException e) {
                                   // Only IOException and PortalException are caught here, and
                                   // they are only logged; items imported before the failure
                                   // remain.
                                   _log.error(e);
                      }
           }
           
           // ##############################################################################################
           
           public static void importContents(long companyId, long groupId, long companyGroupId, long userId, long guestRoleId, TimeZone timeZone, Locale locale,
                        String languageId, ResourceBundle resourceBundle, String backupPath, String backupFolderName, Map<Long, Long> vocabulariesImportMap, Map<Long, Long> categoriesImportMap,
                        Map<Long, Long> tagsImportMap, Map<String, Long> structuresImportMap, Map<String, Long> templatesImportMap, Map<String, Map<String, String>> checkStructures, boolean manageStructuresTemplatesInParent,
                        PortletPreferences portletPreferences, PortletPreferences portalPreferences, ServiceContext serviceContext, ActionRequest actionRequest) {
                     
                      // load data 
                      boolean loadVocabularies = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadVocabularies");
                      // Each section flag is true when loadAll is set and otherwise comes from its
                      // own request parameter, so loadAll alone loads every section.
                      boolean loadCategories = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadCategories");
                      boolean loadTags = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadTags");
                      boolean loadStructures = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadStructures");
                      boolean loadTemplates = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadTemplates");
                      boolean loadArticles = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadArticles");
                      boolean loadCalEvents = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadCalEvents");
                      boolean loadBlogs = ParamUtil.getBoolean(actionRequest, "loadAll") ? true : ParamUtil.getBoolean(actionRequest, "loadBlogs");
                      
                      // test mode
                      boolean testJournal = ParamUtil.getBoolean(actionRequest, "testJournal");
                      // Journal test filters. In journal test mode, an article is imported when
                      // any non-empty one of these matches it; the article pass shows how they
                      // combine.
                      String testJournalURLTitle = ParamUtil.getString(actionRequest, "testJournalURLTitle");
                      String testJournalArticleId = ParamUtil.getString(actionRequest, "testJournalArticleId");
                      String testJournalResourcePrimKey = ParamUtil.getString(actionRequest, "testJournalResourcePrimKey");
                      String testJournalStructureId = ParamUtil.getString(actionRequest, "testJournalStructureId");
                      // Unlike the other filters, this one matches articles whose structure
                      // differs from the given id.
                      String testNoJournalStructureId = ParamUtil.getString(actionRequest, "testNoJournalStructureId");

                      // In calendar test mode with a non-empty testEventId, only that event is
                      // imported. testCalendar and testCalendarBookingId are also forwarded
                      // unchanged to CalendarBookingUtil.
                      boolean testCalendar = ParamUtil.getBoolean(actionRequest, "testCalendar");
                      String testEventId = ParamUtil.getString(actionRequest, "testEventId");
                      String testCalendarBookingId = ParamUtil.getString(actionRequest, "testCalendarBookingId");

                      // Structure test mode skips vocabularies, categories, tags and the whole
                      // article pass, and narrows structures and templates to testStructureId.
                      boolean testStructure = ParamUtil.getBoolean(actionRequest, "testStructure");
                      String testStructureId = ParamUtil.getString(actionRequest, "testStructureId");

                      // In blog test mode with a non-empty testBlogEntryId, only that blog entry
                      // is imported.
                      boolean testBlog = ParamUtil.getBoolean(actionRequest, "testBlog");
                      String testBlogEntryId = ParamUtil.getString(actionRequest, "testBlogEntryId");

                      // preferences
                      boolean updateAssets = GetterUtil.getBoolean(portletPreferences.getValue("updateAssets", "false"));
                      
                      // These are the same structure and template update switches as in
                      // importGlobal, read from the portlet preferences on each call.
                      boolean updateStructures = GetterUtil.getBoolean(portletPreferences.getValue("updateStructures", "false"));
                      boolean updateTemplates = GetterUtil.getBoolean(portletPreferences.getValue("updateTemplates", "false"));
                      String updateTemplatesLanguage = portletPreferences.getValue("updateTemplatesLanguage", "");

                      // An empty or missing preference becomes 0 through GetterUtil.getLong. The
                      // article pass then resolves the journal images folder by name before
                      // importing any article.
                      long journalImagesFolderId = GetterUtil.getLong(portletPreferences.getValue("journalImagesFolderId", ""));
                      
                      // Forwarded to importStructure, where it makes the default-locale name the
                      // registry key.
                      boolean assignStructureIdFromName = GetterUtil.getBoolean(portletPreferences.getValue("assignStructureIdFromName", "false"));
                      
                      // "liferay61" is used when the preference is missing; the value is forwarded
                      // only to the calendar booking import.
                      String liferayVersion = portletPreferences.getValue("liferayVersion", "liferay61");

                      // log
                      if (_log.isTraceEnabled()) {
                                   
                                   // All these trace lines sit inside the isTraceEnabled check, so
                                   // the string concatenation is skipped when trace logging is
                                   // off.
                                   _log.trace("testJournal: " + testJournal);
                                   _log.trace("testJournalURLTitle: " + testJournalURLTitle);
                                   _log.trace("testJournalArticleId: " + testJournalArticleId);
                                   _log.trace("testJournalResourcePrimKey: " + testJournalResourcePrimKey);
                                   _log.trace("testJournalStructureId: " + testJournalStructureId);
                                   _log.trace("testNoJournalStructureId: " + testNoJournalStructureId);

                                   _log.trace("testCalendar: " + testCalendar);
                                   _log.trace("testEventId: " + testEventId);
                                   _log.trace("testCalendarBookingId: " + testCalendarBookingId);

                                   _log.trace("testStructure: " + testStructure);
                                   _log.trace("testStructureId: " + testStructureId);

                                   _log.trace("testBlog: " + testBlog);
                                   _log.trace("testBlogEntryId: " + testBlogEntryId);

                                   _log.trace("loadVocabularies: " + loadVocabularies);
                                   _log.trace("loadCategories: " + loadCategories);
                                   _log.trace("loadTags: " + loadTags);
                                   _log.trace("loadStructures: " + loadStructures);
                                   _log.trace("loadArticles: " + loadArticles);
                                   _log.trace("loadCalEvents: " + loadCalEvents);
                                   _log.trace("loadBlogs: " + loadBlogs);

                                   _log.trace("updateAssets: " + updateAssets);
                      }

                      // One try covers every section. An IOException or PortalException raised
                      // outside the per-item methods stops the remaining sections after one error
                      // log line.
                      try {
                                   // parent site
                                   Group group = GroupLocalServiceUtil.fetchGroup(groupId);

                                   // parentGroupId is the site's parent when the group exists and
                                   // the default parent id otherwise. It joins the registry search
                                   // path, and with manageStructuresTemplatesInParent it becomes
                                   // the site where structures and templates are created.
                                   long parentGroupId = Validator.isNotNull(group) ? group.getParentGroupId() : GroupConstants.DEFAULT_PARENT_GROUP_ID;

                                   // Passed to importTemplate as the owning class of each new
                                   // template.
                                   long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
                                   long journalArticleClassNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);

                                   // Every input file is optional here. Existence is checked
                                   // first, and a missing file's text becomes the empty string
                                   // instead of being read.
                                   String fileJournalsJson = backupPath + ImportsWebPortletKeys.IMPORT_JOURNALS;
                                   File fileJournals = new File(fileJournalsJson);
                                   String jsonJournals = fileJournals.exists() ? new String(FileUtil.getBytes(fileJournals)) : "";
                                   // The journals file is a top-level array of articles, kept
                                   // apart from the contents object.
                                   JSONArray jsonJournalsArray = JSONFactoryUtil.createJSONArray(jsonJournals);

                                   String fileAssetsJson = backupPath + ImportsWebPortletKeys.IMPORT_ASSETS;
                                   File fileAssets = new File(fileAssetsJson);
                                   String jsonAssets = fileAssets.exists() ? new String(FileUtil.getBytes(fileAssets)) : "";
                                   // Asset entries are handed to the article, calendar and blog
                                   // imports. importArticle picks its entry from them to build
                                   // each article's ServiceContext and asset entry id.
                                   JSONArray jsonAssetsArray = JSONFactoryUtil.createJSONArray(jsonAssets);
                                   
                                   String fileContentsJson = backupPath + ImportsWebPortletKeys.IMPORT_CONTENTS;
                                   File fileContents = new File(fileContentsJson);
                                   String jsonContent = fileContents.exists() ? new String(FileUtil.getBytes(fileContents)) : "";
                                   // The contents object holds the arrays read below:
                                   // vocabularies, categories, tags, structures, templates,
                                   // calevents and blogs.
                                   JSONObject jsonContentObject = JSONFactoryUtil.createJSONObject(jsonContent);

                                   String fileExpandosJson = backupPath + ImportsWebPortletKeys.IMPORT_EXPANDO;
                                   File fileExpandos = new File(fileExpandosJson);
                                   String jsonExpandoContent = fileExpandos.exists() ? new String(FileUtil.getBytes(fileExpandos)) : "";
                                   // Expando data is keyed first by model class name and then by
                                   // the entity's backup id; the calendar and blog passes read it
                                   // in that shape.
                                   JSONObject jsonExpandoObject = JSONFactoryUtil.createJSONObject(jsonExpandoContent);

                                   // document and media
                                   String fileDocumentJson = backupPath + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
                                   File fileDocuments = new File(fileDocumentJson);
                                   // Documents, and the layouts below, stay as raw JSON text. It
                                   // is passed down to the helpers that map document and layout
                                   // references found in article and blog content.
                                   String jsonDocuments = fileDocuments.exists() ? new String(FileUtil.getBytes(fileDocuments)) : "";

                                   // layouts
                                   String fileLayoutsJson = backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS;
                                   File fileLayouts = new File(fileLayoutsJson);
                                   String jsonLayouts = fileLayouts.exists() ? new String(FileUtil.getBytes(fileLayouts)) : "";

                                   // backup images folder
                                   String dirJournalsImagesFolder = backupPath + ImportsWebPortletKeys.IMPORT_JOURNALS_IMAGES_FOLDER;

                                   // httpServletRequest
                                   HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

                                   // Either journal or structure test mode skips vocabularies,
                                   // categories and tags. Journal test mode also skips structures
                                   // and templates, while structure test mode also skips articles.
                                   boolean isTest = testJournal || testStructure;

                                   // vocabularies
                                   if (!isTest && loadVocabularies) {
                                                // The same vocabulary pass as in importGlobal, but
                                                // it reads the contents file and is also gated by
                                                // loadVocabularies.
                                                long vocabularyClassNameId = ClassNameLocalServiceUtil.getClassNameId(AssetVocabulary.class);

                                                // vocabularies
                                                JSONArray vocabularies = jsonContentObject.getJSONArray("vocabularies");

                                                if (Validator.isNotNull(vocabularies) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             
                                                             // logger
                                                             _log.debug("Importando vocabularios: " + vocabularies.length());
                                                             
                                                             // import vocabularies
                                                             for (int i = 0; i < vocabularies.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          // Each vocabulary fills vocabulariesImportMap for
                                                                          // the category pass that follows.
                                                                          JSONObject vocabularyObj = vocabularies.getJSONObject(i);
                                                                          // import
                                                                          importVocabulary(groupId, companyGroupId, userId, languageId, vocabularyObj, vocabulariesImportMap, vocabularyClassNameId, serviceContext);
                                                             }
                                                }
                                   }

                                   // categories
                                   if (!isTest && loadCategories) {
                                                // missingParentCategory
                                                Map<Long, Long> missingParentCategoryMap = new HashMap<Long, Long>();
                                                
                                                // The same two-step category pass as in
                                                // importGlobal. Children whose parent appears later
                                                // are created at the root with a marked title, then
                                                // re-parented after the loop.
                                                long categoryClassNameId = ClassNameLocalServiceUtil.getClassNameId(AssetCategory.class);

                                                JSONArray categories = jsonContentObject.getJSONArray("categories");

                                                if (Validator.isNotNull(categories) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             
                                                             int total = categories.length();
                                                             _log.debug("Importando categorias: " + total);
                                                             
                                                             // import categories
                                                             for (int i = 0; i < categories.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          // Each call adds its old-to-new id to
                                                                          // categoriesImportMap, or queues itself in
                                                                          // missingParentCategoryMap when its parent is still
                                                                          // unknown.
                                                                          JSONObject categoryObj = categories.getJSONObject(i);
                                                                          // import
                                                                          importCategory(groupId, companyGroupId, userId, locale, languageId, categoryObj, vocabulariesImportMap,
                                                                                                                         categoriesImportMap, missingParentCategoryMap, categoryClassNameId, i, total, serviceContext); 
                                                             }
                                                             
                                                             // update treePath
                                                             _log.trace("missingParentCategoryMap: " + missingParentCategoryMap.size());
                                                             
                                                             // processing missingParentCategoryMap
                                                             if (Validator.isNotNull(missingParentCategoryMap) && !missingParentCategoryMap.isEmpty() && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                                          // For example, a child created as "Sports&&&42" with
                                                                          // new id 2001 and backup parent 7 is stored as 2001
                                                                          // to 7. If 7 later mapped to 1050, the child gets
                                                                          // parent 1050 and the title "Sports".
                                                                          for (Map.Entry<Long, Long> entry : missingParentCategoryMap.entrySet()) {
                                                                                       long categoryId = entry.getKey();
                                                                                       // An unmapped parent yields 0, and that child is
                                                                                       // left as it was created.
                                                                                       long parentCategoryId = categoriesImportMap.containsKey(entry.getValue()) ? categoriesImportMap.get(entry.getValue()) : 0;

                                                                                       // parent category
                                                                                       if (Validator.isNotNull(parentCategoryId)) {
                                                                                                    AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(categoryId);
                                                                                                    if (Validator.isNotNull(assetCategory)) {
                                                                                                                 _log.trace("Actualizando missingParentCategory : " + assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)));
                                                                                                                 // The marker is removed from the import-language
                                                                                                                 // title and from the name by keeping the text before
                                                                                                                 // "&&&".
                                                                                                                 String[] title = StringUtil.split(assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)), "&&&");
                                                                                                                 String[] name = StringUtil.split(assetCategory.getName(), "&&&");
                                                                                                                 assetCategory.setTitle(title[0]);
                                                                                                                 assetCategory.setName(name[0]);
                                                                                                                 assetCategory.setParentCategoryId(parentCategoryId);
                                                                                                                 AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
                                                                                                    }
                                                                                       }
                                                                          }
                                                             }
                                                }
                                   }

                                   // tags
                                   if (!isTest && loadTags) {
                                                // Tags are gated by loadTags and by both test modes;
                                                // each tag fills tagsImportMap.
                                                JSONArray tags = jsonContentObject.getJSONArray("tags");
                                                if (Validator.isNotNull(tags) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             _log.trace("Importando etiquetas: " + tags.length());
                                                             // import
                                                             for (int i = 0; i < tags.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject tagObj = tags.getJSONObject(i);
                                                                          // import
                                                                          importTag(groupId, companyGroupId, userId, languageId, tagObj, tagsImportMap, serviceContext);
                                                             }
                                                }
                                   }

                                   // structures
                                   if (!testJournal && loadStructures) {
                                                // Structures run in structure test mode but not in
                                                // journal test mode; the filter below then keeps
                                                // only testStructureId.
                                                JSONArray structures = jsonContentObject.getJSONArray("structures");
                                                if (Validator.isNotNull(structures) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             
                                                             int total = structures.length();
                                                             _log.trace("Importando estructuras: " + total);
                                                             
                                                             // import structures
                                                             for (int i = 0; i < structures.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject structureObj = structures.getJSONObject(i);
                                                                          
                                                                          String structureId = structureObj.getString("structureId");
                                                                          
                                                                          // in test mode
                                                                          boolean isTestStructureId = false;
                                                                          
                                                                          if (testStructure) {
                                                                                       // A match needs a non-empty testStructureId equal to
                                                                                       // this structure's backup id.
                                                                                       isTestStructureId = (Validator.isNotNull(testStructureId) && Objects.equals(structureId, testStructureId));
                                                                          }
                                                                          
                                                                          if (!testStructure || (isTestStructureId)) {
                                                                                       // checkStructures is keyed by backup structure id; a
                                                                                       // missing entry passes null to importStructure.
                                                                                       Map<String, String> checkStructure = (checkStructures.containsKey(structureId)) ? checkStructures.get(structureId) : null;
                                                                                       
                                                                                       // import
                                                                                       importStructure(groupId, parentGroupId, companyGroupId, userId, languageId, structureObj, structuresImportMap,
                                                                                                                                      journalArticleClassNameId, checkStructure, updateStructures, manageStructuresTemplatesInParent,  
                                                                                                                                      assignStructureIdFromName, resourceBundle, i, total, serviceContext);
                                                                          }
                                                             }
                                                }
                                   }

                                   // templates
                                   if (!testJournal && loadTemplates) {
                                                // Templates follow the structure pass, so
                                                // importTemplate can find each template's structure
                                                // through its registry entry.
                                                JSONArray templates = jsonContentObject.getJSONArray("templates");

                                                if (Validator.isNotNull(templates) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             
                                                             int total = templates.length();
                                                             _log.trace("Importando plantillas: " + total);
                                                             
                                                             // import templates
                                                             for (int i = 0; i < templates.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject templateObj = templates.getJSONObject(i);
                                                                          
                                                                          String templateId = templateObj.getString("templateId");
                                                                          String structureId = templateObj.getString("structureId");
                                                                          
                                                                          // script
                                                                          String key = templateId + "[script]";
                                                                          // The same "[script]" preference lookup as in
                                                                          // importGlobal: an adapted script keyed by the
                                                                          // backup template id, empty when none is stored.
                                                                          String script = portalPreferences.getValue(key, "");
                                                                          
                                                                          // in test mode
                                                                          boolean isTestStructureId = false;

                                                                          if (testStructure) {
                                                                                       // In structure test mode, only templates of the
                                                                                       // tested structure pass.
                                                                                       isTestStructureId = (Validator.isNotNull(testStructureId) && Objects.equals(structureId, testStructureId));
                                                                          }

                                                                          if (!testStructure || (isTestStructureId)) {
                                                                                       // import
                                                                                       importTemplate(groupId, parentGroupId, companyGroupId, userId, languageId, templateObj, structuresImportMap, templatesImportMap, manageStructuresTemplatesInParent,  
                                                                                                                                      ddmStructureClassNameId, journalArticleClassNameId, i, total, updateTemplatesLanguage, script, updateTemplates, serviceContext);
                                                                          }
                                                             }
                                                }
                                   }

                                   // articles
                                   if (!testStructure && loadArticles) {
                                                // Articles come from the separate journals array.
                                                // They run after structures and templates because
                                                // importArticle looks both up through the registry.
                                                JSONArray articles = jsonJournalsArray;
                                                JSONArray assetentries = jsonAssetsArray;
                                                
                                                if (Validator.isNotNull(articles) && PortletPreferencesUtil.isImporting(actionRequest)) {
                                                             // journalImagesFolderId
                                                             if (Validator.isNull(journalImagesFolderId)) {
                                                                          // With no folder id configured, a folder under the
                                                                          // document library root, named and described by the
                                                                          // two language keys in the requester's locale, is
                                                                          // obtained through DLUtil.getFolder. The result is
                                                                          // used only for this call and is not written back to
                                                                          // the preferences.
                                                                          Folder folder = DLUtil.getFolder(groupId, DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, LanguageUtil.get(httpServletRequest, JOURNAL_IMAGES_FOLDER_NAME), LanguageUtil.get(httpServletRequest, JOURNAL_IMAGES_FOLDER_DESCRIPTION), true, serviceContext);
                                                                          if (Validator.isNotNull(folder)) {
                                                                                       // If no folder comes back, the id stays 0 and
                                                                                       // importArticle receives 0.
                                                                                       journalImagesFolderId = folder.getFolderId();
                                                                          }
                                                             }
                                                             
                                                             // The total is taken once, before any test
                                                             // filtering, so progress counts include skipped
                                                             // articles.
                                                             int total = articles.length();
                                                             
                                                             // import at last
                                                             for (int i = 0; i < articles.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject articleObj = articles.getJSONObject(i);
                                                                          
                                                                          String structureId = articleObj.getString("structureId");
                                                                          String articleId = articleObj.getString("articleId");
                                                                          String resourcePrimKey = articleObj.getString("resourcePrimKey");
                                                                          // These four backup values are what the journal test
                                                                          // filters compare against.
                                                                          String urlTitle = articleObj.getString("urlTitle");
                                                                          
                                                                          // in test mode
                                                                          if (testJournal) {
                                                                                       // The journal filters are combined with OR, so an
                                                                                       // article passes when any non-empty criterion
                                                                                       // matches. With testJournalArticleId "A1" and
                                                                                       // testNoJournalStructureId "S9", article "A1" passes
                                                                                       // even with structure "S9", and article "A2" passes
                                                                                       // when its structure is "S3". With every criterion
                                                                                       // empty, each article is skipped.
                                                                                       boolean isTestArticleId = Validator.isNotNull(testJournalArticleId) && Objects.equals(articleId, testJournalArticleId);
                                                                                       boolean isTestJournalResourcePrimKey = Validator.isNotNull(testJournalResourcePrimKey) && Objects.equals(resourcePrimKey, testJournalResourcePrimKey);
                                                                                       boolean isTestJournalURLTitle = Validator.isNotNull(testJournalURLTitle) && Objects.equals(urlTitle, testJournalURLTitle);
                                                                                       boolean isTestJournalStructureId = Validator.isNotNull(testJournalStructureId) && Objects.equals(structureId, testJournalStructureId);
                                                                                       boolean isTestNoJournalStructureId = Validator.isNotNull(testNoJournalStructureId) && !Objects.equals(structureId, testNoJournalStructureId);

                                                                                       boolean passTest = isTestArticleId || isTestJournalResourcePrimKey || isTestJournalURLTitle || isTestJournalStructureId || isTestNoJournalStructureId;
                                                                                       
                                                                                       // skip 
                                                                                       if (!passTest) {
                                                                                                    // A skipped article leaves no registry entry and no
                                                                                                    // error.
                                                                                                    continue;
                                                                                       }
                                                                          }
                                                                          
                                                                          // checkStructure
                                                                          Map<String, String> checkStructure = (checkStructures.containsKey(structureId)) ? checkStructures.get(structureId) : null;
                                                                          
                                                                          // import
                                                                          importArticle(companyId, groupId, parentGroupId, companyGroupId, userId, guestRoleId, timeZone, locale,
                                                                                                                         languageId, assetentries, articleObj, checkStructure, manageStructuresTemplatesInParent, i, total, journalArticleClassNameId, jsonDocuments, jsonLayouts, dirJournalsImagesFolder, journalImagesFolderId,
                                                                                                                         portletPreferences, portalPreferences, serviceContext);
                                                             }
                                                }
                                   }

                                   // calendar
                                   if (loadCalEvents) {
                                                // calendar
                                                Calendar defaultCalendar = CalendarUtil.buildDefaultcalendar(userId, groupId, locale, timeZone, serviceContext);

                                                // Every imported event is booked into the default
                                                // calendar that CalendarUtil returns for the
                                                // importing user and site.
                                                long calendarId = defaultCalendar.getCalendarId();
                                                
                                                // Calendar events come from the contents object.
                                                // This section has no isImporting or test-mode check
                                                // before it starts; the stop flag is checked only
                                                // inside the loop.
                                                JSONArray calEvents = jsonContentObject.getJSONArray("calevents");
                                                JSONArray assetentries = jsonAssetsArray;
                                                
                                                // A missing "calevents" array skips the section.
                                                if (Validator.isNotNull(calEvents)) {
                                                             // expando
                                                             JSONObject calEventsExpandoObj = jsonExpandoObject.has("com.liferay.portlet.calendar.model.CalEvent") ? jsonExpandoObject.getJSONObject("com.liferay.portlet.calendar.model.CalEvent") : JSONFactoryUtil.createJSONObject();

                                                             // trace
                                                             if (_log.isTraceEnabled()) {
                                                                          _log.trace("jsonExpandoObject: " + jsonExpandoObject.toJSONString());
                                                                          _log.trace("calEventsExpandoObj: " + calEventsExpandoObj.toJSONString());
                                                             }
                                                             
                                                             // The total is taken once and passed to the booking
                                                             // import for its progress count.
                                                             int total = calEvents.length();
                                                             _log.trace("Importando eventos: " + total);
                                                             
                                                             // import calendar events
                                                             for (int i = 0; i < calEvents.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject calEventObj = calEvents.getJSONObject(i);
                                                                          
                                                                          // The backup eventId is both the expando key and the
                                                                          // test filter value.
                                                                          String eventId = calEventObj.getString("eventId");
                                                                          
                                                                          // An event without expando data gets an empty JSON
                                                                          // object rather than null.
                                                                          JSONObject calEventExpandoObj = calEventsExpandoObj.has(eventId) ? calEventsExpandoObj.getJSONObject(eventId) : JSONFactoryUtil.createJSONObject();

                                                                          // test mode
                                                                          if (testCalendar && Validator.isNotNull(testEventId) && !Objects.equals(eventId, testEventId)) {
                                                                                       // Other events are skipped only when testCalendar is
                                                                                       // set and testEventId is non-empty.
                                                                                       continue;
                                                                          } 

                                                                          // The trace output per event includes its expando
                                                                          // data.
                                                                          if (_log.isTraceEnabled()) {
                                                                                       _log.trace("eventId: " + eventId);
                                                                                       _log.trace("calEventExpandoObj: " + calEventExpandoObj.toJSONString());
                                                                          }

                                                                          // calendar booking
                                                                          CalendarBookingUtil.importCalendarBookingJSON(companyId, groupId, companyGroupId, userId, calendarId, timeZone, locale, languageId, assetentries, calEventObj, calEventExpandoObj,
                                                                                                                         updateAssets, testCalendar, testCalendarBookingId, liferayVersion, i, total, serviceContext);
                                                             }
                                                }
                                   }

                                   // blogs
                                   if (loadBlogs) {
                                                // Blog entries come from the contents object and are
                                                // imported after the calendar pass.
                                                JSONArray blogs = jsonContentObject.getJSONArray("blogs");
                                                JSONArray assetentries = jsonAssetsArray;
                                                
                                                // A missing "blogs" array skips the section.
                                                if (Validator.isNotNull(blogs)) {
                                                             // expando
                                                             JSONObject blogsExpandoObj = jsonExpandoObject.getJSONObject("com.liferay.portlet.blogs.model.BlogsEntry");

                                                             // trace
                                                             if (_log.isTraceEnabled()) {
                                                                          // The blog expando object may be absent, so it is
                                                                          // printed only when present.
                                                                          _log.trace("jsonExpandoObject: " + jsonExpandoObject.toJSONString());
                                                                          if (Validator.isNotNull(blogsExpandoObj)) {
                                                                                       _log.trace("blogsExpandoObj: " + blogsExpandoObj.toJSONString());
                                                                          }
                                                             }
                                                             
                                                             // The total is taken once and passed to the blog
                                                             // import for its progress count.
                                                             int total = blogs.length();
                                                             
                                                             _log.trace("Importando blogs: " + total);

                                                             // import blog entries
                                                             for (int i = 0; i < blogs.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
                                                                          JSONObject blogsEntryObj = blogs.getJSONObject(i);
                                                                          
                                                                          // entryId is the backup key for both the expando
                                                                          // lookup and the test filter.
                                                                          String blogsEntryId = blogsEntryObj.getString("entryId");
                                                                          
                                                                          // Unlike calendar events, a blog entry without
                                                                          // expando data passes null.
                                                                          JSONObject blogsEntryExpandoObj = Validator.isNotNull(blogsExpandoObj) && blogsExpandoObj.has(blogsEntryId) ? blogsExpandoObj.getJSONObject(blogsEntryId) : null;

                                                                          // test mode
                                                                          if (testBlog && Validator.isNotNull(testBlogEntryId) && !Objects.equals(blogsEntryId, testBlogEntryId)) {
                                                                                       // Other entries are skipped only when testBlog is
                                                                                       // set and testBlogEntryId is non-empty.
                                                                                       continue;
                                                                          } 

                                                                          if (_log.isTraceEnabled()) {
                                                                                       _log.trace("blogsEntryId: " + blogsEntryId);
                                                                          }

                                                                          // import
                                                                          BlogsEntryUtil.importBlogsEntryJSON(companyId, groupId, companyGroupId, userId, timeZone, locale, languageId, assetentries, blogsEntryObj, blogsEntryExpandoObj, i, total, jsonDocuments, updateAssets, portletPreferences, serviceContext);
                                                             }
                                                }
                                   }

                      } catch (IOException | PortalException e) {
                                   // Only IOException and PortalException are caught here; the
                                   // sections already run keep their results.
                                   _log.error(e);
                      }
           }
           
           // ###################### [IMPORT METHODS] ##############################

           public static boolean importArticle(long companyId, long groupId, long parentGroupId, long companyGroupId, long scopeUserId, long roleId, TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, JSONObject articleObj,
                        Map<String, String> checkStructure, boolean manageStructuresTemplatesInParent, int count, int total, long classNameId, String jsonDocuments, String jsonLayouts, String backupImagesFolder, long journalImagesFolderId, PortletPreferences portletPreferences, PortletPreferences portalPreferences, ServiceContext serviceContext) {
                     // article
                     String uuid = articleObj.getString("uuid");
                     // These fields come from the backup article. Dates are epoch milliseconds,
                     // and a zero value becomes a null Date below.
                     String articleId = articleObj.getString("articleId");
                     // The backup author's id is mapped to a portal user below, and its original
                     // value is stored in the registry entry.
                     long userId = articleObj.getLong("userId");
                     // resourcePrimKey selects this article's entry in assetentries when the
                     // ServiceContext is built.
                     long resourcePrimKey = articleObj.getLong("resourcePrimKey");
                     String structureId = articleObj.getString("structureId");
                     // The backup template id is kept in templateIdBackup for the registry entry,
                     // even when a structure default or parent mode replaces it.
                     String templateId = articleObj.getString("templateId");
                     String title = articleObj.getString("title");
                     String description = articleObj.getString("description");
                     String content = articleObj.getString("content");
                     String urlTitle = articleObj.getString("urlTitle");
                     long displayDateTime = articleObj.getLong("displayDate");
                     long expirationDateTime = articleObj.getLong("expirationDate");
                     long createDateTime = articleObj.getLong("createDate");
                     long modifiedDateTime = articleObj.getLong("modifiedDate");
                     long reviewDateTime = articleObj.getLong("reviewDate");
                     // The backup uuid of a display page layout, resolved below to a layout in the
                     // current site.
                     String layoutUuid = articleObj.getString("layoutUuid");
                     String smallImageURL = articleObj.getString("smallImageURL");
                     
                     // The trace output shows the scope ids and the raw backup values before any
                     // mapping.
                     if (_log.isTraceEnabled()) {
                                   _log.trace("companyId: " + companyId);
                                   _log.trace("groupId: " + groupId);
                                   _log.trace("parentGroupId: " + parentGroupId);
                                   _log.trace("companyGroupId: " + companyGroupId);
                                   _log.trace("scopeUserId: " + scopeUserId);
                                   _log.trace("JSON uuid: " + uuid);
                                   _log.trace("JSON articleId: " + articleId);
                                   _log.trace("JSON userId: " + userId);
                                   _log.trace("JSON resourcePrimkey: " + resourcePrimKey);
                                   _log.trace("JSON smallImageURL: " + smallImageURL);
                                   _log.trace("JSON structureId: " + structureId);
                                   _log.trace("JSON templateId: " + templateId);
                                   _log.trace("JSON urlTitle: " + urlTitle);
                                   _log.trace("JSON layoutUuid: " + layoutUuid);
                                   _log.trace("JSON smallImageURL: " + smallImageURL);
                                   _log.trace("JSON content: " + content);
                     }
                     
                     // serviceContext
                     long entryId = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(resourcePrimKey), groupId, companyGroupId, serviceContext);

                     // This raw preference string is passed unchanged to
                     // JournalUtil.getJournalArticleFieldMap; it is empty by default.
                     String journalArticleDLFolderFields = portletPreferences.getValue("journalArticleDLFolderFields", "");
                     
                     // Any Exception from here on, including the two thrown for a missing
                     // structure or template, is caught below. It is recorded as an ImportError
                     // and turned into a false result.
                     try {
                                   // structure defaults
                                   String key = String.valueOf(structureId);
                                   
                                   // default
                                   String fieldDefaultImage = portalPreferences.getValue(key + "[image]", "");
                                   // Per-structure defaults live in the portal preferences under
                                   // the backup structure id followed by a bracketed field, for
                                   // example "S1[title]". The title entry is split at commas, so
                                   // "headline,title" becomes {"headline", "title"}.
                                   String[] fieldDefaultTitles = StringUtil.split(portalPreferences.getValue(key + "[title]", ""));
                                   String fieldDefaultDescription = portalPreferences.getValue(key + "[description]", "");
                                   // A non-empty templateId default overrides the backup template
                                   // for every article of this structure.
                                   String fieldDefaultTemplateId = portalPreferences.getValue(key + "[templateId]", "");
                                   String fieldDefaultCategories = portalPreferences.getValue(key + "[categories]", "");
                                   
                                   // preferences
                                   boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue("updatePermissions", "false"));
                                   // updateAssets decides whether an article already in the
                                   // registry is rewritten; updatePermissions is applied only
                                   // within such an update.
                                   boolean updateAssets = GetterUtil.getBoolean(portletPreferences.getValue("updateAssets", "false"));

                                   // Defaults to true. When false, the backup description is
                                   // discarded, and only a description taken from a structure
                                   // field can fill it.
                                   boolean journalArticleMappingDescription = GetterUtil.getBoolean(portletPreferences.getValue("journalArticleMappingDescription", "true"));
                                   
                                   // Registry lookups for the user, structure and template search
                                   // these three groups: the site, its parent and the company
                                   // group.
                                   long[] groupIds = new long[] { groupId, parentGroupId, companyGroupId };
                                   
                                   // userId original for register 
                                   long userIdOrig = userId;

                                   // reset 
                                   JournalArticle journalArticle = null;

                                   // journalArticleMappingDescription
                                   if (!journalArticleMappingDescription) {
                                                description = "";
                                   }

                                   // localization titles
                                   Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
                                   // The localized backup title, description and URL title are
                                   // parsed into per-locale maps; only the entry for the import
                                   // locale is adjusted below.
                                   Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
                                   Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);

                                   // template id backup
                                   String templateIdBackup = templateId;
                                   
                                   // force template id
                                   templateId = Validator.isNotNull(fieldDefaultTemplateId) ? fieldDefaultTemplateId : templateId;
                                   
                                   // info
                                   String info = "JournalArticle {articleId: " + articleId + ", urlTitle: " + urlTitle + " }";
                                   
                                   // Layouts are matched on the uuid stored in their registry type
                                   // settings, searching only the current site. An unmatched uuid
                                   // gives null, so layoutUuid becomes empty below and the display
                                   // page step at the end is skipped.
                                   Layout layout = Validator.isNotNull(layoutUuid) ? RegistryEntryUtil.getEntityByTypeSettingKey(new long[]{groupId}, "uuid", layoutUuid, Layout.class.getName()) : null;

                                   String ddmStructureKey = "";
                                   String ddmTemplateKey = "";

                                   // dates
                                   Date displayDate = Validator.isNotNull(displayDateTime) ? DateUtil.newDate(displayDateTime) : null;
                                   // Create, modified and expiration dates, like the display date,
                                   // are converted only when non-zero.
                                   Date createDate = Validator.isNotNull(createDateTime) ? DateUtil.newDate(createDateTime) : null;
                                   Date modifiedDate = Validator.isNotNull(modifiedDateTime) ? DateUtil.newDate(modifiedDateTime) : null;
                                   Date expirationDate = Validator.isNotNull(expirationDateTime) ? DateUtil.newDate(expirationDateTime) : null;
                                   
                                   // build data
                                   layoutUuid = Validator.isNotNull(layout) ? layout.getUuid() : "";
                                   // A backup small-image URL is rewritten by
                                   // DLFileEntryUtil.getDLFileEntryPath against the documents
                                   // JSON. The info string tagged "[smallImageURL]" identifies the
                                   // article inside that helper.
                                   smallImageURL = Validator.isNotNull(smallImageURL) ? DLFileEntryUtil.getDLFileEntryPath(groupId, smallImageURL, "url", jsonDocuments, (info + "[smallImageURL]")) : "";
                                   boolean smallImage = Validator.isNotNull(smallImageURL);
                                   File smallImageFile = null;
                                   Map<String, byte[]> images = new HashMap<String, byte[]>();
                                   boolean indexable = true;
                                   // The URL title doubles as the article URL passed to both add
                                   // and update.
                                   String articleURL = urlTitle;
                                   
                                   // The trace output shows the structure defaults and mapped
                                   // values in the import locale before content is processed.
                                   if (_log.isTraceEnabled()) {
                                                _log.trace("IMPORT key: " + key);
                                                _log.trace("IMPORT fieldDefaultImage: " + fieldDefaultImage);
                                                _log.trace("IMPORT fieldDefaultTitle: " + StringUtil.merge(fieldDefaultTitles));
                                                _log.trace("IMPORT fieldDefaultDescription: " + fieldDefaultDescription);
                                                _log.trace("IMPORT fieldDefaultTemplateId: " + fieldDefaultTemplateId);
                                                _log.trace("IMPORT fieldDefaultCategories: " + fieldDefaultCategories);
                                                
                                                _log.trace("IMPORT titleMap: " + titleMap.get(locale));
                                                _log.trace("IMPORT descriptionMap: " + descriptionMap.get(locale));
                                                _log.trace("IMPORT friendlyURLMap: " + friendlyURLMap.get(locale));
                                                
                                                _log.trace("IMPORT displayDate: " + displayDate);
                                                _log.trace("IMPORT expirationDate: " + expirationDate);
                                                _log.trace("IMPORT layoutUuid: " + layoutUuid);
                                                _log.trace("IMPORT smallImageURL: " + smallImageURL);
                                                _log.trace("IMPORT smallImageFile: " + smallImageFile);
                                                
                                                _log.trace("IMPORT entryId: " + entryId);
                                   }
                                   
                                   // user
                                   User user = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(userId), User.class.getName());
                                   // The importing user is used when the backup author has no
                                   // registry entry.
                                   userId = Validator.isNotNull(user) ? user.getUserId() : scopeUserId;
                                   
                                   // structure
                                   if (Validator.isNotNull(structureId)) {
                                                // Structures are found first by registry old id and
                                                // then by the structureIds list in the type
                                                // settings, which importStructure extends when
                                                // several backup ids resolve to one structure.
                                                DDMStructure ddmStructure = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(structureId), DDMStructure.class.getName());
                                                
                                                if (Validator.isNull(ddmStructure)) {
                                                             // The second lookup reaches structures whose
                                                             // registry key is their name or a different backup
                                                             // id.
                                                             ddmStructure = RegistryEntryUtil.getEntityByTypeSettingKeyArray(groupIds, "structureIds", structureId, DDMStructure.class.getName());
                                                }
                                                
                                                // In parent mode, importTemplate registers each
                                                // template under its structure's new id, so the
                                                // article looks its template up by that same id.
                                                templateId = (manageStructuresTemplatesInParent && Validator.isNotNull(ddmStructure)) ? String.valueOf(ddmStructure.getStructureId()) : templateId;

                                                // template
                                                DDMTemplate ddmTemplate = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, templateId, DDMTemplate.class.getName());

                                                // When no template is registered under the id, the
                                                // structure's first template is used, if it has any.
                                                if (Validator.isNull(ddmTemplate) && Validator.isNotNull(ddmStructure) && Validator.isNotNull(ddmStructure.getTemplates())) {
                                                             ddmTemplate = ddmStructure.getTemplates().get(0);
                                                }

                                                // A missing structure or template aborts this
                                                // article with an exception that the catch below
                                                // records; no article is created.
                                                if (Validator.isNull(ddmStructure)) {
                                                             throw new Exception("Estructura (" + structureId + ") del art\u00c3\u00adculo no encontrada");
                                                }                                                                                                                   

                                                if (Validator.isNull(ddmTemplate)) {
                                                             throw new Exception("Plantilla (" + templateId + ") del art\u00c3\u00adculo no encontrada");
                                                }                                                                                                                   

                                                // The keys, not the ids, are what
                                                // JournalUtil.addArticle receives.
                                                ddmStructureKey = Validator.isNotNull(ddmStructure) ? ddmStructure.getStructureKey() : "";
                                                ddmTemplateKey = Validator.isNotNull(ddmTemplate) ? ddmTemplate.getTemplateKey() : "";
                                                
                                                // journalArticleFields Map
                                                JournalArticleFieldMap journalArticleFieldMap = JournalUtil.getJournalArticleFieldMap(serviceContext.getUserId(), groupId, titleMap, content, languageId, 
                                                                                                                fieldDefaultImage, fieldDefaultTitles, fieldDefaultDescription, fieldDefaultCategories, 
                                                                                                                checkStructure, journalArticleDLFolderFields, jsonDocuments, jsonLayouts, backupImagesFolder, journalImagesFolderId, info, locale, serviceContext);
                                                
                                                // set content
                                                content = journalArticleFieldMap.getContent();
                                                
                                                // From here on, content is the version returned by
                                                // JournalUtil.getJournalArticleFieldMap, which also
                                                // reports image, title, description and category
                                                // values picked through the structure defaults.
                                                _log.trace("content PRE: " + content);
                                                
                                                // image field
                                                if (Validator.isNull(smallImageURL) && Validator.isNotNull(journalArticleFieldMap.getImage())) {
                                                             // A structure image field fills the small image only
                                                             // when the backup had none.
                                                             smallImageURL = journalArticleFieldMap.getImage();
                                                             smallImage = true;
                                                }
                                                
                                                // title field
                                                if (Validator.isNotNull(journalArticleFieldMap.getTitle())) {
                                                             // A title taken from a structure field replaces the
                                                             // backup title for the import locale.
                                                             titleMap.put(locale, journalArticleFieldMap.getTitle());
                                                }
                                                else  {
                                                             // Otherwise a leading "structure name :: " or
                                                             // "structure name::" prefix is removed. The two
                                                             // checks run in that order on the already trimmed
                                                             // text, so with structure "News", the title "News ::
                                                             // Storm" becomes "Storm".
                                                             if (Validator.isNotNull(ddmStructure)) {
                                                                          String titleLocale = titleMap.get(locale);
                                                                          String agreement1 = ddmStructure.getName(locale) + " :: ";
                                                                          String agreement2 = ddmStructure.getName(locale) + "::";
                                                                          
                                                                          if (StringUtil.startsWith(titleLocale, agreement1)) {
                                                                                       titleLocale = StringUtil.extractLast(titleLocale, agreement1);
                                                                                       titleMap.put(locale, titleLocale);
                                                                          }
                                                                          if (StringUtil.startsWith(titleLocale, agreement2)) {
                                                                                       titleLocale = StringUtil.extractLast(titleLocale, agreement2);
                                                                                       titleMap.put(locale, titleLocale);
                                                                          }
                                                             }
                                                }
                                                
                                                // description field
                                                if (Validator.isNull(descriptionMap.get(locale)) && Validator.isNotNull(journalArticleFieldMap.getDescription())) {
                                                             // A field description fills the description only if
                                                             // the backup had none for the import locale.
                                                             descriptionMap.put(locale, journalArticleFieldMap.getDescription());
                                                }
                                                
                                                // categories field
                                                if (Validator.isNotNull(journalArticleFieldMap.getCategories()) && !ArrayUtil.isEmpty(journalArticleFieldMap.getCategories())) {
                                                             // append
                                                             long[] assetCategoryIds = serviceContext.getAssetCategoryIds();
                                                             // Field categories are appended to whatever category
                                                             // ids the ServiceContext already carries, and the
                                                             // longer array is set back on it.
                                                             assetCategoryIds = ArrayUtil.append(assetCategoryIds, journalArticleFieldMap.getCategories());
                                                             serviceContext.setAssetCategoryIds(assetCategoryIds);
                                                }
                                                
                                                if (_log.isTraceEnabled()) {
                                                             // field values
                                                             _log.trace("smallImageURL: " + journalArticleFieldMap.getImage());
                                                             _log.trace("title: "+ journalArticleFieldMap.getTitle());
                                                             _log.trace("description: " + journalArticleFieldMap.getDescription());
                                                }
                                   }
                                   else {
                                                // HTML Basic Content
                                                DDMStructure ddmStructureBasicWebContent = DDMStructureLocalServiceUtil.fetchStructure(companyGroupId, classNameId, "BASIC-WEB-CONTENT");
                                                // An article without a structure is imported as
                                                // basic web content. It uses the company group's
                                                // "BASIC-WEB-CONTENT" structure and that structure's
                                                // first template, and its content goes through
                                                // JournalUtil.getStaticContent.
                                                DDMTemplate ddmTemplateBasicWebContent = ddmStructureBasicWebContent.getTemplates().get(0);
                                                
                                                // static content
                                                content = JournalUtil.getStaticContent(groupId, content, languageId, jsonDocuments, info);
                                                
                                                // set values
                                                ddmStructureKey = ddmStructureBasicWebContent.getStructureKey();
                                                ddmTemplateKey = ddmTemplateBasicWebContent.getTemplateKey();
                                   }
                                   
                                   // log
                                   _log.trace("content POST: " + content);
                                   
                                   // journal article
                                   journalArticle = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{groupId}, String.valueOf(articleId), JournalArticle.class.getName());

                                   // Whether the article already exists is decided by its backup
                                   // articleId in the current site's registry only.
                                   if (Validator.isNull(journalArticle)) {
                                                // The prefix increment makes progress one-based, so
                                                // index 0 of 25 logs "1 de 25".
                                                _log.debug("Importando articulo [NEW]: {urlTitle: " + urlTitle + "} (" + ++count + " de " + total + ")");
                                                
                                                // add
                                                journalArticle = JournalUtil.addArticle(userId, groupId, timeZone, locale, serviceContext, 
                                                                               ddmStructureKey, ddmTemplateKey, titleMap,
                                                                               descriptionMap, friendlyURLMap, content, 
                                                                               displayDate, expirationDate, createDate, modifiedDate, 
                                                                               layoutUuid, articleURL, 
                                                                               smallImageURL, smallImageFile, null);
                                                
                                                // register entry
                                                UnicodeProperties typeSettings = new UnicodeProperties();
                                                // The registry entry keeps the backup identity:
                                                // uuid, articleId, the template id before any
                                                // override, the original author id and the asset
                                                // entry id. It is keyed by the backup articleId
                                                // together with the new article's id.
                                                typeSettings.setProperty("uuid", uuid);
                                                typeSettings.setProperty("articleId", articleId);
                                                typeSettings.setProperty("templateId", templateIdBackup);
                                                typeSettings.setProperty("urlTitle", urlTitle);
                                                typeSettings.setProperty("userId", String.valueOf(userIdOrig));
                                                typeSettings.setProperty("entryId", String.valueOf(entryId));
                                                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, articleId, journalArticle.getArticleId(), journalArticle.getId(), JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
                                   }
                                   else {
                                                // register entry
                                                RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(journalArticle.getGroupId(), String.valueOf(journalArticle.getArticleId()), JournalArticle.class.getName());

                                                // The trace output for an existing article shows the
                                                // users, switches and category ids used for the
                                                // update.
                                                if (_log.isTraceEnabled()) {
                                                             _log.trace("scopeUserId: " + scopeUserId);
                                                             _log.trace("userId: " + userId);
                                                             _log.trace("updateAssets: " + updateAssets);
                                                             _log.trace("updatePermissions: " + updatePermissions);
                                                             _log.trace("getAssetCategoryIds: " + StringUtil.merge(serviceContext.getAssetCategoryIds()));
                                                }

                                                // An existing article is changed only with
                                                // updateAssets; otherwise it is left as found and
                                                // only logged.
                                                if (updateAssets) {
                                                             _log.debug("Importando articulo [UPDATE]: {urlTitle: " + urlTitle + ", articleId: " + articleId + "} (" + ++count + " de " + total + ")");
                                                             journalArticle = JournalUtil.updateArticle(userId, groupId, scopeUserId, timeZone, locale, null, serviceContext,
                                                                                                                journalArticle, titleMap, descriptionMap, friendlyURLMap, content,
                                                                                                                displayDate, expirationDate, layoutUuid, articleURL,
                                                                                                                smallImageURL, smallImageFile, null);

                                                             // permissions
                                                             if (updatePermissions) {
                                                                          // With updatePermissions, the VIEW action on this
                                                                          // article's resource for the role passed as roleId
                                                                          // is granted or removed, following the
                                                                          // ServiceContext's add-guest-permissions flag.
                                                                          String actionId = "VIEW";
                                                                          int scope = ResourceConstants.SCOPE_INDIVIDUAL;
                                                                          String primKey = String.valueOf(journalArticle.getResourcePrimKey());
                                                                          String className = JournalArticle.class.getName();

                                                                          if (_log.isTraceEnabled()) {
                                                                                       _log.trace("updatePermissions: " + serviceContext.isAddGuestPermissions());
                                                                                       _log.trace("primKey: " + primKey);
                                                                          }

                                                                          if (serviceContext.isAddGuestPermissions()) {
                                                                                       ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, new String[] { actionId });
                                                                          }
                                                                          else {
                                                                                       ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, className, scope, primKey, roleId, actionId);
                                                                          }
                                                             }
                                                }
                                                else {
                                                             // The unchanged case still counts toward progress.
                                                             _log.debug("Importando articulo [-]: {urlTitle: " + urlTitle + ", articleId: " + articleId + "} (" + ++count + " de " + total + ")");
                                                }
                                   }
                                   
                                   // When a display page layout was resolved, any existing display
                                   // page entry is deleted and a new one of the specific type is
                                   // added with page template entry id 0. This runs for new,
                                   // updated and unchanged articles alike.
                                   if (Validator.isNotNull(layoutUuid)) {
                                                AssetDisplayPageEntry assetDisplayPageEntry = AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
                                                // add
                                                if (Validator.isNull(assetDisplayPageEntry)) {
                                                             long layoutPageTemplateEntryId = 0;
                                                             // The display page entry is owned by the importing
                                                             // user, not by the mapped author.
                                                             AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(scopeUserId, journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey(),
                                                                                            layoutPageTemplateEntryId, AssetDisplayPageConstants.TYPE_SPECIFIC, serviceContext);
                                                }
                                                else {
                                                             // delete
                                                             AssetDisplayPageEntryLocalServiceUtil.deleteAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
                                                             
                                                             long layoutPageTemplateEntryId = 0;
                                                             AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(scopeUserId, journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey(),
                                                                                            layoutPageTemplateEntryId, AssetDisplayPageConstants.TYPE_SPECIFIC, serviceContext);
                                                }
                                   }
                                   
                      } catch (Exception e) {
                                   // The error names the article by URL title and backup id. The
                                   // exception message is stored in the ImportError, and the stack
                                   // trace is printed.
                                   String message = "{urlTitle: " + urlTitle + ", articleId: " + articleId + "}";
                                   ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, "", "", e.getMessage());
                                   
                                   ImportsUtil.importErrors.add(importError);
                                   
                                   e.printStackTrace();
                                   
                                   return false;
                      }
                      // Reached only when every step above completed without an exception.
                      return true;
           }
           
           // ##############################################################################################
           
           public static void importTag(long groupId, long companyGroupId, long userId, String languageId, JSONObject tagObj, Map<Long, Long> tagsImportMap, ServiceContext serviceContext) {
                     // tag
                     long tagId = tagObj.getLong("tagId");
                     // Tags carry only a name, so no localization maps are built.
                     String name = tagObj.getString("name");
                     
                     // reset
                     AssetTag assetTag = null;
                     
                     // groupIds
                     long[] groupIds = new long[] { groupId, companyGroupId };

                     // The registry search covers the site and the company group, but a new tag is
                     // created in the site only. Only PortalException is caught.
                     try {
                                   // register entry
                                   assetTag = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(tagId), AssetTag.class.getName());
                                   
                                   // No name-based fallback is tried here: a tag missing from the
                                   // registry is added as new.
                                   if (Validator.isNull(assetTag)) {
                                                _log.debug("Importando etiqueta [NEW]: {name: " + name + "}");
                                                // add
                                                assetTag = AssetTagLocalServiceUtil.addTag(userId, groupId, name, serviceContext);
                                                // register entry
                                                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(tagId), String.valueOf(assetTag.getTagId()), assetTag.getTagId(), AssetTag.class.getName(), serviceContext);
                                   }
                                   else {
                                                // An existing tag is still mapped below.
                                                _log.debug("Importando etiqueta [-]: {name: " + name + "}");
                                   }
                                   
                                   // map
                                   tagsImportMap.put(tagId, assetTag.getTagId());

                      } catch (PortalException e) {
                                   // A failed tag is recorded with its name and the exception
                                   // message, and tagsImportMap gets no entry for it.
                                   String message = "{name: " + name + "}";
                                   ImportError importError = new ImportError(ImportError.ERROR, AssetTag.class.getName(), message, e.getMessage());
                                   ImportsUtil.importErrors.add(importError);
                                   _log.error(importError);
                      }
           }
           
           // ##############################################################################################

           public static void importCategory(long groupId,  long companyGroupId, long userId, Locale locale, String languageId, JSONObject categoryObj, Map<Long, Long> vocabulariesImportMap, Map<Long, Long> categoriesImportMap, Map<Long, Long> missingParentCategoryMap, long classNameId, int count, int total, ServiceContext serviceContext) {
                     
                     // category
                     String uuid = categoryObj.getString("uuid");
                     
                     // vocabularyId and parentCategoryId are backup ids, translated through the
                     // import maps below.
                     long vocabularyId = categoryObj.getLong("vocabularyId");
                     long categoryId = categoryObj.getLong("categoryId");
                     long parentCategoryId = categoryObj.getLong("parentCategoryId");
                     String name = categoryObj.getString("name");
                     String title = categoryObj.getString("title");
                     String description = categoryObj.getString("description");
                     
                     // groupIds
                     long[] groupIds = new long[] { groupId, companyGroupId };
                     
                     // reset 
                     AssetCategory assetCategory = null;
                     
                     // localization titles
                     Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
                     // Title and description are parsed as localized strings into per-locale maps.
                     Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
                     
                     try {
                                   // The defaults are a root parent, no missing-parent mark and no
                                   // category properties.
                                   boolean missingParentCategory = false;
                                   long newParentCategoryId = AssetCategoryConstants.DEFAULT_PARENT_CATEGORY_ID;
                                   String[] categoryProperties = new String[] { };
                                   
                                   // vocabularies
                                   vocabularyId = vocabulariesImportMap.containsKey(vocabularyId)? vocabulariesImportMap.get(vocabularyId) : vocabularyId;
                                   
                                   // categories
                                   if (categoriesImportMap.containsKey(parentCategoryId)) {
                                                // A parent imported earlier in this pass, or
                                                // recorded in the same map by an earlier call,
                                                // supplies the new parent id.
                                                newParentCategoryId = categoriesImportMap.get(parentCategoryId);
                                   }
                                   else if (Validator.isNotNull(parentCategoryId)) {
                                                // A non-zero parent not yet imported: the category
                                                // is created at the root, and its import-locale
                                                // title gets "&&&" plus its own backup id. For
                                                // example, "Sports" with id 42 becomes
                                                // "Sports&&&42", and the caller strips the marker
                                                // after re-parenting.
                                                missingParentCategory = true;
                                                
                                                // missing category
                                                newParentCategoryId = AssetCategoryConstants.DEFAULT_PARENT_CATEGORY_ID;
                                                
                                                // set title mark
                                                titleMap =  LocalizationUtil.getLocalizationMap(title);
                                                
                                                // title
                                                title = titleMap.get(locale);
                                                
                                                // remove
                                                titleMap.remove(locale);
                                                
                                                // put
                                                titleMap.put(locale, (title + "&&&" + categoryId));
                                   }
                                   
                                   // register entry
                                   assetCategory =  RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(categoryId), AssetCategory.class.getName());
                                   
                                   // Without a registry entry, the category is looked up by name
                                   // under the computed parent in the translated vocabulary. A hit
                                   // is registered, so later runs find it by id.
                                   if (Validator.isNull(assetCategory)) {
                                                // try by name
                                                assetCategory = AssetCategoryLocalServiceUtil.fetchCategory(groupId, newParentCategoryId, name, vocabularyId);
                                                if (Validator.isNotNull(assetCategory)) {
                                                             // register entry
                                                             RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(categoryId), String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), AssetCategory.class.getName(), serviceContext);
                                                }
                                   }
                                   
                                   // null 
                                   if (Validator.isNull(assetCategory)) {
                                                // permissions
                                                serviceContext.setAddGuestPermissions(true);
                                                
                                                // add
                                                _log.debug("Importando categoria [NEW]: {name: " + name + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "} (" + ++count + " de " + total + ")");
                                                // The guest-permission flag is set on the shared
                                                // ServiceContext before adding, and it stays set for
                                                // whatever uses that ServiceContext afterwards.
                                                assetCategory = AssetCategoryLocalServiceUtil.addCategory(userId, groupId, newParentCategoryId, titleMap, descriptionMap, vocabularyId, categoryProperties, serviceContext);
                                                
                                                // register entry
                                                UnicodeProperties typeSettings = new UnicodeProperties();
                                                typeSettings.setProperty("uuid", uuid);
                                                // The registry entry for a new category stores the
                                                // backup uuid in its type settings; the name-based
                                                // match above stores none.
                                                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(categoryId), String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), AssetCategory.class.getName(), typeSettings.toString(), serviceContext);
                                   }
                                   else {
                                                // An existing category is still mapped, and still
                                                // queued when its parent is missing.
                                                _log.debug("Importando categoria [-]: {name: " + name + "}");
                                   }
                                   
                                   // missing category for update treePath
                                   if (missingParentCategory) {
                                                // The key is the new category id and the value the
                                                // backup parent id, which the caller resolves after
                                                // the loop.
                                                missingParentCategoryMap.put(assetCategory.getCategoryId(), parentCategoryId);
                                   }
                                   
                                   // map
                                   categoriesImportMap.put(categoryId, assetCategory.getCategoryId());

                      } catch (PortalException e) {
                                   // A failed category gets no entry in categoriesImportMap, so
                                   // its children cannot attach to it.
                                   String message = "{name: " + name + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "}";
                                   ImportError importError = new ImportError(ImportError.ERROR, AssetCategory.class.getName(), message, e.getMessage());
                                   ImportsUtil.importErrors.add(importError);
                                   _log.error(importError);
                      }
           }
           
           // ##############################################################################################

           public static void importVocabulary(long groupId, long companyGroupId, long userId, String languageId, JSONObject vocabularyObj, Map<Long, Long> vocabulariesImportMap, long classNameId, ServiceContext serviceContext) {
                     // vocabulary
                     String uuid = vocabularyObj.getString("uuid");
                     
                     long vocabularyId = vocabularyObj.getLong("vocabularyId");
                     String name = vocabularyObj.getString("name");
                     String title = vocabularyObj.getString("title");
                     String description = vocabularyObj.getString("description");
                     // The backup settings string is replaced by an empty string below, before any
                     // vocabulary is created.
                     String settings = vocabularyObj.getString("settings");
                     
                     // groupIds
                     long[] groupIds = new long[] { groupId, companyGroupId };
                     
                     // reset
                     AssetVocabulary assetVocabulary = null;
                     
                     // local maps by default locale
                     Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
                     // Title and description are parsed as localized strings into per-locale maps.
                     Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
                     
                     // not topic vocabulary
                     if (!Objects.equals(name, "Topic")) {
                                   // A vocabulary named "Topic" is skipped entirely: nothing is
                                   // created, registered or mapped. importCategory then keeps the
                                   // backup vocabulary id for its categories, because
                                   // vocabulariesImportMap has no entry for it.
                                   try {
                                                // settings
                                                settings = "";
                                                
                                                // register entry
                                                assetVocabulary = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(vocabularyId), AssetVocabulary.class.getName());
                                                
                                                // The registry is checked first, then an existing
                                                // site vocabulary with the same name. That match is
                                                // registered, so later runs resolve it by id.
                                                if (Validator.isNull(assetVocabulary)) {                                                             
                                                             // try by name
                                                             assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(groupId, name);
                                                             if (Validator.isNotNull(assetVocabulary)) {
                                                                          // register entry
                                                                          RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(vocabularyId), String.valueOf(assetVocabulary.getVocabularyId()), assetVocabulary.getVocabularyId(), AssetVocabulary.class.getName(), serviceContext);
                                                             }
                                                }
                                                
                                                if (Validator.isNull(assetVocabulary)) {
                                                             // permissions
                                                             serviceContext.setAddGuestPermissions(true);
                                                             
                                                             // add
                                                             _log.debug("Importando vocabulario [NEW]: {name: " + name + "}");
                                                             // New vocabularies are created in the site, with the
                                                             // guest-permission flag set on the shared
                                                             // ServiceContext.
                                                             assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, groupId, name, titleMap, descriptionMap, settings, serviceContext);
                                                             
                                                             // register entry
                                                             UnicodeProperties typeSettings = new UnicodeProperties();
                                                             typeSettings.setProperty("uuid", uuid);
                                                             // The registry entry pairs the backup vocabulary id
                                                             // with the new one and stores the backup uuid.
                                                             RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(vocabularyId), String.valueOf(assetVocabulary.getVocabularyId()), assetVocabulary.getVocabularyId(), AssetVocabulary.class.getName(), typeSettings.toString(), serviceContext);
                                                }
                                                else {
                                                             // An existing vocabulary is still added to the map
                                                             // below.
                                                             _log.debug("Importando vocabulario [-]: {name: " + name + "}");
                                                }

                                                // map 
                                                vocabulariesImportMap.put(vocabularyId, assetVocabulary.getVocabularyId());
                                   }
                                   catch (PortalException e) {
                                                // A failed vocabulary is recorded by name, and its
                                                // categories keep the backup vocabulary id.
                                                String message = "{name: " + name + "}";
                                                ImportError importError = new ImportError(ImportError.ERROR, AssetVocabulary.class.getName(), message, e.getMessage());
                                                ImportsUtil.importErrors.add(importError);
                                                _log.error(importError);
                                   }
                     }
           }

           // ##############################################################################################

           public static void importTemplate(long groupId, long parentGroupId, long companyGroupId, long userId, String languageId, JSONObject templateObj, Map<String, Long> structuresImportMap, Map<String, Long> templatesImportMap, boolean manageStructuresTemplatesInParent,  
                        long classNameId, long resourceClassNameId, int count, int total, String templateLanguage, String adaptedScript, boolean updateTemplates, ServiceContext serviceContext) {

                     // permissions
                     serviceContext.setAddGroupPermissions(true);
                     // Both group and guest permission flags are turned on for the shared
                     // ServiceContext and stay on for later calls.
                     serviceContext.setAddGuestPermissions(true);
                     
                     // template
                     String uuid = templateObj.getString("uuid");
                     String templateId = templateObj.getString("templateId");
                     String structureId = templateObj.getString("structureId");
                     String name = templateObj.getString("name");
                     String description = templateObj.getString("description");
                     String langType = templateObj.getString("langType");
                     // xsl is the backup template script; it is converted by
                     // DDMTemplateUtil.buildXSL only when no adapted script is given.
                     String xsl = templateObj.getString("xsl");

                     // groupIds
                     long[] groupIds = new long[] { groupId, parentGroupId, companyGroupId };
                     
                     // reset 
                     DDMTemplate ddmTemplate = null;
                     
                     // localization
                     Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
                     // Name and description are parsed as localized strings; the default-locale
                     // name is used in log and error messages.
                     Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

                     // vars
                     long classPK = 0;
                     
                     // structure
                     DDMStructure ddmStructure = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, structureId, DDMStructure.class.getName());
                     // The structure is looked up by registry old id, then by the structureIds
                     // type setting; both searches use the site, parent and company groups.
                     if (Validator.isNull(ddmStructure)) {
                                   ddmStructure = RegistryEntryUtil.getEntityByTypeSettingKeyArray(groupIds, "structureIds", structureId, DDMStructure.class.getName());
                     }

                     if (Validator.isNotNull(ddmStructure)) {
                                   // classPK stays 0 when no structure is found, and the template
                                   // is then created with classPK 0.
                                   classPK = ddmStructure.getStructureId();
                     }

                     // New templates are display templates with an empty mode; the language starts
                     // as the backup langType.
                     String type = "display";
                     String mode = "";
                     String language = langType;
                     
                     try {
                                   // The backup id is kept for the registry type settings before
                                   // parent mode may replace it.
                                   String oldTemplateId = templateId;

                                   // custom
                                   groupId = manageStructuresTemplatesInParent ? parentGroupId : groupId;
                                   // In parent mode the template is created in the parent site and
                                   // registered under its structure's new id, which importArticle
                                   // mirrors when it looks up templates. The registry search below
                                   // still uses the group ids gathered before groupId changed.
                                   templateId = (manageStructuresTemplatesInParent && Validator.isNotNull(ddmStructure)) ? String.valueOf(ddmStructure.getStructureId()) : templateId;

                                   // structure maps for the XSL script
                                   List<DDMStructureMap> ddmStructureMaps = (ImportsUtil.ddmStructuresMap.containsKey(String.valueOf(structureId))) ? ImportsUtil.ddmStructuresMap.get(String.valueOf(structureId)) : null;

                                   // template
                                   ddmTemplate = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(templateId), DDMTemplate.class.getName());
                                   
                                   // Existence is decided by the registry entry for templateId
                                   // across site, parent and company groups.
                                   if (Validator.isNull(ddmTemplate)) {
                                                // An adapted script from the preferences takes
                                                // precedence. Otherwise the backup XSL is converted
                                                // using the structure maps that
                                                // ImportsUtil.ddmStructuresMap holds under this
                                                // structure's backup id, or null when it holds none.
                                                String script = Validator.isNotNull(adaptedScript) ? adaptedScript : DDMTemplateUtil.buildXSL(xsl, ddmStructureMaps);

                                                // language
                                                language = (Validator.isNotNull(adaptedScript) && Validator.isNotNull(templateLanguage)) ? templateLanguage : language;

                                                // add
                                                _log.debug("Importando plantilla [NEW]: {name: " + nameMap.get(LocaleUtil.getDefault()) + "} (" + ++count + " de " + total + ")");
                                                // The owning class is DDMStructure with classPK as
                                                // the structure id, and the resource class is
                                                // JournalArticle.
                                                ddmTemplate = DDMTemplateLocalServiceUtil.addTemplate(userId, groupId, classNameId, classPK, resourceClassNameId, nameMap, descriptionMap, type, mode, language, script, serviceContext);

                                                // register entry
                                                UnicodeProperties typeSettings = new UnicodeProperties();
                                                // The type settings record the uuid, the backup
                                                // template and structure ids, and the stored
                                                // template name.
                                                typeSettings.setProperty("uuid", uuid);
                                                typeSettings.setProperty("templateId", String.valueOf(oldTemplateId));
                                                typeSettings.setProperty("structureId", String.valueOf(structureId));
                                                typeSettings.setProperty("name", ddmTemplate.getName());
                                                // The registry key is templateId, which is the
                                                // structure's new id in parent mode.
                                                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(templateId), String.valueOf(ddmTemplate.getTemplateId()), ddmTemplate.getTemplateId(), DDMTemplate.class.getName(), typeSettings.toString(), serviceContext);
                                   }
                                   else {
                                                // The trace output shows whether an adapted script
                                                // exists and the stored dates before any update.
                                                _log.trace("adaptedScript: " + Validator.isNotNull(adaptedScript) + ", createDate: " + ddmTemplate.getCreateDate() + ", modifiedDate: " + ddmTemplate.getModifiedDate());

                                                // An existing template changes only when an adapted
                                                // script exists and updateTemplates is on; its
                                                // language changes only when templateLanguage is
                                                // non-empty.
                                                if (Validator.isNotNull(adaptedScript) && updateTemplates) {
                                                             _log.trace("{updateTemplates: " + updateTemplates + ", templateLanguage: " + templateLanguage + " language: " + language + "}");
                                                             // set
                                                             ddmTemplate.setScript(adaptedScript);
                                                             
                                                             if (Validator.isNotNull(templateLanguage)) {
                                                                          ddmTemplate.setLanguage(templateLanguage);
                                                             }
                                                             
                                                             // update dates
                                                             Date now = new Date();
                                                             // Create and modified dates are both set to the same
                                                             // current time before updateDDMTemplate saves the
                                                             // entity.
                                                             ddmTemplate.setCreateDate(now);
                                                             ddmTemplate.setModifiedDate(now);
                                                             
                                                             // update
                                                             DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);

                                                             // The update counts toward progress like a new
                                                             // template.
                                                             _log.debug("Importando plantilla [UPDATE]: {name: " + nameMap.get(LocaleUtil.getDefault()) + "} (" + ++count + " de " + total + ")");
                                                }
                                                else {
                                                             _log.debug("Importando plantilla [-]: {name: " + nameMap.get(LocaleUtil.getDefault()) + "} (" + ++count + " de " + total + ")");
                                                }
                                   }

                                   // map template
                                   templatesImportMap.put(templateId, ddmTemplate.getTemplateId());

                      } catch (PortalException e) {
                                   // A failed template gets no entry in templatesImportMap; the
                                   // error carries the default-locale name and the exception
                                   // message.
                                   String message = "{name" + nameMap.get(LocaleUtil.getDefault()) + "}";
                                   ImportError importError = new ImportError(ImportError.ERROR, DDMTemplate.class.getName(), message, e.getMessage());
                                   ImportsUtil.importErrors.add(importError);
                                   _log.error(importError);
                      }
           }
           
           // ##############################################################################################
           
           public static void importStructure(long groupId, long parentGroupId, long companyGroupId, long userId, String languageId, JSONObject structureObj, Map<String, Long> structuresImportMap, long classNameId, Map<String, String> checkStructure,
                        boolean updateStructures, boolean manageStructuresTemplatesInParent, boolean assignStructureIdFromName, ResourceBundle resourceBundle, int count, int total, ServiceContext serviceContext) {

                     // permissions
                     serviceContext.setAddGroupPermissions(true);
                     // Both group and guest permission flags are turned on for the shared
                     // ServiceContext and stay on for later calls.
                     serviceContext.setAddGuestPermissions(true);
                     
                     // structure
                     String id = structureObj.getString("id");
                     String uuid = structureObj.getString("uuid");
                     String structureId = structureObj.getString("structureId");
                     String name = structureObj.getString("name");
                     String description = structureObj.getString("description");
                     // xsd is the backup structure definition. It is converted by
                     // XMLUtil.convertXSD with the import language, the checkStructure map and the
                     // resource bundle, then parsed into a DDMForm.
                     String xsd = structureObj.getString("xsd");

                     // default locale
                     Locale locale = LocaleUtil.getDefault();
                     
                     // groupIds
                     long[] groupIds = new long[] { groupId, parentGroupId, companyGroupId };
                     
                     // reset
                     DDMStructure ddmStructure = null;
                     
                     // localization
                     Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
                     // The default-locale name is used in log messages and, with
                     // assignStructureIdFromName, as the registry key.
                     Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

                     // parent structure 
                     String parentStructureKey = "";
                     long parentStructureId = 0; 

                     // New structures use the default type, JSON storage and an empty structure
                     // key.
                     int type = DDMStructureConstants.TYPE_DEFAULT;
                     String storageType = StorageType.JSON.toString();
                     String structureKey = "";
                     
                     // A DocumentException from the XSD conversion or parsing, or a
                     // PortalException, is recorded as an ImportError for this structure.
                     try {
                                   // custom 
                                   groupId = manageStructuresTemplatesInParent ? parentGroupId : groupId;
                                   // The backup id is kept so it can be listed in structureIds
                                   // even when the registry key becomes the name.
                                   String oldStructureId = structureId;
                                   // For example, with the flag on, backup structure 301 named
                                   // "News" is registered under "News". A later backup structure
                                   // 305 also named "News" finds that entry, and "305" is appended
                                   // to its structureIds.
                                   structureId = assignStructureIdFromName ? nameMap.get(locale) : structureId;
                                   
                                   // xsd
                                   xsd = XMLUtil.convertXSD(xsd, languageId, checkStructure, resourceBundle);

                                   DDMFormXSDDeserializerImpl ddmFormXSDDeserializer = new DDMFormXSDDeserializerImpl();
                                   // The converted XSD is parsed into a DDMForm by
                                   // DDMFormXSDDeserializerImpl, and the default layout is derived
                                   // from that form.
                                   DDMForm ddmForm = ddmFormXSDDeserializer.deserialize(xsd);
                                   DDMFormLayout ddmFormLayout = DDMUtil.getDefaultDDMFormLayout(ddmForm);

                                   // structure
                                   ddmStructure = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(structureId), DDMStructure.class.getName());
                                   
                                   // Existence is decided by the registry entry for structureId
                                   // across site, parent and company groups.
                                   if (Validator.isNull(ddmStructure)) {
                                                _log.debug("Importando estructura [NEW]: {name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "} (" + ++count + " de " + total + ")");
                                                // add
                                                ddmStructure = DDMStructureLocalServiceUtil.addStructure(userId, groupId, parentStructureKey, classNameId, structureKey, nameMap, descriptionMap, ddmForm, ddmFormLayout, storageType, type, serviceContext);

                                                // register entry
                                                UnicodeProperties typeSettings = new UnicodeProperties();
                                                typeSettings.setProperty("id", id);
                                                typeSettings.setProperty("uuid", uuid);
                                                typeSettings.setProperty("structureId", structureId);
                                                typeSettings.setProperty("structureIds", oldStructureId);
                                                typeSettings.setProperty("name", ddmStructure.getName());
                                                // The registry entry is keyed by structureId. Its
                                                // type settings hold the backup id, uuid,
                                                // structureId, a structureIds list that starts with
                                                // the backup id, and the stored name.
                                                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(structureId), String.valueOf(ddmStructure.getStructureId()), ddmStructure.getStructureId(), DDMStructure.class.getName(), typeSettings.toString(), serviceContext);
                                   }
                                   // exist
                                   else {
                                                // With updateStructures, the existing structure's
                                                // form and layout are replaced by the converted
                                                // backup; otherwise the structure stays unchanged.
                                                if (updateStructures) {
                                                             _log.debug("Importando estructura [UPDATE]: {name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "} (" + ++count + " de " + total + ")");
                                                             DDMStructureLocalServiceUtil.updateStructure(userId, ddmStructure.getStructureId(), ddmForm, ddmFormLayout, serviceContext);
                                                }
                                                else {
                                                             _log.debug("Importando estructura [-]: {name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "} (" + ++count + " de " + total + ")");
                                                }
                                                
                                                // register entry structureId double
                                                RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, structureId, DDMStructure.class.getName());
                                                // The registry entry is read back by structureId in
                                                // groupId, which in parent mode is the parent site.
                                                // When it is found, the backup id is added to its
                                                // structureIds.
                                                if (Validator.isNotNull(registryEntry)) {
                                                             UnicodeProperties typeSettings = new UnicodeProperties();
                                                             typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());
                                                             
                                                             // append
                                                             String[] structureIds = StringUtil.split(typeSettings.get("structureIds"));
                                                             // The list only grows with ids it lacks, so "301"
                                                             // becomes "301,305" once and stays that way on
                                                             // re-import.
                                                             if (!ArrayUtil.contains(structureIds, oldStructureId)) {
                                                                          structureIds = ArrayUtil.append(structureIds, oldStructureId);
                                                                          typeSettings.put("structureIds", StringUtil.merge(structureIds));
                                                                          
                                                                          registryEntry.setRegistryEntryTypeSettings(typeSettings.toString());
                                                                          RegistryEntryLocalServiceUtil.updateRegistryEntry(registryEntry);
                                                             }
                                                }
                                   }

                                   // map structure
                                   if (Validator.isNotNull(ddmStructure)) {
                                                // structuresImportMap is keyed by structureId, which
                                                // is the name when assignStructureIdFromName is on.
                                                structuresImportMap.put(structureId, ddmStructure.getStructureId());
                                   }
                      } 
                      catch (DocumentException | PortalException e) {
                                   // A failed structure gets no map entry and no registry entry,
                                   // so its templates are created with classPK 0 and its articles
                                   // fail the structure lookup.
                                   String message = "{name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "}";
                                   ImportError importError = new ImportError(ImportError.ERROR, DDMStructure.class.getName(), message, e.getMessage());
                                   ImportsUtil.importErrors.add(importError);
                                   _log.error(importError);
                      }
           }
}
