/*
 * Holds fully qualified class names of portal model types as string constants, for code that needs
 * a class name without referencing the class.
 */
package as.asac.imports.web.util;

public class ClassNameUtil {

	public static String JOURNAL_ARTICLE 	= "com.liferay.journal.model.JournalArticle";
	
	
	public static String LAYOUT  			= "com.liferay.portal.kernel.model.Layout";
	
	public static String CALENDAR_BOOKING 	= "com.liferay.calendar.model.CalendarBooking";
	
	public static String DLFILEENTRY 		= "com.liferay.document.library.kernel.model.DLFileEntry";
	
	public static String ORGANIZATION  		= "com.liferay.portal.kernel.model.Organization";
	
	public static String GROUP  			= "com.liferay.portal.kernel.model.Group";
	
	/**
	 * Holds the same name as BlogsEntry.class.getName() in AssetLinkUtil.
	 */
	public static String BLOGENTRY  		= "com.liferay.blogs.model.BlogsEntry";
	
	public static String USER  				= "com.liferay.portal.kernel.model.User";
	
}
