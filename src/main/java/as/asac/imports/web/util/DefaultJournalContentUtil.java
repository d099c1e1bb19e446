/*
 * Generates Journal article content XML for a DDM structure in a single locale. getContent writes
 * a root element whose available and default locale are both that locale. addDynamicElements then
 * walks the structure's fields recursively and emits, for each field, a dynamic-element with a
 * journal type name and a dynamic-content value from getValue. With a map of field values, fields
 * take their value from it or fall back to their predefined value. With a null map, getValue picks
 * a sample per type, using the image URL and layout given to the constructor for image, document
 * and page-link fields.
 */
package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMFormFieldOptions;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Contenido (XML de Liferay 7.3) de un articulo a partir de su estructura:
 * con los valores dados para cada campo o con un valor de ejemplo segun el
 * tipo de campo.
 */
public class DefaultJournalContentUtil {

	private static final Log _log = LogFactoryUtil.getLog(DefaultJournalContentUtil.class);

	/**
	 * Valores de ejemplo por tipo de campo DDM
	 */
	public static Map<String, String> _journalSamplesToDDMTypes = new HashMap<String, String>();

	public DefaultJournalContentUtil(String imageURL, Layout layout) {
		_imageURL = imageURL;
		_layout = layout;
	}

	/**
	 * Contenido en el idioma por defecto del sitio
	 *
	 * @param ddmStructure
	 * @param fields valores por nombre de campo; null para valores de ejemplo
	 * @return
	 * @throws Exception
	 */
	public String getContent(DDMStructure ddmStructure, Map<String, String> fields) throws Exception {
		// Uses the site default locale for the single language of the content.
		return getContent(ddmStructure, fields, LocaleUtil.getSiteDefault());
	}

	/**
	 * Contenido en el idioma indicado
	 *
	 * @param ddmStructure
	 * @param fields valores por nombre de campo; null para valores de ejemplo
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public String getContent(DDMStructure ddmStructure, Map<String, String> fields, Locale locale) throws Exception {

		String languageId = LocaleUtil.toLanguageId(locale);

		Document document = SAXReaderUtil.createDocument();

		Element rootElement = document.addElement("root");

		// Both attributes hold only the requested language, so the output has one translation.
		rootElement.addAttribute("available-locales", languageId);
		rootElement.addAttribute("default-locale", languageId);

		DDMForm ddmForm = ddmStructure.getDDMForm();

		addDynamicElements(rootElement, ddmForm.getDDMFormFields(), fields, locale);

		String content = document.asXML();

		_log.trace("content: " + content);

		return content;
	}

	/**
	 * The same fields map is passed to every nesting level, so values are matched by name alone: a
	 * nested field with the same name as another field receives the same value.
	 */
	private void addDynamicElements(Element element, List<DDMFormField> ddmFormFields, Map<String, String> fields, Locale locale) {

		for (DDMFormField ddmFormField : ddmFormFields) {

			String type = ddmFormField.getType();

			Element dynamicElement = element.addElement("dynamic-element");

			dynamicElement.addAttribute("name", ddmFormField.getName());
			// DDM types missing from the map are written unchanged. For example, "select" becomes
			// "list", while "radio" stays "radio".
			dynamicElement.addAttribute("type", _ddmTypesToJournalTypes.containsKey(type) ? _ddmTypesToJournalTypes.get(type) : type);
			// A null index type is written as an empty attribute, because GetterUtil.getString
			// turns null into "".
			dynamicElement.addAttribute("index-type", GetterUtil.getString(ddmFormField.getIndexType()));
			dynamicElement.addAttribute("instance-id", ToolsUtil.getStringRandom(8));

			Element dynamicContent = dynamicElement.addElement("dynamic-content");

			dynamicContent.addAttribute("language-id", LocaleUtil.toLanguageId(locale));
			// The value is wrapped as CDATA unconditionally, so HTML such as the ddm-text-html
			// sample is stored without escaping.
			dynamicContent.addCDATA(getValue(ddmFormField, fields, locale));

			// Campos anidados

			addDynamicElements(dynamicElement, ddmFormField.getNestedDDMFormFields(), fields, locale);
		}
	}

	private String getValue(DDMFormField ddmFormField, Map<String, String> fields, Locale locale) {

		String name = ddmFormField.getName();
		String type = ddmFormField.getType();

		// Valores dados: los campos sin valor toman el valor predefinido

		if (fields != null) {
			// This uses containsKey rather than a null check: a name mapped to null yields "" and
			// does not fall back to the predefined value.
			if (fields.containsKey(name)) {
				return GetterUtil.getString(fields.get(name));
			}

			return GetterUtil.getString(ddmFormField.getPredefinedValue().getString(locale));
		}

		// Valores de ejemplo

		switch (type) {

			case "select":
			case "radio":

				DDMFormFieldOptions ddmFormFieldOptions = ddmFormField.getDDMFormFieldOptions();
				Set<String> optionsValues = ddmFormFieldOptions.getOptionsValues();

				// Lists get the first value the option set's iterator returns, or "" when the
				// field has no options.
				return optionsValues.isEmpty() ? "" : optionsValues.iterator().next();

			case "ddm-image":
			case "ddm-documentlibrary":

				// A null image URL yields "".
				return GetterUtil.getString(_imageURL);

			case "ddm-link-to-page":

				if (Validator.isNull(_layout)) {
					return "";
				}

				// The format is layoutId@scope@groupId. For example, layoutId 5 on a public page
				// of group 20 gives "5@public@20", and on a private page "5@private-group@20".
				return _layout.getLayoutId() + "@" + (_layout.isPrivateLayout() ? "private-group" : "public") + "@" + _layout.getGroupId();

			default:

				// Types with no sample, including unknown ones, produce "".
				return GetterUtil.getString(_journalSamplesToDDMTypes.get(type));
		}
	}

	private static final Map<String, String> _ddmTypesToJournalTypes = new HashMap<String, String>();

	static {
		String text = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. "
				+ "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. "
				+ "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.";

		_journalSamplesToDDMTypes.put("text", "Lorem ipsum dolor sit amet");
		_journalSamplesToDDMTypes.put("textarea", text);
		_journalSamplesToDDMTypes.put("ddm-text-html", "<p>" + text + "</p>");
		// This is evaluated once, when the class is initialized, so each call uses the date the
		// class was loaded, in yyyy-MM-dd form, not the date of the call.
		_journalSamplesToDDMTypes.put("ddm-date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		_journalSamplesToDDMTypes.put("ddm-number", "1");
		_journalSamplesToDDMTypes.put("ddm-integer", "1");
		_journalSamplesToDDMTypes.put("ddm-decimal", "1");
		_journalSamplesToDDMTypes.put("checkbox", "true");
		_journalSamplesToDDMTypes.put("ddm-geolocation", "{\"latitude\":43.2630,\"longitude\":-2.9350}");
		_journalSamplesToDDMTypes.put("ddm-separator", "");

		// Maps DDM type names to the names written in the content XML's type attribute; no other
		// code reads it.
		_ddmTypesToJournalTypes.put("checkbox", "boolean");
		_ddmTypesToJournalTypes.put("ddm-documentlibrary", "document_library");
		_ddmTypesToJournalTypes.put("ddm-image", "image");
		_ddmTypesToJournalTypes.put("ddm-link-to-page", "link_to_layout");
		_ddmTypesToJournalTypes.put("ddm-separator", "selection_break");
		_ddmTypesToJournalTypes.put("ddm-text-html", "text_area");
		_ddmTypesToJournalTypes.put("select", "list");
		_ddmTypesToJournalTypes.put("text", "text");
		_ddmTypesToJournalTypes.put("textarea", "text_box");
	}

	private final String _imageURL;
	private final Layout _layout;

}
