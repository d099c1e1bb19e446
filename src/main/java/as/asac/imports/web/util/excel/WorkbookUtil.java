package as.asac.imports.web.util.excel;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads only the first sheet; each row after the header becomes one map of column name to values.
 */
public class WorkbookUtil {

	private static final Log _log = LogFactoryUtil.getLog(WorkbookUtil.class);

	/**
	 * Filas de la primera hoja de un libro Excel (.xls o .xlsx): la primera
	 * fila tiene los nombres de las columnas y cada fila siguiente es un mapa
	 * columna - valores. Las celdas vacias no se incluyen.
	 *
	 * @param file
	 * @return
	 */
	public static List<Map<String, List<String>>> buildMap(File file) throws PortalException {

		List<Map<String, List<String>>> contentsFieldsMap = new ArrayList<Map<String, List<String>>>();

		// The workbook opens read-only with no password. Any failure, including an unreadable
		// file, is rethrown as PortalException.
		try (Workbook workbook = WorkbookFactory.create(file, null, true)) {

			Sheet sheet = workbook.getSheetAt(0);

			// first row holds the column names
			Row headerRow = sheet.getRow(sheet.getFirstRowNum());

			// A sheet with no header row gives an empty list.
			if (headerRow == null) {
				return contentsFieldsMap;
			}

			List<String> cols = new ArrayList<String>();

			// getLastCellNum is one past the last cell index. A blank header cell gives "", and
			// that column is skipped below.
			for (int colIndex = 0; colIndex < headerRow.getLastCellNum(); colIndex++) {
				cols.add(getCellValue(headerRow.getCell(colIndex)).trim());
			}

			// getLastRowNum is the last row's index, so the bound is inclusive.
			for (int rowIndex = sheet.getFirstRowNum() + 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {

				Row row = sheet.getRow(rowIndex);

				if (row == null) {
					continue;
				}

				Map<String, List<String>> contentFieldsMap = new HashMap<String, List<String>>();

				for (int colIndex = 0; colIndex < cols.size(); colIndex++) {

					String col = cols.get(colIndex);
					String value = getCellValue(row.getCell(colIndex));

					if (Validator.isNull(col) || Validator.isNull(value)) {
						continue;
					}

					// Values are lists because two header cells with the same name add to one key,
					// in column order.
					if (!contentFieldsMap.containsKey(col)) {
						contentFieldsMap.put(col, new ArrayList<String>());
					}

					contentFieldsMap.get(col).add(value);
				}

				// A row with no non-empty values is dropped, so list positions need not match
				// sheet rows.
				if (!contentFieldsMap.isEmpty()) {
					contentsFieldsMap.add(contentFieldsMap);
				}
			}

			_log.debug("rows: " + contentsFieldsMap.size());

		} catch (Exception e) {
			throw new PortalException(e);
		}

		return contentsFieldsMap;
	}

	/**
	 * Texto de una celda: fechas con el formato yyyy-MM-dd HH:mm:ss, numeros
	 * sin decimales innecesarios y formulas por su ultimo valor calculado
	 *
	 * @param cell
	 * @return
	 */
	private static String getCellValue(Cell cell) {

		if (cell == null) {
			return "";
		}

		CellType cellType = cell.getCellType();

		// A formula cell is read by its last cached result. A cached error falls to the default
		// branch and gives "".
		if (cellType == CellType.FORMULA) {
			cellType = cell.getCachedFormulaResultType();
		}

		switch (cellType) {
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return new SimpleDateFormat(_DATE_FORMAT).format(cell.getDateCellValue());
				}
				// Whole numbers lose their decimal part: 3.0 gives "3", 1.50 gives "1.5", and
				// 100.0 gives "100" rather than "1E+2".
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			default:
				return "";
		}
	}

	private static final String _DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

}
