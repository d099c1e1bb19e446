/*
 * Static helpers used while importing content into a Liferay site. They create a journal article
 * once per legacy id, and rewrite links inside HTML or XML content between document library URLs
 * and registry-entry placeholders of the form [registryEntry:{'registryEntryOldId':...,
 * 'type':...}]. They also read typed values from multi-valued field maps and create or match tags
 * and categories. Registry entries tie an old id to a new entity within a group, so lookups in
 * both directions go through RegistryEntryUtil and RegistryEntryLocalServiceUtil. The class keeps
 * no state besides its logger, and many methods log failures and return the input unchanged or an
 * empty result instead of throwing.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.exception.AssetTagException;
import com.liferay.asset.kernel.exception.DuplicateTagException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetCategoryConstants;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.constants.JournalArticleConstants;
import com.liferay.journal.constants.JournalFolderConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ToolsUtil {

	/**
	 * Shared by every static method; nothing else is held between calls.
	 */
	private static Log _log = LogFactoryUtil.getLog(ToolsUtil.class);

	/**
	 * Creates a web content article only when no registry entry in the group already maps the
	 * legacy id, so repeated imports of the same id add nothing and an existing article is not
	 * updated. Nothing happens when content is null or empty, and every failure is logged rather
	 * than thrown.
	 */
	public static void landingImportArticle(long groupId, long userId, String id, String title, String urlTitle,
			String description, String smallImageURL, String content, long structureId, TimeZone timeZone,
			Locale locale, ServiceContext serviceContext) {

		// Fixed creation settings: root folder, an article id generated by the portal, the default
		// version, and an article that never expires or needs review.
		long folderId = JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID;
		long classPK = 0;
		double version = JournalArticleConstants.VERSION_DEFAULT;
		String articleId = "";
		boolean autoArticleId = true;
		boolean neverExpire = true;
		boolean neverReview = true;
		boolean indexable = true;
		String layoutUuid = "";
		File smallImageFile = null;
		Map<String, byte[]> images = new HashMap<>();

		long groupIds[] = new long[] { groupId };

		new DefaultJournalContentUtil("", null);
		@SuppressWarnings("unused")
		Map<String, String> tokens = new HashMap<>();
		String articleURL = urlTitle;

		// Title, description and friendly URL arrive as localization strings and are expanded into
		// the per-locale maps that addArticle takes.
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);

		// The structure may be absent; its key then falls back to empty, and the template key
		// comes from the first template in the structure's list, or is empty when it has none.
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
		String ddmStructureKey = Validator.isNotNull(ddmStructure) ? ddmStructure.getStructureKey() : StringUtils.EMPTY;
		String ddmTemplateKey = (Validator.isNotNull(ddmStructure) && !ddmStructure.getTemplates().isEmpty()) ? ddmStructure.getTemplates().get(0).getTemplateKey() : StringUtils.EMPTY;

		Date displayDate = null;
		Date createDate = null;
		Date modifiedDate = null;

		boolean smallImage = Validator.isNotNull(smallImageURL);

		if (Validator.isNotNull(content)) {

			try {

				// Unless a display date is set, the calendar holds the current time in the given
				// zone, and that instant is split into parts. MONTH is zero-based, so a March
				// import passes 2 as displayDateMonth.
				Calendar displayCalendar = Calendar.getInstance(timeZone, locale);

				if (Validator.isNotNull(displayDate)) {
					displayCalendar.setTime(displayDate);
				}

				int displayDateMonth = displayCalendar.get(Calendar.MONTH);
				int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
				int displayDateYear = displayCalendar.get(Calendar.YEAR);
				int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
				int displayDateMinute = displayCalendar.get(Calendar.MINUTE);

				// With no expiration calendar, all five expiration parts are 0, alongside
				// neverExpire being true.
				Calendar expirationCalendar = null;
				int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0
						: expirationCalendar.get(Calendar.MONTH);
				int expirationDateDay = Validator.isNull(expirationCalendar) ? 0
						: expirationCalendar.get(Calendar.DAY_OF_MONTH);
				int expirationDateYear = Validator.isNull(expirationCalendar) ? 0
						: expirationCalendar.get(Calendar.YEAR);
				int expirationDateHour = Validator.isNull(expirationCalendar) ? 0
						: expirationCalendar.get(Calendar.HOUR_OF_DAY);
				int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0
						: expirationCalendar.get(Calendar.MINUTE);

				int reviewDateMonth = 0;
				int reviewDateDay = 0;
				int reviewDateYear = 0;
				int reviewDateHour = 0;
				int reviewDateMinute = 0;

				// A hit means this legacy id was imported into the group before, and the whole
				// create branch is skipped.
				JournalArticle journalArticle = RegistryEntryUtil
						.getEntityByRegistryEntryOldId(groupIds, id, JournalArticle.class.getName());

				if (Validator.isNull(journalArticle)) {
					_log.debug("Importando Landing JournalArticle [NEW]: {urlTitle: " + urlTitle + "}");
					// The default class name id and classPK 0 make this a plain article that is
					// not attached to another entity.
					journalArticle = JournalArticleLocalServiceUtil.addArticle(userId, groupId, folderId, JournalArticleConstants.CLASS_NAME_ID_DEFAULT, classPK,
							articleId, autoArticleId, version, titleMap, descriptionMap, friendlyURLMap, content,
							ddmStructureKey, ddmTemplateKey, layoutUuid, displayDateMonth, displayDateDay,
							displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay,
							expirationDateYear, expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth,
							reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable,
							smallImage, smallImageURL, smallImageFile, images, articleURL, serviceContext);

					// These setters change only the in-memory model, which is why
					// updateJournalArticle must follow before the values are stored.
					if (Validator.isNotNull(displayDate)) {
						journalArticle.setDisplayDate(displayDate);
					}
					if (Validator.isNotNull(createDate)) {
						journalArticle.setCreateDate(createDate);
					}
					if (Validator.isNotNull(modifiedDate)) {
						journalArticle.setModifiedDate(modifiedDate);
					}
					// The small image URL and URL title are written onto the model directly as
					// well as being passed to addArticle.
					if (Validator.isNotNull(smallImageURL)) {
						journalArticle.setSmallImage(true);
						journalArticle.setSmallImageURL(smallImageURL);
					}
					if (Validator.isNotNull(urlTitle)) {
						journalArticle.setUrlTitle(urlTitle);
					}
					journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

					// Reindexing after the direct update keeps search results in step with the
					// fields changed after creation.
					Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);

					indexer.reindex(journalArticle);

				}

			} catch (Exception e) {
				// A failure at any step, including creation, is logged here, and the caller gets
				// no signal.
				_log.error(e);
			}
		}
	}

	/**
	 * Reads a JSON object with the keys the placeholders carry and returns the current form of the
	 * file it names. "path" gives a URL, and "json" gives a JSON description built with the
	 * "document-library" argument. An unknown type, an unmapped legacy id, empty input or
	 * unparseable JSON all give "".
	 */
	public static String landingImportFilePath(long groupId, String path) {

		String value = "";

		if (Validator.isNotNull(path)) {
			try {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(path);

				String uuid = jsonObject.getString("registryEntryOldId");
				String type = jsonObject.getString("type");

				DLFileEntry dlFileEntry = RegistryEntryUtil
						.getEntityByRegistryEntryOldId(new long[] { groupId }, uuid, DLFileEntry.class.getName());

				if (Validator.isNotNull(dlFileEntry)) {
					switch (type) {
					case "path":
						value = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
						break;
					case "json":
						value = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, "document-library");
						break;
					}
				}

			} catch (JSONException e) {
				_log.error(e);
			}
		}

		return value;
	}

	/**
	 * Works the other way from landingImportFilePath: it finds the registry entry whose new id is
	 * the "uuid" in the JSON and returns a 'json' placeholder for it. For example, {"uuid":"abc"}
	 * whose entry has old id 42 becomes [registryEntry:{'registryEntryOldId':'42',
	 * 'type':'json'}]. Invalid JSON or no entry returns the input unchanged.
	 */
	public static String landingReplaceImportJson(long groupId, String json) {

		String newPath = json;

		try {

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			String uuid = jsonObject.getString("uuid");

			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId,
					uuid, DLFileEntry.class.getName());

			_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
			if (Validator.isNotNull(registryEntry)) {
				newPath = "[registryEntry:{'registryEntryOldId':'" + registryEntry.getRegistryEntryOldId()
						+ "', 'type':'json'}]";
			}

		} catch (JSONException e) {
		}
		return newPath;
	}

	/**
	 * True only when the text parses as a JSON object; the parsed value is thrown away.
	 */
	public static boolean isJsonObject(String json) {
		boolean isJsonObject = false;

		try {
			JSONFactoryUtil.createJSONObject(json);
			isJsonObject = true;
		} catch (JSONException e) {
		}
		return isJsonObject;
	}

	/**
	 * Runs two independent checks in order and returns a 'path' placeholder or the original value.
	 * A value containing "/documents" is resolved as a URL. A value that is also a JSON object is
	 * resolved again from its groupId and uuid, and that second result overwrites the first when
	 * it finds an entry.
	 */
	public static String landingReplaceImportPath(long groupId, String value) {

		String newPath = value;

		try {

			if (StringUtils.contains(value, "/documents")) {
				_log.trace("Href: " + value);

				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, value);
				_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
				if (Validator.isNotNull(dlFileEntry)) {

					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
							.fechRegistryEntryByGroupIdNewIdClassName(groupId,
									String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

					_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
					if (Validator.isNotNull(registryEntry)) {
						newPath = "[registryEntry:{'registryEntryOldId':'" + registryEntry.getRegistryEntryOldId()
								+ "', 'type':'path'}]";
					}
				}
			}

			if (isJsonObject(value)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(value);

				long jsonGroupId = jsonObject.getLong("groupId");
				String jsonUuid = jsonObject.getString("uuid");

				// For example, {"groupId":20121,"uuid":"u1"} becomes "/documents/20121/u1", which
				// is then looked up together with the method's own groupId.
				String path = "/documents/" + jsonGroupId + "/" + jsonUuid;

				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
				if (Validator.isNotNull(dlFileEntry)) {

					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
							.fechRegistryEntryByGroupIdNewIdClassName(groupId,
									String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

					_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
					if (Validator.isNotNull(registryEntry)) {
						newPath = "[registryEntry:{'registryEntryOldId':'" + registryEntry.getRegistryEntryOldId()
								+ "', 'type':'path'}]";
					}
				}
			}

		} catch (Exception e) {
			_log.error(e);
		}
		return newPath;
	}

	/**
	 * Returns a map from each attribute value to its placeholder instead of editing the content,
	 * so the caller applies the replacements. The map is keyed by the value, so the same value
	 * found several times yields one entry. Each match has its own try block, so one bad link does
	 * not stop the scan.
	 */
	public static Map<String, String> landingReplacesImportsPaths(long groupId, String xmlContent) {

		Map<String, String> replaces = new HashMap<>();

		// hrefs

		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
		// The reluctant group stops at the first closing double quote, so attributes quoted with
		// single quotes are not seen.
		Matcher matcherLinks = patternLinks.matcher(xmlContent);

		_log.trace("Hrefs: ");

		while (matcherLinks.find()) {
			try {
				String path = matcherLinks.group(1);
				if (StringUtils.contains(path, "/documents")) {
					_log.trace("Href: " + path);

					DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
					_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
					if (Validator.isNotNull(dlFileEntry)) {

						RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
								.fechRegistryEntryByGroupIdNewIdClassName(groupId,
										String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

						_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
						if (Validator.isNotNull(registryEntry)) {
							replaces.put(path, "[registryEntry:{'registryEntryOldId':'"
									+ registryEntry.getRegistryEntryOldId() + "', 'type':'path'}]");
						}
					}
				}

			} catch (Exception e1) {
				_log.error(e1);
			}
		}

		// srcs

		Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
		Matcher matcherImages = patternImages.matcher(xmlContent);

		_log.trace("Srcs: ");

		while (matcherImages.find()) {
			try {
				String path = matcherImages.group(1);
				if (StringUtils.contains(path, "/documents")) {
					_log.trace("src: " + path);

					DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
					_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
					if (Validator.isNotNull(dlFileEntry)) {

						RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
								.fechRegistryEntryByGroupIdNewIdClassName(groupId,
										String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

						_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
						if (Validator.isNotNull(registryEntry)) {
							replaces.put(path, "[registryEntry:{'registryEntryOldId':'"
									+ registryEntry.getRegistryEntryOldId() + "', 'type':'path'}]");
						}
					}
				}

			} catch (Exception e2) {
				_log.error(e2);
			}
		}

		// data tracks

		Pattern patternDataTracks = Pattern.compile("data-track=\"(.*?)\"");
		Matcher matcherDataTracks = patternDataTracks.matcher(xmlContent);

		_log.trace("DataTracks: ");

		while (matcherDataTracks.find()) {
			try {
				String path = matcherDataTracks.group(1);
				if (StringUtils.contains(path, "/documents")) {
					_log.trace("Href: " + path);

					DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
					_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
					if (Validator.isNotNull(dlFileEntry)) {

						RegistryEntry registryEntry = RegistryEntryLocalServiceUtil
								.fechRegistryEntryByGroupIdNewIdClassName(groupId,
										String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

						_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
						if (Validator.isNotNull(registryEntry)) {
							replaces.put(path, "[registryEntry:{'registryEntryOldId':'"
									+ registryEntry.getRegistryEntryOldId() + "', 'type':'path'}]");
						}
					}
				}

			} catch (Exception e3) {
				_log.error(e3);
			}
		}

		return replaces;
	}

	/**
	 * Returns the first list value for the key, converted by the type name. A missing key gives
	 * defaultValue. A present key with an empty or null list gives "" for String and the
	 * GetterUtil defaults for Double and Boolean, which are 0.0 and false. For example, type
	 * "Double" with {"price":["3.5","7"]} gives 3.5.
	 */
	public static Object getValueFromMap(String key, String type, Object defaultValue, Locale locale, String dateFormat,
			Map<String, List<String>> map) {

		Object value = null;

		_log.trace("key: " + key + ", type: " + type + ", dateFormat: " + dateFormat);

		try {

			switch (type) {
			case "String":

				value = map.containsKey(key) ? getFirstValueFromList(map.get(key)) : defaultValue;
				break;
			case "Date":
				// An empty first value gives defaultValue instead of a parse attempt. Text that
				// does not fit dateFormat throws ParseException, which is logged and also turns
				// into defaultValue.
				value = (map.containsKey(key) && Validator.isNotNull(getFirstValueFromList(map.get(key))))
						? DateUtil.parseDate(dateFormat, getFirstValueFromList(map.get(key)), locale) : defaultValue;
				break;
			case "Double":
				value = map.containsKey(key) ? GetterUtil.getDouble(getFirstValueFromList(map.get(key)))
						: defaultValue;
				break;
			case "Boolean":
				value = map.containsKey(key) ? GetterUtil.getBoolean(getFirstValueFromList(map.get(key)))
						: defaultValue;
				break;
			// Any other type name is treated like "String".
			default:
				value = map.containsKey(key) ? getFirstValueFromList(map.get(key)) : defaultValue;
				break;
			}

		} catch (ParseException e) {
			_log.error(e);
			value = defaultValue;
		}

		return value;

	}

	/**
	 * Gives "" for a null or empty list; every element after the first is ignored.
	 */
	private static String getFirstValueFromList(List<String> list) {

		String value = "";

		if (Validator.isNotNull(list) && list.size() > 0) {
			value = list.get(0);
		}

		return value;

	}

	/**
	 * Expects a non-null array whose every element is a decimal long; one bad element throws
	 * NumberFormatException, and no partial array is returned.
	 */
	public static long[] getLongValues(String[] input) {
		long[] values = new long[input.length];
		for (int i = 0; i < input.length; i++) {
			values[i] = Long.parseLong(input[i]);
		}
		return values;
	}

	/**
	 * Returns letters and digits only, with longitud as the length.
	 */
	public static String getStringRandom(int longitud) {

		return RandomStringUtils.randomAlphanumeric(longitud);

	}

	/**
	 * Collects the whole matched text of each non-overlapping match, in order; nothing is printed.
	 */
	public static List<String> printMatches(String text, String regex) {
		// Compila la expresión regex emparejándola con el string en la variable
		// matcher
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		List<String> anchors = new ArrayList<String>();
		// Se recoge todo el texto que empareja con la regex
		while (matcher.find()) {
			anchors.add(matcher.group());
		}
		return anchors;
	}

	/**
	 * Returns only the first whole match, or "" when there is none.
	 */
	public static String printMatchesHref(String text, String regex) {
		// Compila la expresión regex emparejándola con el string en la variable
		// matcher
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		String anchor = "";

		// Se devuelve el primer texto que empareja con la regex
		if (matcher.find()) {
			return matcher.group();
		}
		return anchor;
	}

	/**
	 * Logs each key with its list size and values at info level.
	 */
	public static void printMapContents(Map<String, List<String>> contentFieldsMap) {

		_log.info("printMapContents");
		for (Map.Entry<String, List<String>> entry : contentFieldsMap.entrySet()) {
			_log.info("key: " + entry.getKey() + ", size: " + entry.getValue().size() + ", values: " + entry.getValue());
		}

	}

	/**
	 * Swaps typographic punctuation for ASCII one character at a time. For example, the dashes
	 * become "-", curly quotes become ' or ", the bullet becomes "*" and the ellipsis becomes
	 * "...". None of the replacement strings contains $ or a backslash, so appendReplacement takes
	 * them literally, and appendTail copies the text after the last match.
	 */
	public static String cleanWordChars(String text) {
		String source = text;

		Pattern p = Pattern.compile("([\u2013\u2014\u2018\u2019\u201c\u201d\u2022\u2026]){1,1}", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(source);

		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			final String g = m.group(1);
			if (g.equals("\u2013") || g.equals("\u2014")) {
				m.appendReplacement(sb, "-");
			} else if (g.equals("\u2018") || g.equals("\u2019")) {
				m.appendReplacement(sb, "'");
			} else if (g.equals("\u201c") || g.equals("\u201d")) {
				m.appendReplacement(sb, "\"");
			} else if (g.equals("\u2022")) {
				m.appendReplacement(sb, "*");
			} else if (g.equals("\u2026")) {
				m.appendReplacement(sb, "...");
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Creates each tag in the group and returns the names that were either created or already
	 * existed. The result has no duplicates, because a repeated name hits DuplicateTagException
	 * and the contains check. Names rejected with AssetTagException are left out. Any other
	 * PortalException ends the loop early with the names gathered so far. The caller's
	 * serviceContext is changed to grant guest permissions.
	 */
	public static String[] generateTags(long userId, long groupId, String[] tags, ServiceContext serviceContext) {

		String[] listTags = tags;
		String[] tagNames = new String[0];

		try {

			if (Validator.isNotNull(listTags) && listTags.length > 0) {

				serviceContext.setAddGuestPermissions(true);

				for (String tag : listTags) {

					try {
						AssetTagLocalServiceUtil.addTag(userId, groupId, tag, serviceContext);
						tagNames = ArrayUtil.append(tagNames, tag);
					} catch (AssetTagException e) {
						_log.error(e);
					} catch (DuplicateTagException dte) {
						if (!ArrayUtil.contains(tagNames, tag)) {
							tagNames = ArrayUtil.append(tagNames, tag);
						}
					}
				}
			}
		} catch (PortalException e) {
			_log.error(e);
		} catch (SystemException e) {
			_log.error(e);
		}
		return tagNames;
	}

	/**
	 * For each comma-separated vocabulary id, makes sure a top-level category with each given name
	 * exists in that vocabulary's group and creates the missing ones. Non-numeric ids become 0
	 * through GetterUtil and are skipped when no vocabulary has that id. A failure on one name is
	 * logged and the loop goes on.
	 */
	public static void buildVocabularyCategories(long companyId, long userId, String[] assetCategoryNames,
			String vocabulariesIds, ServiceContext serviceContext) throws NumberFormatException, SystemException {

		_log.trace("buildVocabularyCategories");
		_log.trace("assetCategoryNames: " + StringUtil.merge(assetCategoryNames));
		_log.trace("vocabulariesIds: " + vocabulariesIds);

		String[] vocabularies = vocabulariesIds.split(",");

		for (String vocabulary : vocabularies) {

			long vocabularyId = GetterUtil.getLong(vocabulary);

			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil
					.fetchAssetVocabulary(vocabularyId);

			if (Validator.isNotNull(assetVocabulary)) {

				for (String assetCategoryName : assetCategoryNames) {

					try {

						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchCategory(
								assetVocabulary.getGroupId(), AssetCategoryConstants.DEFAULT_PARENT_CATEGORY_ID, assetCategoryName, vocabularyId);

						if (Validator.isNull(assetCategory)) {

							assetCategory = AssetCategoryLocalServiceUtil.addCategory(userId,
									assetVocabulary.getGroupId(), assetCategoryName, vocabularyId, serviceContext);

						}

					} catch (Exception e) {
						_log.error(e);
					}

				}

			}

		}

	}

	/**
	 * Picks the candidate categories from the first source given: the listed vocabularies, then
	 * the children of the listed parent categories, then every category. It returns the ids of
	 * those in companyId whose title in the locale equals a requested name exactly. A name listed
	 * twice appends the same id twice. Long.parseLong throws on non-numeric ids. Blank vocabulary
	 * entries are skipped, but blank parent ids are not.
	 */
	public static long[] filterCategories(long companyId, String[] assetCategoryNames, String vocabulariesIds,
			String importInlineCategories, Locale locale) throws NumberFormatException, SystemException {

		long[] assetCategoryIds = new long[0];
		List<AssetCategory> assetCategories = new ArrayList<>();

		if (Validator.isNotNull(vocabulariesIds)) {
			String[] vocabularies = vocabulariesIds.split(",");

			for (String vocabularyId : vocabularies) {
				if (Validator.isNotNull(vocabularyId)) {
					List<AssetCategory> vocabularyCategories = AssetCategoryLocalServiceUtil
							.getVocabularyCategories(Long.parseLong(vocabularyId), QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
					assetCategories.addAll(vocabularyCategories);
				}
			}
		} else if (Validator.isNotNull(importInlineCategories)) {
			String[] parentCategoryIds = importInlineCategories.split(",");

			for (String parentCategoryId : parentCategoryIds) {
				assetCategories
						.addAll(AssetCategoryLocalServiceUtil.getChildCategories(Long.parseLong(parentCategoryId)));
			}
		} else {
			// This source spans all companies, which is why each category's company is checked
			// below.
			assetCategories = AssetCategoryLocalServiceUtil.getAssetCategories(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
		}

		for (AssetCategory assetCategory : assetCategories) {

			if (!Objects.equals(companyId, assetCategory.getCompanyId())) {
				continue;
			}

			for (String assetCategoryName : assetCategoryNames) {
				if (Objects.equals(assetCategoryName, assetCategory.getTitle(locale))) {
					assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
				}
			}
		}

		return assetCategoryIds;

	}

	/**
	 * First removes self-closing img tags. Then, for each src or href value that holds a slash and
	 * ends in a three-character extension, it finds a file by title in folderIdImg of the group.
	 * When found, the text after the attribute's opening quote is replaced with
	 * /documents/{groupId}/{folderId}/{title}. For example, href="files/Report%20A.pdf" is decoded
	 * to "Report A.pdf", and a match replaces "files/Report%20A.pdf" with
	 * "/documents/20121/345/Report A.pdf".
	 */
	public static String updatePathFiles(long groupId, long folderIdImg, String value) {
		String modifyText = value;
		List<String> allMatches = new ArrayList<>();
		// Only tags that end in "/>" on one line are matched; an img tag closed with a plain ">"
		// stays in the text.
		Pattern pattern = Pattern.compile("\\<img.*?\\/\\>"); // the pattern
																// to search
																// for
		Matcher matcher = pattern.matcher(modifyText);

		// Se eliminan todas las etiquetas img del texto
		while (matcher.find()) {
			String extractedName = matcher.group();

			allMatches.add(extractedName);
		}
		for (String s : allMatches) {
			modifyText = modifyText.replace(s, "");
		}

		value = modifyText;

		FileEntry archivo = null;

		// Actualiza el path de los archivos
		String modifyTextChangeSrc = value;

		Pattern patternChangeSrc = Pattern.compile("(src|href)=\"" +
				"(.*?)/(.*?.\\w{3}\\s*)" + // Name and extension of the file
				"\"");

		// The matcher scans a copy while replacements go into value, so rewriting never shifts the
		// positions being matched.
		Matcher matcherChangeSrc = patternChangeSrc.matcher(modifyTextChangeSrc);

		while (matcherChangeSrc.find()) {
			String extractedNameChangeSrc = matcherChangeSrc.group(3);

			// HTML entities such as &amp; are undone before URL decoding turns %20 into a space,
			// and surrounding blanks are trimmed.
			String correctedName = StringEscapeUtils.unescapeHtml(extractedNameChangeSrc);

			try {

				correctedName = URLDecoder.decode(correctedName, "UTF-8");
				correctedName = correctedName.trim();

				String[] splittedName = correctedName.split("/");
				if (splittedName == null || splittedName.length <= 0) {
					continue;
				}
				_log.debug("Nombre de archivo final: " + splittedName[splittedName.length - 1]);
				String fileName = splittedName[splittedName.length - 1];

				// Looks the file up by title and throws when it is absent; the empty catches below
				// then leave that link as it was.
				archivo = DLAppLocalServiceUtil.getFileEntry(groupId, folderIdImg, fileName);

				String buffer = "/documents/" + archivo.getGroupId() + "/" + archivo.getFolderId() + "/"
						+ archivo.getTitle();

				// Every occurrence of the original text in value is replaced, not only the matched
				// one.
				value = value.replace(matcherChangeSrc.group(2) + "/" + matcherChangeSrc.group(3), buffer);

			} catch (NoSuchFileEntryException e) {

			} catch (PortalException e) {

			} catch (SystemException e) {

			} catch (UnsupportedEncodingException e) {

			} catch (Exception e) {

			}

		}
		return value;

	}

	/**
	 * Rewrites href and src values that point at files whose names can be found in dlFolderIds. A
	 * value whose domain differs from a non-empty virtualHost is treated as external and skipped.
	 * The file name is the last path segment and must have an extension. Replacements are
	 * collected first and applied after both scans.
	 */
	public static String updatePathFilesClean(long groupId, String virtualHost, long[] dlFolderIds, String value) {

		_log.trace("updatePathFilesClean: " + StringUtil.shorten(value));

		String data = value;

		Map<String, String> replaces = new HashMap<>();

		// hrefs
		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
		Matcher matcherLinks = patternLinks.matcher(data);

		_log.trace("Links: ");
		while (matcherLinks.find()) {

			String path = matcherLinks.group(1);

			_log.trace("path: " + path);

			try {

				// String.split drops trailing empty parts, so "/docs/" yields the last part
				// "docs", which has no extension and is skipped. A lone "/" yields an empty array,
				// hence the length check.
				String[] splittedName = path.split("/");

				if (Validator.isNotNull(virtualHost) && path.indexOf("/") > -1) {

					String domain = HttpUtil.getDomain(path);
					_log.trace("domain: " + domain);

					if (Validator.isNotNull(domain) && !Objects.equals(domain, virtualHost)) {
						continue;
					}
				}

				_log.trace("splittedName: " + StringUtil.merge(splittedName));
				if (splittedName == null || splittedName.length <= 0) {
					continue;
				}

				String fileName = splittedName[splittedName.length - 1];

				String extension = FileUtil.getExtension(fileName);

				if (Validator.isNull(extension)) {
					continue;
				}

				String newPath = DLFileEntryUtil.searchDLFileEntryPathByName(groupId, fileName, dlFolderIds);

				_log.trace("fileName: " + fileName);
				_log.trace("newPath: " + newPath);

				if (Validator.isNotNull(newPath)) {
					replaces.put(path, newPath);
				}

			} catch (Exception e) {

			}
		}

		// srcs
		Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
		Matcher matcherImages = patternImages.matcher(data);

		_log.trace("Images: ");
		while (matcherImages.find()) {

			String path = matcherImages.group(1);

			_log.trace("path: " + path);

			try {

				if (Validator.isNotNull(virtualHost) && path.indexOf("/") > -1) {

					String domain = HttpUtil.getDomain(path);
					_log.trace("domain: " + domain);

					if (Validator.isNotNull(domain) && !Objects.equals(domain, virtualHost)) {
						continue;
					}
				}

				String[] splittedName = path.split("/");
				_log.trace("splittedName: " + StringUtil.merge(splittedName));
				if (splittedName == null || splittedName.length <= 0) {
					continue;
				}

				String fileName = splittedName[splittedName.length - 1];

				String extension = FileUtil.getExtension(fileName);

				if (Validator.isNull(extension)) {
					continue;
				}

				String newPath = DLFileEntryUtil.searchDLFileEntryPathByName(groupId, fileName, dlFolderIds);

				_log.trace("fileName: " + fileName);
				_log.trace("newPath: " + newPath);

				if (Validator.isNotNull(newPath)) {
					replaces.put(path, newPath);
				}

			} catch (Exception e) {

			}

		}

		// StringUtil.replace changes every occurrence of the old value anywhere in data, including
		// text outside attributes.
		for (Map.Entry<String, String> entry : replaces.entrySet()) {

			String path = entry.getKey();

			String newPath = entry.getValue();

			data = StringUtil.replace(data, path, newPath);
		}

		return data;
	}

	/**
	 * Rewrites links in imported content to their new targets and returns "" for null or empty
	 * data. Href values handle three forms: "/documents/" paths, legacy /image/image_gallery links
	 * resolved through the registry's "uuid" type setting, and "/publicador/" paths. Src values
	 * handle only the first two forms. A later rule for the same value overwrites an earlier one
	 * in the map.
	 */
	public static String updatePathFilesCleanLiferayImport(long groupId, String data, String jsonDocuments,
			String info) {

		if (Validator.isNull(data)) {
			return "";
		}

		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
		Matcher matcherLinks = patternLinks.matcher(data);

		Map<String, String> replaces = new HashMap<>();

		while (matcherLinks.find()) {

			String path = matcherLinks.group(1);

			try {

				_log.trace("path: " + path);

				if (Validator.isNotNull(path) && path.indexOf("/documents/") > -1) {

					// Keeps the text from the last "/documents/" on, so
					// "/web/site/documents/20121/0/a.pdf" becomes "/documents/20121/0/a.pdf"; info
					// is passed along to label the lookup.
					String documentPath = "/documents/" + StringUtil.extractLast(path, "/documents/");

					_log.trace("documentPath: " + documentPath);

					String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments,
							info + " [href] IN content {path: " + documentPath + "}");

					replaces.put(path, newPath);

					_log.trace("newPath: " + newPath);

				}

				if (Validator.isNotNull(path) && path.indexOf("/image/image_gallery") > -1) {
					// The path is decoded before the uuid is cut out between "uuid=" and
					// "&groupId=". When either marker is missing, substringBetween returns null
					// and the link is left alone.
					String documentUuid = StringUtils.substringBetween(HttpUtil.decodePath(path),
							"/image/image_gallery?uuid=", "&groupId=");

					_log.trace("documentUuid: " + documentUuid);

					if (Validator.isNotNull(documentUuid)) {

						DLFileEntry dlFileEntry = RegistryEntryUtil.getEntityByTypeSettingKey(
								new long[] { groupId }, "uuid", documentUuid, DLFileEntry.class.getName());

						if (Validator.isNotNull(dlFileEntry)) {
							String newPath = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
							replaces.put(path, newPath);
							_log.trace("newPath: " + path);
						} else {
							_log.trace("dlFileEntry [NOT FOUND]");
						}
					}
				}

				// For example, "/web/site/publicador/123" gives instanceId "123", then
				// "/web/site/asset_publisher/123/content/123" after the replace, and
				// "/web/site/asset_publisher/123/content" once the trailing "/123" is removed.
				if (path.indexOf("/publicador/") > -1) {

					String instanceId = StringUtil.extractLast(path, "/");

					String newPath = StringUtil.replace(path, "/publicador/",
							"/asset_publisher/" + instanceId + "/content/");

					newPath = StringUtil.replaceLast(newPath, "/" + instanceId, "");

					replaces.put(path, newPath);

				}

			} catch (Exception e) {
				_log.error(e);
			}
		}

		Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
		Matcher matcherImages = patternImages.matcher(data);

		while (matcherImages.find()) {

			String path = matcherImages.group(1);
			try {

				_log.trace("SRC: " + path);

				if (Validator.isNotNull(path) && path.indexOf("/documents/") > -1) {

					String documentPath = "/documents/" + StringUtil.extractLast(path, "/documents/");

					_log.trace("documentPath: " + documentPath);

					String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments,
							info + " [src] IN content {path: " + documentPath + "}");

					replaces.put(path, newPath);
					_log.trace("newPath: " + newPath);

				}

				if (Validator.isNotNull(path) && path.indexOf("/image/image_gallery") > -1) {
					// Here the uuid is read up to the first "&" and the path is not decoded first.
					String documentUuid = StringUtils.substringBetween(path, "/image/image_gallery?uuid=", "&");

					_log.trace("documentUuid: " + documentUuid);

					DLFileEntry dlFileEntry = RegistryEntryUtil.getEntityByTypeSettingKey(
							new long[] { groupId }, "uuid", documentUuid, DLFileEntry.class.getName());

					if (Validator.isNotNull(dlFileEntry)) {
						String newPath = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);

						_log.trace("newPath: " + newPath);

						replaces.put(path, newPath);
					} else {
						_log.trace("dlFileEntry [NOT FOUND]");
					}
				}

			} catch (Exception e) {
				_log.error(e);
			}

		}

		// Applied only after both scans, so the links found do not depend on earlier rewrites.
		for (Map.Entry<String, String> entry : replaces.entrySet()) {

			String path = entry.getKey();

			String newPath = entry.getValue();

			data = StringUtil.replace(data, path, newPath);
		}

		return data;
	}
}
