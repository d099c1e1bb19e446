/*
 * Imports one blog entry, given as JSON, into a site, either as a web content article built from a
 * configured structure or as a native blog entry. importBlogsEntryJSON reads the portlet
 * preferences and picks the path: a nonzero blogsStructureId selects the article path, and
 * otherwise the blog path is used. Each path looks up the old entry id in the registry across the
 * site group and the company group. If no match is found it adds the entity, records a registry
 * entry and copies custom fields. If a match is found it updates the entity only when updateAssets
 * is set, and otherwise just logs it. Failures are recorded in ImportsUtil.importErrors instead of
 * being thrown.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.constants.JournalArticleConstants;
import com.liferay.journal.constants.JournalFolderConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.taglib.ui.ImageSelector;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;

import org.apache.commons.lang.StringUtils;

/**
 * Clase de utilidades de blogs.
 *
 */
@SuppressWarnings("unused")
public class BlogsEntryUtil {
	
	/**
	 * Shared by all methods; trace output is wrapped in isTraceEnabled checks so the string
	 * concatenation is skipped when tracing is off.
	 */
	private static Log _log = LogFactoryUtil.getLog(BlogsEntryUtil.class);
	
	
	/**
	 * Importa un blog.
	 * @param companyId
	 * @param groupId
	 * @param companyGroupId
	 * @param userId
	 * @param timeZone
	 * @param locale
	 * @param languageId
	 * @param assetentries
	 * @param blogsEntryObj
	 * @param blogsEntryExpandoObj
	 * @param count
	 * @param total
	 * @param jsonDocuments
	 * @param updateAssets
	 * @param portletPreferences
	 * @param serviceContext
	 */
	public static void importBlogsEntryJSON(long companyId, long groupId, long companyGroupId, long userId, 
			TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, 
			JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, 
			int count, int total, String jsonDocuments, 
			boolean updateAssets, PortletPreferences portletPreferences, 
			ServiceContext serviceContext) {
		
		// A missing or non-numeric preference becomes 0 through GetterUtil, which routes the entry
		// to the native blog path below.
		long blogsStructureId 		= GetterUtil.getLong(portletPreferences.getValue("blogsStructureId", StringUtils.EMPTY));
		String blogsPrefixFriendlyURL 	= portletPreferences.getValue("blogsPrefixFriendlyURL", StringUtils.EMPTY);
		String blogsFieldContent 	= portletPreferences.getValue("blogsFieldContent", StringUtils.EMPTY);
		
		if (_log.isTraceEnabled()) {
			_log.trace("blogsStructureId: " + blogsStructureId);
			_log.trace("blogsPrefixFriendlyURL: " + blogsPrefixFriendlyURL);
			_log.trace("blogsFieldContent: " + blogsFieldContent);
		}
		// Example: blogsStructureId "12345" parses to 12345, so the entry becomes a web content
		// article; "" gives 0 and a blog entry. Neither result is used afterwards, because both
		// paths persist through services.
		if (Validator.isNotNull(blogsStructureId)) {
			BlogsEntry entry = importBlogsEntryJournalArticle(companyId, groupId, companyGroupId, userId, 
					timeZone, locale, languageId, assetentries, 
					blogsEntryObj, blogsEntryExpandoObj, 
					count, total, jsonDocuments, 
					blogsStructureId, blogsPrefixFriendlyURL, blogsFieldContent, updateAssets, serviceContext);
		} else {
			BlogsEntry entry = importBlogsEntry(companyId, groupId, companyGroupId, userId, 
					timeZone, locale, languageId, assetentries, 
					blogsEntryObj, blogsEntryExpandoObj, 
					count, total, jsonDocuments, updateAssets, serviceContext);
		}
		
	}
	
	
	/**
	 * Importa una noticia.
	 * @param companyId
	 * @param groupId
	 * @param companyGroupId
	 * @param scopeUserId
	 * @param timeZone
	 * @param locale
	 * @param languageId
	 * @param assetentries
	 * @param blogsEntryObj
	 * @param blogsEntryExpandoObj
	 * @param count
	 * @param total
	 * @param jsonDocuments
	 * @param blogsStructureId
	 * @param blogsPrefixFriendlyURL
	 * @param blogsFieldContent
	 * @param updateAssets
	 * @param serviceContext
	 * @return
	 */
	private static BlogsEntry importBlogsEntryJournalArticle(long companyId, long groupId, long companyGroupId, long scopeUserId, TimeZone timeZone, 
			Locale locale, String languageId, JSONArray assetentries, 
			JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, int count, 
			int total, String jsonDocuments, 
			long blogsStructureId, String blogsPrefixFriendlyURL, String blogsFieldContent, 
			boolean updateAssets, ServiceContext serviceContext) {
		
		// Fixed article settings: default folder, no linked class, an empty articleId with
		// autoArticleId so the article service generates the id, and articles that never expire or
		// need review.
		long folderId = JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID;
		long classPK = 0;
		double version = JournalArticleConstants.VERSION_DEFAULT;
		String articleId = StringUtils.EMPTY;
		boolean autoArticleId = true;
		boolean neverExpire = true;
		boolean neverReview = true;
		boolean indexable = true;
		String layoutUuid = StringUtils.EMPTY;
		File smallImageFile = null;
		
		// No embedded images are sent, and the lookup covers the site group first and then the
		// company group.
		Map<String, byte[]> images = new HashMap<String, byte[]>();
		long[] groupIds = {groupId, companyGroupId};
		
		// Builds the structured content at the getContent call below from the structure and the
		// fields map.
		DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil(StringUtils.EMPTY, null);
		Map<String, String> fields = new HashMap<String, String>();
		
		//Valores del blog
		long userId 					= blogsEntryObj.getLong("userId");
		// The old id is the registry key used to tell a new import from a repeated one, and it is
		// also stored in the registry entry when the article is added.
		String blogEntryId 				= blogsEntryObj.getString("entryId");
		String uuid 					= blogsEntryObj.getString("uuid");
		String title 					= blogsEntryObj.getString("title");
		String description 				= blogsEntryObj.getString("description");
		String urlTitle 				= blogsEntryObj.getString("urlTitle");
		String smallImageURL 			= blogsEntryObj.getString("smallImageURL");
		long smallImageId 				= blogsEntryObj.getLong("smallImageId");
		String content 					= blogsEntryObj.getString("content");
		// StringUtil.split splits on commas, so "a,b" gives two trackbacks.
		String[] trackbacks 			= StringUtil.split(blogsEntryObj.getString("trackbacks"));
		long displayDateTime 			= blogsEntryObj.getLong("displayDate");
		long createDateTime 			= blogsEntryObj.getLong("createDate");
		long modifiedDateTime 			= blogsEntryObj.getLong("modifiedDate");
		boolean allowTrackbacks 		= blogsEntryObj.getBoolean("allowTrackbacks");
		boolean allowPingbacks 			= blogsEntryObj.getBoolean("allowPingbacks");
		boolean smallImage 				= blogsEntryObj.getBoolean("smallImage");
		int blogsStatus 				= blogsEntryObj.getInt("status");
		
		if (_log.isTraceEnabled()) {
			_log.trace("userId: " + userId);
			_log.trace("blogEntryId: " + blogEntryId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("urlTitle: " + urlTitle);
			_log.trace("smallImageURL: " + smallImageURL);
			_log.trace("smallImageId: " + smallImageId);
			_log.trace("smallImage: " + smallImage);
			_log.trace("content: " + content);
			_log.trace("trackbacks: " + trackbacks);
			_log.trace("allowTrackbacks: " + allowTrackbacks);
			_log.trace("allowPingbacks: " + allowPingbacks);
			_log.trace("smallImage: " + smallImage);
		}
		
		// Maps the source user id to a local user through the registry; when no mapping exists,
		// the importing scope user becomes the author.
		User user = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(userId), User.class.getName());
		if (Validator.isNotNull(user)) {
			userId = user.getUserId();
		} else {
			userId = scopeUserId;
		}
		 
		// Receives the shared serviceContext before any service call; the id it returns is only
		// logged and stored in the registry typeSettings.
		long entryId = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(blogEntryId), groupId, companyGroupId, serviceContext);
		
		String articleURL = urlTitle;
		String info = "BlogEntry {blogEntryId: " + blogEntryId + ", urlTitle: " + urlTitle + " }";
		
		// The article API takes per-locale maps, so the title, description and urlTitle strings
		// are parsed into Locale keyed maps.
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);
		
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(blogsStructureId);
		// An unknown structure id yields null here, which leaves both the structure key and the
		// template key empty.
		String ddmStructureKey = Validator.isNotNull(ddmStructure) ? ddmStructure.getStructureKey() : StringUtils.EMPTY;
		
		// Uses the first template of the structure, or an empty key when the structure has no
		// templates.
		String ddmTemplateKey = (Validator.isNotNull(ddmStructure) && !ddmStructure.getTemplates().isEmpty()) ? ddmStructure.getTemplates().get(0).getTemplateKey() : StringUtils.EMPTY;
		
		// Source dates are epoch milliseconds; 0 or a missing value gives null, so that date is
		// neither overridden nor applied below.
		Date displayDate = Validator.isNotNull(displayDateTime) ? DateUtil.newDate(displayDateTime) : null;
		Date createDate = 	Validator.isNotNull(createDateTime) ? DateUtil.newDate(createDateTime) : null;
		Date modifiedDate = Validator.isNotNull(modifiedDateTime) ? DateUtil.newDate(modifiedDateTime) : null;
		
	
		// The whole source content becomes the value of the single configured structure field;
		// with no field name configured, the map stays empty.
		if (Validator.isNotNull(blogsFieldContent)) {
			fields.put(blogsFieldContent, content);
		}
		
		try {	

			// With no display date, the calendar keeps the current time in the given zone, so the
			// article is displayed from now. Calendar.MONTH is zero-based, so March gives 2.
			Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
			if (Validator.isNotNull(displayDate)) {
				displayCalendar.setTime(displayDate);
			}
			int displayDateMonth = displayCalendar.get(Calendar.MONTH);
			int displayDateDay = displayCalendar.get(Calendar.DATE);
			int displayDateYear = displayCalendar.get(Calendar.YEAR);
			int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
			int displayDateMinute = displayCalendar.get(Calendar.MINUTE);
			
			// No expiration is set, so all five expiration parts are 0, which matches neverExpire
			// being true.
			Calendar expirationCalendar = null;
			int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
			int expirationDateDay = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DATE);
			int expirationDateYear = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
			int expirationDateHour = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
			int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);
			
			int reviewDateMonth = 0;
			int reviewDateDay = 0;
			int reviewDateYear = 0;
			int reviewDateHour = 0;
			int reviewDateMinute = 0;
			
			// Resolved only when the source has a small image URL; it is applied after the add or
			// update as the article small image.
			String journalImage = Validator.isNotNull(smallImageURL) ? DLFileEntryUtil.getDLFileEntryPath(groupId, smallImageURL, "url", jsonDocuments, info) : null;
			
			// Replaces the raw blog content with content built from the structure and fields, then
			// rewrites document paths in it for this group.
			content = journalContentUtil.getContent(ddmStructure, fields);
			content = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, content, jsonDocuments, info); //Actualizar paths de documentos
			
			// A null result means this old id has not been imported into either group yet.
			JournalArticle journalArticle = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, blogEntryId, JournalArticle.class.getName());
			if (Validator.isNull(journalArticle)) {
				// count is a copy, so the pre-increment only affects this message. Example: count
				// 4 and total 10 log "(5 de 10)".
				_log.debug("Importando blog [NEW]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");

				journalArticle = JournalArticleLocalServiceUtil.addArticle(userId, groupId, folderId, JournalArticleConstants.CLASS_NAME_ID_DEFAULT, classPK, articleId, autoArticleId, version, 
						titleMap, descriptionMap, friendlyURLMap, content, ddmStructureKey, ddmTemplateKey, layoutUuid, 
						displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, 
						expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, 
						neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, 
						neverReview, indexable, smallImage, 
						smallImageURL, smallImageFile, images, articleURL, serviceContext);
				
				// These are set after addArticle so the article keeps the source dates instead of
				// the add time; the changes are saved by updateJournalArticle below.
				if (Validator.isNotNull(displayDate)) {
					journalArticle.setDisplayDate(displayDate);
				}
				if (Validator.isNotNull(createDate)) {
					journalArticle.setCreateDate(createDate);
				}
				if (Validator.isNotNull(modifiedDate)) {
					journalArticle.setModifiedDate(modifiedDate);
				}
				
				if (Validator.isNotNull(journalImage)) {
					journalArticle.setSmallImage(true);
					journalArticle.setSmallImageURL(journalImage);
				}
				
				// Example: prefix "noticias" and urlTitle "mi-post" become "noticias/mi-post"; a
				// prefix that already ends in "/" is not doubled.
				if (Validator.isNotNull(blogsPrefixFriendlyURL)) {
					if (!StringUtils.endsWith(blogsPrefixFriendlyURL, "/")) {
						blogsPrefixFriendlyURL = blogsPrefixFriendlyURL + "/";
					}
					urlTitle = blogsPrefixFriendlyURL + urlTitle;
					journalArticle.setUrlTitle(urlTitle);
				}
				
				// Needed because the setters above only change the in-memory model.
				journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
				
				// Reindexes after the direct update so search reflects the overridden dates, image
				// and URL.
				Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
				indexer.reindex(journalArticle);
				
				// Stores the source identifiers next to the new article, keyed by the same old id
				// that the lookup above searches by.
				UnicodeProperties typeSettings = new UnicodeProperties();
				
				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("blogEntryId", blogEntryId);
				typeSettings.setProperty("import", "blog");
				typeSettings.setProperty("entryId", String.valueOf(entryId));
				
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, blogEntryId, journalArticle.getArticleId(), journalArticle.getId(), 
						JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
				
				// Runs after the registry entry is added; custom fields and asset priority come
				// from the separate expando JSON.
				blogsEntryExpando(groupId, journalArticle, blogsEntryExpandoObj);
				
			} else if (updateAssets) {
				_log.debug("Importando blog [UPDATE]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");

				// Keeps the existing folder, article id, version, structure key and template key,
				// and replaces the title, description, URL and content with the imported values.
				journalArticle = JournalArticleLocalServiceUtil.updateArticle(
						userId, groupId, journalArticle.getFolderId(), journalArticle.getArticleId(), journalArticle.getVersion(), 
						titleMap, descriptionMap, friendlyURLMap, content, 
						journalArticle.getDDMStructureKey(), journalArticle.getDDMTemplateKey(), layoutUuid, 
						displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, 
						expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, 
						neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, 
						indexable, smallImage, 
						smallImageURL, smallImageFile, images, articleURL, serviceContext);
				
				if (Validator.isNotNull(displayDate)) {
					journalArticle.setDisplayDate(displayDate);
				}
				if (Validator.isNotNull(createDate)) {
					journalArticle.setCreateDate(createDate);
				}
				if (Validator.isNotNull(modifiedDate)) {
					journalArticle.setModifiedDate(modifiedDate);
				}
				
				if (Validator.isNotNull(journalImage)) {
					journalArticle.setSmallImage(true);
					journalArticle.setSmallImageURL(journalImage);
				}
				
				// Changes the author only when a mapped user was found, it differs from the
				// current author, and it is not the fallback scope user.
				if (!Objects.equals(journalArticle.getUserId(), userId) && !Objects.equals(userId, scopeUserId) && Validator.isNotNull(user)) {
					journalArticle.setUserId(user.getUserId());
					journalArticle.setUserUuid(user.getUserUuid());
					journalArticle.setUserName(user.getScreenName());
				}
				
				journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

			} else {
				// The entry already exists and updateAssets is false, so nothing is changed.
				_log.debug("Importando blog [-]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");
			}
		} catch (Exception e) {
			String message = "{title: " + title + "}";
			ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
		
		// Reached on every path, including success, so this method always returns null.
		return null;
	}

	
	
	
	/**
	 * Importa un blog.
	 * @param companyId
	 * @param groupId
	 * @param companyGroupId
	 * @param userId
	 * @param timeZone
	 * @param locale
	 * @param languageId
	 * @param assetentries
	 * @param blogsEntryObj
	 * @param blogsEntryExpandoObj
	 * @param count
	 * @param total
	 * @param jsonDocuments
	 * @param updateAssets
	 * @param serviceContext
	 * @return
	 */
	private static BlogsEntry importBlogsEntry(long companyId, long groupId, long companyGroupId, long userId, 
			TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, 
			JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, 
			int count, int total, String jsonDocuments, 
			boolean updateAssets, ServiceContext serviceContext) {
		
		// Unlike the article path, the userId parameter is used directly as the author, with no
		// registry mapping.
		long[] groupIds = {groupId, companyGroupId};
		
		//Valores del blog
		String blogEntryId 				= blogsEntryObj.getString("entryId");
		String uuid 					= blogsEntryObj.getString("uuid");
		String title 					= blogsEntryObj.getString("title");
		String description 				= blogsEntryObj.getString("description");
		String urlTitle 				= blogsEntryObj.getString("urlTitle");
		String smallImageURL 			= blogsEntryObj.getString("smallImageURL");
		long smallImageId 				= blogsEntryObj.getLong("smallImageId");
		String content 					= blogsEntryObj.getString("content");
		String[] trackbacks 			= StringUtil.split(blogsEntryObj.getString("trackbacks"));
		long displayDateTime 			= blogsEntryObj.getLong("displayDate");
		long createDateTime 			= blogsEntryObj.getLong("createDate");
		long modifiedDateTime 			= blogsEntryObj.getLong("modifiedDate");
		boolean allowTrackbacks 		= blogsEntryObj.getBoolean("allowTrackbacks");
		boolean allowPingbacks 			= blogsEntryObj.getBoolean("allowPingbacks");
		boolean smallImage 				= blogsEntryObj.getBoolean("smallImage");
		int blogsStatus 				= blogsEntryObj.getInt("status");
				
		if (_log.isTraceEnabled()) {
			_log.trace("blogEntryId: " + blogEntryId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("urlTitle: " + urlTitle);
			_log.trace("smallImageURL: " + smallImageURL);
			_log.trace("smallImageId: " + smallImageId);
			_log.trace("smallImage: " + smallImage);
			_log.trace("content: " + content);
			_log.trace("trackbacks: " + trackbacks);
			_log.trace("allowTrackbacks: " + allowTrackbacks);
			_log.trace("allowPingbacks: " + allowPingbacks);
			_log.trace("smallImage: " + smallImage);
		}
		
		// Receives the shared serviceContext before the add or update below; the returned id is
		// only logged and stored in typeSettings.
		long entryId = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(blogEntryId), groupId, companyGroupId, serviceContext);
		
		String info = "BlogEntry {blogEntryId: " + blogEntryId + ", urlTitle: " + urlTitle + " }";
		
		// Subtitle and cover caption are always empty, because the source JSON does not provide
		// them.
		String subtitle = StringUtils.EMPTY;
		String coverImageCaption = StringUtils.EMPTY;
		
		ImageSelector coverImageImageSelector = null;
		ImageSelector smallImageImageSelector = null;
		
		// A display date of 0 or a missing one gives null.
		Date displayDate = 	Validator.isNotNull(displayDateTime) ? DateUtil.newDate(displayDateTime) : null;
		
		try {
			
			_log.trace("smallImageURL: " + smallImageURL);
			
			// La misma imagen se usa como portada y como imagen pequeña
			DLFileEntry dlFileEntry = Validator.isNotNull(smallImageURL) ? DLFileEntryUtil.getDLFileEntry(groupId, smallImageURL, jsonDocuments, info) : null;
			if (Validator.isNotNull(dlFileEntry)) {
				smallImage = true;
				try {
					String imageTitle = dlFileEntry.getTitle();
					String imageMimeType = dlFileEntry.getMimeType();
					String imageCropRegion = StringUtils.EMPTY;
					// The same byte array backs both selectors; if reading fails, both stay null
					// and the entry is saved without images.
					byte[] imageBytes = FileUtil.getBytes(dlFileEntry.getContentStream());
					coverImageImageSelector = new ImageSelector(imageBytes, imageTitle, imageMimeType, imageCropRegion);
					smallImageImageSelector = new ImageSelector(imageBytes, imageTitle, imageMimeType, imageCropRegion);
				} catch (IOException e) {
					_log.error(e);
				}
			}

			_log.info("smallImageURL2: " + smallImageURL);

			
		} catch (FileNotFoundException e1) {
			// A failed file lookup is only logged, so the import continues without images.
			_log.error(e1);
		} catch (PortalException e1) {
			_log.error(e1);
		}
		
		BlogsEntry blogsEntry;
		try {
			// Rewrites document paths in the content for this group before saving.
			content = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, content, jsonDocuments, info); //Actualizar paths de documentos
			
			//Comprobar si el blog ya existe en el registro
			blogsEntry = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, blogEntryId, BlogsEntry.class.getName());
			if (Validator.isNull(blogsEntry)) {
				_log.debug("Importando blog [NEW]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");
				// Cover and small images come from the selectors built above, and either may be
				// null.
				blogsEntry = BlogsEntryLocalServiceUtil.addEntry(userId, title, subtitle, urlTitle, description, content, displayDate, allowPingbacks, allowTrackbacks, trackbacks, coverImageCaption, coverImageImageSelector, smallImageImageSelector, serviceContext);
				
				// Links the old id to the new entryId, so a repeated import finds this entry
				// instead of adding a duplicate.
				UnicodeProperties typeSettings = new UnicodeProperties();
				
				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("blogEntryId", blogEntryId);
				typeSettings.setProperty("entryId", String.valueOf(entryId));
				
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, blogEntryId, String.valueOf(blogsEntry.getEntryId()), blogsEntry.getEntryId(), 
						BlogsEntry.class.getName(), typeSettings.toString(), serviceContext);
				
				blogsEntryExpando(groupId, blogsEntry, blogsEntryExpandoObj);
			} else if (updateAssets) {
				// Updates in place using the entry id found through the registry, and sends the
				// selectors again, which may be null.
				blogsEntry = BlogsEntryLocalServiceUtil.updateEntry(userId, blogsEntry.getEntryId(), title, subtitle, urlTitle, description, content, displayDate, allowPingbacks, allowTrackbacks, trackbacks, coverImageCaption, coverImageImageSelector, smallImageImageSelector, serviceContext);

				_log.debug("Importando blog [UPDATE]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");
			} else {
				_log.debug("Importando blog [-]: {urlTitle: " + urlTitle + ", entryId: " + entryId + "} (" + ++count + " de " + total + ")");
			}
			
			// Returns the added entry, the updated entry, or the existing entry unchanged when
			// updateAssets is false.
			return blogsEntry;
			
		} catch (PortalException e) {
			String message = "{title: " + title + "}";
			ImportError importError = new ImportError(ImportError.ERROR, BlogsEntry.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
		
		return null;
	}
	
	/**
	 * Importar expando.
	 * @param groupId
	 * @param blogsEntry
	 * @param blogsEntryExpandoObj
	 */
	private static void blogsEntryExpando(long groupId, BlogsEntry blogsEntry, JSONObject blogsEntryExpandoObj) {
		// A null expando object leaves the entry untouched. Each key is copied only if the entity
		// already defines that custom attribute, so unknown keys are skipped.
		if (Validator.isNotNull(blogsEntryExpandoObj)) {
			ExpandoBridge expandoBridge = blogsEntry.getExpandoBridge();
			Iterator<String> it = blogsEntryExpandoObj.keys();
			while(it.hasNext()) {
				String attribute = it.next();
				String value = blogsEntryExpandoObj.getString(attribute);
				_log.trace("attribute: " + attribute + ", value: " + value);
				if (expandoBridge.hasAttribute(attribute)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, attribute);
				}
				// Example: "priority":"2.5" sets the asset priority to 2.5; a value like "abc"
				// parses to 0 and is ignored, as is any value that is not positive.
				if (Objects.equals(attribute, "priority")) {
					double priority = GetterUtil.getDouble(value);
					if (priority > 0) {
						// The asset entry of a blog entry is looked up by its class name and
						// entryId.
						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(BlogsEntry.class.getName(), blogsEntry.getEntryId());
						if (Validator.isNotNull(assetEntry)) {
							assetEntry.setPriority(priority);
							AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
						}
					}
				}
			}
		// Writes the bridge values back to the entry and persists it; a failure is only logged.
		try {
				blogsEntry.setExpandoBridgeAttributes(expandoBridge);
				BlogsEntryLocalServiceUtil.updateBlogsEntry(blogsEntry);
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}

	/**
	 * Importar expando
	 * @param groupId
	 * @param journalArticle
	 * @param blogsEntryExpandoObj
	 */
	private static void blogsEntryExpando(long groupId, JournalArticle journalArticle, JSONObject blogsEntryExpandoObj) {
		
		// Same rules as the blog version: only attributes the article already defines are copied,
		// and a positive "priority" updates its asset entry.
		if (Validator.isNotNull(blogsEntryExpandoObj)) {
			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();
			Iterator<String> it = blogsEntryExpandoObj.keys();
			while(it.hasNext()) {
				String attribute = it.next();
				String value = blogsEntryExpandoObj.getString(attribute);
				_log.trace("attribute: " + attribute + ", value: " + value);
				if (expandoBridge.hasAttribute(attribute)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, attribute);
				}
				if (Objects.equals(attribute, "priority")) {
					double priority = GetterUtil.getDouble(value);
					if (priority > 0) {
						// The asset entry of an article is keyed by resourcePrimKey, which stays
						// the same across versions, instead of the version-specific id.
						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
						if (Validator.isNotNull(assetEntry)) {
							assetEntry.setPriority(priority);
							AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
						}
					}
				}
			}
		// Copies the bridge values onto the article model, and any failure is only logged.
		try {
				journalArticle.setExpandoBridgeAttributes(expandoBridge);
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}
	
}
