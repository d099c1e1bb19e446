/* Stand-in for the Liferay portal: the portal's DLValidatorUtil cannot initialise on Java 17 (petra ReflectionUtil); this one fixes names alone. */
package com.liferay.document.library.kernel.util;

public class DLValidatorUtil {

	public static String fixName(String name) {
		if ((name == null) || name.isEmpty()) {
			return "_";
		}

		return name.replaceAll("[\\\\/:*?\"<>|\\[\\]]", "_").replaceAll("[ .]$", "_");
	}

}
