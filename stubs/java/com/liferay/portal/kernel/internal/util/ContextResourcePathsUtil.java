/* Stand-in for the Liferay portal: its internal ContextResourcePathsUtil, which the API jar lacks. No bundle resources are visited, so MVCPortlet lists the JSPs through PortletContext.getResourcePaths. */
package com.liferay.portal.kernel.internal.util;

import java.net.URL;

import java.util.Enumeration;
import java.util.function.Function;

import javax.portlet.PortletContext;

public class ContextResourcePathsUtil {

	public static <T> T visitResources(PortletContext portletContext, String path, String filePattern, Function<Enumeration<URL>, T> function) {
		return null;
	}

}
