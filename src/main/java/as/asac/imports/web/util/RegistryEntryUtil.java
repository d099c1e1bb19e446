/*
 * Keeps registry rows in step with the portal entities they point at. Each row pairs an old id
 * with a new id, a class name, a class primary key and key=value type settings. Deletion helpers
 * find rows by id, by group and new id, or by group and class name. They then branch on the class
 * name, fetch the entity through its local service, and remove the entity, the row, or neither, by
 * the update flag and whether the entity exists. Lookup helpers try the given group ids in order
 * and resolve the first matching row through getEntityObject or getAsetEntryByRegistryEntry.
 * search and searchCount share one query shape for paging.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.Disjunction;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds only static helpers and one static logger, so no instance is needed and calls share no
 * mutable state. Every method reaches the registry table through RegistryEntryLocalServiceUtil and
 * the portal entities through their own local service utilities.
 */
public class RegistryEntryUtil {

	/**
	 * Shared by all helpers. Per-row outcomes go to debug, argument dumps go to trace, and caught
	 * exceptions go to error as their message only, so stack traces do not reach the log.
	 */
	private static Log _log = LogFactoryUtil.getLog(RegistryEntryUtil.class);

	/**
	 * Rewrites a class name from the older package layout into the current one, so stored names
	 * can match the switch cases used by the delete and lookup helpers below. For example
	 * "com.liferay.portlet.calendar.model.CalEvent" becomes
	 * "com.liferay.calendar.model.CalendarBooking", which changes the type as well as the package.
	 * Eight names are mapped.
	 */
	public static String converClassName61To71(String className) {

		// A switch on a String calls hashCode on it, so a null className throws
		// NullPointerException here rather than being returned.
		switch (className) {

		case "com.liferay.portlet.journal.model.JournalArticle":
			className = "com.liferay.journal.model.JournalArticle";
			break;

		case "com.liferay.portlet.documentlibrary.model.DLFileEntry":
			className = "com.liferay.document.library.kernel.model.DLFileEntry";
			break;

		case "com.liferay.portlet.blogs.model.BlogsEntry":
			className = "com.liferay.blogs.model.BlogsEntry";
			break;

		case "com.liferay.portal.model.Layout":
			className = "com.liferay.portal.kernel.model.Layout";
			break;

		case "com.liferay.portlet.calendar.model.CalEvent":
			className = "com.liferay.calendar.model.CalendarBooking";
			break;

		case "com.liferay.portal.model.Organization":
			className = "com.liferay.portal.kernel.model.Organization";
			break;

		case "com.liferay.portal.model.User":
			className = "com.liferay.portal.kernel.model.User";
			break;

		case "com.liferay.portal.model.Group":
			className = "com.liferay.portal.kernel.model.Group";
			break;

		}

		// Any name that matched no case, including one already in the current layout, comes back
		// unchanged. This makes the method idempotent: converting its own output again yields the
		// same string.
		return className;
	}

	/**
	 * Delete a register and entity associated
	 * 
	 * @param registryEntryId,
	 *            registry Id.
	 * @param update,
	 *            If delete the entity and the register. False for not delete.
	 */
	public static void deleteRegister(long registryEntryId, boolean update) {
		// The fetch call returns null when no row has this primary key. That null is still handed
		// on, and the overload below logs "RegistryEntry [NOT FOUND]" for it instead of throwing.
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fetchRegistryEntry(registryEntryId);
		deleteRegister(registryEntry, update);
	}

	/**
	 * Delete a register and entity associated
	 * 
	 * @param registryEntryGroupId,
	 *            group Id.
	 * @param registryEntryClassName,
	 *            class name.
	 * @param registryEntryNewId,
	 *            new Id.
	 * @param update,
	 *            If delete the entity and the register. False for not delete.
	 */
	public static void deleteRegister(long registryEntryGroupId, String registryEntryClassName,
			String registryEntryNewId, boolean update) {

		// New ids stored as paths are reduced to the segment after the last slash before the
		// lookup. For example "/docs/2019/42" becomes "42". A value such as "docs/42" that does
		// not start with a slash is used as it is.
		if (StringUtil.startsWith(registryEntryNewId, "/")) {
			registryEntryNewId = StringUtil.extractLast(registryEntryNewId, "/");
		}

		// Matches on group, new id and class name together, so the same new id under another class
		// name or group is not touched. A missing row again yields null, which the next overload
		// logs as not found.
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
				.fechRegistryEntryByGroupIdNewIdClassName(registryEntryGroupId, registryEntryNewId, registryEntryClassName);
		deleteRegister(registryEntry, update);
	}

	/**
	 * Delete a register and entity associated
	 * 
	 * @param registryEntry,
	 *            instance.
	 * @param update,
	 *            If delete the entity and the register. False for not delete.
	 */
	public static void deleteRegister(RegistryEntry registryEntry, boolean update) {

		// Guards the whole switch. A null row only produces the error log in the else branch
		// below, with nothing deleted.
		if (Validator.isNotNull(registryEntry)) {

			long registryEntryGroupId = registryEntry.getGroupId();
			String registryEntryClassName = registryEntry.getRegistryEntryClassName();
			String registryEntryNewId = registryEntry.getRegistryEntryNewId();

			// The string concatenations are built only when trace is enabled, which keeps this
			// path cheap for bulk runs.
			if (_log.isTraceEnabled()) {
				_log.trace("registryEntryGroupId: " + registryEntryGroupId);
				_log.trace("registryEntryClassName: " + registryEntryClassName);
				_log.trace("registryEntryNewId: " + registryEntryNewId);
			}

			// Cases must equal the stored class name exactly. A name in the older package layout,
			// or a type not listed here such as Organization or Role, matches no case and the
			// method returns without logging or deleting anything. Passing names through
			// converClassName61To71 first brings the older names into the covered set.
			switch (registryEntryClassName) {

			// Every case follows the same shape: read the class primary key, fetch the entity,
			// then act on four outcomes. Entity found with update deletes entity and row. Entity
			// found without update only logs. Entity missing with update deletes the row. Entity
			// missing without update only logs.
			case "com.liferay.portal.kernel.model.Layout":

				try {
					// The class primary key is the portal id of the entity, here the layout plid.
					// A row whose key is zero makes the fetch below return null, which leads to
					// the entity-not-found branch.
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get Layout
					Layout layout = LayoutLocalServiceUtil.fetchLayout(classPK);

					// Entity and registry row are removed together only in this branch. Outside it
					// the layout is left as it is.
					if (Validator.isNotNull(layout)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// The entity is removed before its registry row. If this call throws
							// PortalException, control jumps to the catch, the row deletion is
							// skipped, and the row stays to point at the surviving layout.
							LayoutLocalServiceUtil.deleteLayout(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						// The row points at a layout that no longer exists. With update it is
						// removed as an orphan, otherwise it is reported with the "-, ENTITY NOT
						// FOUND" tag and kept.
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					// Failures are swallowed after logging the message, so the caller cannot tell
					// from the return that the deletion did not happen.
					_log.error(e.getMessage());
				}
				break;

			case "com.liferay.document.library.kernel.model.DLFileEntry":

				// Looked up before the try so the indexer is ready for the delete path.
				// nullSafeGetIndexer returns a usable indexer object even when none is registered
				// for the class, so the later delete call does not need a null check.
				Indexer<DLFileEntry> dlFileEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFileEntry.class);

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get Fileentry
					DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(classPK);

					// Same four outcomes as the layout case, with the search index entry removed
					// as an extra step when the file entry is deleted.
					if (Validator.isNotNull(dlFileEntry)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Remmeber delete index
							dlFileEntryIndexer.delete(dlFileEntry);
							// The index document is removed first, while the loaded dlFileEntry is
							// still available to describe it. The file entry is then deleted by
							// primary key, and its registry row is deleted last.
							dlFileEntry = DLFileEntryLocalServiceUtil.deleteDLFileEntry(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
				break;

			case "com.liferay.document.library.kernel.model.DLFolder":

				// Indexer for folders, obtained the same way as the file entry indexer above.
				Indexer<DLFolder> dlFolderEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFolder.class);

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(classPK);

					// Folder deletion follows the file entry pattern: index document first, then
					// the folder by id, then the registry row.
					if (Validator.isNotNull(dlFolder)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Remmeber delete index
							dlFolderEntryIndexer.delete(dlFolder);

							// Any PortalException here skips the registry row deletion that
							// follows, so the row remains alongside the folder.
							DLFolderLocalServiceUtil.deleteFolder(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
				break;

			// Vocabularies, categories and tags below need no index step; the entity is deleted by
			// its primary key and then the row.
			case "com.liferay.asset.kernel.model.AssetVocabulary":

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get AssetVocabulary
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(classPK);

					// The vocabulary is removed by id. What else that removal takes with it is
					// decided inside the asset vocabulary service.
					if (Validator.isNotNull(assetVocabulary)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
				break;

			case "com.liferay.asset.kernel.model.AssetCategory":

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get AssetCategory
					AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);

					// Categories follow the same four-outcome pattern as vocabularies, keyed by
					// the category id held in the class primary key.
					if (Validator.isNotNull(assetCategory)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
				break;

			case "com.liferay.asset.kernel.model.AssetTag":

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get AssetTag
					AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(classPK);

					// Tags follow the same pattern. A tag that exists is deleted by its id, and
					// the registry row goes after it.
					if (Validator.isNotNull(assetTag)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							AssetTagLocalServiceUtil.deleteAssetTag(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (PortalException e) {
					_log.error(e.getMessage());
				}

				break;

			// From this case on the catch takes Exception rather than PortalException, so runtime
			// failures from the structure service are also logged and swallowed instead of
			// reaching the caller.
			case "com.liferay.dynamic.data.mapping.model.DDMStructure":

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get DDMStructure
					DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(classPK);

					if (Validator.isNotNull(ddmStructure)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// The structure is deleted by id before the row. If the service
							// refuses because other data still uses the structure, the exception
							// is caught below and the row stays.
							DDMStructureLocalServiceUtil.deleteStructure(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

				try {
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get DDMTemplate
					DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(classPK);

					// Templates are deleted by id and then the row. A failure leaves the row in
					// place, the same as for structures.
					if (Validator.isNotNull(ddmTemplate)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete template
							DDMTemplateLocalServiceUtil.deleteTemplate(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			case "com.liferay.blogs.model.BlogsEntry":

				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get blog entry
					BlogsEntry blogEntry = BlogsEntryLocalServiceUtil.fetchBlogsEntry(classPK);

					// Blog entries are fetched and deleted by entry id taken from the class
					// primary key.
					if (Validator.isNotNull(blogEntry)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							BlogsEntryLocalServiceUtil.deleteEntry(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			case "com.liferay.calendar.model.CalendarBooking":

				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get calendar booking
					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(classPK);

					// Calendar bookings use the same four-outcome pattern, keyed by the booking
					// id.
					if (Validator.isNotNull(calendarBooking)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							CalendarBookingLocalServiceUtil.deleteCalendarBooking(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			case "com.liferay.journal.model.JournalArticle":

				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get article
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(classPK);

					// The article is fetched by its own id, not by resource key, so the class
					// primary key must hold the article id.
					if (Validator.isNotNull(journalArticle)) {
						// Order here is template link, then article, then registry row. The link
						// is found by the JournalArticle class name id and the article id and is
						// removed while the article still exists; a failure in either step leaves
						// the registry row.
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete template link
							DDMTemplateLinkLocalServiceUtil.deleteTemplateLink(ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName()),
									classPK);

							// Delete article
							JournalArticleLocalServiceUtil.deleteJournalArticle(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			// Users are looked up by user id from the class primary key.
			case "com.liferay.portal.kernel.model.User":

				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get user
					User user = UserLocalServiceUtil.fetchUser(classPK);

					// Unlike the other cases, the user is deleted by passing the loaded object
					// instead of the id.
					if (Validator.isNotNull(user)) {
						if (update) {
							_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete user
							UserLocalServiceUtil.deleteUser(user);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName()
									+ ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}

				break;

			}
		} else {
			// Reached for a null row, whichever overload was used to look it up.
			_log.error("RegistryEntry [NOT FOUND]");
		}
	}

	/**
	 * Delete duplicate registers
	 * 
	 * @param registryEntryGroupId,
	 *            group Id.
	 * @param registryEntryClassName,
	 *            class name.
	 * @param update,
	 *            If delete the duplicate registers. False for not delete.
	 */
	public static void deleteDuplicateRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update) {

		// Registers
		List<RegistryEntry> registers = RegistryEntryLocalServiceUtil.findByG_CN(registryEntryGroupId, registryEntryClassName);

		// Distinct register
		List<RegistryEntry> duplicateRegisters = new ArrayList<RegistryEntry>();
		// Starts empty and grows by one key per distinct row. ArrayUtil.append returns a new array
		// each time, and ArrayUtil.contains scans it linearly, so cost grows with the square of
		// the row count.
		String[] keys = new String[] {};

		// Rows are visited in the order findByG_CN returns them. The first row of each key is kept
		// and later ones are marked, so that order decides which copy survives.
		for (RegistryEntry register : registers) {
			// Joins group id, old id, new id and class name with underscores. Two rows count as
			// duplicates only when all four parts are equal. Example: rows in group 20 of class X
			// with old/new pairs (7, 70), (7, 70) and (8, 80) give keys "20_7_70_X", "20_7_70_X"
			// and "20_8_80_X", so only the second row is marked.
			String key = register.getGroupId() + "_" + register.getRegistryEntryOldId() + "_" + register.getRegistryEntryNewId() + "_"
					+ register.getRegistryEntryClassName();

			// A key already seen marks this row as a duplicate. A new key is recorded so that
			// later copies of it are caught.
			if (ArrayUtil.contains(keys, key)) {
				duplicateRegisters.add(register);
			} else {
				keys = ArrayUtil.append(keys, key);
			}
		}

		// Delete
		for (RegistryEntry registryEntry : duplicateRegisters) {
			// Only registry rows are removed here. The portal entity they point at is never
			// fetched or deleted, because the surviving copy still refers to it. Without update
			// the duplicates are just listed at debug level.
			if (update) {
				_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: "
						+ registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
						+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
				// Each duplicate is deleted on its own. A failure partway leaves earlier deletions
				// in place.
				RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
			} else {
				_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: "
						+ registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
						+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
			}
		}
	}

	/**
	 * Delete one or more register from one group and class name. Delete from
	 * Liferay and registry
	 * 
	 * @param registryEntryGroupId,
	 *            group Id.
	 * @param registryEntryClassName,
	 *            class name.
	 * @param update,
	 *            true for update
	 */
	public static void deleteRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update) {
		// Empty setting and value count as null to Validator, so the five-argument overload skips
		// the type-settings filter and processes every row found for the group and class name.
		deleteRegisters(registryEntryGroupId, registryEntryClassName, update, "", "");
	}

	/**
	 * Delete one or more register from one group and class name. Delete from
	 * Liferay and registry
	 * 
	 * @param registryEntryGroupId,
	 *            group Id.
	 * @param registryEntryClassName,
	 *            class name.
	 * @param update,
	 *            true for update
	 * @param setting,
	 *            the name of element of entry.TypeSettings
	 * @param value,
	 *            the value of element of entry.TypeSettings
	 */
	public static void deleteRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update, String setting, String value) {

		// Registers
		List<RegistryEntry> registers = RegistryEntryLocalServiceUtil.findByG_CN(registryEntryGroupId, registryEntryClassName);

		// Filter by type setting, for every class name
		if (Validator.isNotNull(setting) || Validator.isNotNull(value)) {
			// Built only when a setting or value is given. It replaces registers, so every case
			// below sees the narrowed list.
			List<RegistryEntry> filtered = new ArrayList<RegistryEntry>();

			for (RegistryEntry registryEntry : registers) {
				// A fresh UnicodeProperties per row, so keys from one row cannot leak into the
				// next.
				UnicodeProperties typeSettings = new UnicodeProperties();
				// Parses the row's stored type settings as key=value lines.
				typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

				// Keeps a row only when the key is present and its value equals the given value
				// exactly. Example: with setting "source" and value "web", a row holding
				// "source=web" is kept and "source=Web" or "lang=web" is dropped. Objects.equals
				// also matches two nulls.
				if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
					filtered.add(registryEntry);
				}
			}

			// From here on a filter that matched no row leaves an empty list, and every loop below
			// does nothing.
			registers = filtered;
		}

		// Class names not listed in the cases, including older package names, do nothing and log
		// nothing.
		switch (registryEntryClassName) {

		// Layout, AssetVocabulary, AssetCategory and JournalArticle repeat the per-row
		// type-settings test from above. The other cases act on the list as already filtered.
		case "com.liferay.portal.kernel.model.Layout":

			for (RegistryEntry registryEntry : registers) {
				// Each row has its own try, so one failing row is logged and the loop moves on to
				// the next.
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					Layout layout = LayoutLocalServiceUtil.fetchLayout(classPK);

					// Check
					boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

					// With no filter, filterSetting starts true and this parse is skipped. With a
					// filter, the row is re-parsed and must again contain the setting with an
					// exactly equal value.
					if (!filterSetting) {
						// Load type settings
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

						// Check
						if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
							filterSetting = true;
						}
					}

					// Process
					if (filterSetting) {

						// Process (entity + Registry, entity, registry
						if (Validator.isNotNull(layout)) {

							// Update
							if (update) {
								// With update, the layout is deleted first and then its registry
								// row. If the layout deletion throws, the row deletion is skipped.
								_log.debug("registryEntry [DELETE REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								// Delete layout
								LayoutLocalServiceUtil.deleteLayout(classPK);

								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								// Reached when update is false. The registry row was already
								// deleted on the line above this log, and the layout itself is
								// kept. So in this method update decides only whether the entity
								// goes along with the row.
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							// For a missing layout, update removes the orphaned row. Without
							// update nothing changes, unlike the found-layout branch above, which
							// removes the row even without update.
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}
					}
				} catch (PortalException e) {
					// The error is logged per row, and the loop continues with the remaining rows.
					_log.error(e.getMessage());
				}
			}
			break;

		// File entries are processed for each row in the list. The type-settings filter is not
		// repeated here, so this case relies on the narrowing done before the switch.
		case "com.liferay.document.library.kernel.model.DLFileEntry":

			// A single indexer is fetched once and reused for every row in the loop.
			Indexer<DLFileEntry> dlFileEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFileEntry.class);

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(dlFileEntry)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete index
							dlFileEntryIndexer.delete(dlFileEntry);

							// Delete fileentry
							dlFileEntry = DLFileEntryLocalServiceUtil.deleteDLFileEntry(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the registry row is removed and the file entry and
							// its index document are kept.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						// A missing file entry with update loses only its row. Without update the
						// row is just reported and kept.
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					// Logged per row. Index and entity deletions already done for this row are not
					// undone.
					_log.error(e.getMessage());
				}
			}
			break;

		// Folders mirror the file entry case: index first, folder next, row last.
		case "com.liferay.document.library.kernel.model.DLFolder":

			Indexer<DLFolder> dlFolderEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFolder.class);

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(dlFolder)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete index
							dlFolderEntryIndexer.delete(dlFolder);

							// Delete folder
							DLFolderLocalServiceUtil.deleteFolder(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, only the row is deleted and the folder stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Vocabularies repeat the per-row type-settings test before acting, like layouts.
		case "com.liferay.asset.kernel.model.AssetVocabulary":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(classPK);

					// Check
					boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

					// Same test as before the switch. A row counts as matching when no filter was
					// given, or when its settings hold the setting key with an exactly equal
					// value.
					if (!filterSetting) {
						// Load type settings
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

						// Check
						if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
							filterSetting = true;
						}
					}

					// Process
					if (filterSetting) {

						// Process (entity + Registry, entity, registry
						if (Validator.isNotNull(assetVocabulary)) {

							// Update
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								// Delete vocabulary
								AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(classPK);

								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, the row goes and the vocabulary stays.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Categories repeat the per-row filter test in the same way as vocabularies.
		case "com.liferay.asset.kernel.model.AssetCategory":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);

					// Check
					boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

					// Parses the row's settings again and requires the same exact key and value
					// match.
					if (!filterSetting) {
						// Load type settings
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

						// Check
						if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
							filterSetting = true;
						}
					}

					// Process
					if (filterSetting) {

						// Process (entity + Registry, entity, registry
						if (Validator.isNotNull(assetCategory)) {

							// Update
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								// Delete category
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);

								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, the row goes and the category stays.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}
					}
				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Tags act on every row in the list without a per-row filter test.
		case "com.liferay.asset.kernel.model.AssetTag":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(assetTag)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete tag
							AssetTagLocalServiceUtil.deleteAssetTag(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row goes and the tag stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (PortalException e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Structures catch Exception, so runtime errors from the structure service are also logged
		// per row instead of stopping the loop.
		case "com.liferay.dynamic.data.mapping.model.DDMStructure":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(ddmStructure)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete ddm structure
							DDMStructureLocalServiceUtil.deleteStructure(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row goes and the structure stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Templates behave like structures, deleting by template id.
		case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(ddmTemplate)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete template
							DDMTemplateLocalServiceUtil.deleteTemplate(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row goes and the template stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Blog entries are deleted by entry id without a per-row filter test.
		case "com.liferay.blogs.model.BlogsEntry":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get blog entry
					BlogsEntry blogEntry = BlogsEntryLocalServiceUtil.fetchBlogsEntry(classPK);

					if (Validator.isNotNull(blogEntry)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete
							BlogsEntryLocalServiceUtil.deleteEntry(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row goes and the blog entry stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Calendar bookings follow the same pattern, keyed by booking id.
		case "com.liferay.calendar.model.CalendarBooking":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get booking entry
					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(classPK);

					if (Validator.isNotNull(calendarBooking)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete
							CalendarBookingLocalServiceUtil.deleteCalendarBooking(classPK);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row is deleted and the booking kept. The log
							// that follows uses the "-" tag even though the row is gone.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: "
									+ registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId()
									+ ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}

					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}

				} catch (Exception e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Articles repeat the per-row type-settings test, like layouts.
		case "com.liferay.journal.model.JournalArticle":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(classPK);

					// Check
					boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

					// Re-parses the settings and applies the same exact key and value match as
					// before the switch.
					if (!filterSetting) {
						// Load type settings
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

						// Check
						if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
							filterSetting = true;
						}
					}

					// Process
					if (filterSetting) {

						// Process (entity + Registry, entity, registry
						if (Validator.isNotNull(journalArticle)) {

							// Update
							if (update) {
								// With update, the template link is removed first, then the
								// article by id, then the row. This matches the single-row delete
								// above.
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								// Delete template link
								DDMTemplateLinkLocalServiceUtil
										.deleteTemplateLink(ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName()), classPK);

								// Delete JA
								JournalArticleLocalServiceUtil.deleteJournalArticle(classPK);

								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, only the row is deleted. The article and its
								// template link stay.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								// Delete RegistryEntry
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
										+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
										+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}
					}
				} catch (Exception e) {
					_log.error(e.getMessage());
				}
			}
			break;

		// Users are deleted through the loaded object when update is set.
		case "com.liferay.portal.kernel.model.User":

			for (RegistryEntry registryEntry : registers) {
				try {
					// Classpk
					long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

					// Get entity
					User user = UserLocalServiceUtil.fetchUser(classPK);

					// Process (entity + Registry, entity, registry
					if (Validator.isNotNull(user)) {

						// Update
						if (update) {
							_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

							// Delete user
							UserLocalServiceUtil.deleteUser(user);

							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							// Without update, the row goes and the user account stays.
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					} else {
						if (update) {
							_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							// Delete RegistryEntry
							RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
						} else {
							_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId()
									+ ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "
									+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
						}
					}
				} catch (Exception e) {
					// Logged per row, and the loop carries on with the remaining users.
					_log.error(e.getMessage());
				}

			}
			break;
		}
	}

	/**
	 * Get AssetEntry from oldid
	 * 
	 * @param groupIds,
	 *            groupIds.
	 * @param registryEntryOldId,
	 *            id.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return AssetEntry
	 * 
	 */
	public static AssetEntry getAssetEntryByRegistryEntryOldId(long[] groupIds, String registryEntryOldId, String registryEntryClassName) {

		// The trace header names getEntityByRegistryEntryOldId, so log readers should not rely on
		// it to tell the two methods apart.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupId: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryOldId: " + registryEntryOldId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// Groups are tried in array order and the first group holding a row for this old id and
		// class name wins. An empty array leaves registryEntry null.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, registryEntryOldId, registryEntryClassName);
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		// No matching row in any group gives null without touching the asset service.
		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// Only blog entries, file entries, articles and layouts produce an asset entry. For any
		// other class name the result is null even when the row exists.
		return getAsetEntryByRegistryEntry(registryEntry, registryEntryClassName);
	}

	/**
	 * Get Liferay Entity from oldid
	 * 
	 * @param groupIds,
	 *            groupIds.
	 * @param registryEntryOldId,
	 *            id.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return Object, null if not found.
	 * 
	 */
	public static <T> T getEntityByRegistryEntryOldId(long[] groupIds, String registryEntryOldId, String registryEntryClassName) {

		// Resolves an old id to the portal entity itself rather than its asset entry, searching
		// groups the same way.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryOldId: " + registryEntryOldId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// Stops at the first group with a match, so a row for the same old id in a later group is
		// ignored.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, registryEntryOldId, registryEntryClassName);
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		if (Validator.isNull(registryEntry)) {
			return null;
		}

		_log.trace("registryEntry: " + registryEntry);
		// The entity may still be null when the row exists but its entity was deleted, or when the
		// class name has no case in getEntityObject.
		Object obj = getEntityObject(registryEntry, registryEntryClassName);
		_log.trace("obj: " + obj);

		// The cast to T is unchecked and erased at run time. A wrong T only fails with
		// ClassCastException where the caller assigns the result.
		return (T) obj;
	}

	/**
	 * Get Liferay Entity from newId
	 * 
	 * @param groupIds,
	 *            groupIds.
	 * @param registryEntryNewId,
	 *            id.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return Object, null if not found.
	 * 
	 */
	public static Object getEntityByRegistryEntryNewId(long[] groupIds, String registryEntryNewId, String registryEntryClassName) {

		// Looks up by new id exactly as given. Unlike the deleteRegister overload, a leading slash
		// is not stripped here.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupId: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryNewId: " + registryEntryNewId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// Groups are tried in array order, and the first group with a row for this new id and
		// class name wins.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, registryEntryNewId, registryEntryClassName);
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		if (Validator.isNull(registryEntry)) {
			// registryEntry is null in this branch, so the method returns null, matching the other
			// lookups.
			return registryEntry;
		}
		_log.trace("registryEntry: " + registryEntry);
		Object obj = getEntityObject(registryEntry, registryEntryClassName);
		_log.trace("obj: " + obj);

		return obj;
	}

	/**
	 * Get Liferay Entity from TypeSetting key/value
	 * 
	 * 
	 * @param groupIds,
	 *            groups.
	 * @param key,
	 *            key from typesetting.
	 * @param value,
	 *            value from type setting.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return Object, null if not found.
	 * 
	 */
	public static <T> T getEntityByTypeSettingKey(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Looks a row up by one type-settings pair. Key and value are joined as "key=value" and
		// passed as one string to fecthByG_CN_TS. Example: key "uuid", value "abc" gives
		// "uuid=abc". How that string is matched is decided by that finder.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// The first group whose finder returns a row ends the search.
		for (long groupId : groupIds) {
			// Get RegistryEntry
			registryEntry = RegistryEntryLocalServiceUtil.fecthByG_CN_TS(groupId, registryEntryClassName, key + "=" + value);
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		_log.trace("registryEntry: " + registryEntry);

		// With no row in any group, null is returned and getEntityObject is not called.
		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// Get the entity
		return (T) getEntityObject(registryEntry, registryEntryClassName);
	}

	/**
	 * Get Liferay Entity from TypeSetting array key/value
	 * 
	 * 
	 * @param groupIds,
	 *            groups.
	 * @param key,
	 *            key from typesetting.
	 * @param value,
	 *            value from type setting.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return Object, null if not found.
	 * 
	 */
	public static <T> T getEntityByTypeSettingKeyArray(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Unlike getEntityByTypeSettingKey, this loads every row for each group and class name and
		// tests the setting as a comma-separated list, so one row can be found by any of several
		// values.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// Cost grows with the number of rows per group, since each row's settings are parsed in
		// Java rather than filtered by the database.
		for (long groupId : groupIds) {
			// RegistryEntries from group
			List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, registryEntryClassName);

			// Rows are scanned in finder order, and the first row whose list holds the value is
			// taken.
			for (RegistryEntry entry : registryEntries) {
				// Load type settings
				UnicodeProperties typeSettings = new UnicodeProperties();
				// Parses the row's settings as key=value lines into a fresh properties object.
				typeSettings.fastLoad(entry.getRegistryEntryTypeSettings());
				// StringUtil.split with no delimiter splits on commas. Example: "tags=red,blue"
				// for key "tags" gives ["red", "blue"].
				String[] values = StringUtil.split(typeSettings.get(key));
				// Matches whole list items exactly. With the list above, value "blue" matches and
				// "blu" or "Blue" does not.
				if (ArrayUtil.contains(values, value)) {
					registryEntry = entry;
					break;
				}
			}
			// The inner break only leaves the row loop. This check ends the group loop too once a
			// row is found.
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		_log.trace("registryEntry: " + registryEntry);

		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// Get the entity
		return (T) getEntityObject(registryEntry, registryEntryClassName);
	}

	/**
	 * Get AssetEntry from TypeSetting key/value
	 * 
	 * 
	 * @param groupIds,
	 *            groups.
	 * @param key,
	 *            key from typesetting.
	 * @param value,
	 *            value from type setting.
	 * @param registryEntryClassName,
	 *            clssName.
	 * 
	 * @return AssetEntry, null if not found.
	 * 
	 */
	public static AssetEntry getAssetEntryByTypeSettingKey(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Same lookup as getEntityByTypeSettingKey, but resolves the row to its asset entry
		// instead of the entity.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// Groups are tried in order, and the first row returned by fecthByG_CN_TS is used.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fecthByG_CN_TS(groupId, registryEntryClassName, key + "=" + value);
			if (Validator.isNotNull(registryEntry)) {
				break;
			}

		}

		_log.trace("registryEntry: " + registryEntry);

		// No row gives null. A row of a class name without an asset case also gives null further
		// on.
		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// Valid registry entry
		return getAsetEntryByRegistryEntry(registryEntry, registryEntryClassName);
	}

	/**
	 * Get Liferay Entity from RegistryEntry
	 * 
	 * @param registryEntry.
	 * @param registryEntryClassName.
	 * 
	 * @return Object, null if not found.
	 * 
	 */
	private static Object getEntityObject(RegistryEntry registryEntry, String registryEntryClassName) {

		// Stays null for class names without a case and for entities that no longer exist, so
		// callers get null in both situations.
		Object obj = null;

		// Covers more types than the delete helpers, adding Role and Organization. The name must
		// be in the current package layout to match.
		switch (registryEntryClassName) {

		case "com.liferay.portal.kernel.model.Layout":

			// For a layout the class primary key is the plid.
			long plid = registryEntry.getRegistryEntryClassPK();
			obj = LayoutLocalServiceUtil.fetchLayout(plid);
			break;

		case "com.liferay.document.library.kernel.model.DLFileEntry":

			// File entries are read with getDLFileEntry, which throws PortalException when the id
			// is unknown. The catch below turns that into a null result so this case behaves like
			// the fetch calls in the other cases.
			long fileEntryId = registryEntry.getRegistryEntryClassPK();
			try {
				// If the entry is absent, obj keeps its initial null.
				obj = DLFileEntryLocalServiceUtil.getDLFileEntry(fileEntryId);
			} catch (PortalException e) {
				// Not found, null is returned
			}
			break;

		case "com.liferay.document.library.kernel.model.DLFolder":

			long folderId = registryEntry.getRegistryEntryClassPK();
			// Folders use fetchDLFolder here, while the delete helpers use fetchFolder.
			obj = DLFolderLocalServiceUtil.fetchDLFolder(folderId);
			break;

		case "com.liferay.asset.kernel.model.AssetVocabulary":

			long vocabularyId = registryEntry.getRegistryEntryClassPK();
			obj = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			break;

		case "com.liferay.asset.kernel.model.AssetCategory":

			long categoryId = registryEntry.getRegistryEntryClassPK();
			obj = AssetCategoryLocalServiceUtil.fetchAssetCategory(categoryId);
			break;

		case "com.liferay.asset.kernel.model.AssetTag":

			long tagId = registryEntry.getRegistryEntryClassPK();
			obj = AssetTagLocalServiceUtil.fetchAssetTag(tagId);
			break;

		case "com.liferay.dynamic.data.mapping.model.DDMStructure":

			long structureId = registryEntry.getRegistryEntryClassPK();
			obj = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
			break;

		case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

			long templateId = registryEntry.getRegistryEntryClassPK();
			obj = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);
			break;

		case "com.liferay.journal.model.JournalArticle":

			long id = registryEntry.getRegistryEntryClassPK();
			// Articles are fetched by article id. The asset lookup further down switches to the
			// article's resource primary key.
			obj = JournalArticleLocalServiceUtil.fetchArticle(id);
			break;

		case "com.liferay.calendar.model.CalendarBooking":

			long calendarBookingId = registryEntry.getRegistryEntryClassPK();
			obj = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);
			break;

		// Repository is recognised but resolves to nothing, so it returns null like an unknown
		// class name.
		case "com.liferay.portal.kernel.model.Repository":

			break;

		case "com.liferay.portal.kernel.model.User":

			long userId = registryEntry.getRegistryEntryClassPK();
			obj = UserLocalServiceUtil.fetchUser(userId);
			break;

		// Role rows resolve here even though no delete helper handles them.
		case "com.liferay.portal.kernel.model.Role":

			long roleId = registryEntry.getRegistryEntryClassPK();
			obj = RoleLocalServiceUtil.fetchRole(roleId);
			break;

		// Organization rows are likewise readable but not deletable through this class.
		case "com.liferay.portal.kernel.model.Organization":

			long organizationId = registryEntry.getRegistryEntryClassPK();
			obj = OrganizationLocalServiceUtil.fetchOrganization(organizationId);
			break;

		// Blog entries are fetched by entry id taken from the class primary key.
		case "com.liferay.blogs.model.BlogsEntry":
			long entryId = registryEntry.getRegistryEntryClassPK();
			obj = BlogsEntryLocalServiceUtil.fetchBlogsEntry(entryId);
			break;

		}

		_log.trace("obj: " + obj);
		return obj;
	}

	/**
	 * Get AssetEntry instance from registryEntry
	 * 
	 * @param registryEntry.
	 * @param registryEntryClassName.
	 * 
	 * @return instance.
	 */
	private static AssetEntry getAsetEntryByRegistryEntry(RegistryEntry registryEntry, String registryEntryClassName) {
		_log.trace("registryEntryClassName: " + registryEntryClassName);
		AssetEntry assetEntry = null;
		// Asset entries are fetched by class name and class primary key, and which key that is
		// depends on the type. Types without a case return null.
		switch (registryEntryClassName) {
		// Fetches the entity first, so a row whose entity was deleted gives null instead of an
		// asset entry lookup.
		case "com.liferay.blogs.model.BlogsEntry":
			BlogsEntry blogEntry = (BlogsEntry) getEntityObject(registryEntry, registryEntryClassName);
			if (Validator.isNotNull(blogEntry)) {
				assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, blogEntry.getEntryId());
			}
			break;
		case "com.liferay.document.library.kernel.model.DLFileEntry":
			DLFileEntry dlFileEntry = (DLFileEntry) getEntityObject(registryEntry, registryEntryClassName);
			if (Validator.isNotNull(dlFileEntry)) {
				assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, dlFileEntry.getFileEntryId());
			}
			break;
		case "com.liferay.journal.model.JournalArticle":
			JournalArticle journalArticle = (JournalArticle) getEntityObject(registryEntry, registryEntryClassName);
			if (Validator.isNotNull(journalArticle)) {
				_log.trace("journalArticle: " + journalArticle);
				// Article asset entries are keyed by the article's resource primary key, which all
				// versions of an article share, not by the article id stored in the row. Using
				// getId here would find no asset entry.
				assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, journalArticle.getResourcePrimKey());
			}
			break;
		case "com.liferay.portal.kernel.model.Layout":
			Layout layout = (Layout) getEntityObject(registryEntry, registryEntryClassName);
			if (Validator.isNotNull(layout)) {
				assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, layout.getPlid());
			}
			break;
		// Asset entries for vocabularies, categories, tags, structures, templates, bookings and
		// users are not resolved here.
		default:
			break;
		}

		_log.trace("assetEntry: " + assetEntry);

		return assetEntry;
	}

	/**
	 * Get list of registries from keywords
	 * 
	 * @param groupId,
	 *            group.
	 * @param text.
	 * @param className.
	 * @param start.
	 * @param end.
	 * 
	 * @return list of RegistryEntries.
	 */
	public static List<RegistryEntry> search(long groupId, String text, String className, int start, int end) {

		// This list is replaced by the query result further down, so the empty list is only the
		// declared type.
		List<RegistryEntry> registries = new ArrayList<>();

		DynamicQuery dynamicQuery = RegistryEntryLocalServiceUtil.dynamicQuery();

		// Results are always limited to one group.
		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		// An empty or null text adds no keyword restriction, so every row of the group, optionally
		// of one class name, is listed.
		if (Validator.isNotNull(text)) {
			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryOldId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryNewId", text));
			// The text is also tried as a class primary key. Non-numeric text becomes 0 through
			// GetterUtil, so "abc" also matches any row whose class primary key is 0.
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryClassPK", GetterUtil.getLong(text)));
			// ilike matches case-insensitively anywhere in the settings. Example: "Ref" matches
			// "sourceref=12". Percent and underscore in the text act as LIKE wildcards.
			disjunction.add(RestrictionsFactoryUtil.ilike("registryEntryTypeSettings", "%" + text + "%"));
			dynamicQuery.add(disjunction);
		}

		// An exact class name match, added with AND to the group and keyword restrictions.
		if (Validator.isNotNull(className)) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("registryEntryClassName", className));
		}

		// start and end follow the portal's paging convention, start inclusive and end exclusive,
		// for example 0 and 20 for the first twenty rows.
		registries = RegistryEntryLocalServiceUtil.dynamicQuery(dynamicQuery, start, end);

		return registries;
	}

	/**
	 * Get list of registries count from keywords
	 * 
	 * @param groupId,
	 *            group.
	 * @param text.
	 * @param className.
	 * 
	 * @return registries count.
	 */
	public static int searchCount(long groupId, String text, String className) {

		// Must apply the same restrictions as search so the count and the pages agree. A change to
		// one query needs the same change to the other.
		int count = 0;

		DynamicQuery dynamicQuery = RegistryEntryLocalServiceUtil.dynamicQuery();

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		// Same keyword disjunction as in search: old id, new id, numeric class primary key, or a
		// settings substring.
		if (Validator.isNotNull(text)) {

			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryOldId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryNewId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryClassPK", GetterUtil.getLong(text)));
			disjunction.add(RestrictionsFactoryUtil.ilike("registryEntryTypeSettings", "%" + text + "%"));
			dynamicQuery.add(disjunction);
		}

		if (Validator.isNotNull(className)) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("registryEntryClassName", className));
		}

		// dynamicQueryCount returns a long, and GetterUtil.getInteger narrows it to the int the
		// caller needs.
		count = GetterUtil.getInteger(RegistryEntryLocalServiceUtil.dynamicQueryCount(dynamicQuery));

		return count;
	}
}
