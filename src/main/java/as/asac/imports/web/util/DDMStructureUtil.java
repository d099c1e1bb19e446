/*
 * Finds the first structure, among each given group's structures for one class name id, whose name
 * in the given locale, after friendly-URL normalization, starts with the given name.
 */
package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.List;
import java.util.Locale;

public class DDMStructureUtil {
	
	private static Log _log = LogFactoryUtil.getLog(DDMStructureUtil.class);
	
	public static DDMStructure getDDMStructureByName(long[] groupIds, String name, long classNameId, Locale locale) {

		for (long groupId : groupIds) {
			List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(groupId, classNameId);
			
			for (DDMStructure ddmStructure : ddmStructures) {
				
				String ddmStructureName = FriendlyURLNormalizerUtil.normalize(ddmStructure.getName(locale));
				
				// The prefix test runs on the normalized name, so the caller's name must be in
				// that normalized form to match. Groups are scanned in array order and the first
				// hit wins; null means no match in any group.
				if (StringUtil.startsWith(ddmStructureName, name))
					return ddmStructure;
			}
		}
		
		return null;
	}

}
