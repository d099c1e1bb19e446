/*
 * Defines column name strings such as "Title" and "PagePlid" as constants. It also gives an array
 * and an enum that list the same 27 names in the same order, so array index i and enum ordinal i
 * name the same column. Six constants appear in neither list: LATITUDE, LONGITUDE, ADDRESS,
 * ADDRESSDESCRIPTION, IMAGES and DOCUMENTS. Code that iterates the array or the enum never visits
 * those six.
 */
package as.asac.imports.web.constants;

public interface Agreements {
	
	public static final String MASTERCOLUMN = "MasterColumn";
	public static final String ARTICLEID = "ArticleId";
	public static final String TITLE = "Title";
	public static final String DESCRIPTION = "Description";
	public static final String PRIORITY = "Priority";
	public static final String CREATEDATE = "CreateDate";
	public static final String MODIFIEDDATE = "ModifiedDate";
	public static final String DISPLAYDATE = "DisplayDate";
	public static final String EXPIRATIONDATE = "ExpirationDate";
	public static final String PAGEICON = "PageIcon";
	public static final String PAGEPLID = "PagePlid";
	public static final String VISIBLE = "Visible";
	public static final String CONTENT = "Content";
	public static final String CATEGORIES = "Categories";
	public static final String TAGS = "Tags";
	public static final String ICON = "Icon";
	public static final String SCREENNAME = "ScreenName";
	public static final String ASSETLINK = "AssetLink";
	public static final String URLTITLE = "UrlTitle";
	public static final String FRIENDLYURL = "FriendlyUrl";
	public static final String NAME = "Name";
	public static final String PRIVATELAYOUT = "PrivateLayout";
	public static final String IMAGE = "Image";
	public static final String IMAGES = "Images";
	public static final String DOCUMENTS = "Documents";
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String ADDRESS = "Address";
	public static final String ADDRESSDESCRIPTION = "AddressDescription";
	public static final String BACKGROUND = "Background";
	public static final String STARTDATE = "StartDate";
	public static final String ENDDATE = "EndDate";
	public static final String LOCATION = "Location";
	
	/**
	 * The order here differs from the declarations above: VISIBLE comes before PAGEICON, and
	 * PAGEPLID comes after SCREENNAME. Code that indexes this array must follow this order, for
	 * example agreements[9] is "Visible", not "PageIcon".
	 */
	public static final String[] agreements={
			MASTERCOLUMN,
			ARTICLEID,
			TITLE,
			DESCRIPTION,
			PRIORITY,
			CREATEDATE,
			MODIFIEDDATE,
			DISPLAYDATE,
			EXPIRATIONDATE,
			VISIBLE,
			PAGEICON,
			CONTENT,
			CATEGORIES,
			TAGS,
			ICON,
			SCREENNAME,
			PAGEPLID,
			ASSETLINK,
			URLTITLE,
			FRIENDLYURL,
			NAME,
			PRIVATELAYOUT,
			IMAGE,
			BACKGROUND,
			STARTDATE,
			ENDDATE,
			LOCATION
	};
	
	
	/**
	 * Constant names are the upper-case field names, not the string values, so
	 * AgreementsEnum.valueOf("Title") throws IllegalArgumentException while TITLE.name() gives
	 * "TITLE". Adding a column needs matching edits here and in the array so ordinals and indexes
	 * stay aligned.
	 */
	public static enum AgreementsEnum{
		MASTERCOLUMN,
		ARTICLEID,
		TITLE,
		DESCRIPTION,
		PRIORITY,
		CREATEDATE,
		MODIFIEDDATE,
		DISPLAYDATE,
		EXPIRATIONDATE,
		VISIBLE,
		PAGEICON,
		CONTENT,
		CATEGORIES,
		TAGS,
		ICON,
		SCREENNAME,
		PAGEPLID,
		ASSETLINK,
		URLTITLE,
		FRIENDLYURL,
		NAME,
		PRIVATELAYOUT,
		IMAGE,
		BACKGROUND,
		STARTDATE,
		ENDDATE,
		LOCATION
	}
}
