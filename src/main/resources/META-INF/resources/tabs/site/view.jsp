<%@ include file="/init.jsp" %>

<%
List<Backup> backups = ImportsUtil.getBackups(importPath, importPreferences.getValue("logsPath", ""));

String[] flags = {
	"loadAll", "loadBuildExpandos", "loadGlobal", "loadPages", "loadDocuments", "loadContents", "loadVocabularies", "loadCategories", "loadTags", "loadStructures", "loadTemplates", "loadArticles", "loadCalEvents", "loadBlogs", "loadAssetLinks", "loadExpandos", "loadPreferences", "loadUsers", "loadPortletsData",
	"deleteAllSite", "deleteExpandos", "deletePages", "deleteDocuments", "deleteContents", "deleteContentsGlobal", "deletePreferences", "deleteUsers", "deleteDataExpandos", "deletePortletsData", "deleteAssetLinks",
	"testLayouts", "testDocuments", "testJournal", "testCalendar", "testStructure", "testBlog"
};

String[] testFields = {"testLayoutFriendlyURL", "testLayoutPlid", "testLayoutLayoutId", "testLayoutParentLayoutId", "testMaxDocuments", "testJournalURLTitle", "testJournalArticleId", "testJournalResourcePrimKey", "testJournalStructureId", "testNoJournalStructureId", "testEventId", "testCalendarBookingId", "testStructureId", "testBlogEntryId"};
%>

<portlet:resourceURL escapeXml="false" id="progress" var="progressURL" />

<p>
	<liferay-ui:message key="progress" />: <span id="<portlet:namespace />progress">0</span> %
</p>

<script>
	var <portlet:namespace />poll = setInterval(
		function() {
			var progress = document.getElementById('<portlet:namespace />progress');

			if (!progress) {
				clearInterval(<portlet:namespace />poll);

				return;
			}

			fetch('<%= progressURL %>').then(
				function(response) {
					return response.text();
				}
			).then(
				function(text) {
					progress.innerHTML = text;
				}
			);
		},
		3000
	);
</script>

<portlet:actionURL name="stopImportSite" var="stopImportSiteURL" />

<aui:form action="<%= stopImportSiteURL %>" name="stopImportSiteFm">
	<aui:button type="submit" value="stopImportSite" />
</aui:form>

<table class="table">
	<tr>
		<th><liferay-ui:message key="backup" /></th>
		<th><liferay-ui:message key="log" /></th>
		<th><liferay-ui:message key="configuration" /></th>
	</tr>

	<%
	for (Backup backup : backups) {
	%>

		<portlet:resourceURL id="downloadFile" var="downloadFileURL">
			<portlet:param name="logName" value="<%= GetterUtil.getString(backup.getLogName()) %>" />
		</portlet:resourceURL>

		<portlet:renderURL var="configBackupURL">
			<portlet:param name="mvcPath" value="/tabs/site/config.jsp" />
			<portlet:param name="backupFolderName" value="<%= backup.getName() %>" />
		</portlet:renderURL>

		<tr>
			<td><%= HtmlUtil.escape(backup.getName()) %></td>
			<td>
				<c:if test="<%= Validator.isNotNull(backup.getLogName()) %>">
					<a href="<%= downloadFileURL %>"><%= HtmlUtil.escape(backup.getLogName()) %></a>
				</c:if>
			</td>
			<td>
				<a href="<%= configBackupURL %>"><liferay-ui:message key='<%= GetterUtil.getBoolean(portletPreferences.getValue(backup.getName(), "false")) ? "configured" : "configure" %>' /></a>
			</td>
		</tr>

	<%
	}
	%>

</table>

<%
for (String action : new String[] {"importSite", "importSites", "importStructuresBackups", "generateDefaultContents"}) {
%>

	<portlet:actionURL name="<%= action %>" var="importURL" />

	<aui:form action="<%= importURL %>" name='<%= action + "Fm" %>'>
		<aui:fieldset label="<%= action %>">
			<c:choose>
				<c:when test='<%= action.equals("importSites") || action.equals("importStructuresBackups") %>'>
					<aui:input helpMessage="entryIds-help" id='<%= action + "entryIds" %>' name="entryIds" />
				</c:when>
				<c:otherwise>
					<aui:select id='<%= action + "backupFolderName" %>' label="backup" name="backupFolderName">

						<%
						for (Backup backup : backups) {
						%>

							<aui:option label="<%= backup.getName() %>" localizeLabel="<%= false %>" value="<%= URLCodec.encodeURL(backup.getName()) %>" />

						<%
						}
						%>

					</aui:select>
				</c:otherwise>
			</c:choose>

			<c:if test='<%= action.equals("importSite") %>'>
				<aui:input name="redirect" type="hidden" value="<%= URLCodec.encodeURL(themeDisplay.getURLCurrent()) %>" />
			</c:if>

			<c:if test='<%= !action.equals("generateDefaultContents") %>'>
				<details>
					<summary><liferay-ui:message key="options" /></summary>

					<%
					for (String flag : flags) {
					%>

						<label class="imports-flag"><input name="<portlet:namespace /><%= flag %>" type="checkbox" value="true" /> <liferay-ui:message key="<%= flag %>" /></label>

					<%
					}

					for (String testField : testFields) {
					%>

						<aui:input id="<%= action + testField %>" name="<%= testField %>" />

					<%
					}
					%>

				</details>
			</c:if>

			<aui:button type="submit" value="<%= action %>" />
		</aui:fieldset>
	</aui:form>

<%
}
%>

<portlet:resourceURL id="downloadPortalPreferences" var="downloadPortalPreferencesURL" />
<portlet:resourceURL id="downloadScopePreferences" var="downloadScopePreferencesURL" />
<portlet:actionURL name="importPreferences" var="importPreferencesURL" />

<aui:form action="<%= importPreferencesURL %>" enctype="multipart/form-data" name="importPreferencesFm">
	<aui:fieldset label="preferences">
		<p>
			<a href="<%= downloadPortalPreferencesURL %>"><liferay-ui:message key="downloadPortalPreferences" /></a> |
			<a href="<%= downloadScopePreferencesURL %>"><liferay-ui:message key="downloadScopePreferences" /></a>
		</p>

		<aui:input name="jsonFile" type="file" />

		<label><input name="<portlet:namespace />scope" type="checkbox" value="true" /> <liferay-ui:message key="scope" /></label>

		<aui:button type="submit" value="importPreferences" />
	</aui:fieldset>
</aui:form>
