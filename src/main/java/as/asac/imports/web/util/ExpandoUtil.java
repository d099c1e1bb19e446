/*
 * Imports custom attributes (expandos) from backup JSON. buildCustomAttributes creates the default
 * expando table of each backed-up class, adds its missing columns, and pairs columns with tables
 * through the backup's tableId. loadCustomAttributes then writes values onto imported entities
 * found through getEntity, and setExpandoValue stores each value according to the column type.
 * Values for attributes the entity does not have are skipped, so the columns must be built before
 * values are loaded. Class names from the backup pass through
 * RegistryEntryUtil.converClassName61To71 before any lookup.
 */
package as.asac.imports.web.util;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.model.ExpandoTableConstants;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassedModel;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class ExpandoUtil {

	private static final Log _log = LogFactoryUtil.getLog(ExpandoUtil.class);


	/**
	 * 
	 * Construye los campos personalizados (tablas por defecto y columnas) a partir del fichero del portal 
	 * portal/expandos.json: {expandoTables: [{tableId, classNameId, className, name}], 
	 * expandoColumns: [{columnId, tableId, name, type, defaultData, typeSettings}]}
	 * 
	 * @param companyId
	 * @param groupId
	 * @param fileJson
	 * @param enabledLocalizedExpandos	los campos de texto se crean como texto localizado
	 * 
	 */
	public static void buildCustomAttributes(long companyId, long groupId, String fileJson, boolean enabledLocalizedExpandos) {

		try {
			// The file is decoded with the platform default charset. Read or parse errors end the
			// whole build in the outer catch and are only logged, never thrown to the caller.
			String jsonContent = new String(FileUtil.getBytes(new File(fileJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			JSONArray expandoTables = jsonObject.getJSONArray("expandoTables");
			JSONArray expandoColumns = jsonObject.getJSONArray("expandoColumns");

			// Both arrays must be present; a file lacking either one creates nothing.
			if (Validator.isNull(expandoTables) || Validator.isNull(expandoColumns)) {
				return;
			}

			for (int i = 0; i < expandoTables.length(); i++) {

				JSONObject expandoTableObj = expandoTables.getJSONObject(i);

				// Solo las tablas de campos personalizados
				if (!Objects.equals(expandoTableObj.getString("name"), ExpandoTableConstants.DEFAULT_TABLE_NAME)) {
					continue;
				}

				// tableId is the backup's id and serves only to pair columns with this table;
				// columns are created in the portal table through expandoTable.getTableId().
				long tableId = expandoTableObj.getLong("tableId");
				String className = RegistryEntryUtil.converClassName61To71(expandoTableObj.getString("className"));

				_log.trace("className: " + className);

				try {
					// Reusing an existing default table makes the method repeatable: a second run
					// adds only the columns still missing.
					ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);

					if (Validator.isNull(expandoTable)) {
						expandoTable = ExpandoTableLocalServiceUtil.addDefaultTable(companyId, className);
					}

					// All columns are scanned for each default table, so the cost grows with
					// tables times columns.
					for (int j = 0; j < expandoColumns.length(); j++) {

						JSONObject expandoColumnObj = expandoColumns.getJSONObject(j);

						if (expandoColumnObj.getLong("tableId") != tableId) {
							continue;
						}

						String name = expandoColumnObj.getString("name");
						int type = expandoColumnObj.getInt("type");

						// With the flag, plain STRING columns become STRING_LOCALIZED, and any
						// other type is kept as it is.
						if (enabledLocalizedExpandos && (type == ExpandoColumnConstants.STRING)) {
							type = ExpandoColumnConstants.STRING_LOCALIZED;
						}

						// A column that already exists with this name is left untouched, even if
						// its type, default data or type settings differ from the backup.
						ExpandoColumn expandoColumn = ExpandoColumnLocalServiceUtil.getColumn(expandoTable.getTableId(), name);

						if (Validator.isNull(expandoColumn)) {
							_log.debug("Expando [NEW]: {className: " + className + ", name: " + name + ", type: " + type + "}");

							expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(expandoTable.getTableId(), name, type);

							// Default data and type settings are set on the created column and
							// saved with a separate update call.
							expandoColumn.setDefaultData(expandoColumnObj.getString("defaultData"));
							expandoColumn.setTypeSettings(expandoColumnObj.getString("typeSettings"));

							ExpandoColumnLocalServiceUtil.updateExpandoColumn(expandoColumn);
						} else {
							_log.debug("Expando [-]: {className: " + className + ", name: " + name + "}");
						}
					}
				} catch (PortalException e) {
					// A PortalException stops only this table's columns, and the loop continues
					// with the next table.
					_log.error("Error construyendo expandos {className: " + className + "}", e);
				}
			}
		} catch (IOException | JSONException e) {
			_log.error(e);
		}
	}


	/**
	 * 
	 * Carga los valores de los campos personalizados (formato de expando.json): 
	 * {className61: {classPK: {atributo: valor}}}
	 * 
	 * @param groupId
	 * @param json
	 * 
	 */
	public static void loadCustomAttributes(long groupId, String json) {

		try {
			// Expected shape is {className61: {classPK: {attribute: value}}}. A JSONException
			// aborts the rest of the load, and values already written stay in place.
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			Iterator<String> classNames = jsonObject.keys();

			while (classNames.hasNext()) {

				String className61 = classNames.next();
				String className = RegistryEntryUtil.converClassName61To71(className61);

				JSONObject entitiesObj = jsonObject.getJSONObject(className61);

				// Entries that are not JSON objects are skipped, both at class level and at entity
				// level.
				if (Validator.isNull(entitiesObj)) {
					continue;
				}

				Iterator<String> classPKs = entitiesObj.keys();

				while (classPKs.hasNext()) {

					String classPK = classPKs.next();

					JSONObject attributesObj = entitiesObj.getJSONObject(classPK);

					if (Validator.isNull(attributesObj)) {
						continue;
					}

					// classPK is the backup's key; getEntity maps it to the entity the import
					// created.
					ClassedModel classedModel = getEntity(groupId, className, classPK);

					if (Validator.isNull(classedModel)) {
						_log.debug("Expando [NOT FOUND]: {className: " + className + ", classPK: " + classPK + "}");

						continue;
					}

					ExpandoBridge expandoBridge = classedModel.getExpandoBridge();

					Iterator<String> attributes = attributesObj.keys();

					while (attributes.hasNext()) {

						String attribute = attributes.next();
						// Each value is read as text, whatever its JSON type, and setExpandoValue
						// hands it on according to the column type.
						String value = attributesObj.getString(attribute);

						_log.trace("Expando {className: " + className + ", classPK: " + classPK + ", name: " + attribute + ", value: " + value + "}");

						// Only attributes whose column already exists are set; any other attribute
						// is dropped with just the trace line above.
						if (expandoBridge.hasAttribute(attribute)) {
							setExpandoValue(expandoBridge, value, attribute);
						}
					}
				}
			}
		} catch (JSONException e) {
			_log.error(e);
		}
	}


	/**
	 * 
	 * Asigna el valor de un campo personalizado (texto localizado: valor del idioma por defecto).
	 * 
	 * @param expandoBridge
	 * @param defaultValue
	 * @param attribute
	 * 
	 */
	public static Object setExpandoValue(ExpandoBridge expandoBridge, String defaultValue, String attribute) {

		Object value = "";

		int type = expandoBridge.getAttributeType(attribute);

		switch (type) {

			// Atributo do tipo texto localizado
			case ExpandoColumnConstants.STRING_LOCALIZED:

				// Hashtable rejects null values, so a null defaultValue makes this branch throw
				// NullPointerException. The map holds a single entry, for LocaleUtil.getDefault().
				Hashtable<Locale, String> valueMap = new Hashtable<Locale, String>();

				valueMap.put(LocaleUtil.getDefault(), defaultValue);

				expandoBridge.setAttribute(attribute, valueMap);

				value = valueMap;

				break;

			default:

				// Other types receive the raw string, and any conversion to the column type is
				// left to the bridge.
				expandoBridge.setAttribute(attribute, defaultValue);

				value = defaultValue;

				break;
		}

		// Returns what was passed to setAttribute: the locale map or the string.
		return value;
	}


	/**
	 * 
	 * Entidad importada a partir de su classPK en el backup (registro de la importacion).
	 * 
	 * @param groupId
	 * @param className
	 * @param classPK
	 * 
	 */
	private static ClassedModel getEntity(long groupId, String className, String classPK) {

		// The lookup is limited to the one site given.
		long[] groupIds = new long[] {groupId};

		// Las paginas y los documentos se registran con otro id: el classPK esta en los typeSettings
		if (Objects.equals(className, Layout.class.getName())) {
			return RegistryEntryUtil.getEntityByTypeSettingKey(groupIds, "plid", classPK, className);
		}

		if (Objects.equals(className, DLFileEntry.class.getName())) {
			return RegistryEntryUtil.getEntityByTypeSettingKey(groupIds, "fileEntryId", classPK, className);
		}

		// Every other class is matched on the registry entry's old id equal to classPK.
		return RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, classPK, className);
	}

}
