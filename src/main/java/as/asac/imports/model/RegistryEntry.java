package as.asac.imports.model;

/**
 * Entrada del registro de importaciones: relaciona el id de una entidad en el
 * origen (old) con el de la entidad creada en este portal (new).
 */
public interface RegistryEntry {

	public long getRegistryEntryId();

	public long getGroupId();

	public String getRegistryEntryOldId();

	public String getRegistryEntryNewId();

	public long getRegistryEntryClassPK();

	public String getRegistryEntryClassName();

	/**
	 * Propiedades de la entrada en formato UnicodeProperties (key=value por linea).
	 */
	public String getRegistryEntryTypeSettings();

	public void setRegistryEntryTypeSettings(String registryEntryTypeSettings);

}
