<%@ include file="/init.jsp" %>

<%
String[][] tools = {
	{"updateAssetCategoryNames", "vocabularyId", "update"},
	{"deleteJournalContentsByArticleIds", "friendlyURL", "update"},
	{"configureLayoutsDetails", "friendlyURL", "update"},
	{"checkBrokenImageGalleryLinks", "articleId", "update"},
	{"assignUsers", "articleId", "ddmStructureKey", "permissions", "searchUsersInOtherImportsGroups", "update"},
	{"renameFoldersOffersAndGetaways", "folderId", "update"},
	{"assignExpandoLayoutImage", "json"},
	{"relatedAssetEntries", "relatedAssetEntriesText"},
	{"checksDocumentsLinks", "search", "articleId", "update"}
};

String[] checkboxes = {"permissions", "searchUsersInOtherImportsGroups", "update"};

for (String[] tool : tools) {
%>

	<portlet:actionURL name="<%= tool[0] %>" var="toolURL" />

	<aui:form action="<%= toolURL %>" name='<%= tool[0] + "Fm" %>'>
		<aui:fieldset helpMessage='<%= tool[0] + "-help" %>' label="<%= tool[0] %>">

			<%
			for (int i = 1; i < tool.length; i++) {
			%>

				<c:choose>
					<c:when test="<%= ArrayUtil.contains(checkboxes, tool[i]) %>">
						<label><input name="<portlet:namespace /><%= tool[i] %>" type="checkbox" value="true" /> <liferay-ui:message key="<%= tool[i] %>" /></label>
					</c:when>
					<c:otherwise>
						<aui:input id="<%= tool[0] + tool[i] %>" name="<%= tool[i] %>" type='<%= (i == 1) && (tool.length == 2) ? "textarea" : "text" %>' />
					</c:otherwise>
				</c:choose>

			<%
			}
			%>

			<aui:button type="submit" value="<%= tool[0] %>" />
		</aui:fieldset>
	</aui:form>

<%
}
%>
