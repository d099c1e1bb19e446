package as.asac.imports.service;

import as.asac.imports.model.RegistryEntry;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

/**
 * Servicio local del registro de importaciones.
 *
 * @see RegistryEntryLocalServiceUtil
 */
public interface RegistryEntryLocalService {

	/**
	 * Anade una entrada al registro (sin comprobar duplicados).
	 */
	public RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		ServiceContext serviceContext);

	/**
	 * Anade una entrada al registro (sin comprobar duplicados).
	 */
	public RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		String registryEntryTypeSettings, ServiceContext serviceContext);

	/**
	 * Elimina todas las entradas del grupo.
	 */
	public void delete(long groupId);

	/**
	 * Elimina todas las entradas del grupo con esa clase.
	 */
	public void delete(long groupId, String registryEntryClassName);

	public RegistryEntry deleteRegistryEntry(RegistryEntry registryEntry);

	public DynamicQuery dynamicQuery();

	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end);

	public long dynamicQueryCount(DynamicQuery dynamicQuery);

	/**
	 * Entrada por groupId, registryEntryNewId y registryEntryClassName, o null.
	 */
	public RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String registryEntryNewId, String registryEntryClassName);

	/**
	 * Entrada por groupId, registryEntryOldId y registryEntryClassName, o null.
	 */
	public RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String registryEntryOldId, String registryEntryClassName);

	/**
	 * Entrada del grupo y la clase con una linea "key=value" en sus
	 * typeSettings, o null.
	 */
	public RegistryEntry fecthByG_CN_TS(
		long groupId, String registryEntryClassName, String typeSetting);

	public RegistryEntry fetchRegistryEntry(long registryEntryId);

	public List<RegistryEntry> findByG_CN(
		long groupId, String registryEntryClassName);

	public List<RegistryEntry> getRegistryEntries(int start, int end);

	public RegistryEntry updateRegistryEntry(RegistryEntry registryEntry);

}
