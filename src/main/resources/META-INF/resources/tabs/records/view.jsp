<%@ include file="/init.jsp" %>

<%
String text = ParamUtil.getString(request, "text");
String className = ParamUtil.getString(request, "className");

String[] classNames = {"com.liferay.portal.kernel.model.Layout", "com.liferay.document.library.kernel.model.DLFolder", "com.liferay.document.library.kernel.model.DLFileEntry", "com.liferay.asset.kernel.model.AssetVocabulary", "com.liferay.asset.kernel.model.AssetCategory", "com.liferay.asset.kernel.model.AssetTag", "com.liferay.dynamic.data.mapping.model.DDMStructure", "com.liferay.dynamic.data.mapping.model.DDMTemplate", "com.liferay.journal.model.JournalArticle", "com.liferay.calendar.model.CalendarBooking", "com.liferay.blogs.model.BlogsEntry", "com.liferay.portal.kernel.model.User", "com.liferay.portal.kernel.model.Role", "com.liferay.portal.kernel.model.Organization"};

PortletURL searchURL = renderResponse.createRenderURL();

searchURL.setParameter("navigation", "records");

String[][] deletes = {
	{"search", "text", "className"},
	{"deleteRecordsSearch", "text", "className", "update"},
	{"deleteRecordsClassNameAndAssetsGroupId", "className", "update"},
	{"deleteDuplicateRecordsClassNameAndAssetsGroupId", "className", "update"},
	{"deleteRecordsGroupId", "update"}
};

for (String[] delete : deletes) {
%>

	<portlet:actionURL name="<%= delete[0] %>" var="deleteURL" />

	<aui:form action='<%= delete[0].equals("search") ? searchURL.toString() : deleteURL %>' name='<%= delete[0] + "Fm" %>'>
		<aui:fieldset helpMessage='<%= delete[0] + "-help" %>' label="<%= delete[0] %>">

			<%
			for (int i = 1; i < delete.length; i++) {
			%>

				<c:choose>
					<c:when test='<%= delete[i].equals("update") %>'>
						<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> <liferay-ui:message key="update" /></label>
					</c:when>
					<c:when test='<%= delete[0].equals("deleteRecordsSearch") %>'>
						<aui:input id="<%= delete[0] + delete[i] %>" name="<%= delete[i] %>" type="hidden" value='<%= delete[i].equals("text") ? text : className %>' />
					</c:when>
					<c:when test='<%= delete[i].equals("text") %>'>
						<aui:input name="text" value="<%= text %>" />
					</c:when>
					<c:otherwise>
						<aui:select id="<%= delete[0] + delete[i] %>" label="className" name="className">
							<aui:option label="" value="" />

							<%
							for (String curClassName : classNames) {
							%>

								<aui:option label="<%= curClassName %>" localizeLabel="<%= false %>" selected="<%= curClassName.equals(className) %>" value="<%= curClassName %>" />

							<%
							}
							%>

						</aui:select>
					</c:otherwise>
				</c:choose>

			<%
			}
			%>

			<aui:button type="submit" value="<%= delete[0] %>" />
		</aui:fieldset>
	</aui:form>

<%
}

searchURL.setParameter("text", text);
searchURL.setParameter("className", className);
%>

<liferay-ui:search-container
	iteratorURL="<%= searchURL %>"
	total="<%= RegistryEntryUtil.searchCount(scopeGroupId, text, className) %>"
>
	<liferay-ui:search-container-results
		results="<%= RegistryEntryUtil.search(scopeGroupId, text, className, searchContainer.getStart(), searchContainer.getEnd()) %>"
	/>

	<liferay-ui:search-container-row
		className="as.asac.imports.model.RegistryEntry"
		modelVar="registryEntry"
	>
		<liferay-ui:search-container-column-text name="registryEntryOldId" value="<%= HtmlUtil.escape(registryEntry.getRegistryEntryOldId()) %>" />
		<liferay-ui:search-container-column-text name="registryEntryNewId" value="<%= HtmlUtil.escape(registryEntry.getRegistryEntryNewId()) %>" />
		<liferay-ui:search-container-column-text name="registryEntryClassPK" value="<%= String.valueOf(registryEntry.getRegistryEntryClassPK()) %>" />
		<liferay-ui:search-container-column-text name="registryEntryClassName" value="<%= HtmlUtil.escape(registryEntry.getRegistryEntryClassName()) %>" />
		<liferay-ui:search-container-column-text name="registryEntryTypeSettings" value="<%= HtmlUtil.escape(registryEntry.getRegistryEntryTypeSettings()) %>" />

		<portlet:actionURL name="deleteRegistryEntry" var="deleteRegistryEntryURL">
			<portlet:param name="registryEntryId" value="<%= String.valueOf(registryEntry.getRegistryEntryId()) %>" />
			<portlet:param name="text" value="<%= text %>" />
			<portlet:param name="className" value="<%= className %>" />
		</portlet:actionURL>

		<liferay-ui:search-container-column-text>
			<liferay-ui:icon-delete message="deleteRegistryEntry" url="<%= deleteRegistryEntryURL %>" />
		</liferay-ui:search-container-column-text>
	</liferay-ui:search-container-row>

	<liferay-ui:search-iterator />
</liferay-ui:search-container>
