/* Stand-in for the Liferay portal: the portal's FriendlyURLNormalizerUtil cannot initialise on Java 17 (petra ReflectionUtil). */
package com.liferay.portal.kernel.util;

import java.text.Normalizer;

public class FriendlyURLNormalizerUtil {

	public static String normalize(String friendlyURL) {
		String ascii = Normalizer.normalize(friendlyURL.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");

		return ascii.replaceAll("[^a-z0-9_\\-]", "-").replaceAll("-+", "-");
	}

}
