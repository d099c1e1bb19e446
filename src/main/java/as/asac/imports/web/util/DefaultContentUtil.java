/*
 * Builds sample web content and pages for the site's journal structures, plus company-level ones
 * when the preferences ask for them. Each structure with at least one template gets one article,
 * created or updated by URL title, and a page under a configured parent page that shows the
 * article. Each template of that structure also gets a child page showing the same article
 * rendered with that template. Settings come from this portlet's preferences or the company
 * preferences, and a JSON file in the chosen backup folder supplies old preferences used to find
 * the pages that used each template. Errors for one structure are logged and the loop goes on to
 * the next.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.constants.JournalFolderConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

public class DefaultContentUtil {
	/**
	 * Info level marks the start, the end and each article or page handled, while trace level
	 * lists portlet names, template names and the layout ids found.
	 */
	private static Log _log = LogFactoryUtil.getLog(DefaultContentUtil.class);
	
	/**
	 * Genera los contenidos por defecto
	 */
	public static void generateDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		_log.info("START generateDefaultContents");
		
        // The theme display must be set on the request, because every id, the user and the locale
        // below are read from it.
        ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
        long companyId = themeDisplay.getCompanyId();
		
		long userId = themeDisplay.getUserId();
		
		// The scope group is where structures are read first and where every article and page is
		// created.
		long groupId = themeDisplay.getScopeGroupId();
		
		long companyGroupId = themeDisplay.getCompanyGroupId();
		
		Locale locale = themeDisplay.getLocale();
		
		Layout layout = LayoutLocalServiceUtil.fetchDefaultLayout(groupId, false);
		
		// Used only to restrict the structure queries to structures bound to JournalArticle.
		long journalClassNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName());
		
		// Backup folder
		String backupFolderName = HttpUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName"));
		
		// Preferences
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		
		// Only an explicit true keeps this portlet's own preferences; the default "false" replaces
		// them with the company-level portal preferences, so every key read below then comes from
		// there.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		
		String imageURL = portletPreferences.getValue("sampleImageURL", "");
        // A missing or blank value parses to 0.
        long parentlayoutPlid = GetterUtil.getLong(portletPreferences.getValue("sampleParentlayoutPlid", ""));
        String layoutTemplateId = portletPreferences.getValue("sampleLayoutTemplateId", "");
        boolean sampleGlobalStructures = GetterUtil.getBoolean(portletPreferences.getValue("sampleGlobalStructures", "false"));
        String importPath = portletPreferences.getValue("importPath", "");
        // The backup folder chosen in the request is appended to the configured import path, and
        // the preferences file name is appended to this later.
        String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;
        
        // Estructuras
        List<DDMStructure> ddmStructures = new ArrayList<DDMStructure>(DDMStructureLocalServiceUtil.getStructures(groupId, journalClassNameId));
		if (sampleGlobalStructures) {
			ddmStructures.addAll(DDMStructureLocalServiceUtil.getStructures(companyGroupId, journalClassNameId));
		}
        
        // One service context is shared by every addArticle and addLayout call, so each created
        // article and page gets group and guest permissions in the scope group.
        ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		
		// A single helper is reused for every structure; it receives the sample image URL and the
		// site's default public layout.
		DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil(imageURL, layout);
		
		Layout rootLayout = LayoutLocalServiceUtil.fetchLayout(parentlayoutPlid);
		
		// Without the parent page nothing is generated and only a log line is written.
		if (Validator.isNotNull(rootLayout)) {
			
			// parentLayoutId
			long rootLayoutId = rootLayout.getLayoutId();
			
			// The parent page's uuid becomes rootMenuItemId below, so the navigation menu on each
			// generated page starts from that parent.
			String layoutUuid = rootLayout.getUuid();
			
			// Portlets de cada pagina y sus preferencias
			Map<String,String> portlets = new LinkedHashMap<String,String>();
			
			// Insertion order matters: the LinkedHashMap keeps the menu portlet first, so
			// portletsList.get(0) fills column-1 and get(1) fills column-2.
			portlets.put("com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet_INSTANCE_YLwKh7PrNznp", "<portlet-preferences><preference><name>displayStyle</name><value>ddmTemplate_LIST-MENU-FTL</value></preference><preference><name>siteNavigationMenuId</name><value>0</value></preference><preference><name>displayDepth</name><value>0</value></preference><preference><name>rootMenuItemType</name><value>select</value></preference><preference><name>rootMenuItemId</name><value>"+layoutUuid+"</value></preference><preference><name>siteNavigationMenuType</name><value>-1</value></preference><preference><name>expandedLevels</name><value>auto</value></preference><preference><name>rootMenuItemLevel</name><value>0</value></preference><preference><name>displayStyleGroupId</name><value>"+groupId+"</value></preference></portlet-preferences>");
			// The bracketed tokens are placeholders that are replaced for each page before the
			// preferences are saved; the menu XML above is stored unchanged.
			portlets.put("com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_7xJGQvbdFLAC", "<portlet-preferences><preference><name>ddmTemplateKey</name><value>[ddmTemplateKey]</value></preference><preference><name>assetEntryId</name><value>[assetEntryId]</value></preference><preference><name>userToolAssetAddonEntryKeys</name><value></value></preference><preference><name>enableViewCountIncrement</name><value>false</value></preference><preference><name>groupId</name><value>[groupId]</value></preference><preference><name>articleId</name><value>[articleId]</value></preference><preference><name>contentMetadataAssetAddonEntryKeys</name><value></value></preference></portlet-preferences>");
			
			List<String> portletsList = ListUtil.fromCollection(portlets.keySet());
			
			//add portlet
			long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
			// Owner type layout with the default owner id stores the preferences per page, keyed
			// by the page's plid and the portlet instance id.
			int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
			
			long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
			
			// Starts as an empty object so the backup search still gets a JSON object when the
			// file can't be read or parsed.
			JSONObject jsonPreferences = JSONFactoryUtil.createJSONObject();
			
			try {
				String fileJson = backupPath + ImportsWebPortletKeys.IMPORT_PREFERENCES;
				// Both paths are made canonical, which resolves ".." segments, so the prefix check
				// compares real locations.
				File importFolder = new File(importPath + ImportsWebPortletKeys.SEPARATOR).getCanonicalFile();
				File preferencesFile = new File(fileJson).getCanonicalFile();
				// A backup folder name that leads outside the import folder is refused; the
				// exception lands in the catch and jsonPreferences stays empty.
				if (!preferencesFile.toPath().startsWith(importFolder.toPath())) {
					throw new IllegalArgumentException("Invalid backup folder: " + backupFolderName);
				}
				String jsonContent = new String(FileUtil.getBytes(preferencesFile));
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
				// Only the "preferences" object of the backup file is kept.
				jsonPreferences = jsonObject.getJSONObject("preferences");
			} catch (Exception e) {
				_log.error(e);
			}
        
			for (DDMStructure ddmStructure : ddmStructures) {
				
				// The structure's first template is the one the article is created with;
				// structures with no templates are skipped.
				DDMTemplate ddmStructureDefaultTemplate = Validator.isNotNull(ddmStructure.getTemplates()) && ddmStructure.getTemplates().size() > 0 ?
						ddmStructure.getTemplates().get(0) : null;
				
				if (Validator.isNull(ddmStructureDefaultTemplate)) {
					continue;
				}
				
				_log.info("Estructura: " + ddmStructure.getName(locale));
				
				// Prefijos
				String prefixStructureName = "Estructura :: ";
				String prefixTemplateName = "Plantilla :: ";
				
				// Determinamos el Prefijo de la entrada a partir del nombre de la estructura
				String prefix = "sample-" + FriendlyURLNormalizerUtil.normalize(ddmStructure.getName(locale));

				long folderId = JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID;
				Map<Locale, String> titleMap = new HashMap<Locale, String>();
				Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
				
				// The title is set only for the current user's locale, and the description map
				// stays empty.
				titleMap.put(locale, "Test "+ddmStructure.getName(locale));

				JournalArticle journalArticle = null;
		
				try {
					String content = journalContentUtil.getContent(ddmStructure, null);
					
					// Lookup by URL title makes the article step repeatable: a rerun updates the
					// existing article instead of adding a second one, while pages below are added
					// again on every run.
					journalArticle = JournalArticleLocalServiceUtil.fetchArticleByUrlTitle(groupId, prefix);
					
					if (Validator.isNull(journalArticle)) {
						
						journalArticle = JournalArticleLocalServiceUtil.addArticle(userId, groupId, folderId,
								titleMap, descriptionMap, content,
								ddmStructure.getStructureKey(), ddmStructureDefaultTemplate.getTemplateKey(), 
								serviceContext);
						
						// Both branches set the same description, small image and URL title, then
						// save the model directly with updateJournalArticle.
						journalArticle.setDescription(DefaultJournalContentUtil._journalSamplesToDDMTypes.get("textarea"));
						journalArticle.setSmallImage(true);
						journalArticle.setSmallImageURL(imageURL);
						// Forcing the URL title to the prefix is what lets fetchArticleByUrlTitle
						// find this article next time.
						journalArticle.setUrlTitle(prefix);
						
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			
						_log.info("Articulo ("+prefix+") creado");
					}
					else {
						journalArticle.setDescription(DefaultJournalContentUtil._journalSamplesToDDMTypes.get("textarea"));
						journalArticle.setSmallImage(true);
						journalArticle.setSmallImageURL(imageURL);
						journalArticle.setUrlTitle(prefix);
						
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
						
						_log.info("Articulo ("+prefix+") actualizado");
					}
					
					// Index entry
					Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
					// The article is reindexed after the direct model update so search sees the
					// new description and image.
					indexer.reindex(journalArticle);
					
					// Obtenemos el assetEntry
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(classNameId, journalArticle.getResourcePrimKey());
					
					long assetEntryId = assetEntry.getEntryId();

					// Utilizamos el prefijo del nombre de la estructura para el nombre de la pagina
					long parentLayoutId = rootLayoutId;
					
					boolean privateLayout = false;
					String name = prefixStructureName + ddmStructure.getName(locale);
					String title = prefixStructureName + ddmStructure.getName(locale);
					String description = "";
					String type = "portlet";
					boolean hidden = false;
					String friendlyURL = "";
					
					Layout ddmStructureLayout = LayoutLocalServiceUtil.addLayout(userId, groupId, privateLayout,
							parentLayoutId, name, title, description,
							type, hidden, friendlyURL, serviceContext);
					
					// Aqui asignamos las columnas
					UnicodeProperties typeSettingsProperties = ddmStructureLayout.getTypeSettingsProperties();
					
					// Column-1 gets the menu, column-2 the content display, and the layout
					// template id comes from the preferences.
					typeSettingsProperties.setProperty("column-1", portletsList.get(0));
					typeSettingsProperties.setProperty("column-2", portletsList.get(1));
					typeSettingsProperties.setProperty("layout-template-id", layoutTemplateId);
					
					ddmStructureLayout.setTypeSettingsProperties(typeSettingsProperties);
					// updateLayout persists the type settings string; the returned layout replaces
					// the local one so the plid and settings used below are current.
					ddmStructureLayout = LayoutLocalServiceUtil.updateLayout(groupId, ddmStructureLayout.getPrivateLayout(), ddmStructureLayout.getLayoutId(), typeSettingsProperties.toString());
					
					// Called after the columns are saved and before the preferences loop writes
					// each portlet's XML.
					LayoutUtil.buildPreferences(ddmStructureLayout);
					
					// Recorremos los portlets
					for(Iterator<Map.Entry<String, String>> entryIt = portlets.entrySet().iterator(); entryIt.hasNext(); ) {
					     Map.Entry<String,String> entry = entryIt.next();
					     
					     String portlet = entry.getKey();
					     
					     String xml = entry.getValue();
					     
					     long plid = ddmStructureLayout.getPlid();
					     
					     // The instance suffix is stripped so the comparison below matches the
					     // content portlet whatever its instance id.
					     String portleName = PortletUtil.getPortletName(portlet);
					     
					     _log.trace("portleName: "+portleName);
					     
					     // On the structure page the content portlet renders the article with the
					     // article's own template key.
					     if (Objects.equals(portleName, "com_liferay_journal_content_web_portlet_JournalContentPortlet")) {
						     xml = StringUtil.replace(xml, "[ddmTemplateKey]", journalArticle.getDDMTemplateKey());
						     xml = StringUtil.replace(xml, "[assetEntryId]", String.valueOf(assetEntryId));
						     xml = StringUtil.replace(xml, "[groupId]", String.valueOf(groupId));
						     xml = StringUtil.replace(xml, "[articleId]", journalArticle.getArticleId());
					     }
					     
					     // Existing preferences for this page and portlet are overwritten with the
					     // new XML; if none exist they are added with the portlet definition
					     // fetched by id.
					     com.liferay.portal.kernel.model.PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(ownerId, ownerType, plid, portlet);
					     
					     if (Validator.isNull(preferences)) {
					    	 Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portlet);
					    	 
					    	 preferences = PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portlet, portletObj, xml);
					     }
					     else {
					    	 preferences.setPreferences(xml);
					    	 
					    	 PortletPreferencesLocalServiceUtil.updatePortletPreferences(preferences);
					     }
					}
					
					_log.info("Pagina de estructura ("+name+") creada");
					
					// Ahora vamos por cada plantilla
					for (DDMTemplate ddmTemplate : ddmStructure.getTemplates()) {

						privateLayout = false;
						// Template pages are children of the structure page just created.
						parentLayoutId = ddmStructureLayout.getLayoutId();
						name = prefixTemplateName + ddmTemplate.getName(locale);
						title = prefixTemplateName + ddmTemplate.getName(locale);
						description = "";
						type = "portlet";
						hidden = false;
						friendlyURL = "";
						
						String ddmTemplateKey = ddmTemplate.getTemplateKey();
						
						// The registry maps the template's new id to its old id and stored
						// settings, which let the backup preferences be matched.
						RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(ddmTemplate.getTemplateId()), DDMTemplate.class.getName());
						
						String ddmTemplateId = "";
						String ddmTemplateUuid = "";
						
						// With no registry entry the old id and uuid stay empty strings and are
						// passed to the backup search as such.
						if (Validator.isNotNull(registryEntry)) {
							ddmTemplateId = registryEntry.getRegistryEntryOldId();
							
							UnicodeProperties unicodeProperties = new UnicodeProperties();
							unicodeProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());
							
							ddmTemplateUuid = unicodeProperties.get("uuid");
						}
						
						_log.trace("ddmTemplate: "+ddmTemplate.getName(locale));
						
						List<Layout> layoutsUseDDMtemplateKey = PortletPreferencesUtil.getLayoutsUseDDMtemplateKey(groupId, ddmTemplateKey);
						
						// The current pages using this template key are turned into an array of
						// layout ids via their "layoutId" property.
						String[] layoutIds = StringUtil.split(ListUtil.toString(layoutsUseDDMtemplateKey, "layoutId"));
								
						// Buscamos ahora en los backups
						layoutIds = ArrayUtil.append(layoutIds, PortletPreferencesUtil.getLayoutsUseDDMtemplateKeyBackup(groupId, ddmTemplateId, ddmTemplateUuid, jsonPreferences, themeDisplay));
						
						_log.trace("layoutIds: "+StringUtil.merge(layoutIds));
						
						Layout ddmTemplateLayout = LayoutLocalServiceUtil.addLayout(userId, groupId, privateLayout,
								parentLayoutId, name, title, description, type, hidden, friendlyURL, serviceContext);
						
						// Aqui asignamos las columnas
						UnicodeProperties ddmTemplateTypeSettingsProperties = ddmTemplateLayout.getTypeSettingsProperties();
						
						ddmTemplateTypeSettingsProperties.setProperty("column-1", portletsList.get(0));
						ddmTemplateTypeSettingsProperties.setProperty("column-2", portletsList.get(1));
						ddmTemplateTypeSettingsProperties.setProperty("layout-template-id", layoutTemplateId);
						
						// The merged id list is stored in the page settings under
						// "layouts-use-ddmtemplatekey" only when at least one id was found.
						if (Validator.isNotNull(layoutIds) && layoutIds.length > 0) {
							ddmTemplateTypeSettingsProperties.setProperty("layouts-use-ddmtemplatekey", StringUtil.merge(layoutIds));
						}
						
						ddmTemplateLayout.setTypeSettingsProperties(ddmTemplateTypeSettingsProperties);
						// The saved layout replaces the local one so its plid is used for the
						// preferences below.
						ddmTemplateLayout = LayoutLocalServiceUtil.updateLayout(groupId, ddmTemplateLayout.getPrivateLayout(), ddmTemplateLayout.getLayoutId(), ddmTemplateTypeSettingsProperties.toString());
						
						LayoutUtil.buildPreferences(ddmTemplateLayout);
						
						// Recorremos los portlets
						for(Iterator<Map.Entry<String, String>> entryIt = portlets.entrySet().iterator(); entryIt.hasNext(); ) {
						     Map.Entry<String,String> entry = entryIt.next();
						     
						     String portlet = entry.getKey();
						     
						     String xml = entry.getValue();
						     
						     long plid = ddmTemplateLayout.getPlid();
						     
						     String portleName = PortletUtil.getPortletName(portlet);
						     
						     _log.trace("portleName: "+portleName);
						     
						     if (Objects.equals(portleName, "com_liferay_journal_content_web_portlet_JournalContentPortlet")) {
							     // Here the template's own key is used, so each template page
							     // shows the same article rendered with a different template.
							     xml = StringUtil.replace(xml, "[ddmTemplateKey]", ddmTemplate.getTemplateKey());
							     xml = StringUtil.replace(xml, "[assetEntryId]", String.valueOf(assetEntryId));
							     xml = StringUtil.replace(xml, "[groupId]", String.valueOf(groupId));
							     xml = StringUtil.replace(xml, "[articleId]", journalArticle.getArticleId());
						     }
						     
						     // Same add-or-overwrite rule as on the structure page, but keyed by
						     // this template page's plid.
						     com.liferay.portal.kernel.model.PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(ownerId, ownerType, plid, portlet);
						     
						     if (Validator.isNull(preferences)) {
						    	 Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portlet);
						    	 
						    	 preferences = PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portlet, portletObj, xml);
						     }
						     else {
						    	 preferences.setPreferences(xml);
						    	 
						    	 PortletPreferencesLocalServiceUtil.updatePortletPreferences(preferences);
						     }
						}
						
						_log.info("Pagina de plantilla ("+name+") creada");
					}

				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		else {
			// The configured parent page id matched no page, so no article or page is created.
			_log.info("Parent Layout NOT Found");
		}
		_log.info("END generateDefaultContents");
	}
}
