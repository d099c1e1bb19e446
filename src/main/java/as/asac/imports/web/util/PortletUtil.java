/*
 * Converts old portlet identifiers into newer portlet names and places portlets on a Liferay
 * layout with stored preferences. getPortletName and getPortletInstance split an id such as
 * "56_INSTANCE_abc" into its name and instance parts. getPortletId71 looks that name up in the
 * static _portlets table and rebuilds an id that keeps the same instance suffix.
 * addPortletToLayout appends a portlet id to one column of the layout's type settings and saves
 * the layout. It then adds or overwrites that portlet's layout-owned preferences, after filling in
 * the group placeholders.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PortletUtil {

	private static Log _log = LogFactoryUtil.getLog(PortletUtil.class);

	/**
	 * Table from old portlet name to new portlet name, filled once when the class loads and shared
	 * by every caller. Several old names map to the same new portlet, and a key with an empty
	 * value is known but gets no replacement.
	 */
	public static Map<String, String> _portlets = new HashMap<String, String>();
	static {
		_portlets.put("85",
				"com_liferay_site_navigation_site_map_web_portlet_SiteNavigationSiteMapPortlet");
		_portlets.put("56",
				"com_liferay_journal_content_web_portlet_JournalContentPortlet");
		_portlets.put("101",
				"com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("71",
				"com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet");
		_portlets.put("58",
				"com_liferay_login_web_portlet_LoginPortlet");
		_portlets.put("118", "com_liferay_nested_portlets_web_portlet_NestedPortletsPortlet");
		_portlets.put("110", "com_liferay_document_library_web_portlet_DLPortlet");
		_portlets.put("20", "com_liferay_document_library_web_portlet_DLPortlet");
		_portlets.put("77", "com_liferay_portal_search_web_portlet_SearchPortlet");
		_portlets.put("39", "com_liferay_rss_web_portlet_RSSPortlet");
		_portlets.put("122", "com_liferay_asset_categories_navigation_web_portlet_AssetCategoriesNavigationPortlet");
		_portlets.put("8", "as_asac_calendar_suite_CalendarSuitePortlet");
		_portlets.put("31", "com_liferay_document_library_web_portlet_IGDisplayPortlet");
		_portlets.put("148", "com_liferay_asset_tags_navigation_web_portlet_AssetTagsCloudPortlet");
		_portlets.put("navigationportlet_WAR_navigationcategoriesportlet", "com_liferay_asset_categories_navigation_web_portlet_AssetCategoriesNavigationPortlet");
		_portlets.put("webcontentportlet_WAR_webcontentsportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("webcontentsearchportlet_WAR_webcontentsportlet", "as_asac_asset_search_AssetSearchInstancePortlet");
		_portlets.put("slide_WAR_slideportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("imagegallery_WAR_imagegalleryportlet", "com_liferay_document_library_web_portlet_IGDisplayPortlet");
		_portlets.put("caleventsday_WAR_caleventportlet", "as_asac_calendar_suite_CalendarSuitePortlet");
		_portlets.put("caleventweek_WAR_caleventportlet", "as_asac_calendar_suite_CalendarSuitePortlet");
		_portlets.put("caleventlist_WAR_caleventportlet", "as_asac_calendar_suite_CalendarSuitePortlet");
		_portlets.put("caleventsearch_WAR_caleventportlet", "as_asac_asset_search_AssetSearchInstancePortlet");
		_portlets.put("carrouselportlet_WAR_carrouselportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet"); 
		_portlets.put("youtubesuite_WAR_youtubesuiteportlet", "as_asac_youtube_YoutubePortlet");
		_portlets.put("journalcart_WAR_journalcartportlet", "journal_cart_web_JournalCartWebPortlet"); 
		_portlets.put("contactportlet_WAR_contactportlet", "contactweb"); 
		_portlets.put("suggestionportlet_WAR_suggestionsportlet", "contactweb");
		_portlets.put("callejero_WAR_callejeroportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("callejeroajaxable_WAR_callejeroportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("callejerolite_WAR_callejeroportlet", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet");
		_portlets.put("caleventsearch_WAR_caleventportlet", "as_asac_asset_search_AssetSearchInstancePortlet");
		_portlets.put("opendata_WAR_importportlet", "as_asac_opendata_OpenDataPortlet");
		_portlets.put("aemetportlet_WAR_aemetportlet", "as_asac_aemet_AemetPortlet");
		_portlets.put("gmapsportlet_WAR_gmapsportlet", "com_liferay_journal_content_web_portlet_JournalContentPortlet");
		// The empty value makes getPortletId71 return "" for this portlet, as it does for a name
		// that is not in the table.
		_portlets.put("notifications_WAR_notificationsportlet", "");
		_portlets.put("1_WAR_webformportlet", "contactweb");
		_portlets.put("pictures_WAR_picturesportlet", "com_liferay_document_library_web_portlet_IGDisplayPortlet");
		_portlets.put("Documents_WAR_Documentsportlet", "com_liferay_document_library_web_portlet_IGDisplayPortlet");
	};
	
    /**
     * Cuts the id at "_INSTANCE", then keeps only the text after the last "_" if what remains
     * starts with "_". For example "56_INSTANCE_abc" gives "56".
     */
    public static String getPortletName(String portletId){
    	String portlet = portletId;
    	String instanceId= "";
    	if(portlet.indexOf("_INSTANCE") > -1 ){
    		instanceId = StringUtil.extractLast(portlet, "INSTANCE_");
    		portlet = StringUtil.extractFirst(portlet, "_INSTANCE");
    	}
		if(StringUtil.startsWith(portlet, "_")){
			portlet = StringUtil.extractLast(portlet, "_");
		}
    	return portlet;
    }
    
    /**
     * Returns the text after the last "INSTANCE_", or "" when the id has no "_INSTANCE". For
     * example "56_INSTANCE_abc" gives "abc".
     */
    public static String getPortletInstance(String portletId){
    	String portlet = portletId;
    	String instanceId= "";
    	if(portlet.indexOf("_INSTANCE") > -1 ){
    		instanceId = StringUtil.extractLast(portlet, "INSTANCE_");
    	}    	
    	return instanceId;
    }
	
	/**
	 * "101_INSTANCE_x1" splits into "101" and "x1", which maps to
	 * "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_x1". A name that is
	 * missing or mapped to "" returns "".
	 */
	public static String getPortletId71(String portletId){
		String portletId71 = "";
		String portlet = getPortletName(portletId);
		String instanceId = getPortletInstance(portletId);

		if(_portlets.containsKey(portlet)){
			if(Validator.isNotNull(_portlets.get(portlet))){
				portletId71 = _portlets.get(portlet)+(Validator.isNotNull(instanceId) ? "_INSTANCE_"+ instanceId : "");
				_log.trace("INFO portlet \"" + portlet + "\" SI soportado, portletId71: "+portletId71);
			}
			// "_INSTANCE_0000" is added after whatever was built above. For "8" with no instance,
			// the result is "as_asac_calendar_suite_CalendarSuitePortlet_INSTANCE_0000".
			if(Objects.equals(portlet, "navigationportlet_WAR_navigationcategoriesportlet")){
				portletId71 += "_INSTANCE_0000";
			}
			if(Objects.equals(portlet, "8")){
				portletId71 += "_INSTANCE_0000";
			}
		}else{
			_log.trace("ERROR portlet \"" + portlet + "\" NO soportado");		
		}
		return portletId71;
	}

	/**
	 * The column argument is a key in the layout type settings. companyGroupId is used only to
	 * fill placeholders in the preferences. The layout is saved before the preferences, so a later
	 * failure leaves the layout change in place.
	 */
	public static void addPortletToLayout(long companyGroupId, String column, String portletId, boolean instanciable, String preferences, Layout layout) {
		
		_log.trace("addPortletToLayout");
		long groupId = layout.getGroupId(); 
		long companyId = layout.getCompanyId();
		long plid = layout.getPlid(); 
		long layoutId = layout.getLayoutId();
		
		boolean isPrivateLayout = layout.isPrivateLayout();
		UnicodeProperties typeSettingsUnicodeProperties = layout.getTypeSettingsProperties();
		
		// Preferences belong to the page (plid) under the default owner id, so the same row is
		// found again on later calls for this portlet.
		long ownerId = PortletKeys.PREFS_OWNER_ID_DEFAULT;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		try {
			//Localizar column- 
			if(typeSettingsUnicodeProperties.containsKey(column)){
				// The column value is a comma-separated list of portlet ids. The id is appended
				// only when it is missing, so repeated calls do not place the portlet twice, and
				// the layout is saved only when it changes.
				String[] portlets = StringUtil.split(typeSettingsUnicodeProperties.get(column));
				if(!ArrayUtil.contains(portlets, portletId)){
					_log.trace("portlets NO CONTAINS portletId");
					portlets = ArrayUtil.append(portlets, portletId);
					typeSettingsUnicodeProperties.put(column, StringUtil.merge(portlets));
					// Setting the properties changes only the in-memory layout. updateLayout
					// writes the settings string to the stored layout found by group, privacy and
					// layoutId.
					layout.setTypeSettingsProperties(typeSettingsUnicodeProperties);
					LayoutLocalServiceUtil.updateLayout(groupId, isPrivateLayout, layoutId, typeSettingsUnicodeProperties.toString());
					_log.trace("layout [UPDATE] {layoutId:"+layoutId+"}");	
				}else{
					_log.trace("portlets CONTAINS portletId");
				}
			}else{
				_log.trace("typeSettingsUnicodeProperties NO CONTAINS COLUMN");
				// With no entry for this column, a new entry is created that holds only this
				// portlet.
				String[] portlets = {};

				portlets = ArrayUtil.append(portlets, portletId);
				typeSettingsUnicodeProperties.put(column, StringUtil.merge(portlets));
				layout.setTypeSettingsProperties(typeSettingsUnicodeProperties);
				LayoutLocalServiceUtil.updateLayout(groupId, isPrivateLayout, layoutId, typeSettingsUnicodeProperties.toString());					
			}
				
			//Insertar o actualizar las preferencias del portlet
			if(Validator.isNotNull(preferences)){
				// Both ${globalId} and ${companyGroupId} become companyGroupId, and ${groupId}
				// becomes the layout's group. normalizeSpace then turns each run of whitespace
				// into a single space, so a line break plus indent between tags becomes one space.
				preferences = StringUtil.replace(preferences, "${globalId}", String.valueOf(companyGroupId));
				preferences = StringUtil.replace(preferences, "${companyGroupId}", String.valueOf(companyGroupId));
				preferences = StringUtil.replace(preferences, "${groupId}", String.valueOf(groupId));
				preferences = StringUtils.normalizeSpace(preferences);
				preferences = StringUtil.trim(preferences);
			}else{
				// Null or empty preferences still get an empty element, so a preferences row is
				// always created or overwritten.
				preferences = "<portlet-preferences />";
			}
			
			// A null result means this portlet has no preferences on this page yet. In that case
			// the portlet model is looked up in the company and a new row is added. Otherwise the
			// stored XML is replaced in full.
			PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(ownerId, ownerType, plid, portletId);
							
			if(Validator.isNull(portletPreferences)){
				Portlet portlet = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);
				PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portletId, portlet, preferences);
				_log.trace("PortletPreferences [ADD] {portletId:"+portletId+", plid: "+plid+"}");
			}else{
				PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType, plid, portletId, preferences);
				_log.trace("PortletPreferences [UPDATE] {portletId:"+portletId+", plid: "+plid+"}");
			}
			
		} catch (PortalException e) {
			// The error is logged and not rethrown, so the caller cannot tell whether the portlet
			// was placed.
			_log.error(e);
		}
	}

	/**
	 * Returns the first element that begins with prefix, or portletId when none does. For example
	 * ["column-1","nested"] with prefix "col" gives "column-1".
	 */
	private static String startWith(String[] array, String prefix, String portletId) {
		for (String field : array) {
		    if(StringUtil.startsWith(field, prefix)) return field;
		}
		return portletId;
	}
	
}
