/*
 * Adds the imports portlet to the site administration menu, in the site-apps category at order
 * 100. It shows the entry only to administrators of the site being viewed. OSGi injects the
 * matching Portlet model, which is passed to the base class alongside the id returned here.
 */
package as.asac.imports.web.application.list;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true,
	property = {
		"panel.app.order:Integer=100",
		"panel.category.key=site-apps"
	},
	service = PanelApp.class
)
public class ImportsPortletPanelApp extends BasePanelApp {

	@Override
	public String getPortletId() {
		return ImportsWebPortletKeys.ImportsWeb;
	}

	// Binds the Portlet whose javax.portlet.name equals the importsweb id; unbind "-" declares no
	// unbind method.
	@Override
	@Reference(
		target = "(javax.portlet.name=" + ImportsWebPortletKeys.ImportsWeb + ")",
		unbind = "-"
	)
	public void setPortlet(Portlet portlet) {
		super.setPortlet(portlet);
	}

	@Override
	public boolean isShow(PermissionChecker permissionChecker, Group group)
			throws PortalException {
		
		// Visibility rests only on admin rights for this group's id; no portlet permission is
		// checked here.
		return permissionChecker.isGroupAdmin(group.getGroupId());
	}

}
