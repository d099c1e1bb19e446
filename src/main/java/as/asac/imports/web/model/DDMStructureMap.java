/*
 * Holds three mutable field-name strings, a parent name, a name and a new name, filled together by
 * the constructor and each read or replaced through its own getter and setter; nothing is checked,
 * so any may be null.
 */
package as.asac.imports.web.model;

public class DDMStructureMap {

	public DDMStructureMap(String fieldNameParent, String fieldName, String fieldNameNew) {
		this.fieldNameParent = fieldNameParent;
		this.fieldName  = fieldName;
		this.fieldNameNew = fieldNameNew;
	}

	private String fieldNameParent;
	private String fieldName;
	private String fieldNameNew;

	public String getFieldNameParent() {
		return fieldNameParent;
	}

	public void setFieldNameParent(String fieldNameParent) {
		this.fieldNameParent = fieldNameParent;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldNameNew() {
		return fieldNameNew;
	}

	public void setFieldNameNew(String fieldNameNew) {
		this.fieldNameNew = fieldNameNew;
	}
}
