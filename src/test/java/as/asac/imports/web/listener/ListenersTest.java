/*
 * Each test creates its own group, template and registry rows through the local services, runs a
 * delete job through Launcher, then checks which registry rows are gone. A control row must
 * survive: it shares the old id or the class but has another group or another new id. Each test
 * deletes that row by hand at its end.
 */
package as.asac.imports.web.listener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.PortalUtil;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Launcher;

/**
 * Removing a group or a template removes its entries from the registry.
 */
public class ListenersTest {

	@BeforeClass
	public static void boot() throws Exception {
		// Boots once for the class; the tests use the company and guest group it exposes.
		Launcher.boot();
	}

	@Test
	public void deleteGroupRemovesTheSiteEntries() throws Exception {
		Group group = addGroup(Group.class.getName(), 0, true);
		RegistryEntry entry = addEntry(group.getGroupId(), "site-1", "com.liferay.portal.kernel.model.Layout");
		// Same new id and class, but in the guest group, so only the deleted group's entry may go.
		RegistryEntry other = addEntry(Launcher.guestGroup.getGroupId(), "site-1", "com.liferay.portal.kernel.model.Layout");

		Launcher.run("deleteGroup:" + group.getGroupId());

		assertNull(GroupLocalServiceUtil.fetchGroup(group.getGroupId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(other);
	}

	/** An organization's own entry lies in group 0 under its organization id. */
	@Test
	public void deleteOrganizationGroupRemovesItsEntriesAndTheOrganizationEntry() throws Exception {
		long organizationId = CounterLocalServiceUtil.increment(Organization.class.getName());
		Group group = addGroup(Organization.class.getName(), organizationId, false);
		RegistryEntry entry = addEntry(group.getGroupId(), "org-1", "com.liferay.portal.kernel.model.Layout");
		RegistryEntry organizationEntry = addEntry(0, String.valueOf(organizationId), Organization.class.getName());

		Launcher.run("deleteGroup:" + group.getGroupId());

		// Both the group's own entry and the organization's group-0 entry must be gone.
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(organizationEntry.getRegistryEntryId()));
	}

	@Test
	public void deleteTemplateRemovesItsEntry() throws Exception {
		// Created and added directly with only its group set.
		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.createDDMTemplate(CounterLocalServiceUtil.increment(DDMTemplate.class.getName()));

		ddmTemplate.setGroupId(Launcher.guestGroup.getGroupId());
		ddmTemplate = DDMTemplateLocalServiceUtil.addDDMTemplate(ddmTemplate);

		RegistryEntry entry = addEntry(ddmTemplate.getGroupId(), String.valueOf(ddmTemplate.getTemplateId()), DDMTemplate.class.getName());
		// Same group and class but new id "1", so removal has to match on the template id.
		RegistryEntry other = addEntry(ddmTemplate.getGroupId(), "1", DDMTemplate.class.getName());

		// The job takes the template id, the same value stored as the entry's new id.
		Launcher.run("deleteTemplate:" + ddmTemplate.getTemplateId());

		assertNull(DDMTemplateLocalServiceUtil.fetchDDMTemplate(ddmTemplate.getTemplateId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(entry.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(other.getRegistryEntryId()));
		RegistryEntryLocalServiceUtil.deleteRegistryEntry(other);
	}

	private static RegistryEntry addEntry(long groupId, String newId, String className) {
		// The old id is the new id prefixed with "old-", and the primary key is 0.
		return RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, "old-" + newId, newId, 0, className, new ServiceContext());
	}

	private static Group addGroup(String className, long classPK, boolean site) {
		// The group id comes from the counter for the Group class name.
		Group group = GroupLocalServiceUtil.createGroup(CounterLocalServiceUtil.increment(Group.class.getName()));

		group.setCompanyId(Launcher.company.getCompanyId());
		group.setClassNameId(PortalUtil.getClassNameId(className));
		// classPK falls back to the group's own id when none above 0 is given; organization groups
		// point at the organization id instead.
		group.setClassPK((classPK > 0) ? classPK : group.getGroupId());
		group.setSite(site);

		return GroupLocalServiceUtil.addGroup(group);
	}

}
