<%@ include file="/init.jsp" %>

<portlet:actionURL name="importEvents" var="importEventsURL" />

<aui:form action="<%= importEventsURL %>" enctype="multipart/form-data" name="importEventsFm">
	<aui:fieldset helpMessage="importEvents-help" label="importEvents">
		<aui:input name="file" type="file" />

		<aui:select label="calendar" name="calendarId">

			<%
			for (Calendar calendar : CalendarUtil.getCalendarsByGroupId(scopeGroupId)) {
			%>

				<aui:option label="<%= HtmlUtil.escape(calendar.getName(locale)) %>" localizeLabel="<%= false %>" value="<%= calendar.getCalendarId() %>" />

			<%
			}
			%>

		</aui:select>

		<%
		for (String field : new String[] {"assetCategoryIds", "assetTagNames", "searchInVocabularyIds", "searchInCategoryIds", "dlFolderIds"}) {
		%>

			<aui:input name="<%= field %>" />

		<%
		}
		%>

		<label><input name="<portlet:namespace />deletePreviousContent" type="checkbox" value="true" /> <liferay-ui:message key="deletePreviousContent" /></label>

		<aui:button type="submit" value="importEvents" />
	</aui:fieldset>
</aui:form>
