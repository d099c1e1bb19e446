/*
 * Rewrites legacy Velocity template source for the current portal APIs and gathers display
 * templates for a class. A static initializer fills fixed substitution tables once. buildXSL
 * applies them in a set order (cleans, services, tools, models, comments) and then renames
 * structure fields. getDDMTemplatesADT returns a group's templates for a class name, optionally
 * with those of the company's global group.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.DDMStructureMap;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DDMTemplateUtil {
	
	private static Log _log = LogFactoryUtil.getLog(DDMTemplateUtil.class);

	/**
	 * Each table maps a literal substring to its replacement; keys match anywhere in the text, not
	 * only as whole tokens.
	 */
	private static Map<String, String> _services;
	/**
	 * Values are ClassNameUtil constants, so old model class names in templates become those
	 * constants.
	 */
	protected static Map<String, String> _models;
	private static Map<String, String> _tools;
	private static Map<String, String> _cleans;
	private static Map<String, String> _comments;
	
	static {
		
		// SERVICIOS
		
		_services = new HashMap<String, String>();
		
		_services.put(
				"com.liferay.portlet.asset.service.AssetVocabularyLocalService",
				"com.liferay.asset.kernel.service.AssetVocabularyLocalService");
		_services.put(
				"com.liferay.portlet.asset.service.AssetCategoryLocalService",
				"com.liferay.asset.kernel.service.AssetCategoryLocalService");
		_services.put(
				"com.liferay.portlet.asset.service.AssetEntryLocalService",
				"com.liferay.asset.kernel.service.AssetEntryLocalService");
		_services.put(
				"com.liferay.portlet.journal.service.JournalArticleResourceLocalService",
				"com.liferay.journal.service.JournalArticleResourceLocalService");
		_services.put(
				"com.liferay.portlet.journal.service.JournalArticleLocalService",
				"com.liferay.journal.service.JournalArticleLocalService");
		_services.put(
				"com.liferay.portal.service.LayoutLocalService",
				"com.liferay.portal.kernel.service.LayoutLocalService");
		_services.put(
				"com.liferay.portlet.documentlibrary.service.DLFileEntryLocalService",
				"com.liferay.document.library.kernel.service.DLFileEntryLocalService");
		_services.put(
				"com.liferay.asset.kernel.service.AssetLinkLocalService",
				"com.liferay.asset.kernel.service.AssetLinkLocalService");
		
		// MODELOS
		
		_models = new HashMap<String, String>();
		
		_models.put(
		        "com.liferay.portlet.journal.model.JournalArticle",
		        ClassNameUtil.JOURNAL_ARTICLE);
		
		_models.put(
		        "com.liferay.portal.model.Layout",
		        ClassNameUtil.LAYOUT);
		
		_models.put(
		        "com.liferay.portlet.calendar.model.CalEvent",
		        ClassNameUtil.CALENDAR_BOOKING);
		
		_models.put(
		        "com.liferay.portlet.documentlibrary.model.DLFileEntry",
		        ClassNameUtil.DLFILEENTRY);
		
		_models.put(
		        "com.liferay.portal.model.Organization",
		        ClassNameUtil.ORGANIZATION);
		
		_models.put(
		        "com.liferay.portlet.blogs.model.BlogsEntry",
		        ClassNameUtil.BLOGENTRY);
		
		// UTILIES
		
		_tools = new HashMap<String, String>();
		
		// Each lookup of these tools is replaced by a quoted string literal, so the template no
		// longer calls the tool.
		_tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.UrlDecoder')", "'BORRAME'");
		_tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.UrlShorten')", "'BORRAME'");
		_tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.MathTool')", "'BORRAME'");
		
		// CLEANS
		
		_cleans = new HashMap<String, String>();
		
		// Mapping to an empty string deletes these set lines entirely.
		_cleans.put("#set ($serviceContext = $portal.getClass().forName(\"com.liferay.portal.service.ServiceContextThreadLocal\").getServiceContext())", "");
		_cleans.put("#set ($httpServletRequest = $serviceContext.getRequest())", "");
		_cleans.put("#set ($themeDisplay = $httpServletRequest.getAttribute(\"THEME_DISPLAY\"))", "");
		// Rather than being deleted, this line keeps $objThemeDisplay by pointing it at
		// $themeDisplay.
		_cleans.put("#set ($objThemeDisplay = $httpServletRequest.getAttribute(\"THEME_DISPLAY\"))", "#set ($objThemeDisplay = $themeDisplay)");
		
		_cleans.put("$request.get('portlet-namespace')", "$randomNamespace");
		_cleans.put("$request.get('attributes')", "$requestMap.get('attributes')");
		
		// Matches as a substring, so "aui-w50" becomes "w50".
		_cleans.put("aui-w", "w");
		_cleans.put("aui-helper-hidden", "hide");
		
		// COMMENTS
		
		_comments = new HashMap<String, String>();
		
		// Prefixing "#" turns each parse directive into a Velocity line comment.
		_comments.put("#parse", "##parse");
	}
	
	public static String buildXSL(String xsl, List<DDMStructureMap> ddmStructureMaps) {
		
		// A HashMap's keySet and values iterate in the same order while it is unchanged, so the
		// two arrays stay paired. Within one table, pairs apply in hash order, not insertion
		// order.
		xsl = StringUtil.replace(xsl, ArrayUtil.toStringArray(_cleans.keySet()), ArrayUtil.toStringArray(_cleans.values()));
		
		xsl = StringUtil.replace(xsl, ArrayUtil.toStringArray(_services.keySet()), ArrayUtil.toStringArray(_services.values()));
		
		xsl = StringUtil.replace(xsl, ArrayUtil.toStringArray(_tools.keySet()), ArrayUtil.toStringArray(_tools.values()));
		
		xsl = StringUtil.replace(xsl, ArrayUtil.toStringArray(_models.keySet()), ArrayUtil.toStringArray(_models.values()));
		
		xsl = StringUtil.replace(xsl, ArrayUtil.toStringArray(_comments.keySet()), ArrayUtil.toStringArray(_comments.values()));
		
		// With null mappings, only the fixed tables are applied.
		if (Validator.isNotNull(ddmStructureMaps)) {
			
			for (DDMStructureMap ddmStructureMap : ddmStructureMaps) {
				
				String fieldName = ddmStructureMap.getFieldName();
				String fieldNameParent = ddmStructureMap.getFieldNameParent();
				String fieldNameNew = ddmStructureMap.getFieldNameNew();
				
				if (_log.isTraceEnabled()) {
					
					_log.trace("fieldName: "+ fieldName);
					_log.trace("fieldNameParent: " + fieldNameParent);
					_log.trace("fieldNameNew: " + fieldNameNew);
				}
				
				// For example, parent "content", field "title" and new name "headline" turn
				// "$content.title" into "$content.headline". This is a plain substring match, so
				// "$content.titleX" becomes "$content.headlineX".
				String search = "$" + fieldNameParent + "." + fieldName;
				String replace = "$" + fieldNameParent + "." + fieldNameNew;
				
				xsl = StringUtil.replace(xsl, search, replace);
			}
		}
		
		return xsl;
	}
	
	public static List<DDMTemplate> getDDMTemplatesADT(long companyId, long groupId, String className, boolean includeGlobal) {
		List<DDMTemplate> ddmTemplates = new ArrayList<DDMTemplate>();
		
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(className);
		
		long resourceClassNameId = 0;
		long classPK = 0;

		try {
			// The result is copied into a new list so that the global group's templates can be
			// appended to it.
			ddmTemplates = new ArrayList<DDMTemplate>(DDMTemplateLocalServiceUtil.getTemplates(groupId, classNameId));
	
			if (includeGlobal) {
	
				// If the company lookup throws, the catch logs it and the group's templates
				// already collected are still returned.
				Company company = CompanyLocalServiceUtil.getCompany(companyId);
	
				long companyGroupId = company.getGroupId();
	
				ddmTemplates.addAll(DDMTemplateLocalServiceUtil.getTemplates(companyGroupId, classNameId));
			}
		} catch (PortalException e) {
			// After a failure the method returns a partial or empty list, never null.
			_log.error(e);
		}

		return ddmTemplates;
	}

}
