package as.asac.imports.web.model;

import java.util.List;

/**
 * Holds a structure's id and name, both fixed at construction. Its template list and field names
 * stay null until set, and both lists are stored and returned as given rather than copied.
 */
public class DDMStructureBackup {

	public DDMStructureBackup(String structureId, String name) {
		this.structureId = structureId;
		this.name = name;
	}

	private String structureId;
	private String name;
	private List<DDMTemplateBackup> templates;
	private List<String> fields;

	public String getStructureId() {
		return structureId;
	}

	public String getName() {
		return name;
	}

	public List<DDMTemplateBackup> getTemplates() {
		return templates;
	}

	public void setTemplates(List<DDMTemplateBackup> templates) {
		this.templates = templates;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
