<%@ include file="/init.jsp" %>

<portlet:actionURL name="importLayouts" var="importLayoutsURL" />

<aui:form action="<%= importLayoutsURL %>" enctype="multipart/form-data" name="importLayoutsFm">
	<aui:fieldset helpMessage="importLayouts-help" label="importLayouts">
		<aui:input name="file" type="file" />

		<aui:select name="layoutSet">
			<aui:option label="publicLayouts" value="publicLayouts" />
			<aui:option label="privateLayouts" value="privateLayouts" />
		</aui:select>

		<aui:input name="folderIds" />

		<label><input name="<portlet:namespace />deleteAllPages" type="checkbox" value="true" /> <liferay-ui:message key="deleteAllPages" /></label>

		<aui:button type="submit" value="importLayouts" />
	</aui:fieldset>
</aui:form>
