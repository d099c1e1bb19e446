/*
 * Two string identifiers, one per Liferay release line, held as text.
 */
package as.asac.imports.web.constants;

public class LiferayVersions {
	public static final String LIFERAY_60 = "liferay60";
	public static final String LIFERAY_61 = "liferay61";
}
