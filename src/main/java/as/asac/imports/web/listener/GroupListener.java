package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, service = ModelListener.class)
public class GroupListener extends BaseModelListener<Group> {

	/**
	 * En casos de borrado de un grupo, se borran sus entradas de nuestro registro.
	 * @throws ModelListenerException 
	 */
	@Override
	public void onBeforeRemove(Group model) throws ModelListenerException {
		if (_log.isTraceEnabled()) {
			_log.trace("Remove Organization: " + model.getName());
			_log.trace("groupId: " + model.getGroupId());
			_log.trace("isOrganization: " + model.isOrganization() );
		}
		
		/*
		 * Si es una organización o un sitio
		 * se eliminan todas las entradas asociadas con este Group
		 * 
		 */
		if (model.isOrganization() || model.isSite()) {
			// Removes every registry entry under this group ID. Groups that are neither
			// organizations nor sites keep their entries.
			_registryEntryLocalService.delete(model.getGroupId());	
		}
		/*
		 * Si es una organización; en el registro se almacenó el
		 * id de la organización, por lo cual se cruza contra ese campo.
		 */
		if(model.isOrganization()) {
			// Runs in addition to the bulk delete for organizations. The organization's own entry
			// is stored under group 0 and keyed by the organization ID, so the group ID delete
			// does not cover it.
			RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(0,
					String.valueOf(model.getOrganizationId()), Organization.class.getName());	
			// Null means no organization entry was recorded, so there is nothing more to delete.
			if (Validator.isNotNull(registry)) {
				_registryEntryLocalService.deleteRegistryEntry(registry);
			}
		}
		super.onAfterRemove(model);
	}



	@Reference(unbind = "-")
	public void setRegistryEntryLocalService(RegistryEntryLocalService registryEntryLocalService) {
		_registryEntryLocalService = registryEntryLocalService;
	}

	private RegistryEntryLocalService _registryEntryLocalService;

	private static Log _log = LogFactoryUtil.getLog(GroupListener.class);
}
