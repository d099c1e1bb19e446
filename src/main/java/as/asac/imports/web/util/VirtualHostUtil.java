/*
 * Reads a JSON backup file and assigns the hostname it records to the group's public or private
 * layout set. The file path is built from the backup folder, the JSON is parsed, and the "private"
 * or "public" entry under "virtualHost" is chosen by the privateLayout flag. Any failure is logged
 * and swallowed, so callers get no error signal.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.VirtualHostLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;

public class VirtualHostUtil {

	private static Log _log = LogFactoryUtil.getLog(VirtualHostUtil.class);

	public static void importVirtualHost(long groupId, String backupFolder, boolean privateLayout) {

		String jsonContent;
		JSONObject jsonObject;
		JSONObject virtualHostJsonObject;
		String hostname;
		LayoutSet layoutSet;
		VirtualHost virtualHost;

		try {

			// The suffix constant is appended to the folder, and the resulting path names the JSON
			// file read below.
			backupFolder += ImportsWebPortletKeys.IMPORT_SITE;

			GroupLocalServiceUtil.fetchGroup(groupId);
            jsonContent = new String(FileUtil.getBytes(new File(backupFolder)));

			jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			// privateLayout picks which entry under "virtualHost" supplies the hostname.
			virtualHostJsonObject = jsonObject.getJSONObject("virtualHost").getJSONObject((privateLayout ? "private" : "public"));

			if (Validator.isNotNull(virtualHostJsonObject)) {
				hostname = virtualHostJsonObject.getString("hostname");
				_log.trace("hostname: " + hostname);
				layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);

				// Nothing changes unless the layout set exists and the hostname is non-empty.
				if (Validator.isNotNull(layoutSet) && Validator.isNotNull(hostname)) {
					virtualHost = VirtualHostLocalServiceUtil.fetchVirtualHost(hostname);
					
					// An already registered hostname is updated through the virtual host service
					// against this layout set; otherwise the layout set service assigns it.
					if (Validator.isNotNull(virtualHost)) {
						VirtualHostLocalServiceUtil.updateVirtualHost(layoutSet.getCompanyId(), layoutSet.getLayoutSetId(), hostname);
					} else {
						LayoutSetLocalServiceUtil.updateVirtualHost(groupId, privateLayout, hostname);
					}
				}
			}

		} catch (Exception e) {
			// Errors are only logged here, so a failed import still returns normally.
			_log.error(e);
		}

	}

}
