/*
 * Translates values from an exported record into ids and names for the current portal. Old entry
 * ids become new asset entry ids, old category ids become new category ids, and tag names and
 * priority are read straight from the JSON. Lookups go through RegistryEntryUtil and search both
 * the site group and the company group.
 */
package as.asac.imports.web.util;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

public class AssetUtil {

	private static Log _log = LogFactoryUtil.getLog(AssetUtil.class); 
	
	/**
	 * Old ids that match no entry are dropped, so the result can be shorter than entryIds and its
	 * positions need not line up with it. A blank class name is passed to each lookup.
	 */
	public static long[] getAssetLinkEntryIds(long groupId, long companyGroupId, long[] entryIds) {
		
		long[] assetLinkEntryIds = new long[0];
		
		for(long entryId : entryIds) {
			AssetEntry assetEntry = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] {groupId, companyGroupId }, "entryId", String.valueOf(entryId), StringPool.BLANK);
			
			if (Validator.isNotNull(assetEntry)) {
				assetLinkEntryIds = ArrayUtil.append(assetLinkEntryIds, assetEntry.getEntryId());
			}
			
		}
		
		return assetLinkEntryIds;
	}
	
	public static double getAssetPriority(long resourcePrimkey, JSONObject jsonObject) {
	
		// A missing "priority" gives 0, which is returned as 0.0.
		int priority 		= jsonObject.getInt("priority", 0);
		
		return GetterUtil.getDouble(priority);
	}
	
	public static long[] getAssetCategoryIds(long groupId, long companyGroupId, JSONObject jsonObject ) {
		
		long[] assetCategoryIds = new long[0];
		long[] groupIds	   	    = new long[] {groupId, companyGroupId};
		// The "categoryIds" value is split on commas. Each piece is a category id from the source
		// system, not an id in this portal.
		String[] categoryIds     = StringUtil.split((String) jsonObject.get("categoryIds"));
		
		_log.trace("categoryIds: " + StringUtil.merge(categoryIds));
		_log.trace("groupIds: " + StringUtil.merge(groupIds));
		
		
		for(String categoryId : categoryIds) {  
			
			// Categories are matched by the registry entry that stores their old id. Ids with no
			// match are left out of the result.
			AssetCategory assetCategory = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, categoryId, AssetCategory.class.getName());
			
			if (Validator.isNotNull(assetCategory)) {
				assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
			}
			
		}
		
		if (_log.isTraceEnabled()) {
			_log.trace("categoryIds: " + StringUtil.merge(categoryIds));
			_log.trace("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		}
		
		return assetCategoryIds;
	}
	
	public static String[] getAssetTagNames(JSONObject jsonObject) {
		// Tag names are split on commas and returned without any lookup.
		return StringUtil.split((String) jsonObject.get("tagNames"));
	}
}
