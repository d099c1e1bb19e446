package as.asac.imports.web.util;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.Objects;

public class ServiceContextUtil {

	private static final Log _log = LogFactoryUtil.getLog(ServiceContextUtil.class);


	/**
	 * 
	 * Asigna al serviceContext las categorias, etiquetas y prioridad del asset del backup (assets.json) 
	 * de la entidad. Sin asset, las deja vacias (el serviceContext se reutiliza entre entidades).
	 * 
	 * @param assetEntries
	 * @param oldClassPK
	 * @param groupId
	 * @param companyGroupId
	 * @param serviceContext
	 * 
	 * @return entryId del asset en el backup, 0 si no se encuentra.
	 * 
	 */
	public static long buildServiceContext(JSONArray assetEntries, String oldClassPK, long groupId, long companyGroupId, ServiceContext serviceContext) {

		long entryId = 0;
		long[] assetCategoryIds = new long[0];
		String[] assetTagNames = new String[0];
		double assetPriority = 0;

		for (int i = 0; i < assetEntries.length(); i++) {

			JSONObject assetEntryObj = assetEntries.getJSONObject(i);

			if (Objects.equals(assetEntryObj.getString("classPK"), oldClassPK)) {

				entryId = assetEntryObj.getLong("entryId");
				assetCategoryIds = AssetUtil.getAssetCategoryIds(groupId, companyGroupId, assetEntryObj);
				assetTagNames = AssetUtil.getAssetTagNames(assetEntryObj);
				assetPriority = AssetUtil.getAssetPriority(GetterUtil.getLong(oldClassPK), assetEntryObj);

				break;
			}
		}

		if (_log.isTraceEnabled()) {
			_log.trace("oldClassPK: " + oldClassPK + ", entryId: " + entryId);
			_log.trace("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
			_log.trace("assetTagNames: " + StringUtil.merge(assetTagNames));
			_log.trace("assetPriority: " + assetPriority);
		}

		serviceContext.setAssetCategoryIds(assetCategoryIds);
		serviceContext.setAssetTagNames(assetTagNames);
		serviceContext.setAssetPriority(assetPriority);

		return entryId;
	}

}
