<%@ include file="/init.jsp" %>

<portlet:actionURL name="importCategories" var="importCategoriesURL" />

<aui:form action="<%= importCategoriesURL %>" enctype="multipart/form-data" name="importCategoriesFm">
	<aui:fieldset helpMessage="importCategories-help" label="importCategories">
		<aui:input name="file" type="file" />

		<aui:select label="vocabulary" name="vocabularyId">

			<%
			for (AssetVocabulary assetVocabulary : AssetVocabularyLocalServiceUtil.getGroupVocabularies(new long[] {scopeGroupId, companyGroupId})) {
			%>

				<aui:option label="<%= HtmlUtil.escape(assetVocabulary.getTitle(locale)) %>" localizeLabel="<%= false %>" value="<%= assetVocabulary.getVocabularyId() %>" />

			<%
			}
			%>

		</aui:select>

		<aui:button type="submit" value="importCategories" />
	</aui:fieldset>
</aui:form>
