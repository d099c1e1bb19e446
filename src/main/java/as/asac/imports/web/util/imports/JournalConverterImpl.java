package as.asac.imports.web.util.imports;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.journal.util.JournalConverter;
import com.liferay.portal.kernel.exception.PortalException;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Conversion entre el contenido XML de un articulo y sus campos DDM.
 *
 * Delega en el servicio JournalConverter del portal, como los
 * *LocalServiceUtil de los modulos (ServiceTracker).
 */
public class JournalConverterImpl {

	/**
	 * Campos DDM del contenido XML de un articulo
	 *
	 * @param ddmStructure
	 * @param content
	 * @return
	 * @throws PortalException
	 */
	public Fields getDDMFields(DDMStructure ddmStructure, String content) throws PortalException {
		return _getJournalConverter().getDDMFields(ddmStructure, content);
	}

	/**
	 * Contenido XML de un articulo a partir de sus campos DDM
	 *
	 * @param ddmStructure
	 * @param ddmFields
	 * @return
	 * @throws Exception
	 */
	public String getContent(DDMStructure ddmStructure, Fields ddmFields) throws Exception {
		return _getJournalConverter().getContent(ddmStructure, ddmFields);
	}

	private static JournalConverter _getJournalConverter() {
		return _serviceTracker.getService();
	}

	private static final ServiceTracker<JournalConverter, JournalConverter> _serviceTracker;

	static {
		Bundle bundle = FrameworkUtil.getBundle(JournalConverter.class);

		ServiceTracker<JournalConverter, JournalConverter> serviceTracker =
				new ServiceTracker<JournalConverter, JournalConverter>(bundle.getBundleContext(), JournalConverter.class, null);

		serviceTracker.open();

		_serviceTracker = serviceTracker;
	}

}
