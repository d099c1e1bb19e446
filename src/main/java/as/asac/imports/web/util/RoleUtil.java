/*
 * Lists the roles a user holds in one site: it reads the user's group-role rows for that group and
 * loads each role by its id, in row order.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class RoleUtil {

	private static final Log _log = LogFactoryUtil.getLog(RoleUtil.class);

	/**
	 * 
	 * Roles que el usuario tiene en el sitio.
	 * 
	 * @param groupId
	 * @param userId
	 * 
	 * @return roles, lista vacia si no tiene ninguno.
	 * 
	 */
	public static List<Role> getBranchRolesByUserId(long groupId, long userId) throws PortalException {

		List<Role> roles = new ArrayList<>();

		for (UserGroupRole userGroupRole : UserGroupRoleLocalServiceUtil.getUserGroupRoles(userId, groupId)) {
			// getRole throws for a role id that no longer exists, so one stale row makes the whole
			// call fail instead of skipping that role.
			roles.add(RoleLocalServiceUtil.getRole(userGroupRole.getRoleId()));
		}

		_log.trace("groupId: " + groupId + ", userId: " + userId + ", roles: " + roles.size());

		return roles;
	}

}
