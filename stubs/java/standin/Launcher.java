/* Stand-in for the Liferay portal: the portal's part. Boots the stand-in, joins the portlet's components as the OSGi container does and runs jobs on them. */
package standin;

import as.asac.imports.web.application.list.ImportsPortletPanelApp;
import as.asac.imports.web.listener.DDMTemplateListener;
import as.asac.imports.web.listener.GroupListener;
import as.asac.imports.web.portlet.ImportsWebPortlet;
import as.asac.imports.web.portlet.action.ImportsWebPortletConfigurationAction;

import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.dao.orm.SessionFactory;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletConfig;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletPreferences;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;

/**
 * Usage: JOB [NAME=VALUE | NAME=@FILE]... [JOB ...]...
 * A JOB is a portlet action by its name, resource:ID, render (the view), config (the configuration action), panel (the panel app's isShow),
 * deleteGroup:GROUP_ID or deleteTemplate:TEMPLATE_ID; NAME=VALUE adds a request parameter, NAME=@FILE uploads a file.
 * Jobs run as the administrator; user=SCREEN_NAME runs one as another user (member: a site member).
 */
public class Launcher {

	public static Company company;
	public static ImportsWebPortletConfigurationAction configurationAction;
	public static Group globalGroup;
	public static Group guestGroup;
	/** The page the portlet runs on (not one of the site's pages). */
	public static Layout layout;

	public static ImportsPortletPanelApp panelApp;
	public static ImportsWebPortlet portlet;
	public static LiferayPortletConfig portletConfig;

	/** The portlet's preferences in the guest site. */
	public static final MockPortletPreferences PREFERENCES = new MockPortletPreferences();

	/** What the OSGi container hands to @Reference fields and setters, by type. */
	public static final Map<Class<?>, Object> REFERENCES = new HashMap<>();

	public static User user;

	public static synchronized void boot() throws Exception {
		if (company != null) {
			return;
		}

		Kernel.boot();

		company = Store.add(Company.class, "webId", "liferay.com", "mx", "liferay.com");

		long companyId = company.getCompanyId();

		globalGroup = Store.add(Group.class, "companyId", companyId, "classNameId", Services.classNameId(Company.class.getName()), "classPK", companyId, "groupKey", "Global", "name", "Global", "friendlyURL", "/global", "site", true);
		Store.props(company).put("groupId", globalGroup.getGroupId());
		guestGroup = Store.add(Group.class, "companyId", companyId, "classNameId", Services.classNameId(Group.class.getName()), "groupKey", "Guest", "name", "Guest", "friendlyURL", "/guest", "site", true);
		guestGroup.setClassPK(guestGroup.getGroupId());
		user = Store.add(User.class, "companyId", companyId, "uuid", "standin-admin", "screenName", "test", "emailAddress", "test@liferay.com", "firstName", "Test", "lastName", "Test", "languageId", "en_US", "timeZoneId", "UTC");

		// A site member who administers nothing

		Store.add(User.class, "companyId", companyId, "uuid", "standin-member", "screenName", "member", "emailAddress", "member@liferay.com", "firstName", "Member", "lastName", "Test", "languageId", "en_US", "timeZoneId", "UTC");

		layout = Store.create(Layout.class, Store.increment());
		layout.setGroupId(guestGroup.getGroupId());

		for (String name : new String[] {"Administrator", "Guest", "Owner", "Power User", "User", "Site Administrator", "Site Member", "Site Owner"}) {
			Store.add(Role.class, "companyId", companyId, "name", name, "type", name.startsWith("Site") ? RoleConstants.TYPE_SITE : RoleConstants.TYPE_REGULAR);
		}

		REFERENCES.put(SessionFactory.class, Stub.of(SessionFactory.class, new Object() {

			public void closeSession(Session session) {
			}

			public Session openSession() {
				return Store.session();
			}

		}));
		REFERENCES.put(Portlet.class, Store.add(Portlet.class, "companyId", companyId, "portletId", "importsweb", "active", true));

		for (String name : new String[] {"as.asac.imports.service.impl.RegistryEntryLocalServiceImpl", "as.asac.calendar.data.service.impl.CalendarDataLocalServiceImpl"}) {
			Object service = inject(Class.forName(name).newInstance());

			for (Class<?> c = service.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Class<?> type : c.getInterfaces()) {
					Kernel.bundleContext().registerService(type.getName(), service, null);
					REFERENCES.put(type, service);
				}
			}
		}

		// The portal lists a folder of the bundle with a trailing /, as MVCPortlet needs to reach the JSPs under it

		MockPortletConfig mockPortletConfig = new MockPortletConfig(new MockPortletContext("META-INF/resources") {

			@Override
			public Set<String> getResourcePaths(String path) {
				Set<String> paths = new TreeSet<>();

				for (String resourcePath : super.getResourcePaths(path)) {
					paths.add(new File(getRealPath(resourcePath)).isDirectory() ? resourcePath + "/" : resourcePath);
				}

				return paths;
			}

		}, "importsweb");

		mockPortletConfig.addInitParameter("template-path", "/");
		mockPortletConfig.addInitParameter("view-template", "/view.jsp");
		mockPortletConfig.addInitParameter("config-template", "/config.jsp");

		for (Locale locale : Kernel.LOCALES) {
			try {
				mockPortletConfig.setResourceBundle(locale, new Web.PortletBundle(ResourceBundle.getBundle("content.Language", locale)));
			}
			catch (MissingResourceException mre) {
			}
		}

		portletConfig = Stub.of(LiferayPortletConfig.class, new Object() {

			public String getPortletId() {
				return "importsweb";
			}

		}, mockPortletConfig);

		portlet = inject(new ImportsWebPortlet());

		portlet.init(portletConfig);

		configurationAction = inject(new ImportsWebPortletConfigurationAction());
		panelApp = inject(new ImportsPortletPanelApp());

		Store.LISTENERS.add(inject(new GroupListener()));
		Store.LISTENERS.add(inject(new DDMTemplateListener()));
		Store.CHANGES.clear();
	}

	/** The logs in the logsPath folders of the given preferences, with their modification times. */
	private static Map<File, Long> logs(Map<String, Map<String, String>> preferences) {
		Map<File, Long> logs = new TreeMap<>();

		for (Map<String, String> values : preferences.values()) {
			File[] files = new File(values.getOrDefault("logsPath", "")).listFiles();

			for (int i = 0; (files != null) && (i < files.length); i++) {
				logs.put(files[i], files[i].lastModified());
			}
		}

		return logs;
	}

	/** Fills the component's reference fields and calls its reference setters, as the OSGi container does. */
	public static <T> T inject(T component) throws Exception {
		// Unlike the OSGi container, which fills only fields and setters declared as references,
		// this fills every non-static field whose declared type is exactly a key of REFERENCES. It
		// also calls every public one-argument method named set... whose parameter type is a key.
		// No annotation is checked.
		for (Class<?> c = component.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && REFERENCES.containsKey(field.getType())) {
					field.setAccessible(true);
					field.set(component, REFERENCES.get(field.getType()));
				}
			}
		}

		for (Method method : component.getClass().getMethods()) {
			if (method.getName().startsWith("set") && (method.getParameterCount() == 1) && REFERENCES.containsKey(method.getParameterTypes()[0])) {
				method.invoke(component, REFERENCES.get(method.getParameterTypes()[0]));
			}
		}

		return component;
	}

	public static void main(String[] args) throws Exception {
		try {
			System.out.print(run(args));
		}
		finally {
			Kernel.stop();
		}
	}

	/** Runs the jobs of the command line in order; returns what each changed. */
	public static String run(String... words) throws Exception {
		boot();

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < words.length;) {
			int end = i + 1;

			while ((end < words.length) && words[end].contains("=")) {
				end++;
			}

			sb.append("== ").append(String.join(" ", Arrays.copyOfRange(words, i, end))).append('\n');

			try {
				run(words[i], Arrays.copyOfRange(words, i + 1, end), sb);
			}
			catch (Exception e) {
				System.out.print(sb.append("  failed: ").append(e).append('\n'));

				throw e;
			}
			finally {
				i = end;
			}
		}

		return sb.toString();
	}

	public static ThemeDisplay themeDisplay() throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(company);
		themeDisplay.setUser(user);
		themeDisplay.setScopeGroupId(guestGroup.getGroupId());
		themeDisplay.setSiteGroupId(guestGroup.getGroupId());
		themeDisplay.setLocale(LocaleUtil.getDefault());
		themeDisplay.setLanguageId(LocaleUtil.toLanguageId(LocaleUtil.getDefault()));
		themeDisplay.setTimeZone(TimeZone.getTimeZone(user.getTimeZoneId()));
		themeDisplay.setLayout(layout);
		themeDisplay.setPermissionChecker(Stub.of(PermissionChecker.class, new Object() {

			public long getUserId() {
				return themeDisplay.getUserId();
			}

			/** The portal's administrator administers every group; the other users none. */
			public boolean isGroupAdmin(long groupId) {
				return themeDisplay.getUserId() == user.getUserId();
			}

		}));
		themeDisplay.getPortletDisplay().setId("importsweb");

		return themeDisplay;
	}

	private static void run(String job, String[] args, StringBuilder sb) throws Exception {
		String[] parts = job.split(":", 2);
		MockPortletRequest request = parts[0].equals("resource") ? new MockResourceRequest(parts[1]) : parts[0].equals("render") ? new MockRenderRequest() : new MockActionRequest(job);
		Map<String, File> files = new HashMap<>();

		for (String arg : args) {
			String[] pair = arg.split("=", 2);

			if (pair[1].startsWith("@")) {
				files.put(pair[0], new File(pair[1].substring(1)));
			}
			else {
				request.addParameter(pair[0], pair[1]);
			}
		}

		ThemeDisplay themeDisplay = themeDisplay();

		if (request.getParameter("user") != null) {
			themeDisplay.setUser(Store.list(User.class, "screenName", request.getParameter("user")).get(0));
		}

		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(Kernel.FILES, files);
		request.setPreferences(PREFERENCES);

		Map<String, Map<String, String>> preferences = preferences();
		Map<File, Long> logsBefore = logs(preferences);
		MockActionResponse actionResponse = new MockActionResponse();
		Store.CHANGES.clear();

		switch (parts[0]) {
			case "config":
				configurationAction.processAction(portletConfig, (ActionRequest)request, actionResponse);

				break;
			case "deleteGroup":
				GroupLocalServiceUtil.deleteGroup(Long.parseLong(parts[1]));

				break;
			case "deleteTemplate":
				DDMTemplateLocalServiceUtil.deleteDDMTemplate(Long.parseLong(parts[1]));

				break;
			case "panel":
				sb.append("  isShow: ").append(panelApp.isShow(themeDisplay.getPermissionChecker(), guestGroup)).append('\n');

				break;
			case "render":
				MockRenderResponse renderResponse = new MockRenderResponse();

				request.addPreferredLocale(themeDisplay.getLocale());
				portlet.render((MockRenderRequest)request, renderResponse);
				sb.append("  included ").append(renderResponse.getIncludedUrl()).append(" with request attribute registryEntryLocalService=").append(request.getAttribute("registryEntryLocalService")).append('\n');

				break;
			case "resource":
				MockResourceResponse resourceResponse = new MockResourceResponse();

				portlet.serveResource((MockResourceRequest)request, resourceResponse);
				sb.append("  served ").append(resourceResponse.getContentType()).append(", ").append(resourceResponse.getProperty("Content-Disposition")).append(", ").append(resourceResponse.getContentAsByteArray().length).append(" bytes:\n").append(resourceResponse.getContentAsString()).append('\n');

				break;
			default:
				request.addParameter(ActionRequest.ACTION_NAME, job);

				for (Method method : portlet.getClass().getMethods()) {
					ProcessAction processAction = method.getAnnotation(ProcessAction.class);

					if ((processAction != null) && processAction.name().equals(job)) {
						try {
							method.invoke(portlet, request, actionResponse);
						}
						catch (InvocationTargetException ite) {
							throw (Exception)ite.getCause();
						}
					}
				}
		}

		// Each entity as it was last stored

		Store.CHANGES.forEach((entity, change) -> sb.append("  ").append(change).append(' ').append(Store.describe(change.equals("deleted") ? entity : Store.fetch(Store.type(entity), Store.primaryKey(entity)))).append('\n'));

		for (Map.Entry<String, Map<String, String>> e : preferences().entrySet()) {
			Map<String, String> changed = new TreeMap<>(e.getValue());

			changed.entrySet().removeAll(preferences.getOrDefault(e.getKey(), new HashMap<>()).entrySet());

			if (!changed.isEmpty()) {
				sb.append("  preferences ").append(e.getKey()).append(' ').append(changed).append('\n');
			}
		}

		// The logs the job wrote, in the folders set when it started (a folder it sets may hold older logs)

		for (Map.Entry<File, Long> log : logs(preferences).entrySet()) {
			if (!log.getValue().equals(logsBefore.get(log.getKey()))) {
				sb.append("  import log ").append(log.getKey()).append(":\n").append(new String(Files.readAllBytes(log.getKey().toPath()), StandardCharsets.UTF_8)).append('\n');
			}
		}

		Map<String, String> renderParameters = new TreeMap<>();

		actionResponse.getRenderParameterMap().forEach((k, v) -> renderParameters.put(k, String.join(",", v)));

		if (!renderParameters.isEmpty()) {
			sb.append("  render parameters ").append(renderParameters).append('\n');
		}

		if (!SessionErrors.isEmpty(request)) {
			sb.append("  session errors ").append(SessionErrors.keySet(request)).append('\n');
		}

		if (actionResponse.getRedirectedUrl() != null) {
			sb.append("  redirect ").append(actionResponse.getRedirectedUrl()).append('\n');
		}
	}

	private static Map<String, Map<String, String>> preferences() {
		Map<String, PortletPreferences> all = new LinkedHashMap<>();
		Map<String, Map<String, String>> values = new LinkedHashMap<>();

		all.put("portlet", PREFERENCES);
		Services.PREFERENCES.forEach((k, v) -> all.put("portal " + k, v));

		all.forEach((k, v) -> {
			Map<String, String> map = new TreeMap<>();

			v.getMap().forEach((name, value) -> map.put(name, String.join(",", value)));
			values.put(k, map);
		});

		return values;
	}

}
