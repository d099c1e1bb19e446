/* Stand-in for the Liferay portal: its web content, structures and templates, blogs and assets services, doing their work on the in-memory store. */
package standin;

import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.kernel.exception.DuplicateCategoryException;
import com.liferay.asset.kernel.exception.DuplicateTagException;
import com.liferay.asset.kernel.exception.DuplicateVocabularyException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.dynamic.data.mapping.exception.RequiredStructureException;
import com.liferay.dynamic.data.mapping.exception.StructureDuplicateStructureKeyException;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMFormLayout;
import com.liferay.dynamic.data.mapping.model.DDMFormLayoutColumn;
import com.liferay.dynamic.data.mapping.model.DDMFormLayoutPage;
import com.liferay.dynamic.data.mapping.model.DDMFormLayoutRow;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMStructureLink;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.model.DDMTemplateLink;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.journal.exception.DuplicateArticleIdException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.taglib.ui.ImageSelector;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

public class ContentServices {

	/** The asset entry of an entity, made when missing, as the services do when they add one. */
	static AssetEntry asset(Class<?> model, long classPK, long groupId, long userId, String uuid, Map<Locale, String> titleMap) {
		long classNameId = Services.classNameId(model.getName());
		AssetEntry assetEntry = Store.one(AssetEntry.class, "classNameId", classNameId, "classPK", classPK);

		if (assetEntry == null) {
			assetEntry = Store.add(AssetEntry.class, "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "classNameId", classNameId, "className", model.getName(), "classPK", classPK, "classUuid", uuid, "createDate", new Date(), "visible", true, "categoryIds", new long[0], "tagNames", new String[0]);
		}

		assetEntry.setTitleMap(titleMap);
		assetEntry.setModifiedDate(new Date());

		return Store.put(assetEntry);
	}

	/** Sets the categories, tags, priority and related entries of an asset; missing tags are added to its group. */
	static void updateAsset(AssetEntry assetEntry, long userId, long[] categoryIds, String[] tagNames, long[] linkEntryIds, Double priority) throws PortalException {
		if (categoryIds != null) {
			Store.props(assetEntry).put("categoryIds", categoryIds);
		}

		if (tagNames != null) {
			for (String tagName : tagNames) {
				if (Store.one(AssetTag.class, "groupId", assetEntry.getGroupId(), "name", tagName.trim().toLowerCase()) == null) {
					new AssetTagLocalService().addTag(userId, assetEntry.getGroupId(), tagName, new ServiceContext());
				}
			}

			Store.props(assetEntry).put("tagNames", Arrays.stream(tagNames).map(t -> t.trim().toLowerCase()).toArray(String[]::new));
		}

		if (priority != null) {
			assetEntry.setPriority(priority);
		}

		for (long linkEntryId : (linkEntryIds == null) ? new long[0] : linkEntryIds) {
			if (Store.list(AssetLink.class, "entryId1", assetEntry.getEntryId(), "entryId2", linkEntryId).isEmpty()) {
				new AssetLinkLocalService().addLink(userId, assetEntry.getEntryId(), linkEntryId, 0, 0);
			}
		}

		Store.put(assetEntry);
	}

	static long companyId(long groupId) {
		return Store.<Group>fetch(Group.class, groupId).getCompanyId();
	}

	/** The uuid the service context brings (read once: reading clears it), else a new one. */
	static String uuid(ServiceContext serviceContext) {
		String uuid = serviceContext.getUuid();

		return (uuid == null) ? UUID.randomUUID().toString() : uuid;
	}

	/**
	 * Builds dates in UTC, whatever the user. The portal's services read these display, expiration
	 * and review fields in the user's time zone, so the same numbers give a different instant
	 * there unless that zone is UTC.
	 */
	static Date date(int month, int day, int year, int hour, int minute) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		calendar.clear();
		calendar.set(year, month, day, hour, minute);

		return calendar.getTime();
	}

	static void deleteAsset(Class<?> model, long classPK) {
		AssetEntry assetEntry = Store.one(AssetEntry.class, "classNameId", Services.classNameId(model.getName()), "classPK", classPK);

		if (assetEntry != null) {
			deleteLinks(assetEntry.getEntryId());
			Store.remove(assetEntry);
		}
	}

	/** Deletes the links of the asset entry, on either side. */
	static void deleteLinks(long entryId) {
		Store.rows(AssetLink.class, l -> (((AssetLink)l).getEntryId1() == entryId) || (((AssetLink)l).getEntryId2() == entryId)).forEach(Store::remove);
	}

	/** The url title made unique in the group among the friendly URL entries of other entities of the class. */
	static String uniqueUrlTitle(Class<?> model, long groupId, long classPK, String urlTitle) {
		long classNameId = Services.classNameId(model.getName());
		String base = FriendlyURLNormalizerUtil.normalize(urlTitle);
		String unique = base;

		for (int i = 1; _taken(classNameId, groupId, classPK, unique); i++) {
			unique = base + "-" + i;
		}

		if (Store.one(FriendlyURLEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK, "urlTitle", unique) == null) {
			Store.add(FriendlyURLEntry.class, "groupId", groupId, "companyId", companyId(groupId), "classNameId", classNameId, "classPK", classPK, "urlTitle", unique, "createDate", new Date());
		}

		return unique;
	}

	private static boolean _taken(long classNameId, long groupId, long classPK, String urlTitle) {
		return Store.list(FriendlyURLEntry.class, "groupId", groupId, "classNameId", classNameId, "urlTitle", urlTitle).stream().anyMatch(e -> e.getClassPK() != classPK);
	}

	public static class AssetCategoryLocalService {

		public AssetCategory addCategory(long userId, long groupId, long parentCategoryId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, long vocabularyId, String[] categoryProperties, ServiceContext serviceContext) throws PortalException {
			String name = titleMap.getOrDefault(LocaleUtil.getSiteDefault(), titleMap.values().stream().findFirst().orElse(""));

			if (fetchCategory(groupId, parentCategoryId, name, vocabularyId) != null) {
				throw new DuplicateCategoryException("A category with the name " + name + " already exists");
			}

			AssetCategory assetCategory = Store.add(AssetCategory.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "parentCategoryId", parentCategoryId, "name", name, "titleMap", titleMap, "descriptionMap", descriptionMap, "vocabularyId", vocabularyId, "createDate", new Date(), "modifiedDate", new Date());

			new Services.ResourcePermissionLocalService().addResourcePermissions(assetCategory.getCompanyId(), groupId, userId, AssetCategory.class.getName(), String.valueOf(assetCategory.getCategoryId()), false, serviceContext.isAddGroupPermissions(), serviceContext.isAddGuestPermissions());

			return assetCategory;
		}

		public AssetCategory addCategory(long userId, long groupId, String title, long vocabularyId, ServiceContext serviceContext) throws PortalException {
			return addCategory(userId, groupId, 0, Collections.singletonMap(LocaleUtil.getSiteDefault(), title), null, vocabularyId, null, serviceContext);
		}

		public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
			return Store.one(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
		}

		public List<AssetCategory> getAssetCategories(int start, int end) {
			return ListUtil.subList(Store.list(AssetCategory.class), start, end);
		}

		public List<AssetCategory> getChildCategories(long parentCategoryId) {
			return Store.list(AssetCategory.class, "parentCategoryId", parentCategoryId);
		}

		public List<AssetCategory> getVocabularyCategories(long vocabularyId, int start, int end, OrderByComparator<AssetCategory> orderByComparator) {
			List<AssetCategory> categories = Store.list(AssetCategory.class, "vocabularyId", vocabularyId);

			if (orderByComparator != null) {
				categories.sort(orderByComparator);
			}

			return ListUtil.subList(categories, start, end);
		}

	}

	public static class AssetDisplayPageEntryLocalService {

		public AssetDisplayPageEntry addAssetDisplayPageEntry(long userId, long groupId, long classNameId, long classPK, long layoutPageTemplateEntryId, int type, ServiceContext serviceContext) {
			return Store.add(AssetDisplayPageEntry.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "classNameId", classNameId, "classPK", classPK, "layoutPageTemplateEntryId", layoutPageTemplateEntryId, "type", type, "createDate", new Date());
		}

		public void deleteAssetDisplayPageEntry(long groupId, long classNameId, long classPK) throws PortalException {
			Store.remove(Services.first(AssetDisplayPageEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK));
		}

		public AssetDisplayPageEntry fetchAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			return Store.one(AssetDisplayPageEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK);
		}

	}

	public static class AssetEntryLocalService {

		public AssetEntry fetchEntry(long classNameId, long classPK) {
			return Store.one(AssetEntry.class, "classNameId", classNameId, "classPK", classPK);
		}

		public AssetEntry fetchEntry(String className, long classPK) {
			return fetchEntry(Services.classNameId(className), classPK);
		}

	}

	public static class AssetLinkLocalService {

		public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) {
			User user = Store.fetch(User.class, userId);

			return Store.add(AssetLink.class, "companyId", user.getCompanyId(), "userId", userId, "userName", user.getFullName(), "createDate", new Date(), "entryId1", entryId1, "entryId2", entryId2, "type", type, "weight", weight);
		}

		public void deleteGroupLinks(long groupId) {
			for (AssetEntry assetEntry : Store.list(AssetEntry.class, "groupId", groupId)) {
				deleteLinks(assetEntry.getEntryId());
			}
		}

		public long dynamicQueryCount(DynamicQuery dynamicQuery) {
			return dynamicQuery.list().size();
		}

	}

	public static class AssetTagLocalService {

		public AssetTag addTag(long userId, long groupId, String name, ServiceContext serviceContext) throws PortalException {
			name = name.trim().toLowerCase();

			if (Store.one(AssetTag.class, "groupId", groupId, "name", name) != null) {
				throw new DuplicateTagException("A tag with the name " + name + " already exists");
			}

			return Store.add(AssetTag.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "name", name, "createDate", new Date());
		}

	}

	public static class AssetVocabularyLocalService {

		public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String settings, ServiceContext serviceContext) throws PortalException {
			if (fetchGroupVocabulary(groupId, title) != null) {
				throw new DuplicateVocabularyException("A category vocabulary with the name " + title + " already exists");
			}

			return Store.add(AssetVocabulary.class, "uuid", serviceContext.getUuid(), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "name", title, "titleMap", titleMap, "descriptionMap", descriptionMap, "settings", settings, "createDate", new Date(), "modifiedDate", new Date());
		}

		public AssetVocabulary addVocabulary(long userId, long groupId, String title, ServiceContext serviceContext) throws PortalException {
			return addVocabulary(userId, groupId, title, Collections.singletonMap(LocaleUtil.getSiteDefault(), title), null, null, serviceContext);
		}

		public AssetVocabulary fetchGroupVocabulary(long groupId, String name) {
			return Store.one(AssetVocabulary.class, "groupId", groupId, "name", name);
		}

	}

	/** Blog entries, with their asset entry; the url title is unique in the site. */
	public static class BlogsEntryLocalService {

		public BlogsEntry addEntry(long userId, String title, String subtitle, String urlTitle, String description, String content, Date displayDate, boolean allowPingbacks, boolean allowTrackbacks, String[] trackbacks, String coverImageCaption, ImageSelector coverImageImageSelector, ImageSelector smallImageImageSelector, ServiceContext serviceContext) throws PortalException {
			long groupId = serviceContext.getScopeGroupId();
			// Entries are stored approved whatever the service context's workflow action. The
			// portal adds them as drafts and lets the workflow set the status, so a save-draft
			// action keeps them draft there but not here.
			BlogsEntry blogsEntry = Store.add(BlogsEntry.class, "uuid", uuid(serviceContext), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "userName", Store.<User>fetch(User.class, userId).getFullName(), "createDate", new Date(), "status", WorkflowConstants.STATUS_APPROVED);

			return updateEntry(userId, blogsEntry.getEntryId(), title, subtitle, urlTitle, description, content, displayDate, allowPingbacks, allowTrackbacks, trackbacks, coverImageCaption, coverImageImageSelector, smallImageImageSelector, serviceContext);
		}

		public void deleteEntry(long entryId) throws PortalException {
			BlogsEntry blogsEntry = Services.first(BlogsEntry.class, "entryId", entryId);

			deleteAsset(BlogsEntry.class, entryId);
			Store.list(FriendlyURLEntry.class, "classNameId", Services.classNameId(BlogsEntry.class.getName()), "classPK", entryId).forEach(Store::remove);
			Store.remove(blogsEntry);
		}

		/**
		 * The trackbacks and both image selectors are ignored here, so no cover or small image is
		 * stored, unlike the portal, which saves the selected images with the entry.
		 */
		public BlogsEntry updateEntry(long userId, long entryId, String title, String subtitle, String urlTitle, String description, String content, Date displayDate, boolean allowPingbacks, boolean allowTrackbacks, String[] trackbacks, String coverImageCaption, ImageSelector coverImageImageSelector, ImageSelector smallImageImageSelector, ServiceContext serviceContext) throws PortalException {
			BlogsEntry blogsEntry = Services.first(BlogsEntry.class, "entryId", entryId);

			blogsEntry.setTitle(title);
			blogsEntry.setSubtitle(subtitle);
			blogsEntry.setUrlTitle(uniqueUrlTitle(BlogsEntry.class, blogsEntry.getGroupId(), entryId, ((urlTitle == null) || urlTitle.isEmpty()) ? title : urlTitle));
			blogsEntry.setDescription(description);
			blogsEntry.setContent(content);
			blogsEntry.setDisplayDate(displayDate);
			blogsEntry.setAllowPingbacks(allowPingbacks);
			blogsEntry.setAllowTrackbacks(allowTrackbacks);
			blogsEntry.setCoverImageCaption(coverImageCaption);
			blogsEntry.setModifiedDate(new Date());

			updateAsset(asset(BlogsEntry.class, entryId, blogsEntry.getGroupId(), userId, blogsEntry.getUuid(), Collections.singletonMap(LocaleUtil.getSiteDefault(), title)), userId, serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());

			return Store.put(blogsEntry);
		}

	}

	/** DDM: the default layout of a form, one row a field. */
	public static class DDM {

		public DDMFormLayout getDefaultDDMFormLayout(DDMForm ddmForm) {
			DDMFormLayout ddmFormLayout = new DDMFormLayout();
			DDMFormLayoutPage ddmFormLayoutPage = new DDMFormLayoutPage();

			for (DDMFormField ddmFormField : ddmForm.getDDMFormFields()) {
				DDMFormLayoutRow ddmFormLayoutRow = new DDMFormLayoutRow();

				ddmFormLayoutRow.addDDMFormLayoutColumn(new DDMFormLayoutColumn(DDMFormLayoutColumn.FULL, ddmFormField.getName()));
				ddmFormLayoutPage.addDDMFormLayoutRow(ddmFormLayoutRow);
			}

			ddmFormLayout.addDDMFormLayoutPage(ddmFormLayoutPage);
			ddmFormLayout.setDefaultLocale(ddmForm.getDefaultLocale());
			ddmFormLayout.setPaginationMode(DDMFormLayout.SINGLE_PAGE_MODE);

			return ddmFormLayout;
		}

	}

	public static class DDMStructureLocalService {

		public DDMStructure addStructure(long userId, long groupId, String parentStructureKey, long classNameId, String structureKey, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, DDMForm ddmForm, DDMFormLayout ddmFormLayout, String storageType, int type, ServiceContext serviceContext) throws PortalException {
			structureKey = ((structureKey == null) || structureKey.trim().isEmpty()) ? String.valueOf(Store.increment()) : structureKey.trim().toUpperCase();

			if (fetchStructure(groupId, classNameId, structureKey) != null) {
				throw new StructureDuplicateStructureKeyException(structureKey);
			}

			DDMStructure parent = ((parentStructureKey == null) || parentStructureKey.isEmpty()) ? null : fetchStructure(groupId, classNameId, parentStructureKey);

			return Store.add(DDMStructure.class, "uuid", uuid(serviceContext), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "versionUserId", userId, "parentStructureId", (parent == null) ? 0L : parent.getStructureId(), "classNameId", classNameId, "structureKey", structureKey, "version", "1.0", "nameMap", nameMap, "descriptionMap", descriptionMap, "DDMForm", ddmForm, "DDMFormLayout", ddmFormLayout, "storageType", storageType, "type", type, "createDate", new Date(), "modifiedDate", new Date());
		}

		/** Deletes the structure and its templates; not while articles or child structures use it. */
		public void deleteStructure(long structureId) throws PortalException {
			DDMStructure ddmStructure = Services.first(DDMStructure.class, "structureId", structureId);

			// Child structures raise the same exception as structure links here, whereas the
			// portal throws MustNotDeleteStructureThatHasChild for them.
			if (!Store.list(DDMStructureLink.class, "structureId", structureId).isEmpty() || !Store.list(DDMStructure.class, "parentStructureId", structureId).isEmpty()) {
				throw new RequiredStructureException.MustNotDeleteStructureReferencedByStructureLinks(structureId);
			}

			Store.list(DDMTemplate.class, "classNameId", Services.classNameId(DDMStructure.class.getName()), "classPK", structureId).forEach(Store::remove);
			Store.remove(ddmStructure);
		}

		public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
			return Store.one(DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey.trim().toUpperCase());
		}

		public List<DDMStructure> getStructures(long groupId, long classNameId) {
			return Store.list(DDMStructure.class, "groupId", groupId, "classNameId", classNameId);
		}

		public DDMStructure updateStructure(long userId, long structureId, DDMForm ddmForm, DDMFormLayout ddmFormLayout, ServiceContext serviceContext) throws PortalException {
			DDMStructure ddmStructure = Services.first(DDMStructure.class, "structureId", structureId);

			ddmStructure.setDDMForm(ddmForm);
			Store.props(ddmStructure).put("DDMFormLayout", ddmFormLayout);
			ddmStructure.setVersionUserId(userId);
			// Raises the version by adding 0.1 and keeping one decimal, so 1.9 becomes 2.0; the
			// portal raises only the minor part, giving 1.10.
			ddmStructure.setVersion(String.valueOf(Double.parseDouble(ddmStructure.getVersion()) + 0.1).replaceFirst("(\\.\\d).*", "$1"));
			ddmStructure.setModifiedDate(new Date());

			return Store.put(ddmStructure);
		}

	}

	public static class DDMTemplateLinkLocalService {

		public DDMTemplateLink deleteTemplateLink(long classNameId, long classPK) throws PortalException {
			return Store.remove(Services.first(DDMTemplateLink.class, "classNameId", classNameId, "classPK", classPK));
		}

	}

	public static class DDMTemplateLocalService {

		public DDMTemplate addTemplate(long userId, long groupId, long classNameId, long classPK, long resourceClassNameId, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, String type, String mode, String language, String script, ServiceContext serviceContext) {
			return Store.add(DDMTemplate.class, "uuid", uuid(serviceContext), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "versionUserId", userId, "classNameId", classNameId, "classPK", classPK, "resourceClassNameId", resourceClassNameId, "templateKey", String.valueOf(Store.increment()), "version", "1.0", "nameMap", nameMap, "descriptionMap", descriptionMap, "type", type, "mode", mode, "language", language, "script", script, "cacheable", true, "createDate", new Date(), "modifiedDate", new Date());
		}

		public void deleteTemplate(long templateId) throws PortalException {
			Store.remove(Services.first(DDMTemplate.class, "templateId", templateId));
		}

		public List<DDMTemplate> getTemplates(long groupId, long classNameId) {
			return Store.list(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId);
		}

	}

	public static class FriendlyURLEntryLocalService {

		public void deleteGroupFriendlyURLEntries(long groupId, long classNameId) {
			Store.list(FriendlyURLEntry.class, "groupId", groupId, "classNameId", classNameId).forEach(Store::remove);
		}

	}

	/** Web content: each update of an approved article adds a version; the url title is unique in the site. */
	public static class JournalArticleLocalService {

		/**
		 * smallImageFile, images and articleURL go unused, and neither the title nor the content
		 * is validated. The portal stores the images and rejects, for example, an article with no
		 * title in the default locale by throwing ArticleTitleException.
		 */
		public JournalArticle addArticle(long userId, long groupId, long folderId, long classNameId, long classPK, String articleId, boolean autoArticleId, double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmStructureKey, String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute, int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, String smallImageURL, File smallImageFile, Map<String, byte[]> images, String articleURL, ServiceContext serviceContext) throws PortalException {
			articleId = autoArticleId ? String.valueOf(Store.increment()) : articleId.trim().toUpperCase();

			if (!getArticles(groupId, articleId).isEmpty()) {
				throw new DuplicateArticleIdException(articleId);
			}

			JournalArticle journalArticle = Store.add(JournalArticle.class, "uuid", uuid(serviceContext), "resourcePrimKey", Store.increment(), "groupId", groupId, "companyId", companyId(groupId), "userId", userId, "userName", Store.<User>fetch(User.class, userId).getFullName(), "createDate", new Date(), "folderId", folderId, "classNameId", classNameId, "classPK", classPK, "articleId", articleId, "version", (version > 0) ? version : 1.0, "status", WorkflowConstants.STATUS_DRAFT);

			new Services.ResourcePermissionLocalService().addResourcePermissions(journalArticle.getCompanyId(), groupId, userId, JournalArticle.class.getName(), String.valueOf(journalArticle.getResourcePrimKey()), false, serviceContext.isAddGroupPermissions(), serviceContext.isAddGuestPermissions());

			return _update(journalArticle, userId, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureKey, ddmTemplateKey, layoutUuid, date(displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute), neverExpire ? null : date(expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute), neverReview ? null : date(reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute), indexable, smallImage, smallImageURL, serviceContext);
		}

		public JournalArticle addArticle(long userId, long groupId, long folderId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String content, String ddmStructureKey, String ddmTemplateKey, ServiceContext serviceContext) throws PortalException {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			return addArticle(userId, groupId, folderId, 0, 0, "", true, 1.0, titleMap, descriptionMap, null, content, ddmStructureKey, ddmTemplateKey, null, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true, true, false, null, null, null, null, serviceContext);
		}

		/** Deletes the version; with the last one go its asset, friendly URL and DDM links. */
		public JournalArticle deleteArticle(JournalArticle article) {
			Store.remove(article);

			if (getArticles(article.getGroupId(), article.getArticleId()).isEmpty()) {
				deleteAsset(JournalArticle.class, article.getResourcePrimKey());
				Store.list(FriendlyURLEntry.class, "classNameId", Services.classNameId(JournalArticle.class.getName()), "classPK", article.getResourcePrimKey()).forEach(Store::remove);
			}

			Store.list(DDMStructureLink.class, "classNameId", Services.classNameId(JournalArticle.class.getName()), "classPK", article.getId()).forEach(Store::remove);
			Store.list(DDMTemplateLink.class, "classNameId", Services.classNameId(JournalArticle.class.getName()), "classPK", article.getId()).forEach(Store::remove);

			return article;
		}

		public JournalArticle fetchArticle(long groupId, String articleId) {
			return _latest(getArticles(groupId, articleId));
		}

		public JournalArticle fetchArticleByUrlTitle(long groupId, String urlTitle) {
			return _latest(Store.list(JournalArticle.class, "groupId", groupId, "urlTitle", urlTitle));
		}

		public List<JournalArticle> getArticles(long groupId) {
			return Store.list(JournalArticle.class, "groupId", groupId);
		}

		/** The versions of the article, the latest first. */
		public List<JournalArticle> getArticles(long groupId, String articleId) {
			List<JournalArticle> articles = Store.list(JournalArticle.class, "groupId", groupId, "articleId", articleId);

			articles.sort(Comparator.comparing(JournalArticle::getVersion).reversed());

			return articles;
		}

		public List<JournalArticle> getStructureArticles(long groupId, String ddmStructureKey) {
			return Store.list(JournalArticle.class, "groupId", groupId, "DDMStructureKey", ddmStructureKey);
		}

		public boolean isLatestVersion(long groupId, String articleId, double version) {
			List<JournalArticle> articles = getArticles(groupId, articleId);

			return !articles.isEmpty() && (articles.get(0).getVersion() == version);
		}

		public JournalArticle updateArticle(long id, String urlTitle) throws PortalException {
			JournalArticle journalArticle = Services.first(JournalArticle.class, "id", id);

			journalArticle.setUrlTitle(uniqueUrlTitle(JournalArticle.class, journalArticle.getGroupId(), journalArticle.getResourcePrimKey(), urlTitle));

			return Store.put(journalArticle);
		}

		public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmStructureKey, String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute, int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, String smallImageURL, File smallImageFile, Map<String, byte[]> images, String articleURL, ServiceContext serviceContext) throws PortalException {
			JournalArticle latest = Services.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", getArticles(groupId, articleId).stream().findFirst().map(JournalArticle::getVersion).orElse(version));
			JournalArticle journalArticle = latest;

			if (latest.getStatus() == WorkflowConstants.STATUS_APPROVED) {
				long id = Store.increment();

				journalArticle = Store.create(JournalArticle.class, id);
				Store.props(journalArticle).putAll(Store.props(latest));
				Store.props(journalArticle).put("id", id);
				journalArticle.setUuid(UUID.randomUUID().toString());
				journalArticle.setVersion(Math.round((latest.getVersion() + 0.1) * 10) / 10.0);
				journalArticle.setCreateDate(new Date());
			}

			journalArticle.setFolderId(folderId);

			return _update(journalArticle, userId, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureKey, ddmTemplateKey, layoutUuid, date(displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute), neverExpire ? null : date(expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute), neverReview ? null : date(reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute), indexable, smallImage, smallImageURL, serviceContext);
		}

		public void updateAsset(long userId, JournalArticle article, long[] assetCategoryIds, String[] assetTagNames, long[] assetLinkEntryIds, Double priority) throws PortalException {
			ContentServices.updateAsset(asset(JournalArticle.class, article.getResourcePrimKey(), article.getGroupId(), userId, article.getUuid(), article.getTitleMap()), userId, assetCategoryIds, assetTagNames, assetLinkEntryIds, priority);
		}

		public JournalArticle updateContent(long groupId, String articleId, double version, String content) throws PortalException {
			JournalArticle journalArticle = Services.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version);

			journalArticle.setContent(content);
			journalArticle.setModifiedDate(new Date());

			return Store.put(journalArticle);
		}

		/**
		 * Only the status fields change here. The portal's updateStatus also updates the asset
		 * entry, making it visible on approval, whereas asset entries here are visible from the
		 * moment they are made.
		 */
		public JournalArticle updateStatus(long userId, JournalArticle article, int status, String articleURL, ServiceContext serviceContext, Map<String, Serializable> workflowContext) {
			article.setStatus(status);
			article.setStatusByUserId(userId);
			article.setStatusDate(new Date());
			article.setModifiedDate(new Date());

			return Store.put(article);
		}

		/** The latest approved version, else the latest one. */
		private JournalArticle _latest(List<JournalArticle> articles) {
			articles.sort(Comparator.comparing(JournalArticle::getVersion).reversed());

			return articles.stream().filter(a -> a.getStatus() == WorkflowConstants.STATUS_APPROVED).findFirst().orElse(articles.stream().findFirst().orElse(null));
		}

		private JournalArticle _update(JournalArticle journalArticle, long userId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmStructureKey, String ddmTemplateKey, String layoutUuid, Date displayDate, Date expirationDate, Date reviewDate, boolean indexable, boolean smallImage, String smallImageURL, ServiceContext serviceContext) throws PortalException {
			long groupId = journalArticle.getGroupId();
			String urlTitle = (friendlyURLMap == null) ? null : friendlyURLMap.get(LocaleUtil.getSiteDefault());

			journalArticle.setTitleMap(titleMap);
			journalArticle.setDescriptionMap(descriptionMap);
			journalArticle.setUrlTitle(uniqueUrlTitle(JournalArticle.class, groupId, journalArticle.getResourcePrimKey(), ((urlTitle == null) || urlTitle.isEmpty()) ? titleMap.getOrDefault(LocaleUtil.getSiteDefault(), titleMap.values().iterator().next()) : urlTitle));
			journalArticle.setContent(content);
			journalArticle.setDDMStructureKey(ddmStructureKey);
			journalArticle.setDDMTemplateKey(ddmTemplateKey);
			journalArticle.setLayoutUuid(layoutUuid);
			journalArticle.setDisplayDate(displayDate);
			journalArticle.setExpirationDate(expirationDate);
			journalArticle.setReviewDate(reviewDate);
			journalArticle.setIndexable(indexable);
			journalArticle.setSmallImage(smallImage);
			journalArticle.setSmallImageURL(smallImageURL);
			journalArticle.setModifiedDate(new Date());
			journalArticle.setStatus((serviceContext.getWorkflowAction() == WorkflowConstants.ACTION_PUBLISH) ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_DRAFT);
			Store.put(journalArticle);

			long classNameId = Services.classNameId(JournalArticle.class.getName());
			DDMStructure ddmStructure = journalArticle.getDDMStructure();

			Store.list(DDMStructureLink.class, "classNameId", classNameId, "classPK", journalArticle.getId()).forEach(Store::remove);
			Store.list(DDMTemplateLink.class, "classNameId", classNameId, "classPK", journalArticle.getId()).forEach(Store::remove);

			if (ddmStructure != null) {
				Store.add(DDMStructureLink.class, "companyId", journalArticle.getCompanyId(), "classNameId", classNameId, "classPK", journalArticle.getId(), "structureId", ddmStructure.getStructureId());
			}

			DDMTemplate ddmTemplate = ((ddmTemplateKey == null) || ddmTemplateKey.isEmpty()) ? null : Store.rows(DDMTemplate.class, t -> ddmTemplateKey.equals(((DDMTemplate)t).getTemplateKey())).stream().findFirst().orElse(null);

			if (ddmTemplate != null) {
				Store.add(DDMTemplateLink.class, "companyId", journalArticle.getCompanyId(), "classNameId", classNameId, "classPK", journalArticle.getId(), "templateId", ddmTemplate.getTemplateId());
			}

			updateAsset(userId, journalArticle, serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());

			return journalArticle;
		}

	}

	/** The journal converter: an article's content XML to its DDM fields and back. */
	public static class JournalConverter {

		/**
		 * Writes one flat dynamic-element per field and value index, in field order, with no
		 * instance-id attribute and no nesting. The portal rebuilds the element order, nesting and
		 * instance ids from the _fieldsDisplay field, which this stub skips.
		 */
		public String getContent(DDMStructure ddmStructure, Fields ddmFields) {
			Element root = SAXReaderUtil.createElement("root");
			Set<Locale> locales = new LinkedHashSet<>();

			ddmFields.forEach(f -> locales.addAll(f.getAvailableLocales()));
			root.addAttribute("available-locales", locales.stream().map(LocaleUtil::toLanguageId).collect(Collectors.joining(",")));
			root.addAttribute("default-locale", LocaleUtil.toLanguageId((ddmFields.getDefaultLocale() == null) ? LocaleUtil.getSiteDefault() : ddmFields.getDefaultLocale()));

			for (Field field : ddmFields) {
				if (field.getName().equals("_fieldsDisplay")) {
					continue;
				}

				DDMFormField ddmFormField = ddmStructure.getDDMForm().getDDMFormFieldsMap(true).get(field.getName());
				int count = field.getValuesMap().values().stream().mapToInt(List::size).max().orElse(0);

				for (int i = 0; i < count; i++) {
					Element element = root.addElement("dynamic-element");

					element.addAttribute("name", field.getName());
					element.addAttribute("type", (ddmFormField == null) ? "text" : ddmFormField.getType());
					element.addAttribute("index-type", (ddmFormField == null) ? "" : ddmFormField.getIndexType());

					for (Map.Entry<Locale, List<Serializable>> values : field.getValuesMap().entrySet()) {
						if (i < values.getValue().size()) {
							element.addElement("dynamic-content").addAttribute("language-id", LocaleUtil.toLanguageId(values.getKey())).addCDATA(String.valueOf(values.getValue().get(i)));
						}
					}
				}
			}

			return SAXReaderUtil.createDocument(root).asXML();
		}

		public Fields getDDMFields(DDMStructure ddmStructure, String content) throws PortalException {
			Fields fields = new Fields();

			try {
				Element root = SAXReaderUtil.read(content).getRootElement();
				Locale defaultLocale = LocaleUtil.fromLanguageId(root.attributeValue("default-locale", LocaleUtil.toLanguageId(LocaleUtil.getSiteDefault())));
				StringBuilder fieldsDisplay = new StringBuilder();

				for (Node node : root.selectNodes("//dynamic-element")) {
					Element element = (Element)node;
					String name = element.attributeValue("name");
					Field field = fields.contains(name) ? fields.get(name) : new Field(ddmStructure.getStructureId(), name, new HashMap<>(), defaultLocale);

					for (Element dynamicContent : element.elements("dynamic-content")) {
						field.addValue(LocaleUtil.fromLanguageId(dynamicContent.attributeValue("language-id", LocaleUtil.toLanguageId(defaultLocale))), dynamicContent.getText());
					}

					fields.put(field);
					fieldsDisplay.append((fieldsDisplay.length() == 0) ? "" : ",").append(name).append("_INSTANCE_").append(element.attributeValue("instance-id", String.valueOf(Store.increment())));
				}

				fields.put(new Field(ddmStructure.getStructureId(), "_fieldsDisplay", fieldsDisplay.toString()));
			}
			catch (com.liferay.portal.kernel.xml.DocumentException de) {
				throw new PortalException(de);
			}

			return fields;
		}

	}

}
