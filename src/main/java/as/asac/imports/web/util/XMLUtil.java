/*
 * Rewrites a legacy structure XSD into DDM-style XML in place and returns it as a string. Every
 * dynamic-element is visited in document order. Its legacy type is mapped through typeMap and
 * dataTypeMap, list types are marked as multiple, and untyped children of a select become options.
 * Elements can be renamed from a lookup keyed by their named path, and their meta-data is rebuilt
 * by createMeta. The named path comes from getFullPathXSDMap, which reads the original names
 * recorded in a map keyed by each element's unique XPath.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

public class XMLUtil {
	
	private static Log _log = LogFactoryUtil.getLog(XMLUtil.class);
	
	/**
	 * Legacy type to DDM type. "list" and "multi-list" both become "select", and the "multiple"
	 * attribute set in convertXSD tells them apart.
	 */
	public static Map<String, String> typeMap = new HashMap<String, String>();
	/**
	 * Legacy type to the dataType attribute. Types missing here, such as selection_break, get no
	 * dataType.
	 */
	public static Map<String, String> dataTypeMap;
	public static Map<String, String> indexMap;
	
	static {
		// legacy structure field types mapped to DDM field types
		typeMap.put("text",				"text");
		typeMap.put("text_box",			"textarea");
		typeMap.put("text_area",		"ddm-text-html");
		typeMap.put("boolean",			"checkbox");
		typeMap.put("selection_break",	"ddm-separator");
		typeMap.put("number",			"ddm-number");
		typeMap.put("date_time",		"ddm-date");
		typeMap.put("image",			"ddm-documentlibrary");
		typeMap.put("link_to_layout",	"ddm-link-to-page");
		typeMap.put("document_library",	"ddm-documentlibrary");
		typeMap.put("list",				"select");
		typeMap.put("multi-list",		"select");

		dataTypeMap = new HashMap<String, String>();
		dataTypeMap.put("text",				"string");
		dataTypeMap.put("text_box",			"string");
		dataTypeMap.put("text_area",		"html");
		dataTypeMap.put("boolean",			"boolean");
		dataTypeMap.put("number",			"number");
		dataTypeMap.put("date_time",		"date");
		dataTypeMap.put("image",			"image");
		dataTypeMap.put("link_to_layout",	"link-to-page");
		dataTypeMap.put("document_library",	"document-library");
		dataTypeMap.put("list",				"string");
		dataTypeMap.put("multi-list",		"string");
		
		indexMap = new HashMap<String, String>();
		indexMap.put("",		"");
		indexMap.put("keyword",	"keyword");
		indexMap.put("text",	"text");
	}
	
	/**
	 * languageId becomes both the available and default locale of the root. checkStructure may be
	 * null; when present it maps a named path such as "/section/title" to a replacement name.
	 */
	public static String convertXSD (String xsd, String languageId, Map<String, String> checkStructure, ResourceBundle resourceBundle) 
			throws DocumentException {
		
		String 			xml;
		String[]		dadosMeta;
		String 			name;
		String 			type;
		Attribute 		nameAttribute;
		Attribute 		typeAttribute;
		String 			indexType;
		String 			repeatable;
		Element e;
		int 			index;
		Document 		doc;
		Element 		root;
		String 			key;
		String 			uniquePath;
		Map<String, String> map;
		String 			elementName;
		Attribute 		indexTypeAttribute;

		
		if (_log.isTraceEnabled()) {
			_log.trace("PRE");
			_log.trace(xsd);
		}
		
		doc = SAXReaderUtil.read(xsd);
		root = doc.getRootElement();
		
		root.addAttribute("available-locales", languageId);
		root.addAttribute("default-locale", 	languageId);
		
		index = 1;
		dadosMeta = new String[0];
		
		map = new HashMap<String, String>();
		// Document order means a parent is rewritten before its children. The else branch below
		// relies on this when it sees a parent already typed "select".
		for (Node child : root.selectNodes("//dynamic-element")) {
			e = ((Element)child);
			
			indexTypeAttribute = e.attribute("index-type");
			nameAttribute = e.attribute("name");
			typeAttribute = e.attribute("type");
			
			name	 	= e.attributeValue("name");
			type	 	= e.attributeValue("type");
			indexType	= e.attributeValue("index-type");
			repeatable 	= e.attributeValue("repeatable");
			
			uniquePath = e.getUniquePath();
			// Each element's original name is recorded before any rename, so the key computed next
			// still uses the original names of the element and its ancestors. For a "title"
			// element inside "section", the key is "/section/title".
			map.put(uniquePath, name);
			key = getFullPathXSDMap(e, "", map);

			_log.trace("element {" +
					"name: " 		+ name +
					", type: " 		+ type +
					", dataType: " 	+ dataTypeMap.get(type) + 
					", indexType: " + indexType + 
					", key: " 		+ key +
					", value : " 	+ (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) ?  checkStructure.get(key) : "") +
				"}"
			);
			
			if (dataTypeMap.containsKey(type)) {
				e.addAttribute("dataType", dataTypeMap.get(type));
			}
			
			
			// This still reads the legacy type, because the type attribute is only rewritten
			// further down, so this check must stay before that step.
			if (Objects.equals(e.attributeValue("type"), "list") || Objects.equals(e.attributeValue("type"), "multi-list")) {
				e.addAttribute("multiple", 
						String.valueOf(Objects.equals(e.attributeValue("type"), "multi-list")));
			}
			
			String typeValue = type;
			if (typeMap.containsKey(type)) {
				typeValue = typeMap.get(type);
			} else {
				// unmapped children of a select become its options
				Element parentElement = e.getParent();
				if (Validator.isNotNull(parentElement) && Objects.equals(parentElement.attributeValue("type"), "select")) {
					e.remove(e.attribute("repeatable"));
					e.addAttribute("value", typeValue);
					typeValue = "option";
					nameAttribute.setValue(FriendlyURLNormalizerUtil.normalize(nameAttribute.getValue()));
				}
			}
			typeAttribute.setValue(typeValue);
			
			// A checkStructure match overrides any name set above, including a normalized option
			// name.
			if (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key)) {
				nameAttribute.setValue(checkStructure.get(key));
			}
			// index-type is renamed to indexType, and "not-searchable" becomes an empty value.
			if (Validator.isNotNull(indexTypeAttribute)) {
				e.remove(indexTypeAttribute);
				if (Objects.equals(indexType, "not-searchable")) {
					indexType = "";
				}
				e.addAttribute("indexType", indexType);
			}


			Element meta = e.element("meta-data");
			
			// With no meta-data, a fresh block is created that uses the element name as its label.
			if (Validator.isNull(meta)) {
				e = createMeta(e, languageId, name, resourceBundle);
			} else {
				String predefinedValue = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"predefinedValue\"]")) ? meta.selectSingleNode("entry[@name=\"predefinedValue\"]").getText() : "";
				String instructions = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"instructions\"]")) ? meta.selectSingleNode("entry[@name=\"instructions\"]").getText() : "";
				// The label falls back to the original element name when the entry is missing or
				// empty.
				String label = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"label\"]")) && Validator.isNotNull(meta.selectSingleNode("entry[@name=\"label\"]").getText()) ? meta.selectSingleNode("entry[@name=\"label\"]").getText() : name;
				String required = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"required\"]")) ? meta.selectSingleNode("entry[@name=\"required\"]").getText() : "";

				if (_log.isTraceEnabled()) {
					_log.trace("predefinedValue: " + predefinedValue);
					_log.trace("instructions: " + instructions);
					_log.trace("label: " + label);
					_log.trace("required: " + required);
				}

				if (Validator.isNotNull(required)) {
					e.addAttribute("required", required);
				}
				// reposition meta-data element
				e.remove(meta);
				e = createMeta(e, languageId, label, predefinedValue, "", instructions, resourceBundle);

			}
			
			index++;
			
		}
		
		for (Node child : root.selectNodes("//dynamic-element")) {
			e = ((Element)child);
			uniquePath = e.getUniquePath();
			elementName = map.get(uniquePath);
		}
		
		// The serialized document includes every change made to the elements above.
		xml = doc.asXML(); 
		if (_log.isTraceEnabled()) {
			_log.trace("POS");
			_log.trace(xml);
		}
		return xml;
	}

	/**
	 * Label-only variant that passes empty predefinedValue, style and tip.
	 */
	private static Element createMeta(Element e, String languageId, String label, ResourceBundle resourceBundle) {
		return createMeta(e, languageId, label, "", "", "", resourceBundle);
	}
	
	/**
	 * Appends a meta-data child with the locale attribute and a label entry. Non-option elements
	 * also get predefinedValue, style and tip entries. Label, predefinedValue and tip are looked
	 * up through LanguageUtil with the resource bundle, while style is written as given. Returns
	 * the new meta-data element.
	 */
	private static Element createMeta(Element e, String languageId, String label, String predefinedValue, String style, String tip, ResourceBundle resourceBundle) {

		Element meta = e.addElement("meta-data");
		meta.addAttribute("locale", languageId);		
		
		
		Element entry = meta.addElement("entry");
		entry.addAttribute("name", "label");
		entry.addCDATA(LanguageUtil.get(resourceBundle, label));
		
		if (!Objects.equals(e.attributeValue("type"), "option")) {
			entry = meta.addElement("entry");
			entry.addAttribute("name", "predefinedValue");
			entry.addCDATA(LanguageUtil.get(resourceBundle, predefinedValue));
			
			entry = meta.addElement("entry");
			entry.addAttribute("name", "style");
			entry.addCDATA(style);
			
			entry = meta.addElement("entry");
			entry.addAttribute("name", "tip");
			entry.addCDATA(LanguageUtil.get(resourceBundle, tip));
		}
		return meta;
	}

	/**
	 * Builds a slash-separated path from the name attributes of the element and its ancestors,
	 * recursing up to the root, which has no parent and so adds nothing. With an empty prefix,
	 * "title" under "section" gives "/section/title".
	 */
	public static String getFullPath(Element element, String path) {
		if (Validator.isNotNull(element.getParent())) {
			String name = element.attributeValue("name");
			path += getFullPath(element.getParent(), path) + (Validator.isNotNull(name) ? "/" + name : "");
		}
		return path;
	}
	
	/**
	 * Like getFullPath, but names come from the map rather than the live name attribute, so
	 * renames done earlier in convertXSD do not change later keys. Ancestors absent from the map,
	 * such as the root, add no segment.
	 */
	public static String getFullPathXSDMap(Element element, String path, Map<String, String> map) {
		if (Validator.isNotNull(element) && Validator.isNotNull(element.getParent())) {
			String uniquePath = element.getUniquePath();
			String name = map.get(uniquePath);
			path += getFullPathXSDMap(element.getParent(), path, map) + (Validator.isNotNull(name) ? "/" + name : "");
		}
		return path;
	}
	
}
