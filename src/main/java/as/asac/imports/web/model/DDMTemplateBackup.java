package as.asac.imports.web.model;

/**
 * Holds a template's id and name, both fixed at construction. Its scope name and scope id both
 * stay null until their setters run.
 */
public class DDMTemplateBackup {

	public DDMTemplateBackup(String templateId, String name) {
		this.templateId = templateId;
		this.name = name;
	}

	private String templateId;
	private String name;
	private String scopeName;
	private String scopeId;

	public String getTemplateId() {
		return templateId;
	}

	public String getName() {
		return name;
	}

	public String getScopeName() {
		return scopeName;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
	}

	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}
}
