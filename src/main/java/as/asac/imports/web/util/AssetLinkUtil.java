/*
 * Rebuilds related-content links from a JSON backup file in the target site. importAssetLinks
 * reads the file and resolves both ends of each recorded link to asset entries already imported
 * into groupId. It then adds the link through AssetLinkLocalServiceUtil unless hasAssetLink finds
 * an identical one. The import flag is checked before each link, so a stop request takes effect
 * between links. An error on one link is logged and skipped, while a file or JSON error ends the
 * run after logging.
 */
package as.asac.imports.web.util;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;

public class AssetLinkUtil {

	private static Log _log = LogFactoryUtil.getLog(AssetLinkUtil.class); 
	
	public static void importAssetLinks(long companyId, long groupId, long companyGroupId, long userId, String backup, ActionRequest actionRequest) {
		
		try {
			
			PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			PortletPreferences portletPreferences = actionRequest.getPreferences();
			// Portlet-scoped preferences are used only when their "scopePreferences" flag is true.
			// Otherwise the company-wide portal preferences supply blogsStructureId.
			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
			if (!scopePreferences) {
				portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}

			// A missing preference yields 0 through GetterUtil, which leaves the blogs remapping
			// below switched off.
			long blogsStructureId = GetterUtil.getLong(portletPreferences.getValue("blogsStructureId", StringPool.BLANK));
			
			// If the backup file does not exist, the method returns without logging anything.
			if (FileUtil.exists(backup)) {
				
				String jsonAssetLinks = new String(FileUtil.getBytes(new File(backup)));
				JSONArray jsonAssetLinksArray = JSONFactoryUtil.createJSONArray(jsonAssetLinks);
				
				if (Validator.isNotNull(jsonAssetLinksArray)) {
					int total = jsonAssetLinksArray.length();
					int count = 0;
					
					_log.debug("Importando contenidos relacionados: " + total);
					
					// count advances only for links whose two ends were both found, so the logged
					// "count de total" can finish below total.
					for (int i = 0; i < jsonAssetLinksArray.length(); i++) {
						
						// When importing is stopped, the loop ends at the next link. Links added
						// before that stay in place.
						if (!PortletPreferencesUtil.isImporting(actionRequest)) {
							break;
						}
						
						try {
							JSONObject jsonAssetLinkObj = jsonAssetLinksArray.getJSONObject(i);

							long assetEntryId1		 	  = jsonAssetLinkObj.getLong("assetEntryId1");
							String assetEntryClassName1 = jsonAssetLinkObj.getString("assetEntryClassName1");

							long assetEntryId2 		 	  = jsonAssetLinkObj.getLong("assetEntryId2");
							String assetEntryClassName2 = jsonAssetLinkObj.getString("assetEntryClassName2");

							int type = jsonAssetLinkObj.getInt("type");
							int weight = jsonAssetLinkObj.getInt("weight");

							String className1 = RegistryEntryUtil.converClassName61To71(assetEntryClassName1);
							String className2 = RegistryEntryUtil.converClassName61To71(assetEntryClassName2);

							// With a blogs structure configured, the lookups below search for
							// JournalArticle entries instead of BlogsEntry entries.
							if (Validator.isNotNull(blogsStructureId)) {
								if (Objects.equals(className1, BlogsEntry.class.getName())) {
									className1 = JournalArticle.class.getName(); 
								}
								if (Objects.equals(className2, BlogsEntry.class.getName())) {
									className2 = JournalArticle.class.getName(); 
								}
							}

							// Each end is searched only in groupId, by the "entryId" type setting
							// that holds the old id. If either end is not found, the link is
							// skipped without a log line.
							AssetEntry assetEntry1 = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] { groupId }, "entryId", String.valueOf(assetEntryId1), className1);
							AssetEntry assetEntry2 = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] { groupId }, "entryId", String.valueOf(assetEntryId2), className2);

							if (Validator.isNotNull(assetEntry1) && Validator.isNotNull(assetEntry2)) {

								// Checking first keeps re-runs from duplicating links. The check
								// compares direction, so an existing link stored as 2→1 does not
								// stop 1→2 from being added.
								boolean hasAssetLink = hasAssetLink(companyId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), type);

								if (!hasAssetLink) {
									_log.debug("Importando contenido relacionado [NEW]: {assetEntryId1: " + assetEntryId1 + ", assetEntryId2: " + assetEntryId2 + "} (" + ++count + " de " + total + ")" );
									AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), type, weight);
								} else {
									_log.debug("Importando contenido relacionado [-]: {assetEntryId1: " + assetEntryId1 + ", assetEntryId2: " + assetEntryId2 + "} (" + ++count + " de " + total + ")" );
								}

							}
						} catch (Exception e) {
							_log.error(e);
						}

					}
				}
			}
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		}
		
	}

	/**
	 * Counts AssetLink rows that have the same company, both entry ids in this order, and the same
	 * type. Weight is not compared, so a link with a different weight still counts as present.
	 */
	private static boolean hasAssetLink(long companyId, long assetEntryId1, long assetEntryId2, int type) {
		
		int count = 0;
		
		// The portal class loader is passed because AssetLink is a portal model class.
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(AssetLink.class, PortalClassLoaderUtil.getClassLoader());
		
		dynamicQuery.add(RestrictionsFactoryUtil.eq("companyId", companyId));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("entryId1", assetEntryId1));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("entryId2", assetEntryId2));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("type", type));
		
		count = GetterUtil.getInteger(AssetLinkLocalServiceUtil.dynamicQueryCount(dynamicQuery));
		
		return count > 0;
	}
	
}
