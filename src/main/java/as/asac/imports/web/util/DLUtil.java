/*
 * Imports document-library folders and files into a site from JSON exports in a backup folder.
 * Each created entity is recorded in a registry keyed by its old id, so a rerun skips that entity
 * or only adjusts its permissions. importDocuments reads the documents and assets files and
 * imports all folders through importDLFolder. It then moves folders whose parent had not yet been
 * created, and finally imports file entries through importDLFileEntry, which finds each target
 * folder through the registry. Failures are appended to the shared ImportsUtil.importErrors list
 * and logged instead of being thrown. getFolder and getSubFoldersIds are standalone lookup
 * helpers.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

public class DLUtil {

	private static Log _log = LogFactoryUtil.getLog(DLUtil.class);

	/**
	 * These are language keys, not folder names; importDocuments turns them into text through
	 * LanguageUtil for the current request.
	 */
	private static final String MISSING_FOLDER_NAME = "missing-folder-name";


	private static final String MISSING_FOLDER_DESCRIPTION = "missing-folder-description";

	/**
	 * Finds a folder by name under parentFolderId, and creates it when it is absent and add is
	 * true. Returns null when it is absent and add is false, or when creation fails; a failed
	 * creation is also recorded as an ImportError.
	 */
	public static Folder getFolder(
		long groupId, long parentFolderId, String name, String description, boolean add, ServiceContext serviceContext) {

		Folder folder = null;
		try {
			// Any lookup exception is swallowed on purpose, so a folder that does not exist simply
			// leaves folder null and allows the create branch to run.
			folder = DLAppServiceUtil.getFolder(groupId, parentFolderId, name);
		} catch (Exception e) {
		}

		try {
			if (Validator.isNull(folder) && add) {
				// Only the created folder's name passes through fixName; the lookup above uses the
				// name exactly as given.
				folder = DLAppServiceUtil.addFolder(
					groupId, parentFolderId, DLValidatorUtil.fixName(name), description,
					serviceContext);
			}
		}
		catch (Exception e) {
			ImportError importError = new ImportError(ImportError.ERROR, DLFolder.class.getName(), "{name: " + name + "}", e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
		return folder;
	}

	/** Default: setAddGroupPermissions=true, setAddGuestPermissions=true */
	public static void importDocuments(
			long companyId, long groupId, long companyGroupId, long userId, long guestRoleId,
			String languageId, String backupFolder, PortletPreferences portletPreferences, 
			ServiceContext serviceContext, ActionRequest actionRequest
			) {

		JSONObject jsonDocumentsObject;
		JSONArray jsonAssetsArray;
		
		try {

			HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
			
			
			// These flags live on the shared serviceContext, and both importers later read
			// isAddGuestPermissions to choose between granting and removing guest view permission
			// on entries that already exist.
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			// In test mode only file entries with index below testMaxDocuments are imported; for
			// example, 5 imports indexes 0 to 4. When the parameter is absent ParamUtil yields 0,
			// so no files are imported. Folders are never limited.
			boolean testDocuments = ParamUtil.getBoolean(actionRequest, "testDocuments");
			int testMaxDocuments = ParamUtil.getInteger(actionRequest, "testMaxDocuments");

			// An unset or non-numeric preference becomes 0. Validator treats 0 as null, so a root
			// folder with the localized name is then found or created. If that fails, the id stays
			// 0.
			long missingFolderId = GetterUtil.getLong(portletPreferences.getValue("missingFolderId", ""));
			if (Validator.isNull(missingFolderId)) {
				Folder folder =
					DLUtil.getFolder(
							groupId, DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, LanguageUtil.get(httpServletRequest, MISSING_FOLDER_NAME),
							LanguageUtil.get(httpServletRequest, MISSING_FOLDER_DESCRIPTION), true,
							serviceContext
						);

				if (Validator.isNotNull(folder)) {
					missingFolderId = folder.getFolderId();
				}
			}
			String fileDocumentJson = backupFolder + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
			// A missing file or malformed JSON throws IOException or PortalException, which ends
			// the whole import at the catch below; no folders or files are processed.
			String jsonDocuments = new String(FileUtil.getBytes(new File(fileDocumentJson)), StandardCharsets.UTF_8);
			jsonDocumentsObject = JSONFactoryUtil.createJSONObject(jsonDocuments);

			String fileAssetsJson = backupFolder + ImportsWebPortletKeys.IMPORT_ASSETS;
			String jsonAssets = new String(FileUtil.getBytes(new File(fileAssetsJson)), StandardCharsets.UTF_8);
			jsonAssetsArray = JSONFactoryUtil.createJSONArray(jsonAssets);


			// Maps the new folder id to the old parent id for folders that were created
			// temporarily at the root because their parent had not been imported yet.
			Map<Long, Long> registryDLFodlersWithoutParent = new HashMap<Long, Long>();

			// Maps each old folder id to its new folder id. It is filled by importDLFolder for new
			// and existing folders alike, so later children and the move pass can resolve parents.
			Map<Long, Long> registryDLFolders = new HashMap<Long, Long>();

			JSONArray dlFolders = jsonDocumentsObject.getJSONArray("dlFolders");
			JSONArray assetentries = jsonAssetsArray;
			int total = Validator.isNotNull(dlFolders) ? dlFolders.length() : 0;
			_log.debug("Importando Carpetas: " + total);
			if (Validator.isNotNull(dlFolders)) {
				for (int i = 0; i < dlFolders.length(); i++) {
					// isImporting is checked before every folder, so clearing the importing state
					// stops the loop partway through.
					if (PortletPreferencesUtil.isImporting(actionRequest)) {
						JSONObject dlFolderObj = dlFolders.getJSONObject(i);
						importDLFolder(groupId, companyGroupId, userId, guestRoleId, languageId, assetentries, dlFolderObj, registryDLFolders,
								registryDLFodlersWithoutParent, i, total, portletPreferences, serviceContext);
					}
					else {
						break;
					}
				}

				_log.trace("registryDLFodlersWithoutParent: " + registryDLFodlersWithoutParent.size());

				// Move folders whose parent was not yet imported to their real parent, or to the missing folder
				if ((Validator.isNotNull(registryDLFodlersWithoutParent)) &&
					(!registryDLFodlersWithoutParent.isEmpty())) {

					// Runs only after every folder has been seen, so parents listed after their
					// children are now in the map. For example, old folder 20 with old parent 30
					// was created at the root as "Name&&&20". Once 30 has become new folder 130,
					// folder 20 is moved under 130 and renamed "Name".
					for (Map.Entry<Long, Long> entry : registryDLFodlersWithoutParent.entrySet()) {

						long folderId = entry.getKey();
						long parentFolderId = 0;
						if (registryDLFolders.containsKey(entry.getValue())) {
							parentFolderId = registryDLFolders.get(entry.getValue());
						}
						else {
							// If the old parent was never imported, the folder goes under the
							// missing folder. If no folder exists with that id, the check below
							// leaves the folder at the root with its suffixed name.
							parentFolderId = missingFolderId;
						}

						DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folderId);

						DLFolder parentDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(parentFolderId);

						if (Validator.isNotNull(parentDLFolder)) {

							_log.trace("Actualizando carpeta {friendlyURL: " + dlFolder.getName() + "}");

							// Keeps the text before the first "&&&", which removes the temporary
							// suffix added by importDLFolder.
							String[] name = StringUtil.split(dlFolder.getName(), "&&&");

							dlFolder.setName(name[0]);
							dlFolder.setParentFolderId(parentDLFolder.getFolderId());

							// The model is changed directly and saved with updateDLFolder, so the
							// name and parent change without going through the app-level move.
							DLFolderLocalServiceUtil.updateDLFolder(dlFolder);
						}
					}
				}
			}
			JSONArray dlFileEntries = jsonDocumentsObject.getJSONArray("dlFileEntries");
			total = Validator.isNotNull(dlFileEntries) ? dlFileEntries.length() : 0;
			_log.debug("Importando ficheros: " + total);
			if (Validator.isNotNull(dlFileEntries)) {
				for (int i = 0; i < dlFileEntries.length(); i++) {
					// Unlike the folder loop, this loop also stops at the test limit, because the
					// condition fails once i reaches testMaxDocuments.
					if (PortletPreferencesUtil.isImporting(actionRequest) && ((!testDocuments) || ((testDocuments) && (i < testMaxDocuments)))) {
						JSONObject dlFileEntryObj = dlFileEntries.getJSONObject(i);
						importDLFileEntry(
								groupId, companyGroupId, userId, guestRoleId, languageId, assetentries, dlFileEntryObj, backupFolder, i, total,
								portletPreferences, serviceContext);
					}
					else {
						break;
					}
				}
			}
		}
		catch (IOException | PortalException e) {
			ImportError importError = new ImportError(ImportError.ERROR, DLFileEntry.class.getName(), "{backupFolder: " + backupFolder + "}", e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(e);
		}
	}

	/**
	 * Creates one file entry from its exported JSON and binary unless the registry already maps
	 * its old uuid. An existing entry only has its guest view permission set or removed, depending
	 * on the updatePermissions preference. All exceptions are recorded as ImportError and not
	 * rethrown, so the caller's loop continues.
	 */
	private static void importDLFileEntry(
			long groupId, long companyGroupId, long userId, long roleId,
			String languageId, JSONArray assetentries, JSONObject dlFileEntryObj, String backupFolder,
			int count, int total, PortletPreferences portletPreferences,
			ServiceContext serviceContext) {

		long fileEntryId = dlFileEntryObj.getLong("fileEntryId");
		long folderId = dlFileEntryObj.getLong("folderId");
		String uuid = dlFileEntryObj.getString("uuid");
		String name = dlFileEntryObj.getString("name");
		String title = dlFileEntryObj.getString("title");
		String description = dlFileEntryObj.getString("description");
		String mimeType = dlFileEntryObj.getString("mimeType");
		String extension = dlFileEntryObj.getString("extension");

		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue("updatePermissions", "false"));
		
		if (Validator.isNull(extension)) {
			// When the export has no extension, one is derived from the MIME type so that
			// sourceFileName still has a suffix.
			extension = MimeTypeUtil.getDefaultExt(mimeType);
		}

		DLFileEntry dlFileEntry = null;
		long repositoryId = groupId;
		long fileEntryTypeId = 0;
		String sourceFileName = "";
		String changeLog = "";
		File file = null;

		String actionId = ActionKeys.VIEW;
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFileEntry.class.getName();

		long toFolderId = DLFolderConstants.DEFAULT_PARENT_FOLDER_ID;

		// Runs before every entry because serviceContext is shared and reused; the context is
		// rebuilt for this old fileEntryId before the create call reads it.
		ServiceContextUtil.buildServiceContext(
				assetentries, String.valueOf(fileEntryId), groupId,
				companyGroupId, serviceContext);

		try {

			// File entries are registered under their old uuid, while folders are registered under
			// their old folder id.
			dlFileEntry = RegistryEntryUtil.getEntityByRegistryEntryOldId(
				new long[]{groupId}, String.valueOf(uuid), DLFileEntry.class.getName());

			if (Validator.isNull(dlFileEntry)) {

				// The binary is expected at backupFolder/documents/<old folderId>/<old
				// fileEntryId>.
				String filePath = backupFolder + ImportsWebPortletKeys.SEPARATOR + "documents" +
					ImportsWebPortletKeys.SEPARATOR + folderId + ImportsWebPortletKeys.SEPARATOR + fileEntryId;

				file = new File(filePath);

				// File.length returns 0 for a path that does not exist, so a missing file and an
				// empty file both end as a NOT_FOUND error.
				if (Validator.isNotNull(file) && (file.length() > 0)) {

					long size = file.length();

					sourceFileName = name + "." + extension;

					_log.trace("uuid: " + uuid + ", filePath: " + filePath + ", sourceFileName: " + sourceFileName
							+ ", isFile:" + file.isFile() + ", size: " + size);

					// Old folderId 0 means the root. An old folder that is not in the registry
					// also leaves the file at the root, not in the missing folder.
					if (Validator.isNotNull(folderId)) {

						DLFolder dlFolder = RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[]{groupId}, String.valueOf(folderId), DLFolder.class.getName());

						if (Validator.isNotNull(dlFolder)) {
							toFolderId = dlFolder.getFolderId();
						}
					}

					FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(
							userId, repositoryId, toFolderId, sourceFileName, mimeType, name, title, description,
							changeLog, file, serviceContext);

					// The pre-increment turns the zero-based loop index into a one-based progress
					// number, so index 0 logs "1 de total".
					_log.debug("Importando fichero [NEW]: {title: " + title + ", uuid: " + uuid + "} " + (++count) + " de " + total);

					dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());

					UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
					registryEntryTypeSettings.setProperty("title", title);
					registryEntryTypeSettings.setProperty("uuid", uuid);
					registryEntryTypeSettings.setProperty("fileEntryId", String.valueOf(fileEntryId));
					registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));

					// The registry row links the old uuid to the new uuid and id, which lets the
					// lookup above find this entry on a later run.
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, uuid, dlFileEntry.getUuid(), dlFileEntry.getFileEntryId(),
						DLFileEntry.class.getName(), registryEntryTypeSettings.toString(), serviceContext);

				} else {
					String message = "{title: " + title + ", uuid: " + uuid + ", filePath: " + filePath + "}";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(), message);
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
			else {
				// Permission updates apply only to the role passed as roleId (guestRoleId from
				// importDocuments), with VIEW at individual scope on this one entry.
				if (updatePermissions) {
					String primKey = String.valueOf(dlFileEntry.getFileEntryId());

					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
							dlFileEntry.getCompanyId(), className, scope, primKey, roleId, new String[] {actionId});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
							dlFileEntry.getCompanyId(), className, scope, primKey, roleId, actionId);
					}

					_log.debug("Importando fichero [UPDATE]: {title: " + title + ", uuid: " + uuid + "} " + (++count) + " de " + total);
				}
				else {
					_log.debug("Importando fichero [-]: {title: " + title + ", uuid: " + uuid + "} " + (++count) + " de " + total);
				}
			}
		}
		catch (Exception e) {
			String message = "{title: " + title + ", uuid: " + uuid + ", extension: " + extension + ", sourceFileName: " + sourceFileName + "}";
			ImportError importError = new ImportError(ImportError.ERROR, DLFileEntry.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	/**
	 * Creates or finds the new folder for one exported folder and records the old-to-new id
	 * mapping. A folder whose parent is not mapped yet is created at the root and queued for the
	 * move pass in importDocuments. Returns true once the mapping is stored, and false after a
	 * PortalException, which is recorded.
	 */
	private static boolean importDLFolder(
			long groupId, long companyGroupId, long userId, long roleId,
			String languageId, JSONArray assetentries, JSONObject dlFolderObj,
			Map<Long, Long> registryDLFolders, Map<Long,  Long> registryDLFodlersWithoutParent,
			int count, int total, PortletPreferences portletPreferences,
			ServiceContext serviceContext) {

		long parentFolderId = dlFolderObj.getLong("parentFolderId");
		long folderId = dlFolderObj.getLong("folderId");
		String uuid = dlFolderObj.getString("uuid");
		String name = dlFolderObj.getString("name");
		String nameOrig = name;
		String description = dlFolderObj.getString("description");

		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue("updatePermissions", "false"));

		DLFolder dlFolder = null;
		long repositoryId = groupId;
		boolean hidden = false;
		boolean mountPoint = false;
		long missingParentFolderId = 0;

		String actionId = ActionKeys.VIEW;
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFolder.class.getName();

		ServiceContextUtil.buildServiceContext(
				assetentries, String.valueOf(folderId), groupId,
				companyGroupId, serviceContext);

		// A parentFolderId of 0 is the root and needs no mapping; any other old parent must
		// already be in registryDLFolders to be used directly.
		if (Validator.isNotNull(parentFolderId)) {

			if (registryDLFolders.containsKey(parentFolderId)) {
				parentFolderId = registryDLFolders.get(parentFolderId);
			}
			else {
				missingParentFolderId = parentFolderId;

				// Until the move pass runs, the folder sits at the root, and it moves only if this
				// entry is queued below.
				parentFolderId = DLFolderConstants.DEFAULT_PARENT_FOLDER_ID;

				// Suffix keeps the temporary root-level name unique until the folder is moved
				name = name + "&&&" + folderId;
			}
		}


		try {
			// Folders are looked up by their old folder id as a string; this matches the first key
			// written to the registry below.
			dlFolder = RegistryEntryUtil.getEntityByRegistryEntryOldId(
				new long[]{groupId}, String.valueOf(folderId), DLFolder.class.getName());
			if (Validator.isNull(dlFolder)) {

				_log.debug("Importando carpeta [NEW]: {name: " + nameOrig + ", folderId: " + folderId + ", parentFolderId: " + parentFolderId
						+ ", missingParentFolderId: " + missingParentFolderId + "} " + (++count) + " de " + total);

				Folder folder = DLAppServiceUtil.addFolder(
					repositoryId, parentFolderId, DLValidatorUtil.fixName(name), description, serviceContext);

				dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());

				UnicodeProperties tempTypeSettingsProperties = new UnicodeProperties();

				tempTypeSettingsProperties.setProperty("title", nameOrig);
				tempTypeSettingsProperties.setProperty("uuid", uuid);
				tempTypeSettingsProperties.setProperty("folderId", String.valueOf(folderId));
				// Records the resolved new parent id, which is the root when the old parent was
				// missing.
				tempTypeSettingsProperties.setProperty("parentFolderId", String.valueOf(parentFolderId));

				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(folderId), String.valueOf(folder.getFolderId()),
					folder.getFolderId(), DLFolder.class.getName(), tempTypeSettingsProperties.toString(), serviceContext);

				if (Validator.isNotNull(missingParentFolderId)) {
					// Queued only for new folders, so an existing folder whose parent is missing
					// is never moved.
					registryDLFodlersWithoutParent.put(dlFolder.getFolderId(), missingParentFolderId);
				}
			}
			else {
				if (updatePermissions) {
					String primKey = String.valueOf(dlFolder.getFolderId());

					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
							dlFolder.getCompanyId(), className, scope, primKey, roleId, new String[] {actionId});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
							dlFolder.getCompanyId(), className, scope, primKey, roleId, actionId);
					}
					_log.debug("Importando carpeta [UPDATE]: {name: " + nameOrig + ", folderId: " + folderId + ", parentFolderId: " + parentFolderId
						+ "} " + (++count) + " de " + total);
				} else {
					_log.debug("Importando carpeta [-]: {name: " + nameOrig + ", folderId: " + folderId + ", parentFolderId: " + parentFolderId
						+ "} " + (++count) + " de " + total);
				}
			}
			// Also runs for folders that already existed, so children later in the list can still
			// resolve them as parents on reruns.
			registryDLFolders.put(folderId, dlFolder.getFolderId());
			return true;
		} catch (PortalException e) {
			String message = "{name: " + nameOrig + ", folderId: " + folderId + ", parentFolderId: " + parentFolderId + "}";
			ImportError importError = new ImportError(ImportError.ERROR, DLFolder.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
		return false;
	}

	/**
	 * Returns each given folder id followed by the ids that DLAppServiceUtil.getSubfolderIds
	 * collects for it; the given ids are not de-duplicated.
	 */
	public static long[] getSubFoldersIds(long groupId, long[] folderIds) {

		long[] dlFoldeIds = new long[] {};
		try {

			if (!ArrayUtil.isEmpty(folderIds)) {
				for (long folderId : folderIds) {
					dlFoldeIds = ArrayUtil.append(dlFoldeIds, folderId);
					List<Long> subFolderIds = new ArrayList<>();
					DLAppServiceUtil.getSubfolderIds(groupId, subFolderIds, folderId);
					for (long subFolderId : subFolderIds) {
						dlFoldeIds = ArrayUtil.append(dlFoldeIds, subFolderId);
					}
				}
			}
			else {
				// With a null or empty input the subfolders of the root are returned, but the root
				// id 0 itself is not added.
				List<Long> subFolderIds = new ArrayList<>();
				DLAppServiceUtil.getSubfolderIds(groupId, subFolderIds, DLFolderConstants.DEFAULT_PARENT_FOLDER_ID);
				for (long subFolderId : subFolderIds) {
					dlFoldeIds = ArrayUtil.append(dlFoldeIds, subFolderId);
				}
			}
		} catch (PortalException e) {
			// On failure the ids gathered so far are still returned, so the result can be partial.
			_log.error(e);
		}

		return dlFoldeIds;
	}
}
