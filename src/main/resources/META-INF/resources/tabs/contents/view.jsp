<%@ include file="/init.jsp" %>

<%
List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(new long[] {scopeGroupId, companyGroupId}, journalClassNameId);

for (String errorKey : SessionErrors.keySet(renderRequest)) {
%>

	<liferay-ui:error key="<%= errorKey %>" message="<%= errorKey %>" />

<%
}

for (String action : new String[] {"importContents", "importContentsMultiple"}) {
%>

	<portlet:actionURL name="<%= action %>" var="importContentsURL" />

	<aui:form action="<%= importContentsURL %>" enctype="multipart/form-data" name='<%= action + "Fm" %>'>
		<aui:fieldset helpMessage='<%= action + "-help" %>' label="<%= action %>">
			<c:if test='<%= action.equals("importContents") %>'>
				<p class="text-muted"><liferay-ui:message key="columns" />: <%= StringUtil.merge(Agreements.agreements, ", ") %></p>

				<aui:select label="template" name="templateId">

					<%
					for (DDMStructure ddmStructure : ddmStructures) {
						for (DDMTemplate ddmTemplate : ddmStructure.getTemplates()) {
					%>

							<aui:option label='<%= HtmlUtil.escape(ddmStructure.getName(locale) + " :: " + ddmTemplate.getName(locale)) %>' localizeLabel="<%= false %>" value="<%= ddmTemplate.getTemplateId() %>" />

					<%
						}
					}
					%>

				</aui:select>

				<aui:input name="assetCategoryIds" />

				<aui:input name="assetTagNames" />
			</c:if>

			<aui:input id='<%= action + "file" %>' name="file" type="file" />

			<%
			for (String field : new String[] {"searchInVocabularyIds", "searchInCategoryIds", "dlFolderIds"}) {
			%>

				<aui:input id="<%= action + field %>" name="<%= field %>" />

			<%
			}
			%>

			<label><input name="<portlet:namespace />deletePreviousContent" type="checkbox" value="true" /> <liferay-ui:message key="deletePreviousContent" /></label>

			<aui:select id='<%= action + "localeCode" %>' label="language" name="localeCode">

				<%
				for (Locale availableLocale : LanguageUtil.getAvailableLocales(scopeGroupId)) {
				%>

					<aui:option label="<%= availableLocale.getDisplayName(locale) %>" localizeLabel="<%= false %>" selected="<%= availableLocale.equals(locale) %>" value="<%= availableLocale.toString() %>" />

				<%
				}
				%>

			</aui:select>

			<aui:button type="submit" value="<%= action %>" />
		</aui:fieldset>
	</aui:form>

<%
}
%>

<portlet:actionURL name="importJournalContents" var="importJournalContentsURL" />

<aui:form action="<%= importJournalContentsURL %>" enctype="multipart/form-data" name="importJournalContentsFm">
	<aui:fieldset helpMessage="importJournalContents-help" label="importJournalContents">
		<aui:input id="importJournalContentsFile" name="file" type="file" />

		<aui:select label="structure" name="structureId">

			<%
			for (DDMStructure ddmStructure : ddmStructures) {
			%>

				<aui:option label="<%= HtmlUtil.escape(ddmStructure.getName(locale)) %>" localizeLabel="<%= false %>" value="<%= ddmStructure.getStructureId() %>" />

			<%
			}
			%>

		</aui:select>

		<aui:button type="submit" value="importJournalContents" />
	</aui:fieldset>
</aui:form>

<aui:fieldset helpMessage="exportJournalContents-help" label="exportJournalContents">
	<ul>

		<%
		for (DDMStructure ddmStructure : ddmStructures) {
		%>

			<portlet:resourceURL id="exportJournalContents" var="exportJournalContentsURL">
				<portlet:param name="structureId" value="<%= String.valueOf(ddmStructure.getStructureId()) %>" />
			</portlet:resourceURL>

			<li><a href="<%= exportJournalContentsURL %>"><%= HtmlUtil.escape(ddmStructure.getName(locale)) %></a></li>

		<%
		}
		%>

	</ul>
</aui:fieldset>
