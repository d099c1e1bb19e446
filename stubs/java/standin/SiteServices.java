/* Stand-in for the Liferay portal: its expando, user, organization, role, layout set and virtual host services, doing their work on the in-memory store. */
package standin;

import com.liferay.expando.kernel.exception.DuplicateColumnNameException;
import com.liferay.expando.kernel.exception.DuplicateTableNameException;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.expando.kernel.model.ExpandoRow;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.model.ExpandoTableConstants;
import com.liferay.expando.kernel.model.ExpandoValue;
import com.liferay.portal.kernel.exception.DuplicateOrganizationException;
import com.liferay.portal.kernel.exception.DuplicateRoleException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.UserEmailAddressException;
import com.liferay.portal.kernel.exception.UserScreenNameException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Imitates the portal's custom field, user, organization, role, site role, layout set and virtual
 * host services, all of them keeping their state only in the shared Store. Each service makes new
 * instances of the others as it needs them. So adding a user adds the user to its groups and
 * organizations and gives it roles, and the custom fields of a model read and write its class's
 * default table through the expando services.
 */
public class SiteServices {

	/** The custom fields of a model: the columns of its class's default table, the values of its row there. */
	public static ExpandoBridge expandoBridge(Object model) {
		return Stub.of(ExpandoBridge.class, new Bridge(((Number)Store.value(model, "companyId")).longValue(), Store.type(model).getName(), ((Number)Store.primaryKey(model)).longValue()));
	}

	static class Bridge {

		Bridge(long companyId, String className, long classPK) {
			_companyId = companyId;
			_className = className;
			_classPK = classPK;
		}

		public Serializable getAttribute(String name) {
			ExpandoColumn column = _column(name);
			ExpandoRow row = _row();
			ExpandoValue value = ((column == null) || (row == null)) ? null : Store.one(ExpandoValue.class, "columnId", column.getColumnId(), "rowId", row.getRowId());

			return (value != null) ? (Serializable)Store.props(value).get("value") : (column == null) ? null : column.getDefaultData();
		}

		public Map<String, Serializable> getAttributes() {
			Map<String, Serializable> attributes = new LinkedHashMap<>();
			ExpandoTable table = new ExpandoTableLocalService().fetchDefaultTable(_companyId, _className);

			for (ExpandoColumn column : (table == null) ? new java.util.ArrayList<ExpandoColumn>() : Store.list(ExpandoColumn.class, "tableId", table.getTableId())) {
				attributes.put(column.getName(), getAttribute(column.getName()));
			}

			return attributes;
		}

		public int getAttributeType(String name) {
			ExpandoColumn column = _column(name);

			return (column == null) ? 0 : column.getType();
		}

		public boolean hasAttribute(String name) {
			return _column(name) != null;
		}

		public void setAttribute(String name, Serializable value) {
			ExpandoColumn column = _column(name);

			if (column != null) {
				new ExpandoValueLocalService()._add(Services.classNameId(_className), column.getTableId(), column.getColumnId(), _classPK, value);
			}
		}

		public void setAttributes(Map<String, Serializable> attributes) {
			attributes.forEach(this::setAttribute);
		}

		private ExpandoColumn _column(String name) {
			ExpandoTable table = new ExpandoTableLocalService().fetchDefaultTable(_companyId, _className);

			return (table == null) ? null : new ExpandoColumnLocalService().getColumn(table.getTableId(), name);
		}

		private ExpandoRow _row() {
			ExpandoTable table = new ExpandoTableLocalService().fetchDefaultTable(_companyId, _className);

			return (table == null) ? null : Store.one(ExpandoRow.class, "tableId", table.getTableId(), "classPK", _classPK);
		}

		private final String _className;
		private final long _classPK;
		private final long _companyId;

	}

	public static class ExpandoColumnLocalService {

		public ExpandoColumn addColumn(long tableId, String name, int type) throws PortalException {
			if (getColumn(tableId, name) != null) {
				throw new DuplicateColumnNameException("{tableId=" + tableId + ", name=" + name + "}");
			}

			ExpandoTable table = Store.fetch(ExpandoTable.class, tableId);

			return Store.add(ExpandoColumn.class, "companyId", table.getCompanyId(), "tableId", tableId, "name", name, "type", type);
		}

		public void deleteColumns(long tableId) {
			Store.list(ExpandoColumn.class, "tableId", tableId).forEach(c -> {
				Store.list(ExpandoValue.class, "columnId", c.getColumnId()).forEach(Store::remove);
				Store.remove(c);
			});
		}

		public ExpandoColumn getColumn(long tableId, String name) {
			return Store.one(ExpandoColumn.class, "tableId", tableId, "name", name);
		}

	}

	public static class ExpandoRowLocalService {

		public List<ExpandoRow> getRows(long tableId, int start, int end) {
			return ListUtil.subList(Store.list(ExpandoRow.class, "tableId", tableId), start, end);
		}

	}

	public static class ExpandoTableLocalService {

		public ExpandoTable addDefaultTable(long companyId, String className) throws PortalException {
			return addTable(companyId, className, ExpandoTableConstants.DEFAULT_TABLE_NAME);
		}

		public ExpandoTable addTable(long companyId, String className, String name) throws PortalException {
			if (fetchTable(companyId, Services.classNameId(className), name) != null) {
				throw new DuplicateTableNameException(name);
			}

			return Store.add(ExpandoTable.class, "companyId", companyId, "classNameId", Services.classNameId(className), "className", className, "name", name);
		}

		/** Deletes the tables of the class with their columns, rows and values. */
		public void deleteTables(long companyId, String className) {
			for (ExpandoTable table : Store.list(ExpandoTable.class, "companyId", companyId, "classNameId", Services.classNameId(className))) {
				new ExpandoColumnLocalService().deleteColumns(table.getTableId());
				Store.list(ExpandoRow.class, "tableId", table.getTableId()).forEach(Store::remove);
				Store.remove(table);
			}
		}

		public ExpandoTable fetchDefaultTable(long companyId, String className) {
			return fetchTable(companyId, Services.classNameId(className), ExpandoTableConstants.DEFAULT_TABLE_NAME);
		}

		public ExpandoTable fetchTable(long companyId, long classNameId, String name) {
			return Store.one(ExpandoTable.class, "companyId", companyId, "classNameId", classNameId, "name", name);
		}

	}

	public static class ExpandoValueLocalService {

		public ExpandoValue addValue(long classNameId, long tableId, long columnId, long classPK, String data) {
			return _add(classNameId, tableId, columnId, classPK, data);
		}

		public void deleteRowValues(long rowId) {
			Store.list(ExpandoValue.class, "rowId", rowId).forEach(Store::remove);
		}

		/** Stores the value in the row of the entity, adding the row when it has none. */
		ExpandoValue _add(long classNameId, long tableId, long columnId, long classPK, Serializable value) {
			ExpandoTable table = Store.fetch(ExpandoTable.class, tableId);
			ExpandoRow row = Store.one(ExpandoRow.class, "tableId", tableId, "classPK", classPK);

			if (row == null) {
				row = Store.add(ExpandoRow.class, "companyId", table.getCompanyId(), "tableId", tableId, "classPK", classPK, "modifiedDate", new Date());
			}

			ExpandoValue expandoValue = Store.one(ExpandoValue.class, "columnId", columnId, "rowId", row.getRowId());

			if (expandoValue == null) {
				expandoValue = Store.add(ExpandoValue.class, "companyId", table.getCompanyId(), "tableId", tableId, "columnId", columnId, "rowId", row.getRowId(), "classNameId", classNameId, "classPK", classPK);
			}

			Store.props(expandoValue).put("value", value);
			expandoValue.setData(String.valueOf(value));

			return Store.put(expandoValue);
		}

	}

	/** Each site has its public and its private layout set, made with the site. */
	public static class LayoutSetLocalService {

		public LayoutSet fetchLayoutSet(long groupId, boolean privateLayout) {
			Group group = Store.fetch(Group.class, groupId);
			LayoutSet layoutSet = Store.one(LayoutSet.class, "groupId", groupId, "privateLayout", privateLayout);

			// A missing set is made here for any existing group, with fixed look and feel values,
			// unlike Liferay, whose fetchLayoutSet returns null when the set has no row.
			if ((layoutSet == null) && (group != null)) {
				layoutSet = Store.add(LayoutSet.class, "groupId", groupId, "companyId", group.getCompanyId(), "privateLayout", privateLayout, "themeId", "classic_WAR_classictheme", "colorSchemeId", "01", "css", "", "settings", "", "createDate", new Date());
			}

			return layoutSet;
		}

		/**
		 * The file argument is ignored and no image is stored, only a fresh logo id is set, unlike
		 * Liferay, which saves the image from the file.
		 */
		public LayoutSet updateLogo(long groupId, boolean privateLayout, boolean logo, File file) {
			LayoutSet layoutSet = fetchLayoutSet(groupId, privateLayout);

			layoutSet.setLogoId(logo ? Store.increment() : 0);

			return _update(layoutSet);
		}

		public LayoutSet updateLookAndFeel(long groupId, boolean privateLayout, String themeId, String colorSchemeId, String css) {
			LayoutSet layoutSet = fetchLayoutSet(groupId, privateLayout);

			layoutSet.setThemeId(themeId);
			layoutSet.setColorSchemeId(colorSchemeId);
			layoutSet.setCss(css);

			return _update(layoutSet);
		}

		public LayoutSet updateSettings(long groupId, boolean privateLayout, String settings) {
			LayoutSet layoutSet = fetchLayoutSet(groupId, privateLayout);

			layoutSet.setSettings(settings);

			return _update(layoutSet);
		}

		public LayoutSet updateVirtualHost(long groupId, boolean privateLayout, String virtualHostname) {
			LayoutSet layoutSet = fetchLayoutSet(groupId, privateLayout);

			new VirtualHostLocalService().updateVirtualHost(layoutSet.getCompanyId(), layoutSet.getLayoutSetId(), virtualHostname);

			return layoutSet;
		}

		private LayoutSet _update(LayoutSet layoutSet) {
			layoutSet.setModifiedDate(new Date());

			return Store.put(layoutSet);
		}

	}

	public static class OrganizationLocalService {

		/** The organization with its site, named after it with the suffix the portal gives organization sites. */
		public Organization addOrganization(long userId, long parentOrganizationId, String name, boolean site) throws PortalException {
			User user = Store.fetch(User.class, userId);

			if (!Store.list(Organization.class, "companyId", user.getCompanyId(), "name", name).isEmpty()) {
				throw new DuplicateOrganizationException("There is another organization named " + name);
			}

			Organization organization = Store.add(Organization.class, "uuid", UUID.randomUUID().toString(), "companyId", user.getCompanyId(), "userId", userId, "parentOrganizationId", parentOrganizationId, "name", name, "type", "organization", "createDate", new Date());

			Store.add(Group.class, "companyId", user.getCompanyId(), "creatorUserId", userId, "classNameId", Services.classNameId(Organization.class.getName()), "classPK", organization.getOrganizationId(), "parentGroupId", 0L, "groupKey", name + " LFR_ORGANIZATION", "name", name + " LFR_ORGANIZATION", "friendlyURL", "/" + FriendlyURLNormalizerUtil.normalize(name), "site", site, "active", true, "typeSettings", "");

			return organization;
		}

		public List<Organization> getOrganizations(long companyId, long parentOrganizationId) {
			return Store.list(Organization.class, "companyId", companyId, "parentOrganizationId", parentOrganizationId);
		}

	}

	public static class RoleLocalService {

		public Role addRole(long userId, String className, long classPK, String name, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, int type, String subtype, ServiceContext serviceContext) throws PortalException {
			User user = Store.fetch(User.class, userId);

			if (fetchRole(user.getCompanyId(), name) != null) {
				throw new DuplicateRoleException("{roleId=" + fetchRole(user.getCompanyId(), name).getRoleId() + "}");
			}

			Role role = Store.add(Role.class, "uuid", UUID.randomUUID().toString(), "companyId", user.getCompanyId(), "userId", userId, "name", name, "titleMap", titleMap, "descriptionMap", descriptionMap, "type", type, "subtype", subtype, "createDate", new Date());

			role.setClassNameId(Services.classNameId((className == null) ? Role.class.getName() : className));
			role.setClassPK((classPK > 0) ? classPK : role.getRoleId());

			return Store.put(role);
		}

		public void addUserRoles(long userId, long[] roleIds) {
			User user = Store.fetch(User.class, userId);

			Store.props(user).put("roleIds", _union((long[])Store.props(user).get("roleIds"), roleIds));
			Store.put(user);
		}

		public Role getRole(long companyId, String name) throws PortalException {
			return Services.first(Role.class, "companyId", companyId, "name", name);
		}

		public Role fetchRole(long companyId, String name) {
			return Store.rows(Role.class, r -> (((Role)r).getCompanyId() == companyId) && ((Role)r).getName().equalsIgnoreCase(name)).stream().findFirst().orElse(null);
		}

	}

	public static class UserGroupRoleLocalService {

		public List<UserGroupRole> addUserGroupRoles(long userId, long groupId, long[] roleIds) {
			for (long roleId : roleIds) {
				if (Store.list(UserGroupRole.class, "userId", userId, "groupId", groupId, "roleId", roleId).isEmpty()) {
					Store.add(UserGroupRole.class, "companyId", ContentServices.companyId(groupId), "userId", userId, "groupId", groupId, "roleId", roleId);
				}
			}

			return getUserGroupRoles(userId, groupId);
		}

		public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) {
			return Store.list(UserGroupRole.class, "userId", userId, "groupId", groupId);
		}

	}

	/** Users; the groups, organizations and roles of a user are kept as id arrays on the user. */
	public static class UserLocalService {

		public void addGroupUsers(long groupId, long[] userIds) {
			_add("groupIds", groupId, userIds);
		}

		public void addOrganizationUsers(long organizationId, long[] userIds) {
			_add("organizationIds", organizationId, userIds);
		}

		/**
		 * The passwords, userGroupIds and sendEmail are ignored, so no email is ever sent, unlike
		 * Liferay, which can send one when sendEmail is true.
		 */
		public User addUser(long creatorUserId, long companyId, boolean autoPassword, String password1, String password2, boolean autoScreenName, String screenName, String emailAddress, Locale locale, String firstName, String middleName, String lastName, long prefixId, long suffixId, boolean male, int birthdayMonth, int birthdayDay, int birthdayYear, String jobTitle, long[] groupIds, long[] organizationIds, long[] roleIds, long[] userGroupIds, boolean sendEmail, ServiceContext serviceContext) throws PortalException {
			screenName = autoScreenName ? emailAddress.replaceFirst("@.*", "").replaceAll("[^\\w.-]", "") + Store.increment() : screenName.trim().toLowerCase();

			if (fetchUserByScreenName(companyId, screenName) != null) {
				throw new UserScreenNameException.MustNotBeDuplicate(companyId, screenName);
			}

			if (fetchUserByEmailAddress(companyId, emailAddress) != null) {
				throw new UserEmailAddressException.MustNotBeDuplicate(companyId, emailAddress);
			}

			User user = Store.add(User.class, "uuid", UUID.randomUUID().toString(), "companyId", companyId, "screenName", screenName, "emailAddress", emailAddress.trim().toLowerCase(), "firstName", firstName, "middleName", middleName, "lastName", lastName, "male", male, "birthday", ContentServices.date(birthdayMonth, birthdayDay, birthdayYear, 0, 0), "jobTitle", jobTitle, "languageId", LocaleUtil.toLanguageId(locale), "timeZoneId", "UTC", "status", WorkflowConstants.STATUS_APPROVED, "createDate", new Date(), "modifiedDate", new Date(), "groupIds", new long[0], "organizationIds", new long[0], "roleIds", new long[0]);

			for (long groupId : (groupIds == null) ? new long[0] : groupIds) {
				addGroupUsers(groupId, new long[] {user.getUserId()});
			}

			for (long organizationId : (organizationIds == null) ? new long[0] : organizationIds) {
				addOrganizationUsers(organizationId, new long[] {user.getUserId()});
			}

			new RoleLocalService().addUserRoles(user.getUserId(), (roleIds == null) ? new long[0] : roleIds);

			return user;
		}

		/** Deletes the user with its site roles. */
		public User deleteUser(User user) {
			Store.list(UserGroupRole.class, "userId", user.getUserId()).forEach(Store::remove);

			return Store.remove(user);
		}

		public User fetchUserByEmailAddress(long companyId, String emailAddress) {
			return Store.one(User.class, "companyId", companyId, "emailAddress", emailAddress.trim().toLowerCase());
		}

		public User fetchUserByScreenName(long companyId, String screenName) {
			return Store.one(User.class, "companyId", companyId, "screenName", screenName.trim().toLowerCase());
		}

		public List<User> getGroupUsers(long groupId) {
			return Store.rows(User.class, u -> ArrayUtil.contains((long[])Store.props(u).getOrDefault("groupIds", new long[0]), groupId));
		}

		public List<User> getOrganizationUsers(long organizationId) {
			return Store.rows(User.class, u -> ArrayUtil.contains((long[])Store.props(u).getOrDefault("organizationIds", new long[0]), organizationId));
		}

		private void _add(String key, long id, long[] userIds) {
			for (long userId : userIds) {
				User user = Store.fetch(User.class, userId);

				Store.props(user).put(key, _union((long[])Store.props(user).get(key), new long[] {id}));
				Store.put(user);
			}
		}

	}

	/** The virtual host of a layout set; a blank host name deletes it. */
	public static class VirtualHostLocalService {

		public VirtualHost fetchVirtualHost(String hostname) {
			return Store.one(VirtualHost.class, "hostname", hostname);
		}

		public VirtualHost updateVirtualHost(long companyId, long layoutSetId, String hostname) {
			VirtualHost virtualHost = Store.one(VirtualHost.class, "companyId", companyId, "layoutSetId", layoutSetId);

			if ((hostname == null) || hostname.trim().isEmpty()) {
				return (virtualHost == null) ? null : Store.remove(virtualHost);
			}

			if (virtualHost == null) {
				virtualHost = Store.add(VirtualHost.class, "companyId", companyId, "layoutSetId", layoutSetId, "defaultVirtualHost", true);
			}

			virtualHost.setHostname(hostname.trim().toLowerCase());

			return Store.put(virtualHost);
		}

	}

	private static long[] _union(long[] ids, long[] more) {
		long[] union = (ids == null) ? new long[0] : ids;

		for (long id : more) {
			union = ArrayUtil.contains(union, id) ? union : ArrayUtil.append(union, id);
		}

		return union;
	}

}
