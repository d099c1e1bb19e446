/* Stand-in for the Liferay portal: the model methods that are more than a property (relations, flags and derived names). */
package standin;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.calendar.model.Calendar;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.util.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Relations {

	public static Object invoke(Class<?> type, Object model, String name, Object[] args) {
		Map<String, Object> p = Store.props(model);

		switch (type.getSimpleName() + "." + name) {
			case "Layout.getChildren":
				List<Layout> children = Store.list(Layout.class, "groupId", p.get("groupId"), "privateLayout", p.get("privateLayout"), "parentLayoutId", p.get("layoutId"));

				children.sort(Comparator.comparing(Layout::getPriority));

				return children;
			case "CalendarResource.getCalendars": return Store.list(Calendar.class, "calendarResourceId", p.get("calendarResourceId"));
			case "CalendarResource.getDefaultCalendar": return Store.one(Calendar.class, "calendarResourceId", p.get("calendarResourceId"), "defaultCalendar", true);
			case "DLFileEntry.getContentStream": return new ByteArrayInputStream((byte[])p.get("content"));
			case "DLFileEntry.getFileVersion": return Store.view(DLFileVersion.class, model);
			case "Layout.isTypeLinkToLayout": return "link_to_layout".equals(p.get("type"));
			// The stored name comes back as it is in this stub, unlike the portal, which localizes
			// it and gives a derived name for some kinds of site, such as a user's full name for a
			// personal site.
			case "Group.getDescriptiveName": return p.get("name");
			case "Group.isGuest": return "Guest".equals(p.get("groupKey"));
			case "Group.isOrganization": return p.get("classNameId").equals(Services.classNameId(Organization.class.getName()));
			case "Group.getOrganizationId": return p.get("classNameId").equals(Services.classNameId(Organization.class.getName())) ? p.get("classPK") : 0L;
			case "AssetEntry.getCategories": return ArrayUtil.isEmpty((long[])p.get("categoryIds")) ? new ArrayList<>() : Store.rows(AssetCategory.class, c -> ArrayUtil.contains((long[])p.get("categoryIds"), ((AssetCategory)c).getCategoryId()));
			case "AssetVocabulary.getCategories": return Store.list(AssetCategory.class, "vocabularyId", p.get("vocabularyId"));
			case "DDMStructure.getTemplates": return Store.list(DDMTemplate.class, "groupId", p.get("groupId"), "classNameId", Services.classNameId(DDMStructure.class.getName()), "classPK", p.get("structureId"));
			case "JournalArticle.getDDMStructure":
				Object groupId = p.get("groupId");
				Object globalGroupId = Store.props(Store.fetch(Company.class, p.get("companyId"))).get("groupId");

				return Store.rows(DDMStructure.class, s -> String.valueOf(p.get("DDMStructureKey")).equals(Store.props(s).get("structureKey")) && (Store.props(s).get("groupId").equals(groupId) || Store.props(s).get("groupId").equals(globalGroupId))).stream().findFirst().orElse(null);
			case "Layout.isPublicLayout": return !(Boolean)p.get("privateLayout");
			case "Organization.getGroupId": return Store.list(Group.class, "classNameId", Services.classNameId(Organization.class.getName()), "classPK", p.get("organizationId")).stream().findFirst().map(Group::getGroupId).orElse(0L);
			case "User.getFullName": return (p.get("firstName") + " " + p.getOrDefault("middleName", "") + " " + p.get("lastName")).replaceAll(" +", " ").trim();
			case "User.getUserUuid": return p.get("uuid");
		}

		return Stub.NONE;
	}

}
