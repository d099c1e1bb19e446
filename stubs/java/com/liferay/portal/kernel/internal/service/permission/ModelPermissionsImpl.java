/* Stand-in for the Liferay portal: ModelPermissionsFactory needs this class, which the API jar lacks. */
package com.liferay.portal.kernel.internal.service.permission;

import com.liferay.portal.kernel.service.permission.ModelPermissions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps, for each role name, the action ids last added for it in insertion order, under a resource
 * name that can be changed.
 */
public class ModelPermissionsImpl implements ModelPermissions {

	public static final String RESOURCE_NAME_ALL_RESOURCES = "MODEL_PERMISSIONS_ALL_RESOURCES";

	public static final String RESOURCE_NAME_FIRST_RESOURCE = "MODEL_PERMISSIONS_FIRST_RESOURCE";

	public static final String RESOURCE_NAME_UNINITIALIZED = "MODEL_PERMISSIONS_UNINITIALIZED";

	public ModelPermissionsImpl(String resourceName) {
		_resourceName = resourceName;
	}

	@Override
	public void addRolePermissions(String roleName, String... actionIds) {
		_actionIds.put(roleName, actionIds);
	}

	@Override
	public ModelPermissions clone() {
		ModelPermissionsImpl clone = new ModelPermissionsImpl(_resourceName);

		clone._actionIds.putAll(_actionIds);

		return clone;
	}

	@Override
	public String[] getActionIds(String roleName) {
		return _actionIds.getOrDefault(roleName, new String[0]);
	}

	@Override
	public String getResourceName() {
		return _resourceName;
	}

	@Override
	public Collection<String> getRoleNames() {
		return _actionIds.keySet();
	}

	@Override
	public void setResourceName(String resourceName) {
		_resourceName = resourceName;
	}

	private final Map<String, String[]> _actionIds = new LinkedHashMap<>();
	private String _resourceName;

}
