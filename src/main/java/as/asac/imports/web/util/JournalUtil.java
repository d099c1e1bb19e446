/*
 * Turns imported web content into stored Liferay journal articles, and reads an existing article
 * back out as flat strings. getJournalArticleFieldMap and getStaticContent rewrite legacy article
 * XML into dynamic-element form. Each field value is rewritten by its type: layout links, folder
 * ids, images copied into a document library folder, and document paths. The small image URL,
 * title, description and category ids are collected from configured fields and returned with the
 * rewritten XML in a JournalArticleFieldMap. addArticle and updateArticle split dates into
 * calendar parts for the journal service, then patch dates, status, owner and expandos on the
 * model before persisting it. The only state held is the static logger.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.JournalArticleFieldMap;
import as.asac.imports.web.util.imports.JournalConverterImpl;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.constants.JournalArticleConstants;
import com.liferay.journal.constants.JournalFolderConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class JournalUtil {

	private static Log _log = LogFactoryUtil.getLog(JournalUtil.class);

	/**
	 * Builds a flat string map for one article. Text comes from the given locale, dates use the
	 * pattern yyyy-MM-dd HH:mm:ss in the given time zone, and tags and categories are each merged
	 * into one string. Missing optional values become empty strings, or "0" for Priority, and
	 * never nulls.
	 */
	public static Map<String, String> getArticleAgreements(JournalArticle journalArticle, Locale locale, TimeZone timeZone) {

		_log.debug("START getArticleAgreements");
		
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates are printed in the caller's zone, so an instant at 10:00 UTC prints as 12:00 for a
		// UTC+2 zone.
		dateFormat.setTimeZone(timeZone);

		Map<String, String> fields = new HashMap<String, String>();

		// The asset entry can be absent. It is only read for the priority, and the helpers below
		// fetch it again for themselves.
		AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

		fields.put("ArticleId", journalArticle.getArticleId());
		fields.put("Title", journalArticle.getTitle(locale));
		fields.put("Description", journalArticle.getDescription(locale));
		fields.put("UrlTitle", journalArticle.getUrlTitle());
		fields.put("Image", journalArticle.isSmallImage() ? journalArticle.getSmallImageURL() : "");
		// With no asset entry the priority is reported as "0" instead of failing.
		fields.put("Priority", Validator.isNotNull(assetEntry) ? String.valueOf(assetEntry.getPriority()) : String.valueOf(0));

		fields.put("ScreenName", journalArticle.getUserName());
		fields.put("CreateDate", dateFormat.format(journalArticle.getCreateDate()));
		fields.put("ModifiedDate", dateFormat.format(journalArticle.getModifiedDate()));
		fields.put("DisplayDate", dateFormat.format(journalArticle.getDisplayDate()));
		// A null expiration date yields an empty string, because the format call needs a date.
		fields.put("ExpirationDate", Validator.isNotNull(journalArticle.getExpirationDate()) ? dateFormat.format(journalArticle.getExpirationDate()) : "");

		fields.put("Tags", getTagsNames(journalArticle));
		fields.put("Categories", getCategoriesNames(journalArticle));

		_log.debug("END getArticleAgreements");
		
		return fields;
	}

	/**
	 * Fetches the article's asset entry and joins its tag names with StringUtil.merge's default
	 * delimiter. It returns an empty string when there is no entry or when a SystemException is
	 * logged.
	 */
	private static String getTagsNames(JournalArticle journalArticle) {

		String names = "";

		try {

			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

			String[] tagNames = Validator.isNotNull(assetEntry) ? assetEntry.getTagNames() : new String[0];

			names = StringUtil.merge(tagNames);

		} catch (SystemException e) {
			_log.error(e);
		}

		return names;
	}

	/**
	 * Same lookup as getTagsNames. ListUtil.toString reads the "name" property of each category
	 * and joins the values, giving an empty string for no entry, no categories or a logged
	 * SystemException.
	 */
	private static String getCategoriesNames(JournalArticle journalArticle) {

		String names = "";

		try {

			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

			List<AssetCategory> assetCategories = new ArrayList<>();
			// Starting from an empty list keeps ListUtil.toString away from null when the entry is
			// missing.
			assetCategories = Validator.isNotNull(assetEntry) ? assetEntry.getCategories() : assetCategories;

			names = ListUtil.toString(assetCategories, "name");

		} catch (SystemException e) {
			_log.error(e);
		}

		return names;
	}

	/**
	 * Creates an article in the default folder with a service-generated id and the default
	 * version. The display date defaults to now, and a null expiration means it never expires.
	 * After creation the imported create and modified dates, URL title, expiration and matching
	 * expandos are applied to the model, which is then persisted and reindexed.
	 */
	public static JournalArticle addArticle(long userId, long groupId, TimeZone timeZone, Locale locale,
			ServiceContext serviceContext, String ddmStructureKey, String ddmTemplateKey, Map<Locale, String> titleMap,
			Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content,
			Date displayDate, Date expirationDate, Date createDate, Date modifiedDate,
			String layoutUuid, String articleURL,
			String smallImageURL, File smallImageFile,
			Map<String, String> expandos) throws PortalException {

		long folderId = JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID;
		long classPK = 0;
		double version = JournalArticleConstants.VERSION_DEFAULT;
		String articleId = "";
		boolean autoArticleId = true;

		// With a null expiration date, every expiration part below is passed to the service as 0.
		boolean neverExpire = Validator.isNull(expirationDate);

		boolean neverReview = true;
		boolean indexable = true;
		boolean smallImage = Validator.isNotNull(smallImageURL);
		Map<String, byte[]> images = new HashMap<String, byte[]>();

		// currentDate is taken once here and compared with the expiration date after the article
		// is created.
		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
		Date currentDate = currentCalendar.getTime();

		// With no display date the calendar keeps the current time, so the article is shown from
		// the moment of import.
		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		if (Validator.isNotNull(displayDate)) {
			displayCalendar.setTime(displayDate);
		}

		// Calendar.MONTH is zero-based and is passed on unchanged, so March gives 2.
		int displayDateMonth = displayCalendar.get(Calendar.MONTH);
		int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		int displayDateYear = displayCalendar.get(Calendar.YEAR);
		int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
		int displayDateMinute = displayCalendar.get(Calendar.MINUTE);

		Calendar expirationCalendar = null;
		if (Validator.isNotNull(expirationDate)) {

			expirationCalendar = Calendar.getInstance(timeZone, locale);
			expirationCalendar.setTime(expirationDate);
		}

		int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
		int expirationDateDay = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DAY_OF_MONTH);
		int expirationDateYear = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
		int expirationDateHour = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
		int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);

		// Review parts stay zero because neverReview is true for every imported article.
		int reviewDateMonth = 0;
		int reviewDateDay = 0;
		int reviewDateYear = 0;
		int reviewDateHour = 0;
		int reviewDateMinute = 0;


		// The guard keeps these string concatenations from being built unless trace logging is on.
		if (_log.isTraceEnabled()) {

			_log.trace("userId: " + userId);
			_log.trace("groupId: " + groupId);

			_log.trace("folderId: " + folderId);
			_log.trace("titleMap: " + titleMap.get(locale));

			_log.trace("descriptionMap: " + descriptionMap.get(locale));

			_log.trace("friendlyURLMap: " + friendlyURLMap.get(locale));
			_log.trace("ddmStructureKey: " + ddmStructureKey);

			_log.trace("ddmTemplateKey: " + ddmTemplateKey);

			_log.trace("displayDateMonth: " + displayDateMonth);

			_log.trace("displayDateDay: " + displayDateDay);
			_log.trace("displayDateYear: " + displayDateYear);
			_log.trace("displayDateHour: " + displayDateHour);
			_log.trace("displayDateMinute: " + displayDateMinute);
			_log.trace("expirationDateMonth: " + expirationDateMonth);

			_log.trace("expirationDateDay: " + expirationDateDay);
			_log.trace("expirationDateYear: " + expirationDateYear);
			_log.trace("expirationDateHour: " + expirationDateHour);
			_log.trace("expirationDateMinute: " + expirationDateMinute);

			_log.trace("neverExpire: " + neverExpire);
			_log.trace("reviewDateMonth: " + reviewDateMonth);

			_log.trace("reviewDateDay: " + reviewDateDay);
			_log.trace("reviewDateYear: " + reviewDateYear);
			_log.trace("reviewDateHour: " + reviewDateHour);
			_log.trace("reviewDateMinute: " + reviewDateMinute);

			_log.trace("neverReview: " + neverReview);
			
		}

		// An empty articleId with autoArticleId set lets the service assign the id. The default
		// class name id with classPK 0 makes this a plain article, not one tied to another entity.
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.addArticle(userId, groupId, folderId, JournalArticleConstants.CLASS_NAME_ID_DEFAULT, classPK,
				articleId, autoArticleId, version, titleMap, descriptionMap, friendlyURLMap,
				content, ddmStructureKey, ddmTemplateKey,
				layoutUuid,
				displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute,
				expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute,
				neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute,
				neverReview, indexable, smallImage, smallImageURL, smallImageFile, images, articleURL, serviceContext);

		_log.trace("journalArticle added: " + journalArticle);

		// A given URL is also applied through the service's URL-title update. The returned article
		// then replaces the local reference, so the setters below act on that instance.
		if (Validator.isNotNull(articleURL)) {
			journalArticle = JournalArticleLocalServiceUtil.updateArticle(journalArticle.getId(), articleURL);
				
			_log.trace("journalArticle updatedURL: " + journalArticle);
		}

		// Imported dates overwrite the ones the service assigned. They exist only on the model
		// until updateJournalArticle persists them.
		if (Validator.isNotNull(createDate)) {
			journalArticle.setCreateDate(createDate);
		}

		if (Validator.isNotNull(modifiedDate)) {
			journalArticle.setModifiedDate(modifiedDate);
		}
		
		if (Validator.isNotNull(articleURL)) {
			journalArticle.setUrlTitle(articleURL);
		}

		// An expiration already in the past marks the article expired at once. For example, a date
		// a year before currentDate gives compareTo < 0 and STATUS_EXPIRED.
		if (!neverExpire) {
			journalArticle.setExpirationDate(expirationDate);
			if (DateUtil.compareTo(expirationDate, currentDate) < 0) {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
			}
		}

		// Only names that exist as attributes on the article's expando bridge are written, and
		// unknown names are skipped without error.
		if (Validator.isNotNull(expandos) && Validator.isNotNull(journalArticle)) {

			_log.trace("Expandos:" + StringUtil.merge(expandos.entrySet()));

			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();

			for (Map.Entry<String, String> entry : expandos.entrySet()) {

				String expando = entry.getKey();
				String value = entry.getValue();

				_log.trace("Expando {name: " + expando + ", value: " + value + "}");

				if (expandoBridge.hasAttribute(expando)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, expando);
				}
			}

			journalArticle.setExpandoBridgeAttributes(expandoBridge);

		}

		// Persists the model changes made after creation, then reindexes so search sees the final
		// dates, status and expandos.
		JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

		Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
		indexer.reindex(journalArticle);

		return journalArticle;
	}

	/**
	 * Updates an article while keeping its folder, id, version, structure and template. When
	 * importLocale is set and differs from locale, only that language's title, description and
	 * content values are merged into the stored ones. The owner can be remapped, expandos and
	 * asset data are refreshed, and the model is persisted.
	 */
	public static JournalArticle updateArticle(long userId, long groupId, long scopeUserId,
			TimeZone timeZone, Locale locale, Locale importLocale, ServiceContext serviceContext,
			JournalArticle journalArticle,
			Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			Map<Locale, String> friendlyURLMap, 
			String content, Date displayDate, Date expirationDate,
			String layoutUuid, String articleURL,
			String smallImageURL, File smallImageFile,
			Map<String, String> expandos) throws PortalException {

		// As in addArticle, a null expiration date means never expire, with all expiration parts
		// passed as 0.
		boolean neverExpire = Validator.isNull(expirationDate);

		boolean neverReview = true;
		boolean indexable = true;
		boolean smallImage = Validator.isNotNull(smallImageURL);
		Map<String, byte[]> images = new HashMap<String, byte[]>();

		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
		Date currentDate = currentCalendar.getTime();

		// With no display date the current time is used, replacing the article's previous display
		// date.
		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		if (Validator.isNotNull(displayDate)) {
			displayCalendar.setTime(displayDate);
		}

		int displayDateMonth = displayCalendar.get(Calendar.MONTH);
		int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		int displayDateYear = displayCalendar.get(Calendar.YEAR);
		int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
		int displayDateMinute = displayCalendar.get(Calendar.MINUTE);

		Calendar expirationCalendar = null;
		if (Validator.isNotNull(expirationDate)) {
			expirationCalendar = Calendar.getInstance(timeZone, locale);
			expirationCalendar.setTime(expirationDate);
		}

		int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
		int expirationDateDay = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DAY_OF_MONTH);
		int expirationDateYear = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
		int expirationDateHour = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
		int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);

		int reviewDateMonth = 0;
		int reviewDateDay = 0;
		int reviewDateYear = 0;
		int reviewDateHour = 0;
		int reviewDateMinute = 0;

		if (_log.isTraceEnabled()) {

			_log.trace("descriptionMap: " + descriptionMap.get(locale));

			_log.trace("displayDateMonth: " + displayDateMonth);
			_log.trace("displayDateDay: " + displayDateDay);
			_log.trace("displayDateYear: " + displayDateYear);
			_log.trace("displayDateHour: " + displayDateHour);
			_log.trace("displayDateMinute: " + displayDateMinute);
			_log.trace("expirationDateMonth: " + expirationDateMonth);

			_log.trace("expirationDateDay: " + expirationDateDay);
			_log.trace("expirationDateYear: " + expirationDateYear);
			_log.trace("expirationDateHour: " + expirationDateHour);
			_log.trace("expirationDateMinute: " + expirationDateMinute);

			_log.trace("neverExpire: " + neverExpire);
			_log.trace("reviewDateMonth: " + reviewDateMonth);

			_log.trace("reviewDateDay: " + reviewDateDay);
			_log.trace("reviewDateYear: " + reviewDateYear);
			_log.trace("reviewDateHour: " + reviewDateHour);
			_log.trace("reviewDateMinute: " + reviewDateMinute);

			_log.trace("neverReview: " + neverReview);
		}

		// This branch runs only for a distinct import locale. Otherwise the incoming maps and
		// content replace the stored ones as a whole.
		if (Validator.isNotNull(importLocale) && !Objects.equals(locale, importLocale)) {

			_log.trace("locale: " + locale + ", importLocale: " + importLocale);
			_log.trace("UDATE TRANSLATION");

			JournalConverterImpl journalConverterImpl = new JournalConverterImpl();

			try {

				// Only the import-locale entry of the stored title map is replaced, so other
				// languages survive. For example, stored {es: A, en: B} plus an incoming en: C
				// gives {es: A, en: C}.
				Map<Locale, String> defautlTitleMap = journalArticle.getTitleMap();
				defautlTitleMap.put(importLocale, titleMap.get(importLocale));
				titleMap = defautlTitleMap;

				Map<Locale, String> defautlDescriptionMap = journalArticle.getDescriptionMap();
				defautlDescriptionMap.put(importLocale, descriptionMap.get(importLocale));
				descriptionMap = defautlDescriptionMap;

				String defautlContent = journalArticle.getContent();

				// Both the stored and the incoming content are parsed against the article's
				// structure. Each stored field with a same-named incoming field takes only its
				// import-locale values, and stored fields with no incoming match keep all their
				// values.
				Fields fieldsPRE = journalConverterImpl.getDDMFields(journalArticle.getDDMStructure(), defautlContent);
				Fields fieldsPOS = journalConverterImpl.getDDMFields(journalArticle.getDDMStructure(), content);

				Iterator<Field> it = fieldsPRE.iterator();
				while (it.hasNext()) {
					Field fieldDefault = it.next();
					Field fieldLocalized = fieldsPOS.get(fieldDefault.getName());
					if (Validator.isNotNull(fieldLocalized)) {
						fieldDefault.setValues(importLocale, fieldLocalized.getValues(importLocale));
					}
				}
			
				// The merged stored fields are serialized back into XML, and this becomes the
				// content sent to the update.
				content = journalConverterImpl.getContent(journalArticle.getDDMStructure(), fieldsPRE);
				
			} catch (Exception e) {
				// Any merge failure is logged and rethrown as PortalException, so the article is
				// not updated.
				_log.error(e);
				throw new PortalException(e);
			}

		}

		// Folder, article id, version and the structure and template keys come from the stored
		// article, so the update cannot move it or change its structure.
		journalArticle = JournalArticleLocalServiceUtil.updateArticle(userId, groupId, journalArticle.getFolderId(),
				journalArticle.getArticleId(), journalArticle.getVersion(), titleMap, descriptionMap, friendlyURLMap, content,
				journalArticle.getDDMStructureKey(), journalArticle.getDDMTemplateKey(),
                layoutUuid,
				displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute,
				expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute,
				neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute,
				neverReview, indexable, smallImage, smallImageURL, smallImageFile, images, articleURL, serviceContext);

		// Applies only when an expiration date is given. A past date sets the expired status and
		// records it through updateStatus, and a future one sets approved on the model.
		if (!neverExpire) {
			journalArticle.setExpirationDate(expirationDate);
			if (DateUtil.compareTo(expirationDate, currentDate) < 0) {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
				JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_EXPIRED, null, serviceContext, null);
			} else {
				journalArticle.setStatus(WorkflowConstants.STATUS_APPROVED);
			}
		}

		// Remapping is skipped when userId already owns the article or equals scopeUserId.
		// Otherwise userId is passed as a string to
		// RegistryEntryUtil.getEntityByRegistryEntryNewId in this group, and a User found there
		// becomes the owner by id, uuid and screen name.
		if (!Objects.equals(journalArticle.getUserId(), userId) && !Objects.equals(userId, scopeUserId)) {

			User user = (User) RegistryEntryUtil.getEntityByRegistryEntryNewId(new long[] { groupId },
					String.valueOf(userId), User.class.getName());

			if (Validator.isNotNull(user)) {

				journalArticle.setUserId(user.getUserId());
				journalArticle.setUserUuid(user.getUserUuid());
				journalArticle.setUserName(user.getScreenName());
			}
		}

		// Same expando rule as addArticle: only attributes already defined on the bridge are set.
		if (Validator.isNotNull(expandos) && Validator.isNotNull(journalArticle)) {

			_log.trace("Expandos:" + StringUtil.merge(expandos.entrySet()));

			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();

			for (Map.Entry<String, String> entry : expandos.entrySet()) {

				String expando = entry.getKey();
				String value = entry.getValue();

				_log.trace("Expando {name: " + expando + ", value: " + value + "}");

				if (expandoBridge.hasAttribute(expando)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, expando);
				}
			}

			journalArticle.setExpandoBridgeAttributes(expandoBridge);

		}

		// Categories, tags, links and priority for the asset all come from the service context,
		// not from the imported content.
		JournalArticleLocalServiceUtil.updateAsset(userId, journalArticle, serviceContext.getAssetCategoryIds(),
				serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(),
				serviceContext.getAssetPriority());

		// Persists the status, owner and expando changes made on the model after the service
		// update, wrapping any failure in PortalException.
		try {
			JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		} catch (Exception e) {
			throw new PortalException(e);
		}

		return journalArticle;
	}

	/**
	 * Parses the content, and for each locale in the root's available-locales moves that locale's
	 * static-content text into a new text_area dynamic-element named "content". The text goes into
	 * a CDATA dynamic-content tagged with the same language id, and the static-content element is
	 * then removed. It returns the rewritten XML.
	 */
	public static String getStaticContent(long groupId, String content, String languageId, String jsonDocuments, String info) throws DocumentException {

		try {

            if (_log.isTraceEnabled()) {
                _log.trace(content);
            }

			Document doc = SAXReaderUtil.read(content);
			Element root = doc.getRootElement();

			// available-locales is split on commas, so "es_ES,en_US" gives two passes. Blank
			// entries are skipped below.
			String availableLocales = root.attributeValue("available-locales");

			_log.trace("availableLocales: " + availableLocales);
			
			// All locales share this one dynamic-element, each adding its own dynamic-content
			// child.
			Element dynamicElement = root.addElement("dynamic-element");
			dynamicElement.addAttribute("name", "content");
			dynamicElement.addAttribute("type", "text_area");
			dynamicElement.addAttribute("instance-id", "1234");

			for (String availableLocale : StringUtil.split(availableLocales)) {

				if (!Validator.isNull(availableLocale)) {

					Element staticContent = (Element) root
							.selectSingleNode("//static-content[@language-id=\"" + availableLocale + "\"]");

					Element dynamicContent = dynamicElement.addElement("dynamic-content");
					dynamicContent.addAttribute("language-id", staticContent.attributeValue("language-id"));
							
					// Text passes through ToolsUtil.updatePathFilesCleanLiferayImport with the
					// group, document JSON and info label before it is stored.
					String text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, staticContent.getText(), jsonDocuments, info);

					if (_log.isTraceEnabled()) {
						_log.trace("text: " + staticContent.getText());
						_log.trace("text: " + text);
					}

					dynamicContent.addCDATA(text);
					
					// Removing the static-content after its text is copied leaves only the dynamic
					// form in the output.
					root.remove(staticContent);
				}
			}

			if (_log.isTraceEnabled()) {
				_log.trace("POS");
				_log.trace(doc.asXML());
			}

			content = doc.asXML();

		} catch (Exception e) {
			// On any failure the original content is logged and a DocumentException with no
			// message is thrown, so callers never get partially rewritten XML.
			_log.error(content);
			throw new DocumentException();
		}

		return content;
	}

	/**
	 * Walks every dynamic-element in the content XML and rewrites each dynamic-content by field
	 * type, also renaming fields and forcing index types. From contents in languageId it collects
	 * the small image URL, the title from fieldDefaultTitles, a 150-character description and
	 * category ids matched through vocabularies. On parse or portal failure it logs the error and
	 * returns the empty map created at the start.
	 */
	public static JournalArticleFieldMap getJournalArticleFieldMap(long userId, long groupId,
			Map<Locale, String> titleMap,
			String content, String languageId,
			String fieldDefaultImage, String[] fieldDefaultTitles, String fieldDefaultDescription,
			String fieldDefaultCategories,
			Map<String, String> checkStructure,
			
			String journalArticleDLFolderFields, String jsonDocuments, String jsonLayouts, String backupImagesFolder, long journalImagesFolderId,
			
			String info, Locale locale, ServiceContext serviceContext) {

		JournalArticleFieldMap journalArticleFieldMap = new JournalArticleFieldMap();

		String smallImageURL = "";

		String title = "";
		Map<String, String> titles = new HashMap<String, String>();

		String description = "";

		long[] assetCategoryIds = new long[] {};
		
		_log.trace("journalArticleDLFolderFields: " + journalArticleDLFolderFields);
		
		
		_log.trace("fieldDefaultCategories: " + fieldDefaultCategories);

		// Each line of fieldDefaultCategories has the form "field|vocabularyId", so "tipo|42"
		// links field tipo to vocabulary 42. A line without "|" fails on entry[1] and is skipped
		// by the catch.
		String[] fieldsCategoriesMap = StringUtil.split(fieldDefaultCategories, "\n");
		Map<String, Long> fieldsCategories = new HashMap<String, Long>();

		for (String fieldsCategoriesMapEntry : fieldsCategoriesMap) {

			_log.trace("fieldsCategoriesMapEntry: " + fieldsCategoriesMapEntry);
			
			String[] entry = StringUtil.split(fieldsCategoriesMapEntry, "|");

			try {

				String field = entry[0];
				long vocabularyId = GetterUtil.getLong(entry[1]);

				_log.trace("field: " + field + ", vocabularyId" + vocabularyId);
				
				fieldsCategories.put(field, vocabularyId);

			} catch (Exception e) {
				// Malformed entries are skipped
			}
		}

		try {

			Document doc = SAXReaderUtil.read(content);
			Element root = doc.getRootElement();

			if (_log.isTraceEnabled()) {
				_log.trace("PRE content: ");
				_log.trace(doc.asXML());
			}

			int count = 1;
			String namePrev = "";

			// Maps each visited element's unique path to its source name.
			// XMLUtil.getFullPathXSDMap receives it to build the key looked up in checkStructure.
			Map<String, String> map = new HashMap<String, String>();

			// The //dynamic-element search covers any depth in document order, so a nested element
			// is visited after its parent and the parent's path is already in the map.
			for (Node node : root.selectNodes("//dynamic-element")) {

				Element element = (Element) node;

				Attribute indexTypeAttribute = element.attribute("index-type");
				Attribute nameAttribute = element.attribute("name");
				Attribute typeAttribute = element.attribute("type");

				String name = element.attributeValue("name");
				String type = element.attributeValue("type");

				String uniquePath = element.getUniquePath();

				map.put(uniquePath, name);

				List<Node> elementContents = element.selectNodes("dynamic-content");

				for (Node nodeContent : elementContents) {

					Element elementContent = (Element) nodeContent;

					String key = XMLUtil.getFullPathXSDMap(elementContent, "", map);

					_log.trace("field {name: " + name + ", type: " + type + ", key: " + key
							+ ", value : " + (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) ? checkStructure.get(key) : "") + "}");

					// Every dynamic-element that has an index-type gets it set to "text".
					if (Validator.isNotNull(indexTypeAttribute)) {
						indexTypeAttribute.setValue("text");
					}

					// Only the name attribute in the XML is renamed. The local name keeps the
					// source value, so type handling and the default-field matches below still
					// compare against source names.
					if (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) && Validator.isNotNull(checkStructure.get(key))) {
						nameAttribute.setValue(checkStructure.get(key));
					}

					// Image gallery fields are stored as document library fields

					if (Objects.equals(type, "image_gallery")) {
						// Updating the local type as well sends image_gallery values into the
						// document_library case below.
						type = "document_library";
						typeAttribute.setValue("document_library");
					}

					if (Validator.isNotNull(elementContent)) {

						// A lone dynamic-content always gets languageId, replacing any language it
						// had. Among several, only those without a language-id get it.
						if (elementContents.size() == 1 || Validator.isNull(elementContent.attribute("language-id"))) {
							elementContent.addAttribute("language-id", languageId);
						}

						String elementContentLanguageId = Validator.isNotNull(elementContent.attribute("language-id"))
								? elementContent.attributeValue("language-id")
								: languageId;

						String text = elementContent.getText();

						_log.trace("field {name: " + name + ",type: " + type + ", text: " + text + "}");

						// Types without a case here keep their content unchanged. The summary
						// matching after the switch still runs for them.
						switch (type) {

						case ("text"): {
							
							// Double quotes become single quotes. Text starting with "/" is
							// resolved as a layout through LayoutUtil.
							text = StringUtil.replace(text, "\"", "'");

							elementContent.setText("");

							if (StringUtil.startsWith(text, "/")) {
								String help = info + " [field] {name: " + name + ", type: text}";
								text = LayoutUtil.getLayoutByDyanamicContent(groupId, text, jsonLayouts, help);
							}

							// Numeric text in a field listed in the comma-separated
							// journalArticleDLFolderFields is looked up as an old folder id in the
							// registry. It is swapped for the new folder id when found and kept as
							// it was otherwise.
							if (Validator.isNumber(text) && ArrayUtil.contains(StringUtil.split(journalArticleDLFolderFields), name)) {

								DLFolder dlFolder = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
										text, DLFolder.class.getName());
								
								if (Validator.isNotNull(dlFolder)) {
									text = String.valueOf(dlFolder.getFolderId());
								}
							}

							elementContent.addCDATA(text);

							break;
						}
						// Image values are stored as document library references. The content is
						// cleared first, so it stays empty unless a matching backup file yields a
						// file entry.
						case ("image"): {

							type = "document_library";
							typeAttribute.setValue("document_library");

							elementContent.setText("");

							if (Validator.isNotNull(text)) {

								// A zero folder id triggers a lookup of a root folder named by a
								// language key, creating it when absent. The resolved id is reused
								// for later image fields within this call.
								if (Validator.isNull(journalImagesFolderId)) {

									String dlFolderName = LanguageUtil.get(serviceContext.getRequest(),
											"import-journal-dlfolder-images-folder-name");
									String dlFolderDescription = LanguageUtil.get(serviceContext.getRequest(),
											"import-journal-dlfolder-images-folder-description");

									long repositoryId = groupId;
									long parentFolderId = DLFolderConstants.DEFAULT_PARENT_FOLDER_ID;

									DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, dlFolderName);

									if (Validator.isNull(dlFolder)) {

										_log.info("DLFolder [CREATE] {name: " + dlFolderName + "}");

										Folder folder = DLAppServiceUtil.addFolder(repositoryId, parentFolderId, dlFolderName, dlFolderDescription,
												serviceContext);

										journalImagesFolderId = folder.getFolderId();
									} else {
										journalImagesFolderId = dlFolder.getFolderId();
									}

								}

								if (Validator.isNotNull(journalImagesFolderId)) {

									// The image id is the text between "img_id=" and "&t=", so
									// ".../image?img_id=photo1&t=9" gives "photo1". Missing
									// markers give null, which _isPlainFileName rejects.
									String imgId = StringUtils.substringBetween(text, "img_id=", "&t=");

									_log.trace("path: " + text + ", imgId: " + imgId);

									String filePath = backupImagesFolder + ImportsWebPortletKeys.SEPARATOR + imgId;

									_log.trace("filePath: " + filePath);
									
									File file = new File(filePath);

									// The file must be a regular file named directly inside
									// backupImagesFolder, with no path parts in imgId.
									if (_isPlainFileName(imgId) && Validator.isNotNull(file) && file.isFile()) {

										String sourceFileName = file.getName();

										byte[] bytes = FileUtil.getBytes(file);

										String contentType = MimeTypesUtil.getContentType(file);

										Set<String> extensions = MimeTypesUtil.getExtensions(contentType);
										// The extension is the first one MimeTypesUtil lists for
										// the detected content type. It falls back to the
										// extension in the file's own name, and is appended as is
										// to imgId to form the entry name.
										String extension = Validator.isNotNull(extensions) && !extensions.isEmpty()
												? ListUtil.fromCollection(extensions).get(0) : FileUtil.getExtension(file.getName());

										String dlFileEntryName = imgId + extension;
										String dlFileEntryTitle = imgId;

										String dlFileEntryDescription = titleMap.get(LocaleUtil.getDefault());

										String mimeType = MimeTypeUtil.getMimeType(extension);

										long repositoryId = groupId;
										String changeLog = "";

										if (_log.isTraceEnabled()) {

											_log.trace("icon: " + bytes);

											_log.trace("sourceFileName: " + sourceFileName);

											_log.trace("dlFileEntryName: " + dlFileEntryName);
											_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
											_log.trace("dlFileEntryDescription: " + dlFileEntryDescription);

											_log.trace("contentType: " + contentType);
											_log.trace("extensions: " + extensions.toString());

											_log.trace("extension: " + extension);

										}

										// An existing entry titled imgId in the images folder is
										// reused, so importing the same image again adds no second
										// file.
										DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, journalImagesFolderId,
												dlFileEntryTitle);

										if (Validator.isNull(dlFileEntry)) {

											FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, journalImagesFolderId,
													dlFileEntryName, mimeType, dlFileEntryName, dlFileEntryTitle, dlFileEntryDescription, changeLog,
													file, serviceContext);

											if (Validator.isNotNull(fileEntry)) {
												dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
											}
										}

										if (Validator.isNotNull(dlFileEntry)) {

											// The field value becomes a JSON reference carrying
											// classPK, groupId, title, type "document" and uuid.
											JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

											jsonObject.put("classPK", dlFileEntry.getFileEntryId());
											jsonObject.put("groupId", dlFileEntry.getGroupId());
											jsonObject.put("title", dlFileEntry.getTitle());
											jsonObject.put("type", "document");
											jsonObject.put("uuid", dlFileEntry.getUuid());

											elementContent.addCDATA(jsonObject.toJSONString());
										}
									}
								}
							}
							break;

						}
						case ("text_box"): {

							elementContent.setText("");

							// Text is passed through ToolsUtil.updatePathFilesCleanLiferayImport,
							// with an info label naming the field and its type.
							text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, text, jsonDocuments, info + " [field] {name: " + name + ", type: text_box}");

							elementContent.addCDATA(text);

							break;
						}
						case ("text_area"): {

							elementContent.setText("");

							text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, text, jsonDocuments, info + " [field] {name: " + name + ", type: text_area}");

							elementContent.addCDATA(text);

							break;
						}
						case ("document_library"): {

							elementContent.setText("");

							// The value is replaced by DLFileEntryUtil.getDLFileEntryPath's "json"
							// form of the document it names.
							elementContent
									.addCDATA(DLFileEntryUtil.getDLFileEntryPath(groupId, text, "json", jsonDocuments, info + " [field] {name: " + name + ", type: document_library}"));

							break;
						}
						case ("link_to_layout"): {

							elementContent.setText("");

							String help = info + " [field] {name: " + name + ", type: link_to_layout}";

							// The value is replaced by the layout that
							// LayoutUtil.getLayoutByDyanamicContent resolves from the text and
							// jsonLayouts.
							String value = LayoutUtil.getLayoutByDyanamicContent(groupId, text, jsonLayouts, help);

							elementContent.addCDATA(value);

							break;
						}

						}

						if (_log.isTraceEnabled()) {
							
							_log.trace("type: " + type);

							_log.trace("name: " + name);

							_log.trace("value: " + elementContent.getText());
							_log.trace("value Data: " + elementContent.getData().toString());

							_log.trace("fieldDefaultImage: " + fieldDefaultImage);

							_log.trace("fieldDefaultDescription: " + fieldDefaultDescription);

							_log.trace("fieldDefaultCategories: " + fieldDefaultCategories);
						}

						// The first non-empty content of fieldDefaultImage in languageId is
						// converted from its JSON reference to a URL. Once smallImageURL is set,
						// later matches are ignored.
						if (Validator.isNull(smallImageURL) && Objects.equals(name, fieldDefaultImage)
								&& Validator.isNotNull(elementContent.getText())
								&& Objects.equals(elementContentLanguageId, languageId)) {

							smallImageURL = DLFileEntryUtil.convertJsonToURL(elementContent.getText());
						}

						// Titles are keyed by field name, so when a field repeats, its last value
						// wins.
						if (Validator.isNotNull(fieldDefaultTitles) && ArrayUtil.contains(fieldDefaultTitles, name)
								&& Validator.isNotNull(elementContent.getText())
								&& Objects.equals(elementContentLanguageId, languageId)) {
							titles.put(name, elementContent.getText());
						}

						if (Objects.equals(name, fieldDefaultDescription) && Validator.isNotNull(elementContent.getText())
								&& Objects.equals(elementContentLanguageId, languageId)) {

							// The description is the field's HTML stripped to text and shortened
							// to 150 characters. A later match replaces an earlier one.
							description = StringUtil.shorten(HtmlUtil.extractText(elementContent.getText()), 150);
						}

						if (fieldsCategories.containsKey(name) && Objects.equals(elementContentLanguageId, languageId)) {

							long vocabularyId = fieldsCategories.get(name);

							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

							if (Validator.isNotNull(assetVocabulary)) {

								// Matching ignores case by uppercasing both sides. Content "red"
								// matches a category whose name, title in locale or "code" expando
								// is "Red".
								String value = StringUtil.toUpperCase(elementContent.getText());

								List<AssetCategory> assetVocabularyCategories = assetVocabulary.getCategories();

								for (AssetCategory assetVocabularyCategory : assetVocabularyCategories) {

									String assetVocabularyCategoryName = StringUtil.toUpperCase(assetVocabularyCategory.getName());
									String assetVocabularyCategoryTitle = StringUtil.toUpperCase(assetVocabularyCategory.getTitle(locale));
									String assetVocabularyCategoryCode = assetVocabularyCategory.getExpandoBridge().hasAttribute("code")
											? StringUtil.toUpperCase((String) assetVocabularyCategory.getExpandoBridge().getAttribute("code"))
											: "";

									_log.trace("assetVocabularyCategory: {name: " + assetVocabularyCategoryName + ", title: " + assetVocabularyCategoryTitle + ", code: " + assetVocabularyCategoryCode + "}");
									
									// Empty content and "-" match nothing. Every matching category
									// is appended, so a field that repeats can add the same id
									// twice.
									if (Validator.isNotNull(value) && !Objects.equals(value, "-") && (Objects.equals(assetVocabularyCategoryName, value) || Objects.equals(assetVocabularyCategoryTitle, value) || Objects.equals(assetVocabularyCategoryCode, value))) {
										
										assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetVocabularyCategory.getCategoryId());
									}
								}
							}
						}
					}
				}

				count++;

			}

			// The title joins the collected values with spaces in the order of fieldDefaultTitles.
			// Titles {a: "X", b: "Y"} with fieldDefaultTitles [b, a] give "Y X".
			if (Validator.isNotNull(titles) && !titles.isEmpty()) {

				for (String fieldDefaultTitle : fieldDefaultTitles) {
					if (titles.containsKey(fieldDefaultTitle)) {
						if (Validator.isNull(title)) {
							title = titles.get(fieldDefaultTitle);
						} else {
							title += " " + titles.get(fieldDefaultTitle);
						}
					}
				}
			}

			if (_log.isTraceEnabled()) {
				_log.trace("POST content: ");
				_log.trace(doc.asXML());
			}

			content = doc.asXML();

			// The rewritten XML is returned together with the collected summary values. Any of
			// those values can still be empty.
			journalArticleFieldMap = new JournalArticleFieldMap(smallImageURL, title, description, content, assetCategoryIds);

		} catch (DocumentException | IOException e) {
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		}

		return journalArticleFieldMap;
	}

	/**
	 * Accepts only a non-empty name with no "/" or "\" that is not "." or "..", and that equals
	 * its own File.getName(). So "photo1.jpg" passes and "../x" or "a/b" fail.
	 */
	private static boolean _isPlainFileName(String fileName) {

		return Validator.isNotNull(fileName) && !Objects.equals(fileName, ".") && !Objects.equals(fileName, "..")
				&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& Objects.equals(fileName, new File(fileName).getName());
	}
}
