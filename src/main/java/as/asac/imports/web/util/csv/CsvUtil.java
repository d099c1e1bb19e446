/*
 * Parses a semicolon-separated file into a list of rows. The first line gives the column names,
 * and each later line becomes a map from column name to its value, converted to a list by
 * ListUtil.fromString. An empty file yields an empty list, and any read failure is rethrown as a
 * PortalException.
 */
package as.asac.imports.web.util.csv;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvUtil {
	
	private static Log _log = LogFactoryUtil.getLog(CsvUtil.class);
	
	public static List<Map<String, List<String>>> buildMap(File file) throws PortalException {
		
		List<Map<String, List<String>>> contentsFieldsMap;
		Map<String, List<String>> contentFieldsMap;
		int rowIndex;
		String[] cols = new String[0];
		String[] values;
		String line ;
		
		contentsFieldsMap = new ArrayList<Map<String, List<String>>>();

		// FileReader decodes the file with the platform default charset.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			
			rowIndex = 0;
			while ((line = br.readLine()) != null) {
				// first row holds the column names
				if (rowIndex == 0) {
					cols = line.split(";");
				} else {
					contentFieldsMap = new HashMap<String, List<String>>();
					// split drops trailing empty fields, so missing columns are simply absent from
					// the row map, and values beyond the header count are ignored. Duplicate
					// column names keep the later value.
					values = line.split(";");
					int colIndex = 0;
					for (String value : values) {
						if (colIndex >= cols.length) {
							break;
						}
						String col = cols[colIndex];
						contentFieldsMap.put(col, ListUtil.fromString(value));
						colIndex++;
					}
					contentsFieldsMap.add(contentFieldsMap);
				}
				rowIndex++;
			}
			
		} catch (Exception e) {
			throw new PortalException(e);
		}
		
		return contentsFieldsMap;
	}

}
