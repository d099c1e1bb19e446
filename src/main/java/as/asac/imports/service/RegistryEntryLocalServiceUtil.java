/*
 * Gives static callers the import registry service, resolved through an OSGi service tracker
 * opened once in the static initializer. Every public method except getService passes its
 * arguments unchanged to the tracked service and returns its result. Null returns and errors
 * therefore come from the registered implementation. If no implementation is registered,
 * getService returns null and each forwarding call fails with a NullPointerException. The
 * service's group-only delete has no static counterpart here.
 */
package as.asac.imports.service;

import as.asac.imports.model.RegistryEntry;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Acceso estatico a {@link RegistryEntryLocalService}.
 */
public class RegistryEntryLocalServiceUtil {

	/**
	 * In the implementation, this overload stores blank type settings. Entries added this way
	 * cannot satisfy a key=value search in fecthByG_CN_TS.
	 */
	public static RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		ServiceContext serviceContext) {

		return getService().addRegistryEntry(
			groupId, registryEntryOldId, registryEntryNewId,
			registryEntryClassPK, registryEntryClassName, serviceContext);
	}

	public static RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		String registryEntryTypeSettings, ServiceContext serviceContext) {

		return getService().addRegistryEntry(
			groupId, registryEntryOldId, registryEntryNewId,
			registryEntryClassPK, registryEntryClassName,
			registryEntryTypeSettings, serviceContext);
	}

	/**
	 * Removes every entry of the group whose class name matches exactly. Nothing is returned, so
	 * callers cannot tell how many rows were removed.
	 */
	public static void delete(long groupId, String registryEntryClassName) {
		getService().delete(groupId, registryEntryClassName);
	}

	public static RegistryEntry deleteRegistryEntry(
		RegistryEntry registryEntry) {

		return getService().deleteRegistryEntry(registryEntry);
	}

	public static DynamicQuery dynamicQuery() {
		return getService().dynamicQuery();
	}

	/**
	 * The implementation applies start and end as a limit only when either differs from
	 * QueryUtil.ALL_POS. Passing ALL_POS for both lists every match.
	 */
	public static <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end) {

		return getService().dynamicQuery(dynamicQuery, start, end);
	}

	/**
	 * The implementation sets a row-count projection on the query object passed in. After this
	 * call, the same object returns a count rather than entries.
	 */
	public static long dynamicQueryCount(DynamicQuery dynamicQuery) {
		return getService().dynamicQueryCount(dynamicQuery);
	}

	public static RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String registryEntryNewId, String registryEntryClassName) {

		return getService().fechRegistryEntryByGroupIdNewIdClassName(
			groupId, registryEntryNewId, registryEntryClassName);
	}

	public static RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String registryEntryOldId, String registryEntryClassName) {

		return getService().fechRegistryEntryByGroupIdOldIdClassName(
			groupId, registryEntryOldId, registryEntryClassName);
	}

	/**
	 * typeSetting must be one key=value text such as plid=5. The implementation throws if it has
	 * no '=' sign.
	 */
	public static RegistryEntry fecthByG_CN_TS(
		long groupId, String registryEntryClassName, String typeSetting) {

		return getService().fecthByG_CN_TS(
			groupId, registryEntryClassName, typeSetting);
	}

	public static RegistryEntry fetchRegistryEntry(long registryEntryId) {
		return getService().fetchRegistryEntry(registryEntryId);
	}

	public static List<RegistryEntry> findByG_CN(
		long groupId, String registryEntryClassName) {

		return getService().findByG_CN(groupId, registryEntryClassName);
	}

	public static List<RegistryEntry> getRegistryEntries(int start, int end) {
		return getService().getRegistryEntries(start, end);
	}

	public static RegistryEntry updateRegistryEntry(
		RegistryEntry registryEntry) {

		return getService().updateRegistryEntry(registryEntry);
	}

	public static RegistryEntryLocalService getService() {
		return _serviceTracker.getService();
	}

	private static ServiceTracker
		<RegistryEntryLocalService, RegistryEntryLocalService> _serviceTracker;

	static {
		Bundle bundle = FrameworkUtil.getBundle(RegistryEntryLocalService.class);

		ServiceTracker<RegistryEntryLocalService, RegistryEntryLocalService>
			serviceTracker =
				new ServiceTracker
					<RegistryEntryLocalService, RegistryEntryLocalService>(
						bundle.getBundleContext(),
						RegistryEntryLocalService.class, null);

		// Opened once here and never closed. getService therefore reflects the current
		// registration for the life of the class.
		serviceTracker.open();

		_serviceTracker = serviceTracker;
	}

}
