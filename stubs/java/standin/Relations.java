/* Stand-in for the Liferay portal: the model methods that are more than a property (relations, flags and derived names). */
package standin;

import com.liferay.calendar.model.Calendar;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;

import java.io.ByteArrayInputStream;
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
			case "CalendarResource.getDefaultCalendar": return Store.list(Calendar.class, "calendarResourceId", p.get("calendarResourceId"), "defaultCalendar", true).stream().findFirst().orElse(null);
			case "DLFileEntry.getContentStream": return new ByteArrayInputStream((byte[])p.get("content"));
			case "DLFileEntry.getFileVersion": return Store.view(DLFileVersion.class, model);
			case "Layout.isTypeLinkToLayout": return "link_to_layout".equals(p.get("type"));
			case "Group.getDescriptiveName": return p.get("name");
			case "Group.isGuest": return "Guest".equals(p.get("groupKey"));
			case "Group.isOrganization": return p.get("classNameId").equals(Services.classNameId(Organization.class.getName()));
			case "Group.getOrganizationId": return p.get("classNameId").equals(Services.classNameId(Organization.class.getName())) ? p.get("classPK") : 0L;
		}

		return SiteServices.invoke(type.getSimpleName() + "." + name, p);
	}

}
