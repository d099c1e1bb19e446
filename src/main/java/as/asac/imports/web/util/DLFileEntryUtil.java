/*
 * Resolves Liferay document library file entries from the paths, titles and JSON references found
 * in imported content, and converts between those forms. Paths like
 * /documents/group/folder/title/uuid or /documents/group/uuid are split on slashes. Depending on
 * the segment count, they yield either a uuid or a folder-and-title pair, which is looked up
 * through RegistryEntryUtil or directly in the current group. Failed lookups are appended as
 * NOT_FOUND errors to the shared static ImportsUtil.importErrors list, so whoever reads that list
 * sees misses from every call. createDLFileEntry adds files, retrying with altered titles when the
 * title is rejected or duplicated.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.exception.FileNameException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DLFileEntryUtil {
	/**
	 * Returns the short /documents/group/uuid URL of the first entry that searchDLFileEntryByName
	 * finds, or an empty string when nothing matches.
	 */
	public static String searchDLFileEntryPathByName(long scopeGroupId, String nameFile, long[] folderIds) {
		_log.trace("searchDLFileEntryPathByName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + nameFile);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));

		String path = "";

		DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, nameFile, folderIds);
		if (Validator.isNotNull(dlFileEntry)) {
			path = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
		}

		return path;
	}
	/**
	 * Same search as searchDLFileEntryPathByName, but the match is rendered by
	 * convertDLFileEntryToJson with the given type; the result is empty when nothing is found.
	 */
	public static String searchDLFileEntryJsonByName(long scopeGroupId, String nameFile, String type, long[] folderIds) {
		_log.trace("searchDLFileEntryJsonByName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + nameFile);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));

		String path = "";

		DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, nameFile, folderIds);
		if (Validator.isNotNull(dlFileEntry)) {
			path = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, type);
		}

		return path;
	}
	/**
	 * A null or blank name returns null. A name starting with /documents is treated as a path
	 * whose fourth and fifth slash-separated parts are the folder id and title. Otherwise the
	 * whole name is tried as a title in each folder of dlFolderIds, in array order, and the first
	 * hit wins.
	 */
	public static DLFileEntry searchDLFileEntryByName(long scopeGroupId, String nameFile, long[] dlFolderIds) {
		DLFileEntry dlFileEntry = null;

		if (Validator.isNull(nameFile)) { return dlFileEntry; }

		if (StringUtil.startsWith(nameFile, "/documents")) {
			// "/documents/GROUPID/FOLDERID/TITLE"
			String[] path = StringUtil.split(nameFile, "/");
			try {
				// For "/documents/10/20/a.pdf" this reads folder 20 and title "a.pdf"; a
				// non-numeric folder part becomes 0 through GetterUtil.
				long fileFolderId = GetterUtil.getLong(path[3]);
				String fileTitle = GetterUtil.getString(path[4]);
				_log.trace("fileFolderId: " + fileFolderId);
				_log.trace("fileTitle: " + fileTitle);
				// Once the path parses, its lookup result is returned even when it is null, so the
				// folder list is not searched.
				return getDLFileEntryByFolderId(fileFolderId, fileTitle);
			} catch (ArrayIndexOutOfBoundsException e) {
				// A /documents path with too few parts lands here and falls through to the folder
				// loop, which uses the full path text as the title.
				_log.debug("ArrayIndexOutOfBoundsException: ");
			}
		}

		for (long dlFolderId : dlFolderIds) {
			dlFileEntry = getDLFileEntryByFolderId(dlFolderId, nameFile);

			if (Validator.isNotNull(dlFileEntry)) { return dlFileEntry; }
		}

		return dlFileEntry;
	}
	/**
	 * Matches folderId exactly and title through a case-insensitive like. Only the first row is
	 * fetched. A SystemException is logged and turned into null.
	 */
	private static DLFileEntry getDLFileEntryByFolderId(long dlFolderId, String title) {
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil
				.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());
		dynamicQuery.add(RestrictionsFactoryUtil.eq("folderId", dlFolderId));
		dynamicQuery.add(RestrictionsFactoryUtil.ilike("title", title));

		DLFileEntry dlFileEntry = null;
		try {
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>(
					DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery, 0, 1));
			if (dlFileEntries.isEmpty()) { return dlFileEntry; }
			return dlFileEntries.get(0);
		} catch (SystemException e) {
			_log.error(e);
			return dlFileEntry;
		}
	}
	/**
	 * Builds a JSON object with groupId, title, type and uuid; a null entry gives an empty string
	 * instead of JSON.
	 */
	public static String convertDLFileEntryToJson(DLFileEntry dlFileEntry, String type) {
		String newPath = "";
		String separator = "/";
		if (Validator.isNotNull(dlFileEntry)) {
			String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			String documentTitle = dlFileEntry.getTitle();
			String documentUuid = dlFileEntry.getUuid();

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", type);
			jsonObject.put("uuid", documentUuid);

			_log.trace("jsonObject: " + jsonObject.toJSONString());

			newPath = jsonObject.toJSONString();
		}
		return newPath;
	}
	/**
	 * For group 20121 and uuid "abc" this gives "/documents/20121/abc"; a null entry gives an
	 * empty string.
	 */
	public static String convertDLFileEntryToURL(DLFileEntry dlFileEntry) {
		String newPath = "";
		String separator = "/";
		if (Validator.isNotNull(dlFileEntry)) {
			String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			String documentTitle = dlFileEntry.getTitle();
			String documentUuid = dlFileEntry.getUuid();

			newPath = "/documents" + separator + documentGroupId + separator + documentUuid;
		}
		return newPath;
	}
	/**
	 * Rebuilds the short /documents/group/uuid URL from JSON made by the converters above. A
	 * missing groupId becomes 0 through GetterUtil, and a missing uuid is concatenated as the text
	 * "null". Parse errors and a non-string uuid are logged, and an empty string is returned.
	 */
	public static String convertJsonToURL(String json) {
		String path = "";
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			long groupId = GetterUtil.getLong(jsonObject.get("groupId"));
			String uuid = (String) jsonObject.get("uuid");
			path = "/documents/" + groupId + "/" + uuid;
		} catch (JSONException e) {
			_log.error("json: " + json);
			_log.error(e);
		} catch (Exception e) {
			_log.error("json: " + json);
			_log.error(e);
		}
		return path;
	}
	/**
	 * Needs more than three slash parts. Four parts ("/documents/g/uuid") give only a uuid; five
	 * give folder and title with an empty uuid; six or more also take the uuid from the sixth.
	 * Title and uuid pass through parseName, and the type is always "document".
	 */
	public static String convertURLToJson(String url) {
		String newPath = "";
		String separator = "/";
		String[] params = StringUtil.split(url, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 3) {
			String blank = params[0];
			String key = params[1];
			String documentGroupId = params[2];
			String documentFolderId = params.length > 4 ? params[3] : "";
			String documentTitle = params.length > 4 ? DLFileEntryUtil.parseName(params[4]) : "";
			String documentUuid = params.length > 5 ? DLFileEntryUtil.parseName(params[5]) : params.length == 4 ? DLFileEntryUtil.parseName(params[3]) : "";

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", "document");
			jsonObject.put("uuid", documentUuid);

			_log.trace("jsonObject: " + jsonObject.toJSONString());

			newPath = jsonObject.toJSONString();
		}
		return newPath;
	}
	/**
	 * Uses the same part layout as convertURLToJson but returns only the uuid. With fewer than
	 * four parts it returns the literal text "null"; with exactly five it returns an empty string.
	 */
	public static String convertURLToUuid(String url) {
		String uuid = "null";
		String separator = "/";
		String[] params = StringUtil.split(url, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 3) {
			String blank = params[0];
			String key = params[1];
			String documentGroupId = params[2];
			String documentFolderId = params.length > 4 ? params[3] : "";
			String documentTitle = params.length > 4 ? DLFileEntryUtil.parseName(params[4]) : "";
			String documentUuid = params.length > 5 ? DLFileEntryUtil.parseName(params[5]) : params.length == 4 ? DLFileEntryUtil.parseName(params[3]) : "";

			uuid = documentUuid;
		}
		return uuid;
	}
	/**
	 * Retries until the add succeeds or an exception escapes. A rejected file name is repaired
	 * with DLValidatorUtil.fixName, and the exception is rethrown once fixing changes nothing. A
	 * duplicate is retried with name and "_" prefixed, so title "a.pdf" with name "n" becomes
	 * "n_a.pdf", then "n_n_a.pdf". Other PortalExceptions propagate unchanged. The name argument
	 * is used only as this prefix.
	 */
	public static FileEntry createDLFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String name, String title, String description, String changeLog, File file, ServiceContext serviceContext) throws PortalException {
		FileEntry fileEntry = null;
		boolean retry = true;
		while (retry) {
			try {
				fileEntry = DLAppLocalServiceUtil.addFileEntry(userId, repositoryId, folderId, sourceFileName, mimeType, title, description, changeLog, file, serviceContext);
				retry = false;
				
			} catch (FileNameException e) {
				String newTitle = DLValidatorUtil.fixName(title);
				_log.trace("FileNameException {sourceFileName: " + sourceFileName + ", name: " + name + ", title: " + title + ", new Title: " + newTitle + "}");
				if (newTitle.equals(title)) {
					throw e;
				}
				title = newTitle;
			} catch (DuplicateFileEntryException e) {
				String newTitle = name + "_" + title;
				_log.trace("DuplicateFileEntryException {sourceFileName: " + sourceFileName + ", name: " + name + ", title: " + title + ", new Title: " + newTitle + "}");
				title = newTitle;
			}
		}
		return fileEntry;
	}
	/**
	 * Finds the entry a content path points to, mapping ids from the path through
	 * RegistryEntryUtil within groupId. A miss is recorded as an import error when the path had a
	 * uuid or when jsonDocuments lists the folder and title; jsonDocuments must be non-null
	 * whenever the uuid is empty.
	 */
	public static DLFileEntry getDLFileEntry(long groupId, String path, String jsonDocuments, String info)
			throws FileNotFoundException, PortalException {
		DLFileEntry dlFileEntry = null;
		String separator = "/";
		if (!StringUtil.startsWith(path, "/documents") && StringUtil.contains(path, "documents", separator)) {
			path = "/documents" + StringUtil.extractLast(path, "/documents");
		}
		String[] params = StringUtil.split(path, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = "";
			String key = "";
			String documentGroupId = "";
			String documentFolderId = "";
			String documentTitle = "";
			String documentUuid = "";
			// Fewer than four parts leave every field empty, so the folder branch below runs with
			// an empty folder id.
			if (params.length == 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentUuid = params[3];
			} else if (params.length > 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentFolderId = params[3];
				documentTitle = DLFileEntryUtil.parseName(params[4]);
				documentUuid = params.length > 5 ? DLFileEntryUtil.parseName(params[5]) : "";
			}

			// Drops a servlet session suffix, so "abc;jsessionid=XY" becomes "abc".
			documentUuid = Validator.isNotNull(documentUuid) && StringUtils.contains(documentUuid, ";jsessionid")
					? StringUtil.extractFirst(documentUuid, ";jsessionid") : documentUuid;

			if (_log.isTraceEnabled()) {
				_log.trace("path: " + path);
				_log.trace("params: " + params.length);
				_log.trace("documentFolderId: " + documentFolderId);
				_log.trace("documentTitle: " + documentTitle);
				_log.trace("documentUuid: " + documentUuid);
			}

			if (Validator.isNotNull(documentUuid)) {
				if (Validator.isNull(dlFileEntry)) {
					// The uuid from the path is passed to RegistryEntryUtil together with the
					// DLFileEntry class name, scoped to groupId.
					dlFileEntry = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
							documentUuid, DLFileEntry.class.getName());
				}
			} else {
				DLFolder dlFolder = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId },
						documentFolderId, DLFolder.class.getName());
				if (Validator.isNotNull(dlFolder)) {
					// The title is HTML-escaped and then URL-decoded, and this form is tried in
					// turn as title, name and file name until one fetch returns an entry.
					String title = URLCodec.decodeURL(HtmlUtil.escape(documentTitle));
					long dlFolderId = dlFolder.getFolderId();
					if (_log.isTraceEnabled()) {
						_log.trace("title: " + title);
						_log.trace("dlFolderId: " + dlFolderId);
						_log.trace("groupId: " + groupId);
					}

					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, dlFolderId, title);

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolderId, title);
					}
					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolderId, title);
					}
				}
			}

			if (Validator.isNull(dlFileEntry)) {
				// documentFolderId/" "documentTitle
				String possiblePath = documentFolderId + "/ " + documentTitle;

				// Because of the short circuit, jsonDocuments is read only when the uuid is empty.
				if (Validator.isNotNull(documentUuid) || jsonDocuments.contains(possiblePath)) {
					String message = "{path: " + path + ", documentUuid: " + documentUuid + ", title: " + documentTitle + "}";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(),
							message, "", info);
					// The error goes into a static list shared by the whole import, not into a
					// return value.
					ImportsUtil.importErrors.add(importError);
				}
			}
		}
		return dlFileEntry;
	}
	/**
	 * Normalizes the path and resolves it with getDLFileEntry. The result is rendered by
	 * returnType as "json", "url" or "uuid"; any other type, or a missing entry, yields an empty
	 * string. A null returnType throws once an entry is found, because switch on a null String
	 * fails.
	 */
	public static String getDLFileEntryPath(long groupId, String path, String returnType, String jsonDocuments, String info)
			throws FileNotFoundException, PortalException {
		String newPath = "";
		String separator = "/";
		if (!StringUtil.startsWith(path, "/documents")) {
			if (StringUtil.contains(path, "documents", separator)) {
				path = "/documents" + StringUtil.extractLast(path, "/documents");
			} else if (StringUtil.startsWith(path, "/image/image_gallery")) {
				// The fixed host only lets HttpUtil parse the query string; it is never contacted.
				String url = "http://www.localhost.com" + path;
				String imageUuid = HttpUtil.getParameter(url, "uuid", false);
				String imageGroupId = HttpUtil.getParameter(url, "groupId", false);
				if (_log.isTraceEnabled()) {
					_log.trace("url: " + url);
					_log.trace("ImageUuid: " + imageUuid);
					_log.trace("imageGroupId: " + imageGroupId);
				}
				// "/image/image_gallery?uuid=u1&groupId=7" becomes
				// "/documents/7/folderId/title/u1". Its six parts put the uuid in the sixth slot
				// that getDLFileEntry reads.
				path = "/documents/" + imageGroupId + "/folderId/title/" + imageUuid;
			} else {
				// Paths that are neither document nor image gallery links are left unresolved and
				// give an empty string.
				return newPath;
			}
		}
		
		DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntry(groupId, path, jsonDocuments, info);

		if (Validator.isNotNull(dlFileEntry)) {
			_log.trace("dlFileEntry IS NOT NULL");
			switch (returnType) {
			case "json":
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
				jsonObject.put("classPK", dlFileEntry.getFileEntryId());
				jsonObject.put("groupId", dlFileEntry.getGroupId());
				jsonObject.put("title", dlFileEntry.getTitle());
				jsonObject.put("type", "document");
				jsonObject.put("uuid", dlFileEntry.getUuid());
				_log.trace("jsonObject: " + jsonObject.toJSONString());

				newPath = jsonObject.toJSONString();
				break;
			case "url":
				// The thumbnail name is read from the query string of the normalized path, which
				// still carries any query that parseName stripped from single parts.
				String imageThumbnail = HttpUtil.getParameter(path, "imageThumbnail");
				if (Validator.isNotNull(imageThumbnail)) {
					long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
					FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
					// The modified time in milliseconds is appended as t, so the URL changes when
					// a new version is stored.
					newPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/" + imageThumbnail + "/"
							+ dlFileEntry.getUuid() + "?t=" + fileVersion.getModifiedDate().getTime();
					_log.trace("newPath: " + newPath);
				} else {
					String[] urlParts = new String[0];
					urlParts = ArrayUtil.append(urlParts, "/" + "documents");
					urlParts = ArrayUtil.append(urlParts, String.valueOf(dlFileEntry.getGroupId()));
					urlParts = ArrayUtil.append(urlParts, String.valueOf(dlFileEntry.getFolderId()));
					// The stored file name is HTML-unescaped and then URL-encoded so it fits as
					// one path segment.
					String title = URLCodec.encodeURL(HtmlUtil.unescape(dlFileEntry.getFileName()));
					urlParts = ArrayUtil.append(urlParts, title);
					urlParts = ArrayUtil.append(urlParts, dlFileEntry.getUuid());
					_log.trace("newPath: " + StringUtil.merge(urlParts, "/"));
					newPath = StringUtil.merge(urlParts, "/");
				}
				break;
				case "uuid":
					_log.trace("newPath: " + dlFileEntry.getUuid());
					newPath = dlFileEntry.getUuid();
					break;

			default:
				break;
			}
		}

		return newPath;
	}
	/**
	 * Cuts at the first "?" and removes one trailing dot, so "a.pdf?version=1.0" becomes "a.pdf"
	 * and "title." becomes "title". Null or blank input is returned unchanged.
	 */
	private static String parseName(String name) {
		if (Validator.isNotNull(name)) {
			if (name.indexOf("?") > -1) {
				name = StringUtil.extractFirst(name, "?");
			}
			if (StringUtil.endsWith(name, ".")) {
				name = name.substring(0, name.length() - 1);
			}
		}
		return name;
	}
	
	/**
	 * Parses the path like getDLFileEntry but looks ids up directly. The uuid is matched in
	 * groupId, and the folder part is used as a real folder primary key. Errors are recorded only
	 * for a missing uuid match, without the info text.
	 */
	public static DLFileEntry getDLFileEntryCurrentScope(long groupId, String path)
			throws FileNotFoundException, PortalException {
		DLFileEntry dlFileEntry = null;

		String separator = "/";
		if (!StringUtil.startsWith(path, "/documents") && StringUtil.contains(path, "documents", separator)) {
			path = "/documents" + StringUtil.extractLast(path, "/documents");
		}
		String[] params = StringUtil.split(path, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = "";
			String key = "";
			String documentGroupId = "";
			String documentFolderId = "";
			String documentTitle = "";
			String documentUuid = "";
			if (params.length == 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentUuid = params[3];
			} else if (params.length > 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentFolderId = params[3];
				documentTitle = DLFileEntryUtil.parseName(params[4]);
				documentUuid = params.length > 5 ? DLFileEntryUtil.parseName(params[5]) : "";
			}

			documentUuid = Validator.isNotNull(documentUuid) && StringUtils.contains(documentUuid, ";jsessionid")
					? StringUtil.extractFirst(documentUuid, ";jsessionid") : documentUuid;

			if (_log.isTraceEnabled()) {
				_log.trace("path: " + path);
				_log.trace("params: " + params.length);
				_log.trace("documentFolderId: " + documentFolderId);
				_log.trace("documentTitle: " + documentTitle);
				_log.trace("documentUuid: " + documentUuid);
			}

			if (Validator.isNotNull(documentUuid)) {
				dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(documentUuid, groupId);
			} else {
				// A non-numeric or empty folder part becomes 0 through GetterUtil before the
				// folder fetch.
				DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(GetterUtil.getLong(documentFolderId));
				if (Validator.isNotNull(dlFolder)) {
					String title = URLCodec.decodeURL(HtmlUtil.escape(documentTitle));
					long dlFolderId = dlFolder.getFolderId();
					if (_log.isTraceEnabled()) {
						_log.trace("title: " + title);
						_log.trace("dlFolderId: " + dlFolderId);
						_log.trace("groupId: " + groupId);
					}

					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, dlFolderId, title);

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolderId, title);
					}
					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolderId, title);
					}
				}
			}

			if (Validator.isNull(dlFileEntry)) {
				// documentFolderId/" "documentTitle
				String possiblePath = documentFolderId + "/ " + documentTitle;

				if (Validator.isNotNull(documentUuid)) {
					String message = "{path: " + path + ", documentUuid: " + documentUuid + ", title: " + documentTitle + "}";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(),
							message, "");
					ImportsUtil.importErrors.add(importError);
				}
			}
		}
		return dlFileEntry;
	}
	/**
	 * Logger shared by all the static methods; most of its output is trace level.
	 */
	private static Log _log = LogFactoryUtil.getLog(DLFileEntryUtil.class);
}
