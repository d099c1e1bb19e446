/*
 * Holds the portlet id that the panel app's portlet binding also uses, and two model class names
 * kept as text. It also holds relative paths of the JSON files and folders in an import set, plus
 * scope and geolocation format values. Every path begins with the platform file separator, which
 * is read once from the default file system when the class loads.
 */
package as.asac.imports.web.constants;

import java.nio.file.FileSystems;

public class ImportsWebPortletKeys {
	// Constants
	
	public static final String ImportsWeb = "importsweb";
	
	// className
	public static final String CLASSNAME_JOURNAL_ARTICLE = "com.liferay.journal.model.JournalArticle";
	/**
	 * These are plain text, so a renamed or moved model class is not caught at compile time the
	 * way a Class reference would be.
	 */
	public static final String CLASSNAME_DDM_STRUCTURE = "com.liferay.dynamic.data.mapping.model.DDMStructure";
	// Folders & Files
	public static final String SEPARATOR = FileSystems.getDefault().getSeparator();
	/**
	 * The separator is "/" on Unix-like systems and "\" on Windows, so this is "/site.json" or
	 * "\site.json". Appended to a directory such as /data/import, it gives /data/import/site.json.
	 */
	public static final String IMPORT_SITE = SEPARATOR + "site.json";	
	public static final String IMPORT_LAYOUTS = SEPARATOR + "layouts.json";
	public static final String IMPORT_LAYOUTS_FOLDER = SEPARATOR + "layouts";
	/**
	 * Nested paths put the separator between segments too, giving "/layouts/public-logo" on a
	 * Unix-like system.
	 */
	public static final String IMPORT_LAYOUTS_ICON_PUBLIC_FOLDER = SEPARATOR + "layouts" + SEPARATOR + "public-logo";
	public static final String IMPORT_LAYOUTS_ICON_PRIVATE_FOLDER = SEPARATOR + "layouts" + SEPARATOR + "private-logo";
	public static final String IMPORT_DOCUMENTS = SEPARATOR + "documents.json";
	public static final String IMPORT_DOCUMENTS_FOLDER = SEPARATOR + "documents";	
	public static final String IMPORT_GLOBAL = SEPARATOR + "global.json";
	public static final String IMPORT_CONTENTS = SEPARATOR + "contents.json";

	public static final String IMPORT_JOURNALS = SEPARATOR + "journals.json";
	public static final String IMPORT_JOURNALS_IMAGES_FOLDER = SEPARATOR + "journals";
	public static final String IMPORT_ASSETS = SEPARATOR + "assets.json";
	public static final String IMPORT_ASSETS_LINKS = SEPARATOR + "assetlinks.json";
	public static final String IMPORT_PREFERENCES = SEPARATOR + "preferences.json";
	public static final String IMPORT_MENUS = SEPARATOR + "menus.json";
	public static final String IMPORT_EXPANDO = SEPARATOR +"expando.json";
	public static final String IMPORT_USERS = SEPARATOR + "users.json";	
	/**
	 * Files under the portal folder are distinct from same-named top-level ones:
	 * IMPORT_PORTAL_USERS is "/portal/users.json", while IMPORT_USERS is "/users.json".
	 */
	public static final String IMPORT_PORTAL_EXPANDOS = SEPARATOR + "portal" + SEPARATOR + "expandos.json";
	public static final String IMPORT_PORTAL_ROLES = SEPARATOR + "portal" + SEPARATOR + "roles.json";
	public static final String IMPORT_PORTAL_USERS = SEPARATOR + "portal" + SEPARATOR + "users.json";
	public static final String IMPORT_PORTAL_USERS_ROLES = SEPARATOR + "portal" + SEPARATOR + "users_roles.json";
	public static final String IMPORT_USERS_GROUP_ROLES = SEPARATOR + "users_group_roles.json";
	public static final String IMPORT_USERS_PORTAL_ROLES = SEPARATOR + "users_portal_roles.json";
	/**
	 * All six portlet paths share the portlets folder and differ only in file name.
	 */
	public static final String IMPORT_PORTLET_STREETMAP_VOCABULARIES = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_streetmap_vocabulary.json";
	public static final String IMPORT_PORTLET_STREETMAP_CATEGORIES = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_streetmap_category.json";
	public static final String IMPORT_PORTLET_STREETMAP_POLYLINES = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_streetmap_polyline.json";
	public static final String IMPORT_PORTLET_STREETMAP_POINTS = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_streetmap_point.json";	
	public static final String IMPORT_PORTLET_CONTACT = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_lportal_contact.json";
	public static final String IMPORT_PORTLET_SUGGESTION = SEPARATOR + "portlets" + SEPARATOR + "portlet_data_lportal_suggestions.json";
	
	// IMPORT_TYPES
	public static final String IMPORT_SCOPE_GLOBAL = "Global";
	public static final String IMPORT_SCOPE_CURRENT = "Current";

	// GEOLOCATION_FORMAT
	public static final String IMPORT_GEOLOCATION_FORMAT_LATLNG = "latlng";
	/**
	 * Lower-case format keys for coordinates: latlng for latitude and longitude pairs, utm for UTM
	 * grid values.
	 */
	public static final String IMPORT_GEOLOCATION_FORMAT_UTM = "utm";
}
