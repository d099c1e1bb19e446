/*
 * Hidden Liferay MVC portlet whose action handlers load outside data into the current site and run
 * repair tools over content that is already imported. The imports cover journal articles from XML,
 * categories and calendar events from spreadsheets, pages from CSV, zipped multi-structure
 * spreadsheets, site backups and preference JSON. Many tools take an update flag: when it is false
 * they do the same lookups but only log. Handlers read group, user and locale from ThemeDisplay,
 * hand the heavy work to helper utilities and usually set a navigation render parameter for the
 * next tab. Registry entries, looked up by old id, new id or type-setting key plus class name,
 * translate source ids into imported entities. serveResource serves progress, an article export,
 * log files and preference dumps; progress reads static counters that the site-import actions
 * reset.
 */
package as.asac.imports.web.portlet;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.Backup;
import as.asac.imports.web.util.CalendarBookingUtil;
import as.asac.imports.web.util.CalendarUtil;
import as.asac.imports.web.util.DDMStructureUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.DefaultContentUtil;
import as.asac.imports.web.util.ExpandoUtil;
import as.asac.imports.web.util.GroupUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JournalContentUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.LayoutUtil;
import as.asac.imports.web.util.PortletPreferencesUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.RoleUtil;
import as.asac.imports.web.util.SiteUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.UsersUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.files.FileUtil;
import as.asac.imports.web.util.imports.ImportContentUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLinkConstants;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.GroupConstants;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutConstants;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.OrganizationConstants;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ReadOnlyException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ValidatorException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

// @formatter:off
@Component(
		immediate = true,
		property = {
				"com.liferay.portlet.add-default-resource=true",
				"com.liferay.portlet.display-category=category.hidden",
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.instanceable=false",
				"com.liferay.portlet.preferences-owned-by-group=true",
				"com.liferay.portlet.preferences-unique-per-layout=false",
				"javax.portlet.display-name=ImportsWeb",
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=/view.jsp",
				"javax.portlet.init-param.config-template=/config.jsp",
				"javax.portlet.name=importsweb",
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user"
		},
		service = Portlet.class
)
// @formatter:on
public class ImportsWebPortlet extends MVCPortlet {

	// Runs before the MVC dispatch to the JSP. It publishes the injected registry entry service so
	// the views can query registry entries without their own service reference.
	@Override
	public void render(RenderRequest request, RenderResponse response) throws IOException, PortletException {
		// Without this attribute, views that read registryEntryLocalService from the request would
		// get null.
		request.setAttribute("registryEntryLocalService", getRegistryEntryLocalService());
		super.render(request, response);
	}

	// Shortens category names in one vocabulary. Each category whose name contains the delimiter
	// keeps only the text before its first occurrence. With update false, the new name is worked
	// out and logged but nothing is saved, so the run is a dry run.
	@ProcessAction(name = "updateAssetCategoryNames")
	public void updateAssetCategoryNames(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("updateAssetCategoryNames");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();

		long vocabularyId = ParamUtil.getLong(actionRequest, "vocabularyId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {
			_log.debug("vocabularyId: " + vocabularyId);
			_log.debug("update: " + update);
		}

		List<AssetCategory> assetCategories = new ArrayList<AssetCategory>();

		// Validator.isNotNull on a long is true only for non-zero values. A missing vocabularyId
		// reads as 0, leaves the list empty, and the action only returns to the tools tab.
		if (Validator.isNotNull(vocabularyId)) {
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			assetCategories = assetVocabulary.getCategories();
		}

		String delimiter = "&&&";

		for (AssetCategory assetCategory : assetCategories) {
			String name = assetCategory.getName();

			// Categories without the delimiter are neither changed nor logged.
			if (!StringUtils.contains(name, delimiter)) {
				continue;
			}

			// extractFirst keeps the text before the first delimiter: 'Beach&&&1234' becomes
			// 'Beach', and 'A&&&B&&&C' becomes 'A'.
			name = StringUtil.extractFirst(name, delimiter);

			// In dry-run mode the category object is never renamed, so the log line shows the old
			// name; in update mode it shows the new one.
			if (update) {
				assetCategory.setName(name);
				AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
				_log.info("assetCategory [UPDATE] {name: " + assetCategory.getName() + "}");
			} else {
				_log.info("assetCategory [-] {name: " + assetCategory.getName() + "}");
			}

		}

		// Sends the user back to the tools tab whether or not anything changed.
		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Imports articles from an uploaded XML file. Each article element carries ArticleId, Title,
	// Description, Image and UrlTitle attributes, with the structure's field XML as children; this
	// is the shape the exportJournalContents resource writes. Registry placeholders in the
	// description, the image and the field XML are resolved for the scope group, and the parts go
	// to ToolsUtil.landingImportArticle together with the chosen structure id.
	@ProcessAction(name = "importJournalContents")
	public void importJournalContents(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importJournalContents");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		File uploadFile = uploadRequest.getFile("file");
		long structureId = ParamUtil.getLong(actionRequest, "structureId");

		_log.trace("uploadFile: " + (Validator.isNotNull(uploadFile) ? uploadFile.length() : 0) + " bytes");
		_log.trace("structureId: " + structureId);

		// With no file, or with structureId 0, the method returns at once and sets no render
		// parameter.
		if (!Validator.isNotNull(uploadFile) || !Validator.isNotNull(structureId)) {
			return;
		}

		try {
			// One ServiceContext is built from the request and shared by every article in the
			// file.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
			Document document = SAXReaderUtil.read(uploadFile);
			Element rootElement = document.getRootElement();

			// The XPath //article matches article elements at any depth, not only direct children
			// of the root.
			List<Node> nodes = rootElement.selectNodes("//article");

			for (Node node : nodes) {
				// A fresh map for each article keeps one article's placeholder resolutions out of
				// the next.
				Map<String, String> replaces = new HashMap<>();

				Element element = (Element) node;

				Attribute attrUrlTitle = element.attribute("UrlTitle");
				// The attribute nodes are kept so they can be removed later. Their values are
				// HTML-unescaped, which undoes the escapeAttribute applied on export.
				String urlTitle = StringEscapeUtils.unescapeHtml(element.attributeValue("UrlTitle"));

				Attribute attrArticleId = element.attribute("ArticleId");
				String articleId = StringEscapeUtils.unescapeHtml(element.attributeValue("ArticleId"));

				Attribute attrTitle = element.attribute("Title");
				String title = StringEscapeUtils.unescapeHtml(element.attributeValue("Title"));

				Attribute attrDescription = element.attribute("Description");
				String description = StringEscapeUtils.unescapeHtml(element.attributeValue("Description"));

				if (Validator.isNotNull(description)) {
					// substringsBetween returns every path found between '[registryEntry:' and
					// ']', or null when there is none. Each resolved path replaces its own
					// placeholder in place, so 'See [registryEntry:/docs/a.pdf]' becomes 'See '
					// followed by the resolved value. A path that resolves to an empty value keeps
					// its placeholder text.
					String[] paths = StringUtils.substringsBetween(description, "[registryEntry:", "]");

					if (Validator.isNotNull(paths)) {
						for (String path : paths) {
							_log.trace("path: " + path);

							String value = ToolsUtil.landingImportFilePath(groupId, path);
							if (Validator.isNotNull(value)) {
								_log.trace("value: " + value);
								description = StringUtil.replace(description, "[registryEntry:" + path + "]", value);
							}
						}
					}
				}

				Attribute attrImage = element.attribute("Image");
				String image = StringEscapeUtils.unescapeHtml(element.attributeValue("Image"));
				if (Validator.isNotNull(image)) {
					// Only the first placeholder in Image is used, and the whole attribute becomes
					// its resolved value, so any text around the placeholder is dropped.
					String path = StringUtils.substringBetween(image, "[registryEntry:", "]");
					image = ToolsUtil.landingImportFilePath(groupId, path);
				}

				// Removing the five metadata attributes leaves an element whose XML holds only
				// field content, so the metadata is not stored inside the article content.
				element.remove(attrUrlTitle);
				element.remove(attrArticleId);
				element.remove(attrTitle);
				element.remove(attrDescription);
				element.remove(attrImage);

				// Journal content XML uses a root element named root. Renaming the article element
				// makes asXML produce content in that shape, which reverses the rename done on
				// export.
				element.setName("root");

				String xmlContent = element.asXML();

				if (_log.isTraceEnabled()) {
					_log.trace("articleId: " + articleId);
					_log.trace("title: " + title);
					_log.trace("description: " + description);
					_log.trace("image: " + image);
					_log.trace("xmlContent: " + xmlContent);
				}

				// Replace [registryEntry:...] placeholders

				String[] paths = StringUtils.substringsBetween(xmlContent, "[registryEntry:", "]");

				// All placeholder paths are collected from the XML before any replacement is made,
				// so a resolved value that itself contains '[registryEntry:' is never scanned
				// again. With no placeholders the content passes through unchanged and only a
				// debug line is written.
				if (Validator.isNotNull(paths)) {
					for (String path : paths) {
						_log.trace("path: " + path);

						String value = ToolsUtil.landingImportFilePath(groupId, path);

						if (Validator.isNotNull(value)) {
							_log.trace("value: " + value);
							replaces.put("[registryEntry:" + path + "]", value);
						}
					}
				} else {
					_log.debug("Importando Landing JournalArticle [NO CHANGES]: {urlTitle: " + urlTitle + "}");
				}

				if (!replaces.isEmpty()) {
					for (Map.Entry<String, String> entry : replaces.entrySet()) {
						String path = entry.getKey();
						String newPath = entry.getValue();

						// StringUtil.replace swaps every occurrence, so a placeholder used several
						// times is resolved everywhere in the content.
						xmlContent = StringUtil.replace(xmlContent, path, newPath);
					}
				}

				// Parsing the replaced text again means a replacement that breaks the XML raises
				// DocumentException. The catch sits outside the loop, so that stops the import for
				// every article after it.
				Document doc = SAXReaderUtil.read(xmlContent);

				String content = doc.getRootElement().asXML();
				_log.trace("content: " + content);

				// Title, URL title, description and image travel apart from the field XML. The
				// time zone and locale are the current user's, taken from ThemeDisplay.
				ToolsUtil.landingImportArticle(groupId, userId, articleId, title, urlTitle, description, image, content, structureId, timeZone, locale, serviceContext);
			}
		} catch (DocumentException e1) {
			_log.error(e1);
		} catch (PortalException e1) {
			_log.error(e1);
		}
	}

	// Passes cleanup of duplicate registry entries for one class name in the scope group to
	// RegistryEntryUtil, with update as given. A blank className means the action only logs its
	// start and end.
	@ProcessAction(name = "deleteDuplicateRecordsClassNameAndAssetsGroupId")
	public void deleteDuplicateRecordsClassNameAndAssetsGroupId(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("deleteDuplicateRecordsClassNameAndAssetsGroupId START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (Validator.isNotNull(className)) {
			RegistryEntryUtil.deleteDuplicateRegisters(groupId, className, update);
		}

		_log.info("deleteDuplicateRecordsClassNameAndAssetsGroupId END");
	}

	// Removes journal content portlets that show any configured article id from the site's public
	// pages. A first pass collects, per page plid, the portlet ids whose articleId preference is
	// on the delete list, skipping pages whose layoutStyle is excluded. A second pass deletes
	// those portlets' preferences and strips them from the page's column settings. With update
	// false both passes run and log, but nothing is deleted or saved.
	@ProcessAction(name = "deleteJournalContentsByArticleIds")
	public void deleteJournalContentsByArticleIds(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("deleteJournalContentsByArticleIds START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String key = "layoutStyle";

		// Journal content portlets are instanceable, so their ids begin with this name followed by
		// an instance suffix. Matching by prefix catches every instance on a page.
		String prefixJournalContent = "com_liferay_journal_content_web_portlet_JournalContentPortlet";
		// Per-page portlet preferences are addressed with the default owner id and the layout
		// owner type. The same pair is used for reading and for deleting.
		long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
		// Keyed by page plid, holding every matching portlet id found on that page.
		Map<Long, String[]> map = new HashMap<>();

		String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		long pre = System.currentTimeMillis();

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// When scopePreferences is false, the lists below come from company-wide portal
		// preferences, so one configuration serves every site.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		_log.debug("scopePreferences: " + scopePreferences);

		// Scope Preferences Disabled
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		// noUpdateLayoutsByLayoutStyles lists layoutStyle values whose pages are skipped.
		// ImportsUtil builds the article ids to remove from the configured index list and the same
		// preferences.
		String[] noUpdateLayoutsByLayoutStyles = StringUtil.split(portletPreferences.getValue("noUpdateLayoutsByLayoutStyles", StringPool.BLANK));
		String[] visorJournalContentDeleteByArticleIdsConfigIndexes = StringUtil.split(portletPreferences.getValue("visorJournalContentDeleteByArticleIdsConfigIndexes", StringPool.BLANK));
		String[] visorJournalContentDeleteArticleIds = ImportsUtil.getVisorJournalContentDeleteArticleIds(visorJournalContentDeleteByArticleIdsConfigIndexes, portletPreferences);

		List<Layout> layouts = new ArrayList<Layout>();

		// A friendlyURL limits the run to that single public page; an unknown URL leaves the list
		// empty and nothing changes. Without a friendlyURL, every public page of the scope group
		// is scanned. Private pages are not read on either path.
		if (Validator.isNotNull(friendlyURL)) {
			Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(scopeGroupId, false, friendlyURL);
			if (Validator.isNotNull(layout)) {
				layouts.add(layout);
			}
		} else {
			layouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, false);
		}

		_log.debug("update: " + update);
		_log.debug("friendlyURL: " + friendlyURL);
		_log.debug("noUpdateLayoutsByLayoutStyles: " + StringUtil.merge(noUpdateLayoutsByLayoutStyles));
		_log.debug("visorJournalContentDeleteByArticleIdsConfigIndexes: " + StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
		_log.debug("visorJournalContentDeleteArticleIds: " + StringUtil.merge(visorJournalContentDeleteArticleIds));

		_log.trace("Read layouts");

		for (Layout layout : layouts) {
			long plid = layout.getPlid();

			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

			String layoutStyle = StringPool.BLANK;
			boolean layoutStyleCondition = true;

			// A page with no layoutStyle type setting keeps a blank style.
			if (typeSettingsProperties.containsKey(key)) {
				layoutStyle = typeSettingsProperties.get(key);
			}

			// Only a non-blank style that is on the exclusion list skips a page; pages with no
			// style are always processed.
			if (Validator.isNotNull(layoutStyle)) {
				if (ArrayUtil.contains(noUpdateLayoutsByLayoutStyles, layoutStyle)) {
					layoutStyleCondition = false;
				}
			}

			_log.trace("layout: {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutStyle: " + layoutStyle + ", layoutStyleCondition: " + layoutStyleCondition + "}");

			if (layoutStyleCondition) {
				// Each preference row of the page names one portlet placed on it, so the portlets
				// are found without parsing the column settings.
				List<com.liferay.portal.kernel.model.PortletPreferences> layoutPortletPreferences = PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(plid);

				for (com.liferay.portal.kernel.model.PortletPreferences layoutPortletPreference : layoutPortletPreferences) {
					String portletId = layoutPortletPreference.getPortletId();

					_log.trace("portletId: " + portletId);

					if (StringUtil.startsWith(portletId, prefixJournalContent)) {

						_log.trace("startsWith prefixJournalContent");
						_log.trace("preferences {companyId: " + companyId + ", ownerId: " + ownerId + ",ownerType: " + ownerType + ", plid: " + plid + ",portletId: " + portletId);

						// A null result means the portlet has no stored preferences on this page,
						// and such portlets are left in place.
						PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);

						if (Validator.isNotNull(preferences)) {
							_log.trace("preferences is NOT NULL");

							String articleId = preferences.getValue("articleId", StringPool.BLANK);

							_log.trace("articleId: " + articleId);

							// A blank articleId never matches, so journal content portlets with no
							// article configured stay on the page.
							if (Validator.isNotNull(articleId) && ArrayUtil.contains(visorJournalContentDeleteArticleIds, articleId)) {
								_log.trace("articleId success: ");

								// ArrayUtil.append returns a new array, which is why the grown
								// array is put back into the map. For example, plid 501 holding
								// [p1] becomes [p1, p2].
								if (map.containsKey(plid)) {
									String[] portletIds = map.get(plid);

									portletIds = ArrayUtil.append(portletIds, portletId);

									map.put(plid, portletIds);
								} else {
									String[] portletIds = { portletId };
									map.put(plid, portletIds);
								}

								_log.trace("addPage");

							} else {
								_log.trace("articleId NOT success: ");
							}
						} else {
							_log.trace("preferences is NULL");
						}
					}
				}
			}
		}

		_log.debug("Borrando portlets de paginas:");

		// Each page is fetched again by plid, and a page that no longer exists is skipped.
		for (Map.Entry<Long, String[]> entry : map.entrySet()) {
			long plid = entry.getKey();
			String[] portletIds = entry.getValue();

			Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

			if (Validator.isNotNull(layout)) {

				_log.debug("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + "}");
				_log.trace("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + ", portletIds: " + StringUtil.merge(portletIds) + "}");

				try {
					UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

					// Every collected portlet is handled in turn, all against the same
					// type-settings object.
					for (String portletId : portletIds) {
						if (update) {
							try {
								// Each deletion has its own try block, so one failing portlet does
								// not stop the rest of the page.
								PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType, plid, portletId);
							} catch (Exception e) {
								_log.error(e);
							}
						}

						// Every type setting whose key starts with 'column' is a comma list of
						// portlet ids. Removing the id and merging back turns column-1 'a,b,c'
						// into 'a,c'. This edit also runs in dry-run mode, but only the
						// updateLayout call below writes it.
						for (Map.Entry<String, String> typeSettingEntry : typeSettingsProperties.entrySet()) {
							String name = typeSettingEntry.getKey();
							if (StringUtil.startsWith(name, "column")) {
								String[] portlets = StringUtil.split(typeSettingEntry.getValue());
								portlets = ArrayUtil.remove(portlets, portletId);
								typeSettingsProperties.put(name, StringUtil.merge(portlets));
							}
						}
					}

					// One updateLayout per page saves all column edits together, after every
					// portlet on that page has been stripped.
					if (update) {
						LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), typeSettingsProperties.toString());
					}
				} catch (PortalException e) {
					_log.error(e);
				}
			}
		}

		_log.info("deleteJournalContentsByArticleIds END");

		// The elapsed milliseconds are split into hours, leftover minutes and leftover seconds.
		// For example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 min and 3725 - 3720 = 5 sec, logged
		// as '01 hour, 02 min, 05 sec'.
		long pos = System.currentTimeMillis();
		long time = pos - pre;
		String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Deletes one registry entry chosen in the records view. It then sends the search text and
	// class name back as render parameters, so the records tab shows the same filtered list.
	@ProcessAction(name = "deleteRegistryEntry")
	public void deleteRegistryEntry(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("deleteRegistryEntry START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		long registryEntryId = ParamUtil.getLong(actionRequest, "registryEntryId");
		String text = ParamUtil.getString(actionRequest, "text");
		String className = ParamUtil.getString(actionRequest, "className");

		_log.debug("registryEntryId: " + registryEntryId);
		_log.debug("text: " + text);
		_log.debug("className: " + className);

		// The true argument goes to RegistryEntryUtil.deleteRegister unchanged. No update flag is
		// read here, so this action has no dry-run mode.
		RegistryEntryUtil.deleteRegister(registryEntryId, true);

		actionResponse.setRenderParameter("text", text);
		actionResponse.setRenderParameter("className", className);
		actionResponse.setRenderParameter("navigation", "records");

		_log.info("deleteRegistryEntry END");
	}

	// Passes the friendly URL and the update flag to LayoutUtil.convertLayoutsToLayoutDetail, then
	// logs the elapsed time in the same format as deleteJournalContentsByArticleIds.
	@ProcessAction(name = "configureLayoutsDetails")
	public void configureLayoutsDetails(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("configureLayoutsDetails START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("update: " + update);
		_log.debug("friendlyURL: " + friendlyURL);

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Company preferences are always passed as well. The helper receives both the chosen
		// settings and the company-wide ones, even when scopePreferences is on.
		PortletPreferences companyPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		// Scope Preferences Disabled
		if (!scopePreferences) {
			portletPreferences = companyPreferences;
		}

		long pre = System.currentTimeMillis();

		LayoutUtil.convertLayoutsToLayoutDetail(companyId, scopeGroupId, friendlyURL, update, portletPreferences, companyPreferences);

		_log.info("configureLayoutsDetails END");

		long pos = System.currentTimeMillis();
		long time = pos - pre;
		String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Finds journal articles in the scope group whose content contains '/image/image_gallery' and
	// rewrites their paths through ToolsUtil.updatePathFilesCleanLiferayImport. The rewritten
	// content is saved only when update is on. A non-blank articleId limits saving to that
	// article, but every matching article is still rewritten in memory and logged.
	@ProcessAction(name = "checkBrokenImageGalleryLinks")
	public void checkBrokenImageGalleryLinks(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("checkBrokenImageGalleryLinks START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("update: " + update);
		_log.debug("articleId: " + articleId);

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);

		int count = 0;
		int total = journalArticles.size();

		int searchCount = 0;
		String search = "/image/image_gallery";

		for (JournalArticle journalArticle : journalArticles) {
			try {
				String content = journalArticle.getContent();
				// jsonDocuments stays blank, so the helper gets an empty string for it on every
				// call.
				String jsonDocuments = StringPool.BLANK;

				// Blank content and content without the marker are skipped. indexOf must be above
				// 0, so a marker at the very first character counts as absent.
				if (!Validator.isNotNull(content) || content.indexOf(search) <= 0) {
					continue;
				}

				// The trailing label only appears in the helper's log output, where it names the
				// article the rewrite belongs to.
				content = ToolsUtil.updatePathFilesCleanLiferayImport(scopeGroupId, content, jsonDocuments, " [JournalArticle] {articleId: " + journalArticle.getArticleId() + "}");

				if (update) {
					if (Validator.isNotNull(articleId)) {
						if (Objects.equals(articleId, journalArticle.getArticleId())) {
							// The article's own version number is passed, so the save targets the
							// version that was read.
							JournalArticleLocalServiceUtil.updateContent(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion(), content);
							// count++ inside the message uses the value before the increment, so
							// the first logged line reads '(0 de N)', where N is total.
							_log.info("JournalArticle [UPDATE]: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "} (" + count++ + " de " + total + ")");
						} else {
							_log.info("JournalArticle [-]: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "} (" + count++ + " de " + total + ")");
						}
					} else {
						JournalArticleLocalServiceUtil.updateContent(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion(), content);
						_log.info("JournalArticle [UPDATE]: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "} (" + count++ + " de " + total + ")");
					}
				} else {
					_log.info("JournalArticle [-]: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "} (" + count++ + " de " + total + ")");
				}

				// searchCount counts matching articles that got through without a PortalException.
				// It is reported in the END log line.
				searchCount++;
			} catch (PortalException e) {
				_log.error(e);
			}
		}

		_log.info("checkBrokenImageGalleryLinks END (total encontrados: " + searchCount + ")");

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Sets the author of journal articles from registry data. A JournalArticle registry entry
	// found by the article id holds a userId in its type settings; that id is mapped to a User
	// through registry entries, and the article's user fields are overwritten. With permissions
	// on, the user's branch roles also get UPDATE permission on the article. With update false,
	// every write is replaced by a log line.
	@ProcessAction(name = "assignUsers")
	public void assignUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("assignUsers START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String articleIdParam = ParamUtil.getString(actionRequest, "articleId");
		String ddmStructureKey = ParamUtil.getString(actionRequest, "ddmStructureKey");
		boolean permissions = ParamUtil.getBoolean(actionRequest, "permissions");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		boolean searchUsersInOtherImportsGroups = ParamUtil.getBoolean(actionRequest, "searchUsersInOtherImportsGroups");

		_log.debug("articleId: " + articleIdParam);
		_log.debug("ddmStructureKey: " + ddmStructureKey);
		_log.debug("permissions: " + permissions);
		_log.debug("update: " + update);

		List<JournalArticle> journalArticles = new ArrayList<>();

		if (Validator.isNotNull(articleIdParam)) {
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleIdParam);
			if (Validator.isNotNull(journalArticle)) {
				journalArticles.add(journalArticle);
			}
		} else {
			// An articleId selects one article, or none if it does not exist. Otherwise a
			// structure key selects that structure's articles, and with neither every article of
			// the scope group is processed.
			journalArticles = Validator.isNotNull(ddmStructureKey) ? JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructureKey)
					: JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		int total = journalArticles.size();
		_log.debug("journalArticles total: " + total);

		// User registry entries are searched in these groups, with the scope group always first.
		long[] scopeGroupIds = { scopeGroupId };

		// With searchUsersInOtherImportsGroups on, the groups of every top-level organization of
		// the company are added. The scope group is skipped so it is not listed twice.
		if (searchUsersInOtherImportsGroups) {
			List<Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(companyId, OrganizationConstants.DEFAULT_PARENT_ORGANIZATION_ID);
			for (Organization organization : organizations) {
				if (!Objects.equals(scopeGroupId, organization.getGroupId())) {
					scopeGroupIds = ArrayUtil.append(scopeGroupIds, organization.getGroupId());
				}
			}
		}

		int i = 1;
		for (JournalArticle journalArticle : journalArticles) {
			try {
				String articleId = journalArticle.getArticleId();

				double version = journalArticle.getVersion();
				String urlTitle = journalArticle.getUrlTitle();

				// Articles with non-numeric ids, and versions that are not the latest, are
				// skipped, so each article is handled once. The continue also skips i++, so the
				// '(i de total)' counter counts only articles that pass this check.
				if (!Validator.isNumber(articleId) || !JournalArticleLocalServiceUtil.isLatestVersion(scopeGroupId, articleId, version)) {
					_log.trace("Actualizando articulo [CONTINUE]: {urlTitle: " + urlTitle + ", articleId: " + articleId + "}");
					continue;
				}

				// The article id is passed as the new id of a JournalArticle registry entry in the
				// scope group.
				RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(scopeGroupId, articleId, JournalArticle.class.getName());

				if (Validator.isNotNull(registryEntry)) {
					UnicodeProperties unicodeProperties = new UnicodeProperties();
					// The entry's type settings are stored as properties text. fastLoad parses
					// that text so single keys such as userId can be read.
					unicodeProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());

					if (unicodeProperties.containsKey("userId")) {
						String userId = unicodeProperties.get("userId");

						// The stored userId is treated as an old id and resolved to a User through
						// registry entries in the groups gathered above. Null means no matching
						// user entry exists there.
						User user = RegistryEntryUtil.getEntityByRegistryEntryOldId(scopeGroupIds, userId, User.class.getName());

						if (Validator.isNotNull(user)) {
							// The user's branch roles are read in the scope group. They are used
							// only when permissions is on.
							List<Role> branchRoles = RoleUtil.getBranchRolesByUserId(scopeGroupId, user.getUserId());

							// Permission is granted on this one article, with individual scope
							// keyed by its resource primary key, and only the UPDATE action is
							// given to each branch role.
							if (permissions) {
								String className = JournalArticle.class.getName();
								String primKey = String.valueOf(journalArticle.getResourcePrimKey());
								int scope = ResourceConstants.SCOPE_INDIVIDUAL;
								String[] actionIds = { ActionKeys.UPDATE };

								for (Role branchRole : branchRoles) {
									if (update) {
										_log.debug("Actualizando permiso rol [UPDATE]: {role: " + branchRole.getTitle(locale) + "}");

										ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, branchRole.getRoleId(), actionIds);
									} else {
										_log.debug("Actualizando permiso rol [-]: {role: " + branchRole.getTitle(locale) + "}");
									}
								}
							}

							if (update) {
								_log.debug("Actualizando autor del articulo [UPDATE]: {urlTitle: " + urlTitle + ", articleId: " + articleId + ", userId: " + user.getUserId() + "} (" + i + " de "
										+ total + ")");

								// The user id, uuid and screen name are copied together so the
								// three author fields agree. The screen name is used as the
								// article's user name.
								journalArticle.setUserId(user.getUserId());
								journalArticle.setUserUuid(user.getUserUuid());
								journalArticle.setUserName(user.getScreenName());
								JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
							} else {
								_log.debug("Actualizando autor del articulo [-]: {urlTitle: " + urlTitle + ", articleId: " + articleId + ", userId: " + user.getUserId() + "} (" + i + " de " + total
										+ ")");
							}
						} else {
							_log.debug("RegistryEntry User [NO encontrado]: {userId: " + userId + "}");
						}
					} else {
						_log.debug("RegistryEntry JournalArticle [userId NO disponible]");
					}
				} else {
					_log.debug("RegistryEntry JournalArticle [NO encontrado]: {urlTitle: " + urlTitle + ", articleId: " + articleId + "}");
				}
			} catch (PortalException e) {
				_log.error(e);
			}

			// Runs after the try block, so articles that failed with a PortalException still
			// advance the counter.
			i++;
		}

		actionResponse.setRenderParameter("navigation", "tools");

		_log.debug("assignUsers END");
	}

	// Renames the child folders of folderId to article ids. Each folder's name is looked up as an
	// old id among JournalArticle registry entries in the scope group, and a found article's id
	// becomes the folder's new name.
	@ProcessAction(name = "renameFoldersOffersAndGetaways")
	public void renameFoldersOffersAndGetaways(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("renameFoldersOffersAndGetaways");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		// Only direct subfolders of folderId are read; folderId 0 means the group's top-level
		// folders.
		List<DLFolder> dlFolders = DLFolderLocalServiceUtil.getFolders(scopeGroupId, folderId);

		for (DLFolder dlFolder : dlFolders) {
			String name = dlFolder.getName();

			JournalArticle journalArticle = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { scopeGroupId }, name, JournalArticle.class.getName());
			if (Validator.isNotNull(journalArticle)) {
				// A folder already named after its article id needs no change.
				if (Objects.equals(dlFolder.getName(), journalArticle.getArticleId())) {
					_log.info("Actualizando nombre carpeta [-] {name: " + name + "}");
				} else {
					// The name is set on the loaded folder even in dry-run mode, and the
					// '[UPDATE]' line is logged either way. Only updateDLFolder, which runs when
					// update is on, saves the change.
					dlFolder.setName(journalArticle.getArticleId());

					_log.info("Actualizando nombre carpeta [UPDATE] {name: " + name + "}");

					if (update) {
						DLFolderLocalServiceUtil.updateDLFolder(dlFolder);
					}
				}
			} else {
				_log.info("Actualizando nombre carpeta [NOT FOUND] {name: " + name + "}");
			}
		}

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Restores page image and icon settings from a JSON export of custom field values. For each
	// old plid, the page is found through a Layout registry entry whose type settings carry that
	// plid, and each document URL is found through a DLFileEntry registry entry keyed by uuid. The
	// image is stored as the new file's uuid in the page type settings; the icon is stored as the
	// file's bytes.
	@ProcessAction(name = "assignExpandoLayoutImage")
	public void assignExpandoLayoutImage(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("assignExpandoLayoutImage");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String json = ParamUtil.getString(actionRequest, "json");

		try {
			JSONObject jsonObjectExpandos = JSONFactoryUtil.createJSONObject(json);

			// Expected shape: {"com.liferay.portal.model.Layout": {"<plid>": {"Imagen": url,
			// "Icono": url}}}. names() returns the plid keys.
			JSONObject jsonObjectLayouts = jsonObjectExpandos.getJSONObject("com.liferay.portal.model.Layout");
			JSONArray jsonArrayLayoutIds = jsonObjectLayouts.names();

			for (int i = 0; i < jsonArrayLayoutIds.length(); i++) {
				String plid = jsonArrayLayoutIds.getString(i);

				_log.debug("layoutId: " + plid);

				JSONObject jsonObjectLayout = jsonObjectLayouts.getJSONObject(plid);

				if (Validator.isNotNull(jsonObjectLayout)) {
					String icon = StringPool.BLANK;
					String image = StringPool.BLANK;

					if (jsonObjectLayout.has("Icono")) {
						icon = jsonObjectLayout.getString("Icono");
					}

					if (jsonObjectLayout.has("Imagen")) {
						image = jsonObjectLayout.getString("Imagen");
					}

					_log.debug("icon: " + icon);
					_log.debug("image: " + image);

					// The page is found by matching the exported plid against the 'plid' key of
					// Layout registry entries, because that number names the source page, not a
					// page in this portal.
					Layout layout = RegistryEntryUtil.getEntityByTypeSettingKey(new long[] { scopeGroupId }, "plid", plid, Layout.class.getName());

					if (Validator.isNotNull(layout)) {
						_log.debug("layout import");

						UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

						if (Validator.isNotNull(image)) {
							// Everything before the last '/documents/' is dropped and the prefix
							// is added back. So '/web/site/documents/10/20/photo.jpg' becomes
							// '/documents/10/20/photo.jpg' before conversion to a uuid.
							image = StringUtil.extractLast(image, "/documents/");
							image = "/documents/" + image;

							try {
								String uuid = DLFileEntryUtil.convertURLToUuid(image);
								_log.debug("uuid: " + uuid);

								// The uuid taken from the URL is an old id; the registry maps it
								// to the document imported into this group.
								DLFileEntry dlFileEntry = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { scopeGroupId }, uuid, DLFileEntry.class.getName());

								if (Validator.isNotNull(dlFileEntry)) {
									_log.debug("dlFileEntry EXISTS");

									// The image setting holds the new file's own uuid. The page is
									// saved right away, separately from the icon update below.
									typeSettingsProperties.put("image", dlFileEntry.getUuid());
									LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), typeSettingsProperties.toString());
								} else {
									_log.debug("dlFileEntry NO EXISTS");
								}

							} catch (PortalException e) {
								_log.error(e);
							}
						}

						if (Validator.isNotNull(icon)) {
							icon = StringUtil.extractLast(icon, "/documents/");
							icon = "/documents/" + icon;

							try {
								String uuid = DLFileEntryUtil.convertURLToUuid(icon);
								_log.info("uuid: " + uuid);

								DLFileEntry dlFileEntry = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { scopeGroupId }, uuid, DLFileEntry.class.getName());

								if (Validator.isNotNull(dlFileEntry)) {
									_log.info("dlFileEntry EXISTS");

									// The icon is read in full from the file's content stream,
									// which try-with-resources closes, and written as the page's
									// icon image.
									try (InputStream inputStream = dlFileEntry.getContentStream()) {
										byte[] bytes = IOUtils.toByteArray(inputStream);

										LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);
									}
								} else {
									_log.info("dlFileEntry NO EXISTS");
								}
							} catch (FileNotFoundException e) {
								_log.error(e);
							} catch (PortalException e) {
								_log.error(e);
							} catch (IOException e) {
								_log.error(e);
							}
						}
					} else {
						_log.info("layout NO EXISTS");
					}
				}
			}
		} catch (JSONException e) {
			_log.error(e);
		}

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Recreates related-asset links from pasted text. Lines are separated by '|', and each line
	// holds two JSON objects separated by a tab, one per asset. Each asset is mapped to an
	// AssetEntry in the scope group through registry entries, and a RELATED link is added from the
	// first to the second.
	@ProcessAction(name = "relatedAssetEntries")
	public void relatedAssetEntries(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("relatedAssetEntries");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		String relatedAssetEntriesText = ParamUtil.getString(actionRequest, "relatedAssetEntriesText");

		// Empty pieces, such as those around a trailing '|', are skipped by the null check in the
		// loop.
		String[] lines = StringUtil.split(relatedAssetEntriesText, "|");

		Map<AssetEntry, AssetEntry> assetEntries = new HashMap<>();

		for (String line : lines) {
			_log.debug(line);

			if (Validator.isNull(line)) {
				continue;
			}

			try {
				// A line without a tab leaves related with one element, so related[1] throws
				// ArrayIndexOutOfBoundsException. That exception is caught below, logged, and the
				// loop moves on.
				String[] related = StringUtil.split(line, "\t");

				JSONObject asset1JSON = JSONFactoryUtil.createJSONObject(related[0]);
				JSONObject asset2JSON = JSONFactoryUtil.createJSONObject(related[1]);

				_log.debug("asset1JSON: " + asset1JSON.toJSONString());
				_log.debug("asset2JSON: " + asset2JSON.toJSONString());

				long assetEntry1EntryId = asset1JSON.getLong("entryId");
				String assetEntry1ClassName = asset1JSON.getString("className");
				long assetEntry1ClassPK = asset1JSON.getLong("classPK");
				String assetEntry1ArticleId = asset1JSON.getString("articleId");
				String assetEntry1Uuid = asset1JSON.getString("uuid");
				String assetEntry1OldId = StringPool.BLANK;

				// Only two class names get an old id: journal articles use their article id and
				// document library files use their uuid. Any other class name keeps a blank old
				// id.
				if (Objects.equals(assetEntry1ClassName, "com.liferay.portlet.journal.model.JournalArticle")) {
					assetEntry1OldId = assetEntry1ArticleId;
				}

				if (Objects.equals(assetEntry1ClassName, "com.liferay.portlet.documentlibrary.model.DLFileEntry")) {
					assetEntry1OldId = assetEntry1Uuid;
				}

				// The JSON class name is converted with converClassName61To71 before the registry
				// lookup; the comparisons above use the unconverted name.
				String assetEntry1RegistryClassName = RegistryEntryUtil.converClassName61To71(assetEntry1ClassName);
				AssetEntry assetEntry1 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[] { scopeGroupId }, assetEntry1OldId, assetEntry1RegistryClassName);

				long assetEntry2EntryId = asset2JSON.getLong("entryId");
				String assetEntry2ClassName = asset2JSON.getString("className");
				String assetEntry2ArticleId = asset2JSON.getString("articleId");
				String assetEntry2Uuid = asset2JSON.getString("uuid");
				String assetEntry2OldId = StringPool.BLANK;

				if (Objects.equals(assetEntry2ClassName, "com.liferay.portlet.journal.model.JournalArticle")) {
					assetEntry2OldId = assetEntry2ArticleId;
				}

				if (Objects.equals(assetEntry2ClassName, "com.liferay.portlet.documentlibrary.model.DLFileEntry")) {
					assetEntry2OldId = assetEntry2Uuid;
				}

				String assetEntry2RegistryClassName = RegistryEntryUtil.converClassName61To71(assetEntry2ClassName);
				AssetEntry assetEntry2 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[] { scopeGroupId }, assetEntry2OldId, assetEntry2RegistryClassName);

				_log.debug("assetEntry1: " + assetEntry1);
				_log.debug("assetEntry2: " + assetEntry2);

				// Lines where either asset has no registry match are skipped with no log line
				// beyond the debug output above.
				if (!Validator.isNotNull(assetEntry1) || !Validator.isNotNull(assetEntry2)) {
					continue;
				}

				// The map keeps one partner per first asset, the last one linked, and a line
				// repeating that pair in either order is skipped. After linking A to B, both 'A B'
				// and 'B A' are ignored.
				if ((assetEntries.containsKey(assetEntry1) && Objects.equals(assetEntries.get(assetEntry1), assetEntry2))
						|| (assetEntries.containsKey(assetEntry2) && Objects.equals(assetEntries.get(assetEntry2), assetEntry1))) {
					continue;
				}

				_log.debug("assetEntry1: " + assetEntry1);
				_log.debug("assetEntry2: " + assetEntry2);

				try {
					// A failing addLink is logged as 'Duplicate' and the pair is not recorded, so
					// a later line may try the same pair again.
					AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), AssetLinkConstants.TYPE_RELATED, 0);

					assetEntries.put(assetEntry1, assetEntry2);
				} catch (Exception e) {
					_log.error("Duplicate");
				}
			} catch (JSONException | ArrayIndexOutOfBoundsException e) {
				_log.error(e);
			}
		}

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Adds categories to one vocabulary from an uploaded spreadsheet, one category per parsed
	// entry. The Title column supplies the name, and the title_es_ES, title_eu_ES and title_ca_ES
	// columns override the title in those locales. An entry that fails is logged and skipped
	// without stopping the others.
	@ProcessAction(name = "importCategories")
	public void importCategories(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importCategories");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		JournalContentUtil journalContentUtil = new JournalContentUtil();

		File uploadFile = uploadRequest.getFile("file");
		long vocabularyId = ParamUtil.getLong(uploadRequest, "vocabularyId");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		String importEventsDateFormat = portletPreferences.getValue("importEventsDateFormat", "yyyy-MM-dd HH:mm:ss");

		if (_log.isDebugEnabled()) {
			_log.debug("file: " + uploadFile);
			_log.debug("vocabularyId: " + vocabularyId);
		}

		try {
			// Import Context Start

			ExportImportThreadLocal.setPortletImportInProcess(true);

			// Every category created with this service context gets group and guest permissions.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);

			// WorkbookUtil.buildMap returns a list of field maps, and each map is turned into one
			// category below.
			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(uploadFile);

			// import start

			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

			int total = contentsFieldsMap.size();
			int count = 1;

			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
				try {
					String title = (String) ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, null, contentFieldsMap);
					String description = (String) ToolsUtil.getValueFromMap("Description", "String", StringPool.BLANK, locale, null, contentFieldsMap);

					String title_es_ES = (String) ToolsUtil.getValueFromMap("title_es_ES", "String", StringPool.BLANK, locale, null, contentFieldsMap);
					String title_eu_ES = (String) ToolsUtil.getValueFromMap("title_eu_ES", "String", StringPool.BLANK, locale, null, contentFieldsMap);
					String title_ca_ES = (String) ToolsUtil.getValueFromMap("title_ca_ES", "String", StringPool.BLANK, locale, null, contentFieldsMap);

					// getLocalizationMap turns the Title text into a locale map. The per-locale
					// columns then overwrite single locales; a non-blank title_eu_ES, for example,
					// replaces only the eu_ES entry.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
					if (Validator.isNotNull(title_es_ES))
						titleMap.put(LocaleUtil.fromLanguageId("es_ES"), title_es_ES);
					if (Validator.isNotNull(title_eu_ES))
						titleMap.put(LocaleUtil.fromLanguageId("eu_ES"), title_eu_ES);
					if (Validator.isNotNull(title_ca_ES))
						titleMap.put(LocaleUtil.fromLanguageId("ca_ES"), title_ca_ES);

					Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

					_log.info("Importando categoria [NEW]: {title: " + title + ", vocabularyId: " + vocabularyId + "} (" + count + " de " + total + ")");

					// The category is added with the plain Title in the vocabulary's own group.
					// Its title and description maps are then set and saved in a second call.
					AssetCategory assetCategory = AssetCategoryLocalServiceUtil.addCategory(userId, assetVocabulary.getGroupId(), title, vocabularyId, serviceContext);
					assetCategory.setTitleMap(titleMap);
					assetCategory.setDescriptionMap(descriptionMap);

					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);

					// count grows only after a successful entry, so the '(count de total)' figure
					// in the log skips failed entries.
					count++;
				} catch (Exception e) {
					_log.error(e);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		} finally {
			// Import Context End
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}

		actionResponse.setRenderParameter("navigation", "categories");
	}

	// Imports calendar events from an uploaded spreadsheet into one calendar. Each entry goes,
	// with the category, tag and search settings, to CalendarBookingUtil.importCalendarBooking.
	// With deletePreviousContent on, the calendar's existing bookings and their registry entries
	// are removed first.
	@ProcessAction(name = "importEvents")
	public void importEvents(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importEvents");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		JournalContentUtil journalContentUtil = new JournalContentUtil();

		File uploadFile = uploadRequest.getFile("file");
		String assetCategoryIds = ParamUtil.getString(uploadRequest, "assetCategoryIds");
		String assetTagNames = ParamUtil.getString(uploadRequest, "assetTagNames");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		long calendarId = ParamUtil.getLong(uploadRequest, "calendarId");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		String importEventsDateFormat = portletPreferences.getValue("importEventsDateFormat", "yyyy-MM-dd HH:mm:ss");

		// The chosen folders are expanded with their subfolder ids by DLUtil.getSubFoldersIds
		// before any entry is imported.
		dlFolderIds = DLUtil.getSubFoldersIds(groupId, dlFolderIds);

		if (_log.isDebugEnabled()) {
			_log.debug("file: " + uploadFile);

			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("dlFolderIds: " + dlFolderIds);
		}

		try {
			// Import Context Start

			ExportImportThreadLocal.setPortletImportInProcess(true);

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);

			// Registry entries are deleted while the bookings are still listed, because each
			// booking's id is what identifies its registry entry. deleteCalendarBookings then
			// removes every booking of the calendar.
			if (deletePreviousContent) {
				List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId);

				for (CalendarBooking calendarBooking : calendarBookings) {
					RegistryEntryUtil.deleteRegister(calendarBooking.getGroupId(), CalendarBooking.class.getName(), String.valueOf(calendarBooking.getCalendarBookingId()), true);
				}

				CalendarBookingLocalServiceUtil.deleteCalendarBookings(calendarId);
			}

			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(uploadFile);

			// import start

			int total = contentsFieldsMap.size();
			int count = 1;

			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
				try {
					// false is passed as the vocabulary-generation flag here;
					// importContentsMultiple passes its preference value instead.
					CalendarBookingUtil.importCalendarBooking(companyId, groupId, userId, timeZone, locale, assetCategoryIds, assetTagNames, searchInVocabularyIds, searchInCategoryIds, false,
							calendarId, contentFieldsMap, importEventsDateFormat, dlFolderIds, count, total, serviceContext);
					// count grows only after a successful call, so the progress number passed to
					// the helper skips failed entries.
					count++;
				} catch (Exception e) {
					_log.error(e);
				}
			}

		} catch (Exception e) {
			_log.error(e);
		} finally {
			// Import Context End
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}

		actionResponse.setRenderParameter("navigation", "events");
	}

	// Imports a zip of spreadsheets, one per content type. A file named Eventos, in any case and
	// with any extension, becomes bookings in the group's default calendar. Any other file is
	// matched by name to a journal DDM structure in the scope or company group and imported with
	// ImportContentUtil. With importContentsGenerateVocabularies on, a vocabulary named after the
	// file or structure is fetched or created and becomes the only vocabulary searched for that
	// file.
	@ProcessAction(name = "importContentsMultiple")
	public void importContentsMultiple(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importContentsMultiple");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long company_groupId = themeDisplay.getCompanyGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		JournalContentUtil journalContentUtil = new JournalContentUtil();

		File uploadFile = uploadRequest.getFile("file");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		// localeCode defaults to the user's locale, so content is read in that language when the
		// form sends none.
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode", locale.toString());

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		String importSiteDateFormat = portletPreferences.getValue("importSiteDateFormat", "yyyy-MM-dd HH:mm:ss");
		String importContentsFieldImage = portletPreferences.getValue("importContentsFieldImage", StringPool.BLANK);
		String importContentsVirtualHost = portletPreferences.getValue("importContentsVirtualHost", StringPool.BLANK);

		boolean importContentsGenerateVocabularies = GetterUtil.getBoolean(portletPreferences.getValue("importContentsGenerateVocabularies", "false"));
		String importContentsGenerateVocabulariesScope = portletPreferences.getValue("importContentsGenerateVocabulariesScope", "Current");

		String importContentsGeolocationFormat = portletPreferences.getValue("importContentsGeolocationFormat", "Current");
		String importContentsGeolocationUTMZone = portletPreferences.getValue("importContentsGeolocationUTMZone", "Current");

		if (_log.isDebugEnabled()) {
			_log.debug("file: " + uploadFile);

			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("dlFolderIds: " + dlFolderIds);

			_log.debug("importSiteDateFormat: " + importSiteDateFormat);
			_log.debug("importContentsFieldImage: " + importContentsFieldImage);
			_log.debug("importContentsGenerateVocabularies: " + importContentsGenerateVocabularies);
			_log.debug("importContentsGenerateVocabulariesScope: " + importContentsGenerateVocabulariesScope);
		}

		try {

			// Add subfolders

			for (long dlFolderId : dlFolderIds) {
				// Filled by getSubfolderIds with the subfolder ids of one chosen folder, using the
				// group id as the repository id.
				List<Long> folderIds = new ArrayList<Long>();

				DLAppServiceUtil.getSubfolderIds(groupId, folderIds, dlFolderId);

				// The enhanced for loop read the original array once, so ids appended here are not
				// walked again. Starting with [10], whose subfolders are 11 and 12, the result is
				// [10, 11, 12].
				dlFolderIds = ArrayUtil.append(dlFolderIds, ArrayUtil.toLongArray(folderIds));
			}

			// The root folder id 0 is always added, so files at the top level of the group's
			// library are searched as well.
			dlFolderIds = ArrayUtil.append(dlFolderIds, DLFolderConstants.DEFAULT_PARENT_FOLDER_ID);

			_log.debug("dlFolderIds: " + dlFolderIds);

			// import

			ExportImportThreadLocal.setPortletImportInProcess(true);

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);

			// FileUtil.getFilesFromZip unpacks the upload. An empty result imports nothing and
			// still returns to the contents tab.
			File[] files = FileUtil.getFilesFromZip(uploadFile);

			if (!ArrayUtil.isEmpty(files)) {
				String description = StringPool.BLANK;
				long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
				String storageType = StringPool.BLANK;
				int type = 0;
				int status = 0;
				boolean andOperator = true;

				String EVENTS = "Eventos";

				for (File file : files) {
					// The name is the text before the first dot, so both 'Eventos.xlsx' and
					// 'Eventos.2.xlsx' give 'Eventos'.
					String name = StringUtil.extractFirst(file.getName(), ".");

					_log.debug("fileName: " + name);

					if (name.equalsIgnoreCase(EVENTS)) {

						// GENERATE VOCABULARIES

						if (importContentsGenerateVocabularies) {
							name = EVENTS;
							// The scope 'Global' puts the vocabulary in the company group; any
							// other value uses the scope group.
							long vocabularyGroupId = Objects.equals(importContentsGenerateVocabulariesScope, "Global") ? company_groupId : groupId;
							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(vocabularyGroupId, name);
							if (Validator.isNull(assetVocabulary)) {
								assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, vocabularyGroupId, name, serviceContext);
								searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
							} else {
								searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
							}
						}

						// Events from the zip always go to the default calendar of the scope
						// group.
						Calendar defaultCalendar = CalendarUtil.getDefaultCalendar(groupId);

						List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);

						int total = contentsFieldsMap.size();
						int count = 1;

						for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
							// These calls have no try block of their own, unlike importEvents, so
							// one failing entry ends the whole zip import through the outer catch.
							CalendarBookingUtil.importCalendarBooking(companyId, groupId, userId, timeZone, locale, StringPool.BLANK, StringPool.BLANK, searchInVocabularyIds, searchInCategoryIds,
									importContentsGenerateVocabularies, defaultCalendar.getCalendarId(), contentFieldsMap, importSiteDateFormat, dlFolderIds, count, total, serviceContext);
							count++;
						}

					} else {

						// DDM STRUCTURES

						DDMStructure ddmStructure = DDMStructureUtil.getDDMStructureByName(new long[] { groupId, company_groupId }, name, classNameId, locale);

						// A file whose name matches no structure is skipped without a log line.
						if (Validator.isNotNull(ddmStructure)) {
							// GENERATE VOCABULARIES
							if (importContentsGenerateVocabularies) {
								// The vocabulary takes the structure's name in the user's locale,
								// not the file name.
								name = ddmStructure.getName(locale);
								long vocabularyGroupId = Objects
										.equals(importContentsGenerateVocabulariesScope, "Global") ? company_groupId : groupId;
								AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(vocabularyGroupId, name);
								if (Validator.isNull(assetVocabulary)) {
									assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, vocabularyGroupId, name, serviceContext);
									searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
								} else {
									searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
								}
							}

							// The user's locale comes first and the requested content locale
							// second. Category ids and tag names are blank on this bulk path.
							ImportContentUtil.importContentsFromFile(userId, companyId, groupId, locale, timeZone, file, ddmStructure,
									LocaleUtil.fromLanguageId(localeCode),
									StringPool.BLANK, StringPool.BLANK, searchInVocabularyIds, searchInCategoryIds,
									importContentsGenerateVocabularies, deletePreviousContent, dlFolderIds, importSiteDateFormat, importContentsFieldImage, importContentsVirtualHost,
									importContentsGeolocationFormat, importContentsGeolocationUTMZone, serviceContext);
						}
					}

				}
			}
		} catch (Exception e) {
			_log.error(e);
		} finally {
			// Import Context End
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}

		actionResponse.setRenderParameter("navigation", "contents");
	}

	// Builds pages from an uploaded CSV in two passes. Each entry first becomes a top-level page
	// whose type settings remember its parentLayoutId. Once every entry has a plid, each page is
	// moved under the page created for the entry whose layoutId its parentLayoutId names. All
	// pages of the chosen layout set can be deleted beforehand.
	@ProcessAction(name = "importLayouts")
	public void importLayouts(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importLayouts");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		long[] folderIds = ParamUtil.getLongValues(uploadRequest, "folderIds");
		File file = uploadRequest.getFile("file");
		// With deleteAllPages on, the whole public or private set selected by layoutSet is
		// removed, but only when a layout set was picked.
		boolean deleteAllPages = ParamUtil.getBoolean(uploadRequest, "deleteAllPages");
		String layoutSet = ParamUtil.getString(uploadRequest, "layoutSet");
		boolean privateLayouts = Objects.equals(layoutSet, "privateLayouts");

		if (_log.isDebugEnabled()) {
			_log.debug("folderIds: " + StringUtil.merge(folderIds));
			_log.debug("file: " + file);
			_log.debug("layoutSet: " + layoutSet);
			_log.debug("privateLayouts: " + privateLayouts);
		}

		try {

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);

			if (deleteAllPages && Validator.isNotNull(layoutSet)) {
				LayoutLocalServiceUtil.deleteLayouts(groupId, privateLayouts, serviceContext);
			}

			List<Map<String, List<String>>> contentsFieldsMap = CsvUtil.buildMap(file);
			Map<Long, Long> tree = new HashMap<>();
			List<Layout> layouts = new ArrayList<>();

			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
				String layoutId = (String) ToolsUtil.getValueFromMap("layoutId", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String parentLayoutId = (String) ToolsUtil.getValueFromMap("parentLayoutId", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String name = (String) ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String title = (String) ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String description = (String) ToolsUtil.getValueFromMap("Description", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String friendlyURL = (String) ToolsUtil.getValueFromMap("FriendlyUrl", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String type = "portlet"; // LayoutConstants.TYPE_PORTLET
				String layoutTemplateId = (String) ToolsUtil.getValueFromMap("layout-template-id", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				// The layout set choice is the default for PrivateLayout, so entries without that
				// column land in the selected set.
				boolean privateLayout = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("PrivateLayout", "Boolean", privateLayouts, locale, StringPool.BLANK, contentFieldsMap));
				boolean visible = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("Visible", "Boolean", true, locale, StringPool.BLANK, contentFieldsMap));
				String icon = (String) ToolsUtil.getValueFromMap("Icon", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String image = (String) ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);
				String background = (String) ToolsUtil.getValueFromMap("Background", "String", StringPool.BLANK, locale, StringPool.BLANK, contentFieldsMap);

				// The FriendlyUrl column is read and then cleared, and friendlyURLMap stays empty,
				// so addLayout decides the page URLs.
				friendlyURL = StringPool.BLANK;

				if (_log.isDebugEnabled()) {
					_log.debug("name: " + name);
					_log.debug("image: " + image);
					_log.debug("background: " + background);
					_log.debug("title: " + title);
					_log.debug("description: " + description);
					_log.debug("friendlyURL: " + friendlyURL);
					_log.debug("privateLayout: " + privateLayout);
					_log.debug("visible: " + visible);
				}

				// Guest permissions follow the page visibility

				serviceContext.setAddGuestPermissions(visible);

				// Maps

				Map<Locale, String> nameMap = new HashMap<>();
				Map<Locale, String> titleMap = new HashMap<>();
				Map<Locale, String> descriptionMap = new HashMap<>();
				// Keywords and robots maps stay empty for every page.
				Map<Locale, String> keywordsMap = new HashMap<>();
				Map<Locale, String> robotsMap = new HashMap<>();
				Map<Locale, String> friendlyURLMap = new HashMap<>();

				nameMap.put(locale, name);
				titleMap.put(locale, title);
				descriptionMap.put(locale, description);

				// Type settings properties

				UnicodeProperties typeSettingsProperties = new UnicodeProperties();

				// parentLayoutId is kept in type settings because the parent page may not exist
				// yet; the second pass reads it back.
				typeSettingsProperties.put("parentLayoutId", parentLayoutId);
				typeSettingsProperties.put("layout-template-id", layoutTemplateId);

				// Image

				if (Validator.isNotNull(image)) {
					// Image and background file names are searched in the chosen folders, and only
					// a found file's uuid is stored. A name with no match leaves the setting out.
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, image, folderIds);

					if (Validator.isNotNull(dlFileEntry)) {
						typeSettingsProperties.put("image", dlFileEntry.getUuid());
					}
				}

				// Background

				if (Validator.isNotNull(background)) {
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, background, folderIds);

					if (Validator.isNotNull(dlFileEntry)) {
						typeSettingsProperties.put("background", dlFileEntry.getUuid());
					}
				}

				// Every page is created under the root, DEFAULT_PARENT_LAYOUT_ID, and its hidden
				// flag is the inverse of Visible.
				Layout layout = LayoutLocalServiceUtil.addLayout(userId, groupId, privateLayout, LayoutConstants.DEFAULT_PARENT_LAYOUT_ID, nameMap, titleMap, descriptionMap, keywordsMap, robotsMap, type, typeSettingsProperties.toString(),
						!visible, friendlyURLMap, serviceContext);

				// Icon

				if (Validator.isNotNull(icon)) {
					// The icon needs the page's plid, so it is set after addLayout, from the
					// file's full content.
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, icon, folderIds);

					if (Validator.isNotNull(dlFileEntry)) {
						LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), com.liferay.portal.kernel.util.FileUtil.getBytes(dlFileEntry.getContentStream()));
					}
				}

				// Layout Tree

				if (Validator.isNotNull(layoutId)) {
					// tree maps each CSV layoutId to the plid of the page created for it. Entries
					// without a layoutId cannot act as parents.
					tree.put(GetterUtil.getLong(layoutId), layout.getPlid());
				}

				layouts.add(layout);
			}

			// If no entry had a layoutId, every page stays at the root.
			if (!tree.isEmpty()) {
				for (Layout layout : layouts) {
					long parentLayoutId = GetterUtil.getLong(layout.getTypeSettingsProperty("parentLayoutId"));
					// A parent id not found in tree gives 0, the root. Entries with layoutId 5
					// (parent 0) and layoutId 7 (parent 5), created as plids 301 and 302, give
					// page 302 the parent 301, while 301 stays at the root.
					long parentPlid = tree.containsKey(parentLayoutId) ? tree.get(parentLayoutId) : 0;

					LayoutLocalServiceUtil.updateParentLayoutId(layout.getPlid(), parentPlid);
				}
			}

		} catch (Exception e) {
			_log.error(e);
		}

		actionResponse.setRenderParameter("navigation", "pages");
	}

	// Imports one spreadsheet as journal articles of the structure behind the chosen template.
	// Category, tag, vocabulary, folder and date settings are passed to
	// ImportContentUtil.importContentsFromFile. Failures inside the try block are reported through
	// SessionErrors with the exception message, and the contents tab is selected afterwards.
	@ProcessAction(name = "importContents")
	public void importContents(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		_log.info("importContents");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		long company_groupId = themeDisplay.getCompanyGroupId();
		long groupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		// The site's default locale, not the user's, is passed to the import as its base locale.
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(groupId);

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		long templateId = ParamUtil.getLong(uploadRequest, "templateId");
		File file = uploadRequest.getFile("file");
		String assetCategoryIds = ParamUtil.getString(uploadRequest, "assetCategoryIds");
		String assetTagNames = ParamUtil.getString(uploadRequest, "assetTagNames");
		// Several selected vocabularies arrive as separate values and are merged into one comma
		// list.
		String searchInVocabularyIds = StringUtil.merge(ParamUtil.getStringValues(uploadRequest, "searchInVocabularyIds"));
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		String importContentsFieldImage = portletPreferences.getValue("importContentsFieldImage", "Imagen");
		String importContentsVirtualHost = portletPreferences.getValue("importContentsVirtualHost", StringPool.BLANK);
		boolean importContentsGenerateVocabularies = GetterUtil.getBoolean(portletPreferences.getValue("importContentsGenerateVocabularies", "false"));
		String importContentsGenerateVocabulariesScope = portletPreferences.getValue("importContentsGenerateVocabulariesScope", "Current");

		// Geolocation

		String importContentsGeolocationFormat = portletPreferences.getValue("importContentsGeolocationFormat", "Current");
		String importContentsGeolocationUTMZone = portletPreferences.getValue("importContentsGeolocationUTMZone", "Current");

		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		// The structure is found through the template's classPK. Without a valid template it stays
		// null, and the import is refused below.
		DDMStructure ddmStructure = Validator.isNotNull(ddmTemplate) ? DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK()) : null;

		// extension appears only in the debug log.
		String extension = com.liferay.portal.kernel.util.FileUtil.getExtension(Validator.isNotNull(file) ? file.getName() : StringPool.BLANK);

		dlFolderIds = DLUtil.getSubFoldersIds(groupId, dlFolderIds);

		if (_log.isDebugEnabled()) {
			_log.debug("templateId: " + templateId);
			_log.debug("file: " + file);
			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("assetCategoryIds: " + assetCategoryIds);
			_log.debug("assetTagNames: " + assetTagNames);
			_log.debug("localeCode: " + localeCode);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("extension: " + extension);
			_log.debug("ddmStructure: " + (Validator.isNotNull(ddmStructure) ? ddmStructure.getName(locale) : "NULL"));
			_log.debug("ddmTemplate: " + (Validator.isNotNull(ddmTemplate) ? ddmTemplate.getName(locale) : "NULL"));
			_log.debug("importContentsGenerateVocabularies: " + importContentsGenerateVocabularies);
			_log.debug("importContentsGenerateVocabulariesScope: " + importContentsGenerateVocabulariesScope);
			_log.debug("dlFolderIds: "+StringUtil.merge(dlFolderIds));

		}

		// The import flag is raised before the checks below, and the finally block lowers it on
		// every path, including validation errors.
		ExportImportThreadLocal.setPortletImportInProcess(true);

		try {

			// These PortalExceptions carry the text shown to the user; the catch below turns that
			// text into a SessionErrors key.
			if (Validator.isNull(file) || file.length() <= 0) {
				throw new PortalException("Seleccione un fichero");
			}

			if (Validator.isNull(ddmStructure)) {
				throw new PortalException("Seleccione una plantilla");
			}

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);

			// GENERATE VOCABULARIES
			if (importContentsGenerateVocabularies) {
				// The generated vocabulary takes the structure's name in the user's locale and
				// replaces any vocabularies picked in the form.
				String name = ddmStructure.getName(locale);
				long vocabularyGroupId = Objects.equals(importContentsGenerateVocabulariesScope, "Global") ? company_groupId : groupId;

				_log.trace("name: " + name);
				_log.trace("groupId: " + vocabularyGroupId);

				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(vocabularyGroupId, name);

				if (Validator.isNull(assetVocabulary)) {
					assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, vocabularyGroupId, name, serviceContext);
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
				} else {
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
				}

				_log.trace("searchInVocabularyIds: " + searchInVocabularyIds);
			}

			// The siteDefaultLocale argument sits where importContentsMultiple passes the user's
			// locale.
			ImportContentUtil.importContentsFromFile(userId, companyId, groupId, siteDefaultLocale, timeZone, file, ddmStructure, LocaleUtil.fromLanguageId(localeCode), assetCategoryIds, assetTagNames,
					searchInVocabularyIds, searchInCategoryIds, importContentsGenerateVocabularies, deletePreviousContent, dlFolderIds, importContentsDateFormat, importContentsFieldImage, importContentsVirtualHost,
					importContentsGeolocationFormat, importContentsGeolocationUTMZone, serviceContext);

		} catch (Exception e1) {
			// Any failure, whether a validation or an import error, is reported by adding its
			// message as the error key instead of propagating.
			SessionErrors.add(actionRequest, e1.getMessage());
		} finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}

		actionResponse.setRenderParameter("navigation", "contents");
	}

	// Rewrites document library field values in journal articles, from '/documents' URLs to the
	// JSON form returned by DLFileEntryUtil.getDLFileEntryPath. Only articles whose content
	// contains search after the first character are examined, and an articleId narrows the run to
	// that id. An article is saved only with update on and only when at least one value was
	// converted.
	@ProcessAction(name = "checksDocumentsLinks")
	public void checksDocumentsLinks(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("checksDocumentsLinks");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();

		String search = ParamUtil.getString(actionRequest, "search");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {
			_log.debug("search: " + search);
			_log.debug("articleId: " + articleId);
			_log.debug("update: " + update);
		}

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);

		int count = 0;

		for (JournalArticle journalArticle : journalArticles) {

			if (Validator.isNotNull(articleId)) {
				if (!Objects.equals(journalArticle.getArticleId(), articleId)) {
					continue;
				}
			}

			boolean updateArticle = false;

			String content = journalArticle.getContent();
			// Articles without the search text are never parsed.
			if (Validator.isNotNull(content) && content.indexOf(search) > 0) {
				_log.debug("JournalArticle: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "}");

				try {

					Document document = SAXReaderUtil.read(content);
					Element root = document.getRootElement();

					// Only dynamic-element nodes of type document_library are rewritten, and the
					// XPath also reaches nested fields.
					for (Node nodeDynamicElement : root.selectNodes("//dynamic-element[@type='document_library']")) {
						Element dynamicElement = (Element) nodeDynamicElement;

						for (Node nodeDynamicContent : dynamicElement.selectNodes("dynamic-content")) {
							Element dynamicContent = (Element) nodeDynamicContent;
							final String data = dynamicContent.getData().toString();

							if (StringUtil.startsWith(data, "/documents")) {
								_log.debug("data: " + data);

								// count counts candidate '/documents' values, whether or not they
								// could be converted.
								count++;

								try {
									// A blank result leaves the value unchanged; a non-blank one
									// replaces the text with a CDATA section.
									String json = DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, data, "json", StringPool.BLANK, StringPool.BLANK);

									_log.debug("json: " + json);

									if (Validator.isNotNull(json)) {
										dynamicContent.setText(StringPool.BLANK);
										dynamicContent.addCDATA(json);

										updateArticle = true;
									}
								} catch (FileNotFoundException | PortalException e) {
									_log.error(e);
								}
							}
						}
					}

					// The whole document is serialised again, so the saved content includes the
					// edits to every field.
					if (update && updateArticle) {
						String xml = document.asXML();
						JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), xml);
					}

				} catch (DocumentException | PortalException e) {
					_log.error(e);
				}
			}
		}

		_log.debug("count: " + count);
	}

	// Loads preferences from an uploaded JSON file, as written by the downloadPortalPreferences
	// and downloadScopePreferences resources, and stores each key with its string value. The scope
	// parameter picks this portlet's preferences or the company-wide ones.
	@ProcessAction(name = "importPreferences")
	public void importPreferences(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importPreferences");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		String json = StringPool.BLANK;

		String sourceFileName = uploadRequest.getFileName("jsonFile");

		boolean scope = ParamUtil.getBoolean(uploadRequest, "scope");

		PortletPreferences preferences = scope ? actionRequest.getPreferences()
				: PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		_log.debug("sourceFileName:" + sourceFileName);

		try {

			File jsonFile = uploadRequest.getFile("jsonFile");

			if (Validator.isNotNull(jsonFile) && jsonFile.length() > 0) {
				json = FileUtils.readFileToString(jsonFile);
				// Everything before the first '{', such as a byte order mark or a text header, is
				// dropped so the parse starts at the object.
				int i = json.indexOf("{");
				json = json.substring(i);

				_log.debug(json);
			}

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			Iterator<String> keys = jsonObject.keys();

			while (keys.hasNext()) {
				String key = keys.next();

				// Each value is read with getString and set as a single preference value.
				String value = jsonObject.getString(key);

				_log.debug("key:" + key + ", value: " + value);

				preferences.setValue(key, value);
			}

			// store() writes all values together at the end, so a failure earlier in the method
			// leaves the stored preferences as they were.
			preferences.store();

		} catch (IOException | JSONException | ReadOnlyException | ValidatorException e) {
			_log.error(e);
		}
	}

	// Deletes registry entries of one class name in the scope group that match the search text;
	// both inputs must be non-blank. The update flag is passed to each deleteRegister call.
	@ProcessAction(name = "deleteRecordsSearch")
	public void deleteRecordsSearch(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("deleteRecordsSearch");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		String text = ParamUtil.getString(actionRequest, "text");
		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (Validator.isNotNull(className) && Validator.isNotNull(text)) {
			// ALL_POS for start and end asks for every match without paging.
			List<RegistryEntry> registryEntries = RegistryEntryUtil.search(groupId, text, className, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

			for (RegistryEntry registryEntry : registryEntries) {
				RegistryEntryUtil.deleteRegister(registryEntry, update);
			}
		}

		actionResponse.setRenderParameter("navigation", "records");
	}

	// Passes deletion of every registry entry of one class name in the scope group to
	// RegistryEntryUtil.deleteRegisters. A blank class name does nothing.
	@ProcessAction(name = "deleteRecordsClassNameAndAssetsGroupId")
	public void deleteRecordsClassNameAndAssetsGroupId(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("deleteRecordsClassNameAndAssetsGroupId");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (Validator.isNotNull(className)) {
			RegistryEntryUtil.deleteRegisters(groupId, className, update);
		}

		actionResponse.setRenderParameter("navigation", "records");
	}

	// Deletes every registry entry of the scope group, or only logs each one when update is off.
	@ProcessAction(name = "deleteRecordsGroupId")
	public void deleteRecordsGroupId(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("deleteRecordsGroupId");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();

		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		// All registry entries of every group are loaded and then filtered by group id here, so
		// the run time grows with the whole table.
		List<RegistryEntry> registryEntries = _registryEntryLocalService.getRegistryEntries(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

		for (RegistryEntry registryEntry : registryEntries) {
			if (registryEntry.getGroupId() != groupId) {
				continue;
			}

			if (update) {
				_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
						+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
				_registryEntryLocalService.deleteRegistryEntry(registryEntry);
			} else {
				_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
						+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
			}
		}

		actionResponse.setRenderParameter("navigation", "records");

	}

	// UsersUtil does the whole import from the request; this method only selects the users tab
	// afterwards.
	@ProcessAction(name = "importUsers")
	public void importUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importUsers");

		UsersUtil.importUsers(actionRequest, actionResponse);

		actionResponse.setRenderParameter("navigation", "users");
	}

	// DefaultContentUtil handles the request and response entirely, including any render
	// parameters.
	@ProcessAction(name = "generateDefaultContents")
	public void generateDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) {
		DefaultContentUtil.generateDefaultContents(actionRequest, actionResponse);
	}

	// Imports backups into the current scope group instead of building new sites. Each selected
	// backup goes to SiteUtil.importSite with the scope group id; when none is selected,
	// ImportsUtil finds the backups from the import and logs paths. The static progress counters
	// are reset first.
	@ProcessAction(name = "importStructuresBackups")
	public void importStructuresBackups(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = getResourceBundle(LocaleUtil.fromLanguageId(languageId));

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		// Scope Preferences Disabled
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", StringPool.BLANK);
		String logsPath = portletPreferences.getValue("logsPath", StringPool.BLANK);

		long pre = System.currentTimeMillis();
		String backupName;
		String backupPath;

		// The counters are static, so this reset also changes what any other running import
		// reports.
		tasksPercentage = 0;
		tasksCount = 0;
		// tasksTotal starts from ImportsUtil.countTasks and is scaled by the number of backups
		// below; 8 tasks and 3 backups give 24.
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		// BUILD SITE

		SiteUtil siteUtil = new SiteUtil();

		long groupIdParent = GroupConstants.DEFAULT_PARENT_GROUP_ID;
		// BACKUPS
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		// A null backups list counts as 1 when the total is scaled.
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;

		tasksTotal = tasksTotal * backupsCount;

		_log.info("Importando estructuras...");

		for (Backup backup : backups) {
			// encodePath percent-encodes the name, so a space becomes %20, and the encoded name is
			// what SiteUtil.importSite receives.
			backupName = HttpUtil.encodePath(backup.getName());
			backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

			_log.info("Importando backup estructura: " + backupName);

			siteUtil.importSite(groupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);
		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;
		String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);
	}

	// Creates sites from backups and imports each backup into its own group. From the guest site,
	// a group is built for every backup and the site tree is set from the backups before
	// importing. From any other site, each imported site becomes a child of the current site.
	@ProcessAction(name = "importSites")
	public void importSites(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = getResourceBundle(LocaleUtil.fromLanguageId(languageId));

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		// Scope Preferences Disabled
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", StringPool.BLANK);
		String logsPath = portletPreferences.getValue("logsPath", StringPool.BLANK);

		long pre = System.currentTimeMillis();
		String backupName;
		String backupPath;

		tasksPercentage = 0;
		tasksCount = 0;
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		// BUILD SITE

		SiteUtil siteUtil = new SiteUtil();

		long groupIdParent = GroupConstants.DEFAULT_PARENT_GROUP_ID;

		// BACKUPS
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;

		tasksTotal = tasksTotal * backupsCount;

		// Only the guest site builds the groups and the site tree ahead of the import loop.
		if (themeDisplay.getScopeGroup().isGuest()) {
			_log.debug("Creando sitios...");

			for (Backup backup : backups) {
				_log.trace("Construyendo sitio: " + backup.getName());

				backupName = HttpUtil.encodePath(backup.getName());
				backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

				// The built group id is not kept here; the import loop below obtains it by calling
				// buildGroup again.
				GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);
			}

			_log.debug("Generando arbol de sitios...");

			for (Backup backup : backups) {
				_log.trace("Jerarquizando sitio: " + backup.getName());

				backupName = HttpUtil.encodePath(backup.getName());
				backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

				// Parents are set in a second loop, so a parent can come from any backup in the
				// list, whatever order the groups were built in.
				GroupUtil.setParentGroup(companyId, backupPath);
			}
		} else {
			// Outside the guest site, the current site becomes the parent of every imported site.
			groupIdParent = groupId;
		}

		_log.debug("Importando sitios...");

		for (Backup backup : backups) {
			backupName = HttpUtil.encodePath(backup.getName());
			backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;
			// buildGroup is called again here, and its return value is the group the backup is
			// imported into.
			long childGroupId = GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);

			// From the guest site groupIdParent stays DEFAULT_PARENT_GROUP_ID, which is 0.
			// isNotNull treats 0 as absent, so the tree set above is kept.
			if (Validator.isNotNull(groupIdParent)) {
				GroupUtil.setParentGroup(groupIdParent, childGroupId);
			}

			siteUtil.importSite(childGroupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);
		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;
		String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);
	}

	// Imports one backup folder into the current scope group, then redirects to the decoded
	// redirect URL.
	@ProcessAction(name = "importSite")
	public void importSite(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = getResourceBundle(LocaleUtil.fromLanguageId(languageId));

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		// Scope Preferences Disabled
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		// Both parameters arrive URL-encoded and are decoded before use.
		String backupFolderName = HttpUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName"));
		String redirect = HttpUtil.decodeURL(ParamUtil.getString(actionRequest, "redirect"));
		String logsPath = portletPreferences.getValue("logsPath", StringPool.BLANK);
		String importPath = portletPreferences.getValue("importPath", StringPool.BLANK);

		long pre = System.currentTimeMillis();

		tasksPercentage = 0;
		tasksCount = 0;
		// The static counters are reset so the progress resource reports this import from zero.
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		// BACKUPS

		SiteUtil siteUtil = new SiteUtil();
		siteUtil.importSite(groupId, backupFolderName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		long pos = System.currentTimeMillis();
		long time = pos - pre;
		String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

		// The response becomes a redirect, so the next page is the redirect target rather than a
		// portlet tab.
		actionResponse.sendRedirect(redirect);

	}

	// Asks a running site import to stop by storing 'false' under the importing preference key,
	// and clears the layout import flag.
	@ProcessAction(name = "stopImportSite")
	public void stopImportSite(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("Parando importacion");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// The importing flag is written through PortletPreferencesUtil from the request.
		PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "false");

		// ExportImportThreadLocal holds state per thread, so this call clears the flag only for
		// the thread serving this request; the stored preference is what outlasts the request.
		ExportImportThreadLocal.setLayoutImportInProcess(false);
	}

	// Saves configuration for one backup folder from the site config page, according to cmd.
	// 'menus' and 'expandos' apply menus or custom fields either from a file in the backup folder
	// ('backup') or from text typed in the form ('custom', which is also stored). 'structures'
	// stores each structure's image, titles, description, template, categories and the template
	// scripts in company preferences. Every call sets the backupFolderName key to 'true' in the
	// portlet preferences.
	@ProcessAction(name = "saveConfigBackup")
	public void saveConfigBackup(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.trace("saveConfigBackup");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String portletId = themeDisplay.getPortletDisplay().getId();

		String structureIds = ParamUtil.getString(actionRequest, "structureIds");
		String templateIds = ParamUtil.getString(actionRequest, "templateIds");
		String backupFolderName = ParamUtil.getString(actionRequest, "backupFolderName", StringPool.BLANK);
		String cmd = ParamUtil.getString(actionRequest, "cmd", StringPool.BLANK);

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		// importPath comes from the portlet's preferences when scopePreferences is on, and from
		// company preferences otherwise.
		String importPath = (GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false")) ? portletPreferences : portalPreferences).getValue("importPath", StringPool.BLANK);

		if (_log.isTraceEnabled()) {
			_log.trace("structureIds: " + structureIds);
			_log.trace("backupFolderName: " + templateIds);
			_log.trace("backup: " + backupFolderName);
		}

		try {
			// Form fields are named with the backup folder name as a prefix, such as
			// 'site1[select]' and 'site1[layoutSetPublicMenus]'.
			portletPreferences.setValue(backupFolderName, "true");

			// MENUS
			String select = ParamUtil.getString(actionRequest, backupFolderName + "[select]");

			// Only the branch named by cmd runs; an unknown cmd stores only the folder marker.
			if (Objects.equals(cmd, "menus")) {

				// 'backup' reads the menus file under importPath plus the backup folder. 'custom'
				// stores the posted text and builds menus only when that text is non-blank.
				if (Objects.equals(select, "backup")) {
					String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;
					String menus = new String(com.liferay.portal.kernel.util.FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_MENUS)));

					LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, menus, PortletPreferencesUtil.getPreferences(actionRequest));
				}

				// The custom text is kept in the portlet preferences under the prefixed key even
				// when it is blank.
				if (Objects.equals(select, "custom")) {
					String layoutSetPublicMenus = ParamUtil.getString(actionRequest, backupFolderName + "[layoutSetPublicMenus]");
					portletPreferences.setValue(backupFolderName + "[layoutSetPublicMenus]", layoutSetPublicMenus);

					if (Validator.isNotNull(layoutSetPublicMenus)) {
						LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, layoutSetPublicMenus, PortletPreferencesUtil.getPreferences(actionRequest));
					}
				}

			}

			// EXPANDOS

			if (Objects.equals(cmd, "expandos")) {
				// The backup path for expandos is built the same way as for menus, with the
				// expando file name appended.
				if (Objects.equals(select, "backup")) {
					String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;
					String jsonContent = new String(com.liferay.portal.kernel.util.FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_EXPANDO)));

					ExpandoUtil.loadCustomAttributes(groupId, jsonContent);
				}

				if (Objects.equals(select, "custom")) {
					String layoutCustomFields = ParamUtil.getString(actionRequest, backupFolderName + "[layoutCustomFields]");
					portletPreferences.setValue(backupFolderName + "[layoutCustomFields]", layoutCustomFields);

					if (Validator.isNotNull(layoutCustomFields)) {
						ExpandoUtil.loadCustomAttributes(groupId, layoutCustomFields);
					}
				}
			}

			// STRUCTURES

			if (Objects.equals(cmd, "structures")) {
				// Per-structure fields use the structure id as key prefix, such as '123[title]'.
				// Several title values are merged into one comma list.
				for (String structureId : StringUtil.split(structureIds)) {
					String key = structureId;

					String image = ParamUtil.getString(actionRequest, key + "[image]");
					String[] titles = ParamUtil.getStringValues(actionRequest, key + "[title]");
					String description = ParamUtil.getString(actionRequest, key + "[description]");
					String templateId = ParamUtil.getString(actionRequest, key + "[templateId]");
					String categories = ParamUtil.getString(actionRequest, key + "[categories]");

					if (_log.isTraceEnabled()) {
						_log.trace("structureId: " + structureId);
						_log.trace("image: " + image);
						_log.trace("titles: " + StringUtil.merge(titles));

						_log.trace("description: " + description);
						_log.trace("templateId: " + templateId);
						_log.trace("categories: " + categories);
					}

					// Structure settings always go to company preferences, whatever
					// scopePreferences says.
					portalPreferences.setValue(key, "true");
					portalPreferences.setValue(key + "[image]", image);
					portalPreferences.setValue(key + "[title]", StringUtil.merge(titles));
					portalPreferences.setValue(key + "[description]", description);
					portalPreferences.setValue(key + "[templateId]", templateId);
					portalPreferences.setValue(key + "[categories]", categories);
				}

				// SCRIPTS

				for (String templateId : StringUtil.split(templateIds)) {

					// Each template's script is stored under the key '<templateId>[script]', read
					// from the field of the same name.
					String key = templateId + "[script]";
					String value = ParamUtil.getString(actionRequest, key);

					portalPreferences.setValue(key, value);
				}

				// Company preferences are stored only in the structures branch, since no other
				// branch changes them.
				portalPreferences.store();
			}

			// Portlet preferences are stored on every call, which keeps the folder marker and any
			// custom text.
			portletPreferences.store();
		} catch (ReadOnlyException | ValidatorException | IOException e) {
			_log.error(e);
		}

		// Returns to the site config page for the same backup folder.
		actionResponse.setRenderParameter("mvcPath", "/tabs/site/config.jsp");
		actionResponse.setRenderParameter("backupFolderName", backupFolderName);
	}

	// Serves several downloads selected by resource id. Each id is checked on its own, and an
	// unknown id writes nothing.
	@Override
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException, IOException {
		String resourceID = resourceRequest.getResourceID();

		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();

		HttpServletRequest httpRequest = PortalUtil.getHttpServletRequest(resourceRequest);
		HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(resourceResponse);

		// Writes the current static tasksPercentage as plain text.
		if (Objects.equals(resourceID, "progress")) {
			PrintWriter writer = resourceResponse.getWriter();
			writer.print(tasksPercentage);
		}

		// Builds an XML file from the latest versions of all articles of one structure in the
		// scope group, in the shape importJournalContents reads back. Each article's content root
		// is renamed article, five agreement values are added as attributes, and document paths
		// are rewritten to import placeholders.
		if (Objects.equals(resourceID, "exportJournalContents")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			long structureId = ParamUtil.getLong(resourceRequest, "structureId");

			try {
				DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

				// The file name is the group friendly URL, the structure name and the time as
				// yyyyMMddHHmm in the user's time zone, joined by dashes and ending in .xml.
				String fileName = themeDisplay.getScopeGroup().getFriendlyURL() + "-" + ddmStructure.getName(locale) + "-" + simpleDateFormat.format(new Date()) + ".xml";

				byte[] bytes = new byte[0];

				String[] virtualHosts = { "https://www.tourism-portal.example" };

				// These keys become attributes on each article element and must match the
				// attribute names importJournalContents reads.
				String[] selectedAgreements = { "ArticleId", "Title", "Description", "Image", "UrlTitle" };

				Element articlesXML = SAXReaderUtil.createElement("articles");

				List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, ddmStructure.getStructureKey());
				for (JournalArticle journalArticle : journalArticles) {
					try {

						// Older versions are skipped, so each article appears once.
						if (JournalArticleLocalServiceUtil.isLatestVersion(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion())) {
							String articleContent = journalArticle.getContent();
							Map<String, String> articleAgreements = JournalUtil.getArticleAgreements(journalArticle, locale, timeZone);

							Document xmlContentDoc = SAXReaderUtil.read(articleContent);
							Element articleElement = xmlContentDoc.getRootElement();

							// The rename to article is undone by importJournalContents, which
							// renames the element back to root.
							articleElement.setName("article");

							// Automatic Agreements

							for (String selectedAgreement : selectedAgreements) {
								String name = selectedAgreement;
								String value = articleAgreements.get(selectedAgreement);

								// Description paths are replaced with the pairs from
								// landingReplacesImportsPaths, and Image goes through
								// landingReplaceImportPath.
								if (Objects.equals(name, "Description")) {
									Map<String, String> replaces = ToolsUtil.landingReplacesImportsPaths(scopeGroupId, value);
									if (!replaces.isEmpty()) {
										for (Map.Entry<String, String> entry : replaces.entrySet()) {
											String path = entry.getKey();
											String newPath = entry.getValue();

											value = StringUtil.replace(value, path, newPath);
										}

									}
								}

								if (Objects.equals(name, "Image")) {
									value = ToolsUtil.landingReplaceImportPath(scopeGroupId, value);
								}
								// escapeAttribute keeps quotes and markup in values from breaking
								// the attribute; the import side unescapes them.
								articleElement.addAttribute(name, HtmlUtil.escapeAttribute(value));
							}

							_log.debug("Fields:");

							// Document library values are rewritten in one of two ways:
							// '/documents' paths through landingReplaceImportPath, and JSON values
							// through landingReplaceImportJson.
							for (Node nodeDynamicElement : articleElement.selectNodes("//dynamic-element[@type='document_library']")) {
								Element dynamicElement = (Element) nodeDynamicElement;

								for (Node nodeDynamicContent : dynamicElement.selectNodes("dynamic-content")) {
									Element dynamicContent = (Element) nodeDynamicContent;
									String data = dynamicContent.getData().toString();
									String value = StringPool.BLANK;

									_log.debug("data: " + data);

									if (Validator.isNotNull(data)) {
										if (StringUtil.startsWith(data, "/documents")) {
											_log.debug("isDocument");

											value = ToolsUtil.landingReplaceImportPath(scopeGroupId, data);
										}

										if (ToolsUtil.isJsonObject(data)) {
											_log.debug("isJson");

											value = ToolsUtil.landingReplaceImportJson(scopeGroupId, data);
										}
									}

									// A value is replaced only when conversion produced something
									// different, and it is written as CDATA like the original.
									if (Validator.isNotNull(value) && !Objects.equals(value, data)) {
										dynamicContent.setText(StringPool.BLANK);
										dynamicContent.addCDATA(value);
									}

								}
							}

							String xmlContent = articleElement.asXML();

							// A final pass replaces the remaining paths anywhere in the article
							// XML.
							Map<String, String> replaces = ToolsUtil.landingReplacesImportsPaths(scopeGroupId, xmlContent);
							if (!replaces.isEmpty()) {
								for (Map.Entry<String, String> entry : replaces.entrySet()) {
									String path = entry.getKey();
									String newPath = entry.getValue();

									xmlContent = StringUtil.replace(xmlContent, path, newPath);
								}

							}

							// Parsing again gives an element that can be added under articles. A
							// failing article is logged and left out without stopping the export.
							Document doc = SAXReaderUtil.read(xmlContent);
							articlesXML.add(doc.getRootElement());

							_log.trace(xmlContent);
						}

					} catch (Exception e) {
						_log.error(e);
					}
				}

				Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);

				// String.getBytes() without an argument encodes with the platform default charset.
				bytes = resultadosXMLDoc.asXML().getBytes();

				InputStream is = new ByteArrayInputStream(bytes);

				String contentType = MimeTypesUtil.getContentType(fileName);

				ServletResponseUtil.sendFile(httpRequest, httpResponse, fileName, is, contentType);

			} catch (SystemException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			}
		}

		// Streams one log file from logsPath. logName is appended to the folder path, and the file
		// is sent under logName with a MIME type guessed from it.
		if (Objects.equals(resourceID, "downloadFile")) {
			PortletPreferences portletPreferences = resourceRequest.getPreferences();

			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

			// Scope Preferences Disabled
			if (!scopePreferences) {
				portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}

			String logsPath = portletPreferences.getValue("logsPath", StringPool.BLANK);
			String logName = ParamUtil.getString(resourceRequest, "logName");
			String filePath = logsPath + ImportsWebPortletKeys.SEPARATOR + logName;

			File file = new File(filePath);

			// Only files inside the logs folder can be downloaded
			boolean insideLogsPath = file.getCanonicalPath().startsWith(new File(logsPath).getCanonicalPath() + File.separator);

			// The canonical path resolves '..' and symbolic links. With logsPath
			// '/var/log/imports', the logName '../x.log' resolves to '/var/log/x.log', fails the
			// prefix test and nothing is sent. The File.separator suffix stops a sibling such as
			// '/var/log/imports2' from passing. A missing file or a folder also sends nothing.
			if (Validator.isNotNull(filePath) && file.isFile() && filePath.length() > 0 && insideLogsPath) {
				InputStream is = new FileInputStream(file);

				String contentType = MimeTypesUtil.getContentType(logName);

				ServletResponseUtil.sendFile(httpRequest, httpResponse, logName, is, contentType);
			}
		}

		// Dumps every company preference name with its value as JSON indented by 4. The file name
		// joins the server's computer name with the current time in the pattern yyyyMMddhhmm.
		if (Objects.equals(resourceID, "downloadPortalPreferences")) {
			PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

			try {
				Enumeration<String> preferences = portalPreferences.getNames();

				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();

					// getValue returns only the first value of a multi-valued preference.
					jsonObject.put(key, portalPreferences.getValue(key, StringPool.BLANK));
				}

				String fileName = PortalUtil.getComputerName() + "_" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + "_importador_portal_preferences.json";

				ServletResponseUtil.sendFile(httpRequest, httpResponse, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			}
		}

		// The same dump for this portlet's own preferences; importPreferences can load either file
		// back.
		if (Objects.equals(resourceID, "downloadScopePreferences")) {
			PortletPreferences scopePreferences = resourceRequest.getPreferences();

			try {
				Enumeration<String> preferences = scopePreferences.getNames();

				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();

					jsonObject.put(key, scopePreferences.getValue(key, StringPool.BLANK));
				}

				String fileName = PortalUtil.getComputerName() + "_" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + "_importador_scope_preferences.json";

				ServletResponseUtil.sendFile(httpRequest, httpResponse, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			}
		}
	}

	// Injected by OSGi. volatile makes the reference set by the framework visible to request
	// threads.
	@Reference
	private volatile RegistryEntryLocalService _registryEntryLocalService;

	// Used by render to hand the service to the views.
	public RegistryEntryLocalService getRegistryEntryLocalService() {
		return _registryEntryLocalService;
	}

	private Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

	// Static progress state shared by every request. The site-import actions set tasksPercentage
	// and tasksCount to 0 and derive tasksTotal from ImportsUtil.countTasks, scaled by the backup
	// count in the multi-backup actions. The progress resource prints tasksPercentage.
	public static int tasksPercentage = 0;
	public static int tasksCount = 0;
	public static int tasksTotal = 0;
}
