/*
 * Writes the consults of a contact or suggestion dump into a company Expando table, one new row
 * per consult. importConsults makes the table and the groupId and type columns when they are
 * missing. For each consult it takes a counter id as the row key, writes those two columns and
 * then every other key of the consult, creating each column on first use through getColumn. Errors
 * go to the shared ImportsUtil.importErrors list and to the log. A failing consult is skipped and
 * the rest go on, while a failure before the loop, such as unparsable JSON, ends the import.
 */
package as.asac.imports.web.util.portlets;

import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.ImportsUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoValueLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

/**
 * 
 * Consultas de los portlets de contacto y sugerencias de Liferay 6. Su
 * portlet nuevo (contactweb) no forma parte de este proyecto: se guardan en
 * una tabla Expando de la compania, una fila por consulta, una columna por
 * campo del volcado, mas "groupId" (el sitio) y "type" (0 contacto, 1
 * sugerencia).
 * 
 */
public class ContactUtil {

	private static final Log _log = LogFactoryUtil.getLog(ContactUtil.class);

	private static final String _CLASS_NAME = "contactweb";

	private static final String _TABLE_NAME = "consults";

	/**
	 * 
	 * Importa las consultas de un volcado del portlet (array de filas).
	 * 
	 * @param groupId
	 * @param json, volcado de las consultas: [{campo: valor}].
	 * @param type, 0 contacto, 1 sugerencias.
	 * @param dateFormat, formato de las fechas del volcado.
	 * @param themeDisplay
	 * @param serviceContext
	 * 
	 */
	public static void importConsults(long groupId, String json, int type, DateFormat dateFormat, ThemeDisplay themeDisplay, ServiceContext serviceContext) {

		// A null or empty dump returns before the table is looked up, so nothing is created.
		if (Validator.isNull(json)) {
			_log.debug("Consultas [-]: {type: " + type + "} sin datos");
			return;
		}

		try {
			long companyId = themeDisplay.getCompanyId();

			ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchTable(companyId, ClassNameLocalServiceUtil.getClassNameId(_CLASS_NAME), _TABLE_NAME);

			if (Validator.isNull(expandoTable)) {
				expandoTable = ExpandoTableLocalServiceUtil.addTable(companyId, _CLASS_NAME, _TABLE_NAME);
			}

			// Columns are made once and then reused with whatever type they were made with; the
			// type passed here matters only on creation.
			ExpandoColumn groupIdColumn = getColumn(expandoTable, "groupId", ExpandoColumnConstants.LONG);
			ExpandoColumn typeColumn = getColumn(expandoTable, "type", ExpandoColumnConstants.INTEGER);

			JSONArray consults = JSONFactoryUtil.createJSONArray(json);

			int total = consults.length();

			_log.debug("Importando consultas: {type: " + type + ", total: " + total + "}");

			for (int i = 0; i < total; i++) {

				JSONObject consult = consults.getJSONObject(i);

				try {
					// A portal-wide counter value keys each row, so importing the same dump twice
					// adds every consult again rather than replacing it.
					long classPK = CounterLocalServiceUtil.increment();

					addValue(expandoTable, groupIdColumn, classPK, String.valueOf(groupId));
					addValue(expandoTable, typeColumn, classPK, String.valueOf(type));

					Iterator<String> keys = consult.keys();

					while (keys.hasNext()) {

						String key = keys.next();

						// The dump's own groupId and type keys are skipped so they never overwrite
						// the two values written above.
						if (Objects.equals(key, "groupId") || Objects.equals(key, "type")) {
							continue;
						}

						String value = consult.getString(key);
						Date date = ImportsUtil.parseDate(value, dateFormat);

						// The column type follows the first value ever stored for a key: if it
						// parses as a date the column becomes DATE, else STRING. For example, a
						// first consult with a valid date under key fecha makes a DATE column. A
						// later consult with an unparsable value there gets the existing DATE
						// column, and that value is dropped below. A key first seen as text stays
						// STRING, and later dates under it go in as text.
						ExpandoColumn expandoColumn = getColumn(expandoTable, key, 
								Validator.isNotNull(date) ? ExpandoColumnConstants.DATE : ExpandoColumnConstants.STRING);

						if (expandoColumn.getType() == ExpandoColumnConstants.DATE) {
							if (Validator.isNull(date)) {
								_log.trace("Fecha no valida: {" + key + ": " + value + "}");
								continue;
							}

							// DATE cells take the time in milliseconds, written as text.
							value = String.valueOf(date.getTime());
						}

						addValue(expandoTable, expandoColumn, classPK, value);
					}

					_log.trace("Consulta [NEW]: {type: " + type + ", classPK: " + classPK + "} (" + (i + 1) + " de " + total + ")");

				} catch (Exception e) {
					String message = "{type: " + type + ", consult: " + consult + "}";
					ImportError importError = new ImportError(ImportError.ERROR, ExpandoTable.class.getName(), message, e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}

		} catch (Exception e) {
			String message = "{method: importConsults, type: " + type + "}";
			ImportError importError = new ImportError(ImportError.ERROR, ExpandoTable.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	private static void addValue(ExpandoTable expandoTable, ExpandoColumn expandoColumn, long classPK, String data) throws PortalException {
		ExpandoValueLocalServiceUtil.addValue(expandoTable.getClassNameId(), expandoTable.getTableId(), expandoColumn.getColumnId(), classPK, data);
	}

	private static ExpandoColumn getColumn(ExpandoTable expandoTable, String name, int type) throws PortalException {
		// Relies on the lookup giving null for a missing column, which is then added with the
		// requested type.
		ExpandoColumn expandoColumn = ExpandoColumnLocalServiceUtil.getColumn(expandoTable.getTableId(), name);

		if (Validator.isNull(expandoColumn)) {
			expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(expandoTable.getTableId(), name, type);
		}

		return expandoColumn;
	}

}
