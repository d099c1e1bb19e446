/*
 * Builds a Liferay DDMForm from a structure XSD. deserialize parses the XML, reads the default
 * locale and the comma-separated available locales from the root element, and passes the root to
 * getDDMFormFields. getDDMFormFields and getDDMFormField call each other recursively, so the
 * form's fields follow the XSD's nesting of dynamic-element elements. The exception is select and
 * radio elements, whose children become options rather than nested fields. Per-locale texts come
 * from meta-data elements, whose entry children are looked up by name through getEntryValue.
 */
package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMFormFieldOptions;
import com.liferay.dynamic.data.mapping.model.LocalizedValue;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * DDMForm a partir del XSD de una estructura (el que produce XMLUtil.convertXSD)
 */
public class DDMFormXSDDeserializerImpl {

	/**
	 * Convierte el XSD en un DDMForm
	 *
	 * @param xsd
	 * @return
	 * @throws PortalException
	 */
	public DDMForm deserialize(String xsd) throws PortalException {

		try {
			Document document = SAXReaderUtil.read(xsd);

			Element rootElement = document.getRootElement();

			Locale defaultLocale = LocaleUtil.fromLanguageId(rootElement.attributeValue("default-locale"));

			DDMForm ddmForm = new DDMForm();

			ddmForm.setAvailableLocales(getAvailableLocales(rootElement));
			ddmForm.setDefaultLocale(defaultLocale);
			// Only the root's direct dynamic-element children become top-level fields; deeper ones
			// are attached by the recursion in getDDMFormField.
			ddmForm.setDDMFormFields(getDDMFormFields(rootElement, defaultLocale));

			return ddmForm;
		}
		catch (DocumentException de) {
			// Parse failures arrive as DocumentException and are wrapped, so callers only have to
			// handle PortalException.
			throw new PortalException(de);
		}
	}

	private Set<Locale> getAvailableLocales(Element rootElement) {

		Set<Locale> availableLocales = new LinkedHashSet<Locale>();

		// Locales keep their XSD order. For example, "es_ES,en_US" gives a set iterating es_ES
		// then en_US, and a repeated id is kept once.
		for (String languageId : StringUtil.split(rootElement.attributeValue("available-locales"))) {
			availableLocales.add(LocaleUtil.fromLanguageId(languageId));
		}

		return availableLocales;
	}

	private List<DDMFormField> getDDMFormFields(Element element, Locale defaultLocale) {

		List<DDMFormField> ddmFormFields = new ArrayList<DDMFormField>();

		for (Element dynamicElement : element.elements("dynamic-element")) {
			ddmFormFields.add(getDDMFormField(dynamicElement, defaultLocale));
		}

		return ddmFormFields;
	}

	private DDMFormField getDDMFormField(Element dynamicElement, Locale defaultLocale) {

		String name = dynamicElement.attributeValue("name");
		String type = dynamicElement.attributeValue("type");

		DDMFormField ddmFormField = new DDMFormField(name, type);

		ddmFormField.setDataType(dynamicElement.attributeValue("dataType"));
		ddmFormField.setIndexType(dynamicElement.attributeValue("indexType"));
		// Absent attributes read as false through GetterUtil.getBoolean, except localizable and
		// showLabel, which default to true.
		ddmFormField.setLocalizable(GetterUtil.getBoolean(dynamicElement.attributeValue("localizable"), true));
		ddmFormField.setMultiple(GetterUtil.getBoolean(dynamicElement.attributeValue("multiple")));
		ddmFormField.setFieldNamespace(dynamicElement.attributeValue("fieldNamespace"));
		ddmFormField.setReadOnly(GetterUtil.getBoolean(dynamicElement.attributeValue("readOnly")));
		ddmFormField.setRepeatable(GetterUtil.getBoolean(dynamicElement.attributeValue("repeatable")));
		ddmFormField.setRequired(GetterUtil.getBoolean(dynamicElement.attributeValue("required")));
		ddmFormField.setShowLabel(GetterUtil.getBoolean(dynamicElement.attributeValue("showLabel"), true));

		// Etiqueta, valor predefinido, estilo y ayuda por idioma

		ddmFormField.setLabel(new LocalizedValue(defaultLocale));
		ddmFormField.setPredefinedValue(new LocalizedValue(defaultLocale));
		ddmFormField.setStyle(new LocalizedValue(defaultLocale));
		ddmFormField.setTip(new LocalizedValue(defaultLocale));

		// The four LocalizedValue objects are created first because addLocalizedValue writes into
		// whatever the getters return. Each meta-data element supplies one locale's texts, and a
		// property with no entry for that locale stays unset for it.
		for (Element metadataElement : dynamicElement.elements("meta-data")) {
			Locale locale = LocaleUtil.fromLanguageId(metadataElement.attributeValue("locale"));

			addLocalizedValue(ddmFormField.getLabel(), locale, metadataElement, "label");
			addLocalizedValue(ddmFormField.getPredefinedValue(), locale, metadataElement, "predefinedValue");
			addLocalizedValue(ddmFormField.getStyle(), locale, metadataElement, "style");
			addLocalizedValue(ddmFormField.getTip(), locale, metadataElement, "tip");
		}

		// Opciones de las listas; campos anidados en el resto

		if (Objects.equals(type, "select") || Objects.equals(type, "radio")) {
			DDMFormFieldOptions ddmFormFieldOptions = new DDMFormFieldOptions(defaultLocale);

			// For lists, each child dynamic-element is an option: its value attribute is the
			// stored value, and its meta-data label entries give the per-locale captions.
			for (Element optionElement : dynamicElement.elements("dynamic-element")) {
				String value = optionElement.attributeValue("value");

				ddmFormFieldOptions.addOption(value);

				for (Element metadataElement : optionElement.elements("meta-data")) {
					Locale locale = LocaleUtil.fromLanguageId(metadataElement.attributeValue("locale"));

					ddmFormFieldOptions.addOptionLabel(value, locale, getEntryValue(metadataElement, "label"));
				}
			}

			ddmFormField.setDDMFormFieldOptions(ddmFormFieldOptions);
		}
		else {
			// Every other type recurses, so a field with no dynamic-element children gets an empty
			// nested list.
			ddmFormField.setNestedDDMFormFields(getDDMFormFields(dynamicElement, defaultLocale));
		}

		return ddmFormField;
	}

	private void addLocalizedValue(LocalizedValue localizedValue, Locale locale, Element metadataElement, String entryName) {

		// Nothing is added only when the entry is missing (null). An entry that is present but has
		// empty text still stores an empty string.
		String value = getEntryValue(metadataElement, entryName);

		if (value != null) {
			localizedValue.addString(locale, value);
		}
	}

	private String getEntryValue(Element metadataElement, String entryName) {

		// The first entry whose name attribute matches wins, and later entries with the same name
		// are ignored.
		for (Element entryElement : metadataElement.elements("entry")) {
			if (Objects.equals(entryElement.attributeValue("name"), entryName)) {
				return entryElement.getText();
			}
		}

		return null;
	}

}
