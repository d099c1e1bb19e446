/*
 * Reads the backup's site JSON, takes its organization.organization object and copies its name,
 * comments and parent onto the portal organization with the given id, then saves it. The parent is
 * found through the import registry by its old id. Any failure is logged and the organization is
 * left unsaved.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;

public class OrganizationUtil {

	private static final Log _log = LogFactoryUtil.getLog(OrganizationUtil.class);

	/**
	 * 
	 * Importa los datos de la organizacion del sitio (site.json:
	 * organization.organization): nombre, comentarios y organizacion padre
	 * (por el registro de organizaciones).
	 * 
	 * @param organizationId
	 * @param backupFolder, ruta del site.json.
	 * @param serviceContext
	 * 
	 */
	public static void importOrganization(long organizationId, String backupFolder, ServiceContext serviceContext) {

		try {
			Organization organization = OrganizationLocalServiceUtil.fetchOrganization(organizationId);

			// The path is read as-is, so backupFolder must point at the site JSON file itself, not
			// at a folder.
			String jsonContent = new String(FileUtil.getBytes(new File(backupFolder)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			// If either "organization" object is missing, this throws, and the catch below skips
			// the update.
			JSONObject organizationJsonObject = jsonObject.getJSONObject("organization").getJSONObject("organization");

			long oldOrganizationId = organizationJsonObject.getLong("organizationId");
			long parentOrganizationId = organizationJsonObject.getLong("parentOrganizationId");
			String name = organizationJsonObject.getString("name");
			String comments = organizationJsonObject.getString("comments");

			if (_log.isTraceEnabled()) {
				_log.trace("organizationId: " + organizationId);
				_log.trace("oldOrganizationId: " + oldOrganizationId);
				_log.trace("parentOrganizationId: " + parentOrganizationId);
				_log.trace("name: " + name);
				_log.trace("comments: " + comments);
			}

			// Empty values keep the organization's current name and comments instead of blanking
			// them.
			if (Validator.isNotNull(name)) {
				organization.setName(name);
			}

			if (Validator.isNotNull(comments)) {
				organization.setComments(comments);
			}

			// A missing parentOrganizationId reads as 0, so the current parent is kept. The
			// registry is searched only in group 0.
			if (parentOrganizationId > 0) {
				Organization parentOrganization = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{0}, String.valueOf(parentOrganizationId), Organization.class.getName());

				if (Validator.isNotNull(parentOrganization)) {
					organization.setParentOrganizationId(parentOrganization.getOrganizationId());
				} else {
					_log.trace("Organizacion padre NO encontrada");
				}
			}

			OrganizationLocalServiceUtil.updateOrganization(organization);

		} catch (Exception e) {
			// Errors are only logged, so the caller cannot tell whether the import worked.
			_log.error(e);
		}
	}

}
