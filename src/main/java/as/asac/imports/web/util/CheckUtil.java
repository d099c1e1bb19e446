/*
 * Inspects backup JSON files before an import and reports what they contain. getStructures lists
 * each structure's fields and its templates, paired with their counterparts already present here.
 * checkLayouts and checkLayoutsTemplatesCount read layout type settings and count layout
 * templates. checkStructures finds field names repeated within a structure and gives each repeat a
 * new name. checkStructuresScope also stores these renames in the static
 * ImportsUtil.ddmStructuresMap, so that map is filled only once checkStructures has run. A file,
 * JSON or XML error is logged, and the method returns what it gathered up to that point.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.DDMStructureBackup;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.DDMTemplateBackup;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CheckUtil {

	private static Log _log = LogFactoryUtil.getLog(CheckUtil.class); 

	/**
	 * Expects a JSON object with "structures" and "templates" arrays. Each structure's "xsd" is
	 * parsed as XML, and every dynamic-element at any depth adds its name to the field list in
	 * document order.
	 */
	public static List<DDMStructureBackup> getStructures(long groupId, long companyGroupId, String backup) {
		
		_log.trace("checkStructures");

		List<DDMStructureBackup> ddmStructureBackups = new ArrayList<DDMStructureBackup>();
		
		long[] groupIds = new long[] { groupId, companyGroupId };
		
		try {
			
			_log.trace("backup: " + backup);
			
			String jsonContent = new String(FileUtil.getBytes(new File(backup)));
			
			JSONObject jsonObject = null;
			
			jsonObject			= JSONFactoryUtil.createJSONObject(jsonContent);
			
			JSONArray  structures 	= jsonObject.getJSONArray("structures");
			JSONArray  templates 	= jsonObject.getJSONArray("templates");

			if (Validator.isNotNull(structures)) {
				for (int i=0 ; i < structures.length() ; i++) {

					JSONObject structureObj = structures.getJSONObject(i);

					String xsd 				= structureObj.getString("xsd");
					String name 			= structureObj.getString("nameCurrentValue");
					String structureId 		= structureObj.getString("structureId");

					DDMStructureBackup ddmStructureBackup = new DDMStructureBackup(structureId, name);

					Document doc = SAXReaderUtil.read(xsd);
					Element root = doc.getRootElement();

					List<String> fields = new ArrayList<String>();
					
					for (Node node : root.selectNodes("//dynamic-element")) {
						Element element = (Element) node;
						Attribute nameAttribute = element.attribute("name");
						String fieldName = nameAttribute.getValue();
						fields.add(fieldName);
					}
					
					// Templates are matched to a structure by old structureId, scanning the whole
					// array for each structure. When the backup has no templates array,
					// setTemplates is never called.
					if (Validator.isNotNull(templates)) {
						List<DDMTemplateBackup> ddmTemplateBackups = new ArrayList<DDMTemplateBackup>();
						
						for (int j=0 ; j < templates.length() ; j++) {
							JSONObject templateObj =  templates.getJSONObject(j);

							String templateStructureId = templateObj.getString("structureId");

							if (Objects.equals(structureId, templateStructureId)) {

								String templateId 		= templateObj.getString("templateId");
								String templateName 	= templateObj.getString("nameCurrentValue");

								DDMTemplateBackup ddmTemplateBackup = new DDMTemplateBackup(templateId, templateName);

								// The old template id is resolved through the registry in the site
								// and company groups. When a match is found, its default-locale
								// name and new id are recorded as the scope values; otherwise they
								// stay unset.
								DDMTemplate ddmTemplate = RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, templateId, DDMTemplate.class.getName());
								
								
								if (Validator.isNotNull(ddmTemplate)) {
									ddmTemplateBackup.setScopeName(ddmTemplate.getName(LocaleUtil.getDefault()));
									ddmTemplateBackup.setScopeId(String.valueOf(ddmTemplate.getTemplateId()));
								}
								
								ddmTemplateBackups.add(ddmTemplateBackup);
							}

						}

						ddmStructureBackup.setTemplates(ddmTemplateBackups);

					}

					ddmStructureBackup.setFields(fields);
					ddmStructureBackups.add(ddmStructureBackup);

				}
			}

		} catch (DocumentException e) {
			_log.error(e);
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		}



		return ddmStructureBackups;
	}
	
	/**
	 * Counts how many layouts use each "layout-template-id" and writes the totals only to the
	 * trace log. Layouts without that setting are counted under a null key.
	 */
	public static void checkLayoutsTemplatesCount(Map<String, Map<String, String>> map) {
		 Map<String, Integer> layoutsTemplatesCount = new HashMap<String, Integer>();
		
		for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			
			String layoutTemplate = entry.getValue().get("layout-template-id");
			
			if (!layoutsTemplatesCount.containsKey(layoutTemplate)) {
				layoutsTemplatesCount.put(layoutTemplate, 1);
			} else {
				layoutsTemplatesCount.put(layoutTemplate, layoutsTemplatesCount.get(layoutTemplate) + 1);
			}
			
			
			
		}
		
		_log.trace("Layout templates utilizados");
		for(Map.Entry<String, Integer> entry : layoutsTemplatesCount.entrySet()) {
			
			String layoutTemplate = entry.getKey();
			_log.trace(layoutTemplate + ":" + entry.getValue());				
			
		}

	}
	
	/**
	 * Reads the layouts file under the backup path and traces every setting of every layout. The
	 * returned map is keyed by layout id as a string.
	 */
	public static Map<String, Map<String, String>> checkLayouts(String backup) {

		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		map.putAll(checkLayoutsSettings(backup + ImportsWebPortletKeys.IMPORT_LAYOUTS));

		for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			String layoutId = entry.getKey();
			_log.trace(layoutId);
			for(Map.Entry<String, String> entryField : entry.getValue().entrySet()) {
				String key = entryField.getKey();
				String value = entryField.getValue();

				_log.trace("- " + key + " - " + value);				
			}
		}

		return map;
		
	}
	
	/**
	 * For each entry of "publicLayouts", loads the "typeSettings" text into UnicodeProperties and
	 * copies it to a plain map, so settings such as "layout-template-id" can be looked up by key.
	 * Only public layouts are read.
	 */
	private static Map<String, Map<String, String>> checkLayoutsSettings(String fileJSON) {

		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		try {
			
			_log.trace("file: " + fileJSON);
			
			String jsonContent = new String(FileUtil.getBytes(new File(fileJSON)));
			
			JSONObject jsonObject = null;
			
			jsonObject			= JSONFactoryUtil.createJSONObject(jsonContent);
			
			JSONArray     publicLayouts 	= jsonObject.getJSONArray("publicLayouts");

			for (int i=0 ; i < publicLayouts.length() ; i++) {
				JSONObject layoutObj = publicLayouts.getJSONObject(i);
				
				long   layoutId 	  = layoutObj.getLong("layoutId");
				String friendlyURL 	  = layoutObj.getString("friendlyURL");
				String name           = layoutObj.getString("nameCurrentValue");
				
				
				String typeSettings   = layoutObj.getString("typeSettings");
				
				
				UnicodeProperties unicodeProperties = new UnicodeProperties();

				unicodeProperties.fastLoad(typeSettings);

				Map<String, String> fields = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : unicodeProperties.entrySet()) {
					fields.put(entry.getKey(), entry.getValue());
				}

				map.put(String.valueOf(layoutId), fields);
				
			}
			
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		}
		
		return map;
	}


	/**
	 * Global structures are read first and content structures second, so a structure id present in
	 * both files keeps the entry from the contents file. Only structures with at least one
	 * repeated field name appear in the result, mapped from field path to new name.
	 */
	public static Map<String, Map<String, String>> checkStructures(String backup) {

		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		map.putAll(checkStructuresScope(backup + ImportsWebPortletKeys.IMPORT_GLOBAL));		
		map.putAll(checkStructuresScope(backup + ImportsWebPortletKeys.IMPORT_CONTENTS));

		
		
		_log.trace("checkStructures");

		for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			String structureId = entry.getKey();
			_log.trace(structureId);
			for(Map.Entry<String, String> entryField : entry.getValue().entrySet()) {
				String field = entryField.getKey();
				String fieldNew = entryField.getValue();

				_log.trace("- " + field + " - " + fieldNew);				
			}
		}

		return map;
		
	}
	
	private static Map<String, Map<String, String>> checkStructuresScope(String fileJSON) {

		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		try {
			
			_log.trace("file: " + fileJSON);
			
			String jsonContent = new String(FileUtil.getBytes(new File(fileJSON)));
			
			JSONObject jsonObject = null;
			
			jsonObject			= JSONFactoryUtil.createJSONObject(jsonContent);
			
			JSONArray  structures 	= jsonObject.getJSONArray("structures");

			if (Validator.isNotNull(structures)) {
				for (int i=0 ; i < structures.length() ; i++) {

					JSONObject structureObj = structures.getJSONObject(i);

					String xsd 				= structureObj.getString("xsd");
					String name 			= structureObj.getString("nameCurrentValue");
					String structureId 		= structureObj.getString("structureId");
					
					// Collects this structure's renames for ImportsUtil.ddmStructuresMap. It stays
					// empty when no name repeats, but the structure is still recorded.
					List<DDMStructureMap> ddmStructureMaps = new ArrayList<DDMStructureMap>();

					Document doc = SAXReaderUtil.read(xsd);
					Element root = doc.getRootElement();

					// fieldNames and count restart for every structure, so repeats are detected
					// only within one structure. count is the 1-based position of the element in
					// document order.
					String[] fieldNames = new String[0];
					int count = 1;
					
					Map<String, String> fields = new HashMap<String, String>();
					
			 		for (Node node : root.selectNodes("//dynamic-element")) {
						
						Element element = (Element) node;
						
						Attribute nameAttribute = element.attribute("name");
						Attribute typeAttribute = element.attribute("type");
						
						String fieldName = nameAttribute.getValue();
						String type = typeAttribute.getValue();
						
						//Caso normal, el field no existe en la lista y por tanto no tengo que cambiarlo
						if(!ArrayUtil.contains(fieldNames, fieldName)) {
							fieldNames = ArrayUtil.append(fieldNames, fieldName);
						} else {
							//Caso conflictivo
							
							Element parent = element.getParent();
							
							//Sacar el path del campo de nuevo
							String key = XMLUtil.getFullPath(element, "");							
							
							// For example, if "title" appears first at top level and again inside
							// an element named "address", the repeat becomes "addresstitle". If
							// its parent has no name attribute and it is the fifth
							// dynamic-element, it becomes "title5".
							String value = Validator.isNotNull(parent) && Validator.isNotNull(parent.attribute("name")) ? parent.attributeValue("name") + fieldName : fieldName+ String.valueOf(count);
							
							// The same fields map is put the first time and then replaced by
							// itself, so both branches leave structureId pointing to one map. That
							// map gathers every repeat, keyed by the element's full path.
							if (!map.containsKey(structureId)) {
								fields.put(key, value);
								map.put(structureId, fields);
							} else {
								fields.put(key, value);
								map.replace(structureId, fields);
								
							}

							DDMStructureMap ddmStructureMap = new DDMStructureMap(parent.attributeValue("name"), fieldName, value);
							ddmStructureMaps.add(ddmStructureMap);
							
							
						}
						
						count++;
					}
					
					// Overwrites any earlier entry for this structure id, so the contents file
					// also takes precedence in ddmStructuresMap.
					ImportsUtil.ddmStructuresMap.put(structureId, ddmStructureMaps);
					
				}
			}

		} catch (DocumentException e) {
			_log.error(e);
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		}



		return map;
		
	}
}
