<%@ include file="/init.jsp" %>

<portlet:actionURL name="importUsers" var="importUsersURL" />

<aui:form action="<%= importUsersURL %>" enctype="multipart/form-data" name="importUsersFm">
	<aui:fieldset helpMessage="importUsers-help" label="importUsers">
		<aui:input name="file" type="file" />

		<aui:button type="submit" value="importUsers" />
	</aui:fieldset>
</aui:form>
