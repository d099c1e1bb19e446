<%@ include file="/init.jsp" %>

<%
String backupFolderName = ParamUtil.getString(request, "backupFolderName");

String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;

PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

// Estructuras globales y del sitio de la copia de seguridad

List<DDMStructureBackup> ddmStructureBackups = new ArrayList<DDMStructureBackup>(CheckUtil.getStructures(scopeGroupId, companyGroupId, backupPath + ImportsWebPortletKeys.IMPORT_GLOBAL));

ddmStructureBackups.addAll(CheckUtil.getStructures(scopeGroupId, companyGroupId, backupPath + ImportsWebPortletKeys.IMPORT_CONTENTS));

List<String> structureIds = new ArrayList<String>();
List<String> templateIds = new ArrayList<String>();

for (DDMStructureBackup ddmStructureBackup : ddmStructureBackups) {
	if (ddmStructureBackup.getTemplates() == null) {
		ddmStructureBackup.setTemplates(new ArrayList<DDMTemplateBackup>());
	}

	structureIds.add(ddmStructureBackup.getStructureId());

	for (DDMTemplateBackup ddmTemplateBackup : ddmStructureBackup.getTemplates()) {
		templateIds.add(ddmTemplateBackup.getTemplateId());
	}
}
%>

<portlet:renderURL var="backURL" />

<portlet:actionURL name="saveConfigBackup" var="saveConfigBackupURL" />

<p>
	<a href="<%= backURL %>">&laquo; <liferay-ui:message key="back" /></a>
</p>

<h3><%= HtmlUtil.escape(backupFolderName) %></h3>

<%
for (String cmd : new String[] {"menus", "expandos"}) {
	String key = backupFolderName + (cmd.equals("menus") ? "[layoutSetPublicMenus]" : "[layoutCustomFields]");
%>

	<aui:form action="<%= saveConfigBackupURL %>" name='<%= cmd + "Fm" %>'>
		<aui:input name="cmd" type="hidden" value="<%= cmd %>" />
		<aui:input name="backupFolderName" type="hidden" value="<%= backupFolderName %>" />

		<aui:fieldset helpMessage='<%= "config-" + cmd + "-help" %>' label='<%= "config-" + cmd %>'>
			<label><input checked name="<portlet:namespace /><%= HtmlUtil.escapeAttribute(backupFolderName) %>[select]" type="radio" value="backup" /> <liferay-ui:message key="backup" /></label>
			<label><input name="<portlet:namespace /><%= HtmlUtil.escapeAttribute(backupFolderName) %>[select]" type="radio" value="custom" /> <liferay-ui:message key="custom" /></label>

			<aui:input id='<%= cmd + "Custom" %>' label="custom" name="<%= key %>" type="textarea" value='<%= portletPreferences.getValue(key, "") %>' />

			<aui:button type="submit" value="save" />
		</aui:fieldset>
	</aui:form>

<%
}
%>

<aui:form action="<%= saveConfigBackupURL %>" name="structuresFm">
	<aui:input name="cmd" type="hidden" value="structures" />
	<aui:input name="backupFolderName" type="hidden" value="<%= backupFolderName %>" />
	<aui:input name="structureIds" type="hidden" value="<%= StringUtil.merge(structureIds) %>" />
	<aui:input name="templateIds" type="hidden" value="<%= StringUtil.merge(templateIds) %>" />

	<%
	for (DDMStructureBackup ddmStructureBackup : ddmStructureBackups) {
		String key = ddmStructureBackup.getStructureId();

		String[] titles = StringUtil.split(portalPreferences.getValue(key + "[title]", ""));
	%>

		<aui:fieldset helpMessage="config-structures-help" label='<%= HtmlUtil.escape(ddmStructureBackup.getName() + " (" + key + ")") %>' localizeLabel="<%= false %>">

			<%
			for (String field : new String[] {"image", "title", "description"}) {
				String value = portalPreferences.getValue(key + "[" + field + "]", "");
			%>

				<aui:select id="<%= key + field %>" label="<%= field %>" multiple='<%= field.equals("title") %>' name='<%= key + "[" + field + "]" %>'>
					<aui:option label="" value="" />

					<%
					for (String fieldName : ddmStructureBackup.getFields()) {
					%>

						<aui:option label="<%= fieldName %>" localizeLabel="<%= false %>" selected='<%= field.equals("title") ? ArrayUtil.contains(titles, fieldName) : fieldName.equals(value) %>' value="<%= fieldName %>" />

					<%
					}
					%>

				</aui:select>

			<%
			}
			%>

			<aui:select id='<%= key + "templateId" %>' label="template" name='<%= key + "[templateId]" %>' value='<%= portalPreferences.getValue(key + "[templateId]", "") %>'>
				<aui:option label="" value="" />

				<%
				for (DDMTemplateBackup ddmTemplateBackup : ddmStructureBackup.getTemplates()) {
				%>

					<aui:option label="<%= HtmlUtil.escape(ddmTemplateBackup.getName()) %>" localizeLabel="<%= false %>" value="<%= ddmTemplateBackup.getTemplateId() %>" />

				<%
				}
				%>

			</aui:select>

			<aui:input helpMessage="categories-help" id='<%= key + "categories" %>' label="categories" name='<%= key + "[categories]" %>' type="textarea" value='<%= portalPreferences.getValue(key + "[categories]", "") %>' />

			<%
			for (DDMTemplateBackup ddmTemplateBackup : ddmStructureBackup.getTemplates()) {
				String scriptKey = ddmTemplateBackup.getTemplateId() + "[script]";
			%>

				<aui:input helpMessage="script-help" id='<%= ddmTemplateBackup.getTemplateId() + "script" %>' label='<%= HtmlUtil.escape(ddmTemplateBackup.getName() + (Validator.isNotNull(ddmTemplateBackup.getScopeName()) ? " -> " + ddmTemplateBackup.getScopeName() : "")) %>' localizeLabel="<%= false %>" name="<%= scriptKey %>" type="textarea" value='<%= portalPreferences.getValue(scriptKey, "") %>' />

			<%
			}
			%>

		</aui:fieldset>

	<%
	}
	%>

	<aui:button type="submit" value="save" />
</aui:form>
