/*
 * Imports journal articles from a spreadsheet or CSV file. Each row is read into a
 * column-to-values map. Its fixed columns become article metadata, assets and the small image. The
 * other columns that match structure field names are converted by field type into the structure's
 * content. A registry links each row's MasterColumn value to the article it produced, so a later
 * import of the same value updates that article instead of creating another. The one
 * ServiceContext passed in is reused and changed for every row. Row failures are collected into
 * ImportsUtil.importErrors rather than stopping the loop.
 */
package as.asac.imports.web.util.imports;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.Agreements;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Holds only static methods; the logger is its only field.
 */
public class ImportContentUtil {

	private static final Log _log = LogFactoryUtil.getLog(ImportContentUtil.class);

	/**
	 * Importar los contenidos de una estructura desde un fichero (xls, xlsx o
	 * csv).
	 *
	 * Las columnas son los acuerdos (Agreements: MasterColumn, Title,
	 * Description, UrlTitle, Image, Priority, CreateDate, ModifiedDate,
	 * DisplayDate, ExpirationDate, Visible, Categories, Tags, Latitude,
	 * Longitude) y los nombres de los campos de la estructura. Categories y
	 * Tags van separados por "|". Los articulos ya importados (registro por
	 * MasterColumn) se actualizan; el resto se crean.
	 *
	 * @param userId
	 * @param companyId
	 * @param groupId
	 * @param locale
	 * @param timeZone
	 * @param file
	 * @param ddmStructure
	 * @param importLocale idioma de los valores del fichero
	 * @param assetCategoryIds
	 * @param assetTagNames
	 * @param searchInVocabularyIds
	 * @param searchInCategoryIds
	 * @param generateVocabularies
	 * @param deletePreviousContent
	 * @param dlFolderIds
	 * @param dateFormat
	 * @param fieldImage columna con la imagen del articulo, si no hay columna Image
	 * @param virtualHost
	 * @param geolocationFormat latlng o utm
	 * @param geolocationUTMZone
	 * @param serviceContext
	 * @throws PortalException
	 */
	public static void importContentsFromFile(
			long userId, long companyId, long groupId, Locale locale, TimeZone timeZone, File file,
			DDMStructure ddmStructure, Locale importLocale, String assetCategoryIds, String assetTagNames,
			String searchInVocabularyIds, String searchInCategoryIds, boolean generateVocabularies,
			boolean deletePreviousContent, long[] dlFolderIds, String dateFormat, String fieldImage,
			String virtualHost, String geolocationFormat, String geolocationUTMZone,
			ServiceContext serviceContext)
					throws PortalException {

		// Only the extension chooses the parser, lower-cased so that "Data.XLSX" is treated as
		// xlsx; the file content is not inspected for this choice.
		String extension = StringUtil.toLowerCase(FileUtil.getExtension(file.getName()));

		_log.debug("Importando contenidos: {file: " + file.getName() + ", structure: " + ddmStructure.getStructureKey() + ", importLocale: " + importLocale + "}");

		List<Map<String, List<String>>> contentsFieldsMap = null;

		if (Objects.equals(extension, "xls") || Objects.equals(extension, "xlsx")) {
			contentsFieldsMap = WorkbookUtil.buildMap(file);
		}
		else if (Objects.equals(extension, "csv")) {
			contentsFieldsMap = CsvUtil.buildMap(file);
		}
		else {
			// This throw comes before any deletion, so an unsupported file leaves previous content
			// in place even when deletePreviousContent is set.
			throw new PortalException("Formato de fichero no soportado (xls, xlsx, csv): " + file.getName());
		}

		//
		// Borra los contenidos previos de la estructura y sus registros
		//
		if (deletePreviousContent) {

			// Every article of the structure in this group is removed, not only those the registry
			// knows; their registry entries are dropped afterwards by articleId.
			List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(groupId, ddmStructure.getStructureKey());

			for (JournalArticle journalArticle : journalArticles) {
				JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
			}

			// This second pass uses the articleIds still held by the in-memory list, after the
			// articles themselves are gone.
			for (JournalArticle journalArticle : journalArticles) {
				RegistryEntryUtil.deleteRegister(groupId, JournalArticle.class.getName(), journalArticle.getArticleId(), true);
			}
		}

		// Idioma de los valores del fichero

		Locale contentLocale = Validator.isNotNull(importLocale) ? importLocale : locale;

		List<DDMTemplate> ddmTemplates = ddmStructure.getTemplates();

		String ddmStructureKey = ddmStructure.getStructureKey();
		// Articles take the structure's first template, and a structure with none gets a blank
		// template key.
		String ddmTemplateKey = !ddmTemplates.isEmpty() ? ddmTemplates.get(0).getTemplateKey() : StringPool.BLANK;

		// Passing true includes nested fields, so fields below a parent field also get values by
		// name.
		Map<String, DDMFormField> ddmFormFieldsMap = ddmStructure.getDDMForm().getDDMFormFieldsMap(true);

		// One converter is built here and reused for every row.
		DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil(StringPool.BLANK, null);

		// Computed once, so every row without CreateDate or ModifiedDate gets the same timestamp.
		Date currentDate = (CalendarFactoryUtil.getCalendar(timeZone, locale)).getTime();

		// total counts all rows. count advances only for rows that reach the add or update branch,
		// because it is incremented inside the log message strings, which are built whether or not
		// debug logging is on.
		int total = contentsFieldsMap.size();
		int count = 0;

		for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {

			// Read before the try so the catch can name the failing row. Values are parsed with
			// the locale parameter and dateFormat; contentLocale only chooses the language they
			// are stored under.
			String masterColumn = (String) ToolsUtil.getValueFromMap(Agreements.MASTERCOLUMN, "String", "", locale, dateFormat, contentFieldsMap);
			String title = (String) ToolsUtil.getValueFromMap(Agreements.TITLE, "String", "", locale, dateFormat, contentFieldsMap);

			try {
				String description = (String) ToolsUtil.getValueFromMap(Agreements.DESCRIPTION, "String", "", locale, dateFormat, contentFieldsMap);
				String urlTitle = (String) ToolsUtil.getValueFromMap(Agreements.URLTITLE, "String", "", locale, dateFormat, contentFieldsMap);
				String image = (String) ToolsUtil.getValueFromMap(Agreements.IMAGE, "String", "", locale, dateFormat, contentFieldsMap);
				double priority = (double) ToolsUtil.getValueFromMap(Agreements.PRIORITY, "Double", 0D, locale, dateFormat, contentFieldsMap);
				// Without the column, creation and modification fall back to currentDate, while
				// display and expiration stay null.
				Date createDate = (Date) ToolsUtil.getValueFromMap(Agreements.CREATEDATE, "Date", currentDate, locale, dateFormat, contentFieldsMap);
				Date modifiedDate = (Date) ToolsUtil.getValueFromMap(Agreements.MODIFIEDDATE, "Date", currentDate, locale, dateFormat, contentFieldsMap);
				Date displayDate = (Date) ToolsUtil.getValueFromMap(Agreements.DISPLAYDATE, "Date", null, locale, dateFormat, contentFieldsMap);
				Date expirationDate = (Date) ToolsUtil.getValueFromMap(Agreements.EXPIRATIONDATE, "Date", null, locale, dateFormat, contentFieldsMap);
				// Visible defaults to true, so rows without the column get guest permissions.
				boolean visible = (boolean) ToolsUtil.getValueFromMap(Agreements.VISIBLE, "Boolean", true, locale, dateFormat, contentFieldsMap);
				String categories = (String) ToolsUtil.getValueFromMap(Agreements.CATEGORIES, "String", "", locale, dateFormat, contentFieldsMap);
				String tags = (String) ToolsUtil.getValueFromMap(Agreements.TAGS, "String", "", locale, dateFormat, contentFieldsMap);
				String latitude = (String) ToolsUtil.getValueFromMap(Agreements.LATITUDE, "String", "", locale, dateFormat, contentFieldsMap);
				String longitude = (String) ToolsUtil.getValueFromMap(Agreements.LONGITUDE, "String", "", locale, dateFormat, contentFieldsMap);

				// Imagen del articulo: columna Image o la columna de la imagen configurada

				if (Validator.isNull(image) && Validator.isNotNull(fieldImage)) {
					// The configured image column is read only when the Image column is empty.
					image = (String) ToolsUtil.getValueFromMap(fieldImage, "String", "", locale, dateFormat, contentFieldsMap);
				}

				_log.debug("Contenido: {masterColumn: " + masterColumn + ", title: " + title + ", image: " + image + ", categories: " + categories + ", tags: " + tags + "}");

				//
				// Etiquetas y categorias
				//
				String[] contentAssetTagNames = Validator.isNotNull(assetTagNames) ? StringUtil.split(assetTagNames) : new String[0];
				// Example: assetTagNames "importado" and Tags "verde|azul" give [importado, verde,
				// azul]. Configured tags are split on commas and row tags on pipes, and the
				// configured ones come first.
				contentAssetTagNames = Validator.isNotNull(tags) ? ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags, "|")) : contentAssetTagNames;
				// The combined names are replaced by what generateTags returns before they reach
				// the service context.
				contentAssetTagNames = ToolsUtil.generateTags(userId, groupId, contentAssetTagNames, serviceContext);

				if (generateVocabularies && Validator.isNotNull(categories)) {
					// Creation runs before filterCategories below, so categories made here can
					// already be matched for this row.
					ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"), searchInVocabularyIds, serviceContext);
				}

				long[] contentAssetCategoryIds = Validator.isNotNull(assetCategoryIds) ? ToolsUtil.getLongValues(StringUtil.split(assetCategoryIds)) : new long[0];
				// Row categories are resolved to ids within the search vocabularies and
				// categories, and appended after the fixed assetCategoryIds.
				contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, ToolsUtil.filterCategories(companyId, StringUtil.split(categories, "|"), searchInVocabularyIds, searchInCategoryIds, locale));

				// These setters overwrite the shared context on every row, so these four values
				// never carry over from a previous row. The last row's values stay on the context
				// after the method returns.
				serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
				serviceContext.setAssetTagNames(contentAssetTagNames);
				serviceContext.setAssetPriority(priority);
				serviceContext.setAddGuestPermissions(visible);

				//
				// Valores de los campos de la estructura
				//
				Map<String, String> fields = new HashMap<String, String>();

				// The structure drives this loop, not the file, so columns that match no field
				// name are ignored.
				for (DDMFormField ddmFormField : ddmFormFieldsMap.values()) {

					String name = ddmFormField.getName();
					String type = ddmFormField.getType();

					// Every geolocation field gets the same Latitude/Longitude pair, and if either
					// is empty the field is left out of the map.
					if (Objects.equals(type, "ddm-geolocation")) {
						if (Validator.isNotNull(latitude) && Validator.isNotNull(longitude)) {
							fields.put(name, getGeolocation(latitude, longitude, geolocationFormat, geolocationUTMZone));
						}

						continue;
					}

					// A field without a column is left out of the map rather than set to blank.
					if (!contentFieldsMap.containsKey(name)) {
						continue;
					}

					String value = (String) ToolsUtil.getValueFromMap(name, "String", "", locale, dateFormat, contentFieldsMap);

					switch (type) {

						case "ddm-documentlibrary":
						case "ddm-image":

							// The cell holds a file name. It is searched for in the given folders
							// and replaced by the document's JSON reference for the content.
							value = DLFileEntryUtil.searchDLFileEntryJsonByName(groupId, value, "document", dlFolderIds);
							break;

						case "ddm-text-html":

							// Word characters are cleaned first, then file paths inside the HTML
							// are rewritten against the folders and the virtual host.
							value = ToolsUtil.updatePathFilesClean(groupId, virtualHost, dlFolderIds, ToolsUtil.cleanWordChars(value));
							break;

						case "text":
						case "textarea":

							value = ToolsUtil.cleanWordChars(value);
							break;

						case "ddm-date":

							// Re-read as a Date so the cell is parsed with dateFormat. It is
							// stored as yyyy-MM-dd, for example 2020-03-05, or as empty when no
							// date results.
							Date date = (Date) ToolsUtil.getValueFromMap(name, "Date", null, locale, dateFormat, contentFieldsMap);

							value = Validator.isNotNull(date) ? DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd").format(date) : "";
							break;

						case "checkbox":

							// Any cell that GetterUtil does not read as true is stored as "false".
							value = String.valueOf(GetterUtil.getBoolean(value));
							break;

						// Other types keep the raw string.
						default:

							break;
					}

					_log.trace("field {name: " + name + ", type: " + type + ", value: " + value + "}");

					fields.put(name, value);
				}

				// All field values are stored under contentLocale.
				String content = journalContentUtil.getContent(ddmStructure, fields, contentLocale);

				// An empty image means no small image; otherwise the file is looked up by name and
				// its path is used.
				String smallImageURL = Validator.isNotNull(image) ? DLFileEntryUtil.searchDLFileEntryPathByName(groupId, image, dlFolderIds) : StringPool.BLANK;

				Map<Locale, String> titleMap = new HashMap<Locale, String>();
				Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
				Map<Locale, String> friendlyURLMap = new HashMap<Locale, String>();

				// Title and description maps hold only the import language.
				titleMap.put(contentLocale, title);
				descriptionMap.put(contentLocale, description);

				// The friendly URL map stays empty when UrlTitle is blank.
				if (Validator.isNotNull(urlTitle)) {
					friendlyURLMap.put(contentLocale, urlTitle);
				}

				//
				// Articulo ya importado (por MasterColumn)
				//
				JournalArticle journalArticle = Validator.isNotNull(masterColumn) ?
						RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, masterColumn, JournalArticle.class.getName()) : null;

				// The registry lookup runs only for a non-empty MasterColumn, so rows without one
				// always create a new article.
				if (Validator.isNull(journalArticle)) {

					_log.debug("Importando contenido [NEW]: {title: " + title + "} (" + (++count) + " de " + total + ")");

					journalArticle = JournalUtil.addArticle(userId, groupId, timeZone, locale, serviceContext,
							ddmStructureKey, ddmTemplateKey, titleMap, descriptionMap, friendlyURLMap, content,
							displayDate, expirationDate, createDate, modifiedDate,
							StringPool.BLANK, urlTitle, smallImageURL, null, null);

					// Registra la entrada

					UnicodeProperties typeSettings = new UnicodeProperties();
					typeSettings.setProperty("articleId", journalArticle.getArticleId());

					// The entry maps the row's MasterColumn (old id) to the articleId (new id) and
					// primary key. This is what the lookup above finds on the next import of the
					// same value.
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, masterColumn, journalArticle.getArticleId(), journalArticle.getId(),
							JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
				}
				else {

					// Ultima version del articulo

					journalArticle = JournalArticleLocalServiceUtil.fetchArticle(journalArticle.getGroupId(), journalArticle.getArticleId());

					_log.debug("Importando contenido [UPDATE]: {title: " + title + ", articleId: " + journalArticle.getArticleId() + "} (" + (++count) + " de " + total + ")");

					// Unlike add, update also receives importLocale, which may be null, besides
					// locale. The row's creation and modification dates are not passed.
					journalArticle = JournalUtil.updateArticle(userId, groupId, userId, timeZone, locale, importLocale, serviceContext,
							journalArticle, titleMap, descriptionMap, friendlyURLMap, content,
							displayDate, expirationDate, StringPool.BLANK, urlTitle,
							smallImageURL, null, null);
				}
			}
			catch (Exception e) {

				// Any exception in the row, including file lookups and conversions, is recorded
				// with the row's MasterColumn and title, and the loop goes on with the next row.
				String message = "{masterColumn: " + masterColumn + ", title: " + title + "}";

				ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, e.getMessage());

				// The error list is static and shared, and this method appends to it without
				// clearing it.
				ImportsUtil.importErrors.add(importError);

				_log.error(importError);
			}
		}
	}

	/**
	 * Valor de un campo de geolocalizacion: {"latitude": .., "longitude": ..}.
	 * En formato UTM la longitud es la coordenada X y la latitud la Y.
	 *
	 * @param latitude
	 * @param longitude
	 * @param geolocationFormat
	 * @param geolocationUTMZone zona UTM, con o sin la letra de la banda (30, 30T)
	 * @return
	 */
	private static String getGeolocation(String latitude, String longitude, String geolocationFormat, String geolocationUTMZone) {

		// Decimal commas are accepted, so "43,26" reads as 43.26; text that cannot be parsed gives
		// 0.
		double lat = GetterUtil.getDouble(StringUtil.replace(latitude, ',', '.'));
		double lng = GetterUtil.getDouble(StringUtil.replace(longitude, ',', '.'));

		if (Objects.equals(geolocationFormat, ImportsWebPortletKeys.IMPORT_GEOLOCATION_FORMAT_UTM)) {

			// Example: the zone " 30t " becomes "30T", giving zone number 30 and band T.
			String zone = StringUtil.toUpperCase(GetterUtil.getString(geolocationUTMZone)).trim();

			int zoneNumber = GetterUtil.getInteger(zone.replaceAll("[^0-9]", ""));
			String band = zone.replaceAll("[^A-Z]", "");

			// Easting comes from the longitude column and northing from latitude. A missing band,
			// or a band letter N or later, means the northern hemisphere: 30 and 30T are north,
			// 30M is south.
			double[] latLng = utmToLatLng(lng, lat, zoneNumber, Validator.isNull(band) || (band.charAt(0) >= 'N'));

			lat = latLng[0];
			lng = latLng[1];
		}

		// The JSON holds decimal degrees under latitude and longitude, whichever input format was
		// used.
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

		jsonObject.put("latitude", lat);
		jsonObject.put("longitude", lng);

		return jsonObject.toString();
	}

	/**
	 * Coordenadas UTM (WGS84) a latitud y longitud en grados
	 *
	 * @param easting
	 * @param northing
	 * @param zone
	 * @param north hemisferio norte
	 * @return {latitud, longitud}
	 */
	private static double[] utmToLatLng(double easting, double northing, int zone, boolean north) {

		// WGS84 semi-major axis in metres, then its flattening; k0 is the UTM central scale
		// factor.
		double a = 6378137.0;
		double f = 1 / 298.257223563;
		double k0 = 0.9996;

		// First and second eccentricity squared, plus the e1 term used by the footpoint latitude
		// series.
		double e2 = f * (2 - f);
		double ep2 = e2 / (1 - e2);
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));

		// Removes the 500000 m false easting; in the south, the 10000000 m false northing is
		// removed as well.
		double x = easting - 500000.0;
		double y = north ? northing : northing - 10000000.0;

		// mu is the rectifying latitude of the northing, and phi1, the footpoint latitude, is
		// expanded from it as a series in e1.
		double mu = (y / k0) / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));

		double phi1 = mu
				+ (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

		double sinPhi1 = Math.sin(phi1);
		double cosPhi1 = Math.cos(phi1);
		double tanPhi1 = Math.tan(phi1);

		// Prime vertical radius n1, meridian radius r1 and the terms t1 and c1 at the footpoint; d
		// is the scaled distance from the central meridian.
		double n1 = a / Math.sqrt(1 - e2 * sinPhi1 * sinPhi1);
		double t1 = tanPhi1 * tanPhi1;
		double c1 = ep2 * cosPhi1 * cosPhi1;
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sinPhi1 * sinPhi1, 1.5);
		double d = x / (n1 * k0);

		// Worked case: easting 500000 gives x 0 and d 0, so lat equals phi1 and lng adds nothing
		// to the central meridian.
		double lat = phi1 - (n1 * tanPhi1 / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);

		double lng = (d
				- (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cosPhi1;

		// Central meridian of the zone: zone 30 gives (29 * 6) - 180 + 3 = -3 degrees.
		double lng0 = Math.toRadians((zone - 1) * 6 - 180 + 3);

		// Returned as {latitude, longitude} in degrees.
		return new double[] {Math.toDegrees(lat), Math.toDegrees(lng0 + lng)};
	}

}
