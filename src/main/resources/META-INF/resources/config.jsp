<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String[][][] cmds = {

	// cmd=update: preferencias del portlet (las leen las importaciones de contenidos y eventos; importPath, la configuracion de cada copia)

	{
		{"update"},
		{"importPath"}, {"importSiteDateFormat", "yyyy-MM-dd HH:mm:ss"}, {"importContentsDateFormat", "yyyy-MM-dd HH:mm:ss"}, {"importContentsFieldImage", "Imagen"}, {"importContentsVirtualHost"},
		{"importContentsGenerateVocabularies", "false", "true"}, {"importContentsGenerateVocabulariesScope", "Current", "Global"}, {"importContentsGeolocationFormat", "latlng", "utm"}, {"importContentsGeolocationUTMZone"}, {"importEventsDateFormat", "yyyy-MM-dd HH:mm:ss"}
	},

	// cmd=site: preferencias de la importacion (del portlet si scopePreferences, si no del portal)

	{
		{"site"},
		{"importPath"}, {"logsPath"}, {"dateFormat", "MMddyyHHmmss"}, {"usersPassword"}, {"usersSendMail", "false", "true"}, {"contactDateFormat"},
		{"enabledImportDataSite", "false", "true"}, {"enabledImportLayoutSetCSS", "true", "false"}, {"enabledImportLayoutSetJS", "true", "false"}, {"enabledLocalizedExpandos", "false", "true"},
		{"defaultPublicThemeId"}, {"defaultPublicColorSchemeId"}, {"defaultPrivateThemeId"}, {"defaultPrivateColorSchemeId"}, {"defaultPublicLayoutTemplateId"}, {"defaultPrivateLayoutTemplateId"},
		{"noUpdateLayoutsByLayoutStyles"}, {"layoutsAssignIconToSettings"}, {"updatelayouts", "false", "true"}, {"layoutMovePortletsToColumn"},
		{"manageStructuresTemplatesInParent", "false", "true"}, {"assignStructureIdFromName", "false", "true"}, {"missingFolderId"}, {"updatePermissions", "false", "true"},
		{"updateStructures", "false", "true"}, {"updateTemplates", "false", "true"}, {"updateTemplatesLanguage"}, {"updateAssets", "false", "true"}, {"journalImagesFolderId"},
		{"liferayVersion", LiferayVersions.LIFERAY_61, LiferayVersions.LIFERAY_60}, {"journalArticleDLFolderFields"}, {"journalArticleMappingDescription", "true", "false"},
		{"blogsStructureId"}, {"blogsPrefixFriendlyURL"}, {"blogsFieldContent"},
		{"sampleImageURL"}, {"sampleParentlayoutPlid"}, {"sampleLayoutTemplateId"}, {"sampleGlobalStructures", "false", "true"}
	},
	{{"customFields"}, {"layoutCustomFields"}},
	{{"updateMenus"}, {"layoutSetPublicMenus"}}
};

// Grupos indexados de cmd=site: lista de indices y campos (campo + indice)

String[][] groups = {
	{"layoutDetailsIndexes", "layoutDetailsFriendlyURL", "layoutDetailsStructureIdBackup", "layoutDetailsStructureId", "layoutDetailsLayoutTemplateId", "layoutDetailsChildren"},
	{"layoutTemplatesMapConfigIndexes", "layoutTemplateMapOld", "layoutTemplateMapNew", "layoutTemplateMapOldColumnMaster", "layoutTemplateMapNewColumnMaster"},
	{"themeSettingsConfigIndexes", "themeSettingKey", "themeSettingValue"},
	{"siteNavigationMenuConfigIndexes", "siteNavigationMenuName", "siteNavigationMenuAuto", "siteNavigationMenuLayouts"},
	{"layoutAddPortletsConfigIndexes", "layoutAddPortletLayoutTemplate", "layoutAddPortletColumn", "layoutAddPortletId", "layoutAddPortletInstance", "layoutAddPortletPreferences"},
	{"visorJournalContentDeleteByArticleIdsConfigIndexes", "journalContentArticleIdsOldId", "journalContentArticleIdsNewId"},
	{"assetPublisherConfigIndexes", "assetPublisherTemplateIdBackup", "assetPublisherTemplateId", "assetPublisherDisplayStyle", "assetPublisherCols", "assetPublisherDelta", "assetPublisherCustomTemplate", "assetPublisherPager", "assetPublisherHome", "assetPublisherMetaData"}
};

String[] booleans = {"layoutDetailsChildren", "siteNavigationMenuAuto", "layoutAddPortletInstance"};

for (String[][] cmd : cmds) {
	PortletPreferences preferences = cmd[0][0].equals("update") ? portletPreferences : importPreferences;
%>

	<aui:form action="<%= configurationActionURL %>" method="post" name='<%= cmd[0][0] + "Fm" %>'>
		<aui:input name="cmd" type="hidden" value="<%= cmd[0][0] %>" />
		<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

		<aui:fieldset helpMessage='<%= "config-" + cmd[0][0] + "-help" %>' label='<%= "config-" + cmd[0][0] %>'>
			<c:if test='<%= cmd[0][0].equals("site") %>'>
				<aui:select name="scopePreferences" value='<%= portletPreferences.getValue("scopePreferences", "false") %>'>
					<aui:option label="false" value="false" />
					<aui:option label="true" value="true" />
				</aui:select>
			</c:if>

			<%
			for (int i = 1; i < cmd.length; i++) {
				String key = cmd[i][0];
				String value = preferences.getValue(key, (cmd[i].length > 1) ? cmd[i][1] : "");
			%>

				<c:choose>
					<c:when test="<%= cmd[i].length > 2 %>">
						<aui:select id='<%= cmd[0][0] + key %>' label="<%= key %>" name='<%= "preferences--" + key + "--" %>' value="<%= value %>">

							<%
							for (int j = 1; j < cmd[i].length; j++) {
							%>

								<aui:option label="<%= cmd[i][j] %>" value="<%= cmd[i][j] %>" />

							<%
							}
							%>

						</aui:select>
					</c:when>
					<c:otherwise>
						<aui:input id='<%= cmd[0][0] + key %>' label="<%= key %>" name='<%= "preferences--" + key + "--" %>' type='<%= (cmd.length == 2) ? "textarea" : "text" %>' value="<%= value %>" />
					</c:otherwise>
				</c:choose>

			<%
			}

			if (cmd[0][0].equals("site")) {
				for (String[] group : groups) {
					String[] indexes = StringUtil.split(importPreferences.getValue(group[0], ""));

					int next = 0;

					for (String index : indexes) {
						next = Math.max(next, GetterUtil.getInteger(index) + 1);
					}
			%>

					<aui:input helpMessage="indexes-help" name="<%= group[0] %>" value="<%= StringUtil.merge(indexes) %>" />

					<table class="table">
						<tr>
							<th>#</th>

							<%
							for (int i = 1; i < group.length; i++) {
							%>

								<th><liferay-ui:message key="<%= group[i] %>" /></th>

							<%
							}
							%>

						</tr>

						<%
						for (String index : ArrayUtil.append(indexes, String.valueOf(next))) {
						%>

							<tr>
								<td><%= HtmlUtil.escape(index) %></td>

								<%
								for (int i = 1; i < group.length; i++) {
									String name = group[i].equals("layoutAddPortletInstance") ? "preferences--" + group[i] + index + "--" : group[i] + index;
									String value = importPreferences.getValue(group[i] + index, "");
								%>

									<td>
										<c:choose>
											<c:when test="<%= ArrayUtil.contains(booleans, group[i]) %>">
												<aui:select label="" name="<%= name %>" value="<%= value %>">
													<aui:option label="false" value="false" />
													<aui:option label="true" value="true" />
												</aui:select>
											</c:when>
											<c:otherwise>
												<aui:input label="" name="<%= name %>" type='<%= group[i].equals("layoutAddPortletPreferences") ? "textarea" : "text" %>' value="<%= value %>" />
											</c:otherwise>
										</c:choose>
									</td>

								<%
								}
								%>

							</tr>

						<%
						}
						%>

					</table>

			<%
				}
			}
			%>

			<aui:button type="submit" value='<%= "config-" + cmd[0][0] %>' />
		</aui:fieldset>
	</aui:form>

<%
}
%>
