<%@ page contentType="text/html; charset=UTF-8" %>

<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/aui" prefix="aui" %>
<%@ taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %>
<%@ taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>
<%@ taglib uri="http://liferay.com/tld/util" prefix="liferay-util" %>

<%@ page import="as.asac.imports.web.constants.Agreements" %>
<%@ page import="as.asac.imports.web.constants.ImportsWebPortletKeys" %>
<%@ page import="as.asac.imports.web.constants.LiferayVersions" %>
<%@ page import="as.asac.imports.web.model.Backup" %>
<%@ page import="as.asac.imports.web.model.DDMStructureBackup" %>
<%@ page import="as.asac.imports.web.model.DDMTemplateBackup" %>
<%@ page import="as.asac.imports.web.util.CalendarUtil" %>
<%@ page import="as.asac.imports.web.util.CheckUtil" %>
<%@ page import="as.asac.imports.web.util.ImportsUtil" %>
<%@ page import="as.asac.imports.web.util.RegistryEntryUtil" %>

<%@ page import="com.liferay.asset.kernel.model.AssetVocabulary" %>
<%@ page import="com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil" %>
<%@ page import="com.liferay.calendar.model.Calendar" %>
<%@ page import="com.liferay.dynamic.data.mapping.model.DDMStructure" %>
<%@ page import="com.liferay.dynamic.data.mapping.model.DDMTemplate" %>
<%@ page import="com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil" %>
<%@ page import="com.liferay.journal.model.JournalArticle" %>
<%@ page import="com.liferay.portal.kernel.language.LanguageUtil" %>
<%@ page import="com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil" %>
<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="com.liferay.portal.kernel.util.ArrayUtil" %>
<%@ page import="com.liferay.portal.kernel.util.GetterUtil" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ParamUtil" %>
<%@ page import="com.liferay.portal.kernel.util.PortalUtil" %>
<%@ page import="com.liferay.portal.kernel.util.PortletKeys" %>
<%@ page import="com.liferay.portal.kernel.util.StringUtil" %>
<%@ page import="com.liferay.portal.kernel.util.URLCodec" %>
<%@ page import="com.liferay.portal.kernel.util.Validator" %>

<%@ page import="java.util.ArrayList" %>
<%@ page import="java.util.List" %>
<%@ page import="java.util.Locale" %>

<%@ page import="javax.portlet.PortletPreferences" %>
<%@ page import="javax.portlet.PortletURL" %>

<liferay-theme:defineObjects />

<portlet:defineObjects />

<%
long companyGroupId = themeDisplay.getCompanyGroupId();

// Preferencias de la importacion: las del portlet si scopePreferences, si no las del portal (compania)

PortletPreferences importPreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false")) ? portletPreferences : PortalPreferencesLocalServiceUtil.getPreferences(company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

String importPath = importPreferences.getValue("importPath", "");

long journalClassNameId = PortalUtil.getClassNameId(JournalArticle.class);
%>
