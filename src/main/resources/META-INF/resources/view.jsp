<%@ include file="/init.jsp" %>

<%
String[] tabs = {"site", "contents", "pages", "categories", "events", "users", "records", "tools"};

String navigation = ParamUtil.getString(request, "navigation", tabs[0]);

if (!ArrayUtil.contains(tabs, navigation)) {
	navigation = tabs[0];
}

PortletURL tabsURL = renderResponse.createRenderURL();
%>

<liferay-ui:tabs
	names="<%= StringUtil.merge(tabs) %>"
	param="navigation"
	portletURL="<%= tabsURL %>"
	value="<%= navigation %>"
/>

<liferay-util:include page='<%= "/tabs/" + navigation + "/view.jsp" %>' servletContext="<%= application %>" />
