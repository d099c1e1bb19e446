/*
 * Restores Liferay sites from JSON backup files, where each backup path names a single JSON file
 * with a "group" object and, for organization sites, an "organization" object. buildGroup creates
 * an organization for each organization site whose friendly URL is not yet in the company, and
 * writes a registry entry mapping the backup's organization id to the new one, with the backup
 * parent id kept in its type settings. The file-based setParentGroup reads that entry later to
 * attach the new organization to its new parent, so it has an effect only after buildGroup has run
 * for both organizations. importGroup copies the name, description, group key and two type
 * settings onto an existing group. Every file-reading method catches any exception and only logs
 * it.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.OrganizationConstants;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;

public class GroupUtil {
	
	private static Log _log = LogFactoryUtil.getLog(GroupUtil.class);
	
	/**
	 * Sets the parent on the group record first. When both groups belong to organizations, it also
	 * moves the child organization under the parent's organization, so the organization tree
	 * matches the site tree.
	 */
	public static void setParentGroup(long parentGroupId,long groupId){
		Group parentGroup = GroupLocalServiceUtil.fetchGroup(parentGroupId);
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		group.setParentGroupId(parentGroupId);
		GroupLocalServiceUtil.updateGroup(group);
		
		if(group.isOrganization() && parentGroup.isOrganization()){
			Organization parentOrganization = OrganizationLocalServiceUtil.fetchOrganization(parentGroup.getOrganizationId());
			Organization organization = OrganizationLocalServiceUtil.fetchOrganization(group.getOrganizationId());
			organization.setParentOrganizationId(parentOrganization.getOrganizationId());
			OrganizationLocalServiceUtil.updateOrganization(organization);
		}
	}

	/**
	 * Only groups whose name contains LFR_ORGANIZATION are handled; any other backup is read and
	 * then ignored.
	 */
	public static void setParentGroup(long companyId, String backupFolder) {

		try {
			
			 _log.trace("backupFolder: " + backupFolder);

			String fileJson = backupFolder; 
			String jsonContent = new String(FileUtil.getBytes(new File(fileJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			long organizationClassNameId = ClassNameLocalServiceUtil.getClassNameId(Organization.class.getName());

			//Group info
			JSONObject groupJsonObject = jsonObject.getJSONObject("group");
			long groupId = groupJsonObject.getLong("groupId");
			boolean active = groupJsonObject.getBoolean("active");
			boolean site = groupJsonObject.getBoolean("site");
			long classNameId = groupJsonObject.getLong("classNameId");
			long parentGroupId = groupJsonObject.getLong("parentGroupId");
			String name = groupJsonObject.getString("name");
			String description = groupJsonObject.getString("description");
			String type = groupJsonObject.getString("type");
			String typeSettings = groupJsonObject.getString("typeSettings");
			String friendlyURL = groupJsonObject.getString("friendlyURL");
			
			if(name.indexOf("LFR_ORGANIZATION")>-1) {
				JSONObject organizationJsonObject = jsonObject.getJSONObject("organization").getJSONObject("organization");
				long organizationId = organizationJsonObject.getLong("organizationId");
				Group group = GroupLocalServiceUtil.fetchFriendlyURLGroup(companyId, friendlyURL);
				// Group id 0 and the backup organization id as a string match the key that
				// buildGroup uses when it adds the entry.
				RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(0,  String.valueOf(organizationId), Organization.class.getName());
				if ( Validator.isNotNull(registryEntry) ) {
					_log.trace("Registro encontrado");
					UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
					registryEntryTypeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());
					String parentOrganizationId = "";
					// buildGroup always stores this key, using 0 when the backup had no parent, so
					// the fallback applies only to entries written some other way.
					parentOrganizationId = ( registryEntryTypeSettings.containsKey("parentOrganizationId") ) ? registryEntryTypeSettings.getProperty("parentOrganizationId") : "";
					_log.trace("organizationId: " + organizationId);
					_log.trace("parentOrganizationId: " + parentOrganizationId);
					
					// Both organizations are resolved from their backup ids, so the parent must
					// also have been rebuilt and registered, or the update is skipped.
					Organization organization = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{0}, String.valueOf(organizationId), Organization.class.getName());
					Organization parentOrganization = RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{0}, String.valueOf(parentOrganizationId), Organization.class.getName());
					
					// Nothing changes unless both organizations resolve; the else branch only
					// traces.
					if (Validator.isNotNull(organization) && Validator.isNotNull(parentOrganization)) {
						_log.trace("organizaciones encontradas");
						organization.setParentOrganizationId(parentOrganization.getOrganizationId());
						OrganizationLocalServiceUtil.updateOrganization(organization);
					} else {
						_log.trace("organizaciones NO encontradas");
					}
				} else {
					_log.trace("Registro NO encontrado");
				}
				
			}
		} catch (Exception e) {
			// A missing "group" or "organization" object, or an unreadable file, ends up here, and
			// the hierarchy is left unchanged.
			_log.error(e);
		}

	}

	/**
	 * Returns 0 for a non-site group, when an exception occurs, or for a non-organization group
	 * that has no match. It returns the existing group's id when the friendly URL already exists,
	 * and otherwise the id of the new organization's group.
	 */
	public static long buildGroup(long companyId, long userId,String backupFolder, ServiceContext serviceContext) {
		long newGroupId=0;
		try {
			_log.trace("backupFolder: " + backupFolder);

			String fileJson = backupFolder; 
			String jsonContent = new String(FileUtil.getBytes(new File(fileJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			long organizationClassNameId = ClassNameLocalServiceUtil.getClassNameId(Organization.class.getName());

			//Group info
			JSONObject groupJsonObject = jsonObject.getJSONObject("group");
			long groupId = groupJsonObject.getLong("groupId");
			boolean active = groupJsonObject.getBoolean("active");
			boolean site = groupJsonObject.getBoolean("site");
			long classNameId = groupJsonObject.getLong("classNameId");
			long parentGroupId = groupJsonObject.getLong("parentGroupId");
			String name = groupJsonObject.getString("name");
			String description = groupJsonObject.getString("description");
			String type = groupJsonObject.getString("type");
			String typeSettings = groupJsonObject.getString("typeSettings");
			String friendlyURL = groupJsonObject.getString("friendlyURL");

			if (_log.isTraceEnabled()) {
				_log.trace("backupFolder: " + backupFolder);
				_log.trace("jsonObject: " + jsonObject);
				_log.trace("organizationClassNameId: " + organizationClassNameId);
				_log.trace("groupId: " + groupId);
				_log.trace("classNameId: " + classNameId);
				_log.trace("site: " + site);
				_log.trace("active: " + active);
				_log.trace("name: " + name);
				_log.trace("description: " + description);
				_log.trace("type: " + type);
				_log.trace("typeSettings: " + typeSettings);
			}

			// Groups that are not sites are never created.
			if( !site ){
				return 0;
			}

			// The friendly URL acts as the identity of the group, so running the import again
			// returns the existing id instead of creating a duplicate.
			Group group = GroupLocalServiceUtil.fetchFriendlyURLGroup(companyId, friendlyURL);

			if(Validator.isNull(group)){
				

				if(name.indexOf("LFR_ORGANIZATION")>-1) {
					JSONObject organizationJsonObject = jsonObject.getJSONObject("organization").getJSONObject("organization");

					long organizationId = organizationJsonObject.getLong("organizationId");
					long parentOrganizationId = organizationJsonObject.getLong("parentOrganizationId");
					String organizationName = organizationJsonObject.getString("name");

					// The organization is created at the root; its real parent is set later from
					// the registry entry. The site flag is always true at this point because of
					// the earlier check.
					Organization organization = OrganizationLocalServiceUtil.addOrganization(userId, OrganizationConstants.DEFAULT_PARENT_ORGANIZATION_ID, organizationName, site);
					// Applying the backup URL lets later lookups by friendly URL find this group.
					GroupLocalServiceUtil.updateFriendlyURL(organization.getGroupId(), friendlyURL);
					
					// The id is assigned before the registry entry is written, so if
					// addRegistryEntry throws, the catch logs the error and the new group id is
					// still returned.
					newGroupId = organization.getGroupId();

					/* Se crea un registro para hacer el mapeo del valor existente en el backup y lo generado por Liferay */

					UnicodeProperties unicodeProperties = new UnicodeProperties(); 

					// For example, backup organization 301 with parent 120 gets an entry with old
					// id "301" and the setting parentOrganizationId=120, which setParentGroup
					// later resolves to the new parent.
					unicodeProperties.setProperty("parentOrganizationId", String.valueOf( parentOrganizationId ) );

					RegistryEntryLocalServiceUtil.addRegistryEntry(0, String.valueOf( organizationId ), String.valueOf( organization.getOrganizationId() ), organization.getPrimaryKey(), Organization.class.getName(), unicodeProperties.toString(), serviceContext);
				}

			} else {
				newGroupId = group.getGroupId();
			}
		} catch (Exception e) {
			_log.error(e);
		}
		return newGroupId;
	}

	/**
	 * The group at groupId must already exist, for example as created by buildGroup; the backup
	 * supplies only descriptive values.
	 */
	public static void importGroup(long groupId, String backupFolder) {
		try {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);

			// These are the group's current type settings; only two keys from the backup are
			// merged into them, and all other backup settings are ignored.
			UnicodeProperties groupProperties = group.getTypeSettingsProperties();
			String layoutsJson = backupFolder; 
			String jsonContent = new String(FileUtil.getBytes(new File(layoutsJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			//Group info
			JSONObject groupJsonObject = jsonObject.getJSONObject("group");
			boolean active = groupJsonObject.getBoolean("active");
			String name = groupJsonObject.getString("name");
			String description = groupJsonObject.getString("description");
			String typeSettings = groupJsonObject.getString("typeSettings");

			_log.trace("name: " + name);

			String groupKey = name;
			
			// For example, "Sales LFR_ORGANIZATION" becomes the name "Sales", while groupKey keeps
			// the full string.
			name = name.contains(" LFR_ORGANIZATION") ? StringUtil.extractFirst(name, " LFR_ORGANIZATION") : name;

			if (Validator.isNotNull(typeSettings)) {

				UnicodeProperties typeSettingsUnicodeProperties = new UnicodeProperties();
				typeSettingsUnicodeProperties.fastLoad(typeSettings);
				String googleAnalyticsId = "";

				googleAnalyticsId = ( typeSettingsUnicodeProperties.containsKey("googleAnalyticsId") ) ? typeSettingsUnicodeProperties.get("googleAnalyticsId") : "" ;
				// An empty or missing value leaves any existing googleAnalyticsId unchanged.
				if ( Validator.isNotNull(googleAnalyticsId) ) {
					groupProperties.put("googleAnalyticsId", typeSettingsUnicodeProperties.get("googleAnalyticsId") );
				}

				String robots = "";

				robots = ( typeSettingsUnicodeProperties.containsKey("false-robots.txt") ) ? typeSettingsUnicodeProperties.get("false-robots.txt") : "" ;
				if ( Validator.isNotNull(robots) ) {
					// The false argument selects the public layout set, so the robots text is
					// applied only to public pages.
					LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, false);
					if (Validator.isNotNull(layoutSet) ) {
						UnicodeProperties settingsProperties = layoutSet.getSettingsProperties();
						settingsProperties.put("false-robots.txt", robots);
						layoutSet.setSettingsProperties(settingsProperties);
						LayoutSetLocalServiceUtil.updateLayoutSet(layoutSet);
					}

				}
			}

			if (_log.isTraceEnabled()) {
				_log.trace("backupFolder: " + backupFolder);
				_log.trace("jsonObject: " + jsonObject);
				_log.trace("active" + active);
				_log.trace("name: " + name);
				_log.trace("description: " + description);
				_log.trace("typeSettings: " + typeSettings);
			}
			
			// The group key keeps the LFR_ORGANIZATION suffix, while the display name has it
			// removed.
			group.setGroupKey(groupKey);
			group.setName(name);
			group.setDescription(description);
			// Writes back the type settings read earlier, together with any googleAnalyticsId
			// merged into them.
			group.setTypeSettingsProperties(groupProperties);
			
			GroupLocalServiceUtil.updateGroup(group);

		} catch (Exception e) {
			_log.error(e);
		}
	}
}
