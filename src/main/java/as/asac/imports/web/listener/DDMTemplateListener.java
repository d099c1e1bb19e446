/*
 * Keeps the import registry in step with DDM templates. Just before a template is deleted, it
 * removes the registry entry found by group id, template id as text and the DDMTemplate class
 * name. OSGi injects the registry service through a setter.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, service = ModelListener.class)
public class DDMTemplateListener extends BaseModelListener<DDMTemplate> {

	/**
	 * En casos de borrado de ddmTemplate, se borra su entrada de nuestro registro
	 * para resguardar la integridad.
	 * @throws ModelListenerException 
	 */
	@Override
	public void onBeforeRemove(DDMTemplate model) throws ModelListenerException {

		long groupId = model.getGroupId();
		long templateId = model.getTemplateId();
		String className = DDMTemplate.class.getName();	
		
		// The guard means the string concatenation runs only when debug logging is on.
		if(_log.isDebugEnabled()) {
			_log.debug("Remove DDMTemplate: " + model.getName());
			_log.debug("templateId: " + templateId);
			_log.debug("groupId: " + groupId);
			_log.debug("className: " + className);
		}
		
		// The id is matched as text, for example template 4521 is looked up as "4521". An entry
		// stored under another group id or class name is not found.
		RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, 
				String.valueOf(templateId), className);

		// A template with no registry entry is left as is, and its deletion proceeds normally.
		if (Validator.isNotNull(registry)) {

			_registryEntryLocalService.deleteRegistryEntry(registry);
		}
		
		super.onAfterRemove(model);
	}

	/**
	 * Because unbind is "-", there is no unbind method, so the field keeps the reference set when
	 * the component activates.
	 */
	@Reference(unbind = "-")
	public void setRegistryEntryLocalService(RegistryEntryLocalService registryEntryLocalService) {
		
		_registryEntryLocalService = registryEntryLocalService;
	}


	private RegistryEntryLocalService _registryEntryLocalService;

	private static Log _log = LogFactoryUtil.getLog(DDMTemplateListener.class);
}
