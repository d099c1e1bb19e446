/* Stand-in for the Liferay portal: the kernel utilities the portal feeds through setters, and the OSGi framework of its modules. */
package standin;

import com.liferay.petra.io.StreamUtil;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.dao.orm.ProjectionFactory;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProvider;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.FastDateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portal.xml.DocumentImpl;
import com.liferay.portal.xml.ElementImpl;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.LogManager;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;

import org.apache.felix.framework.Felix;

import org.dom4j.DocumentHelper;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Sets up the portal kernel for code running outside a server. boot passes handler objects,
 * adapted to the kernel interfaces through Stub.of, to each static Util setter. It then starts an
 * embedded Felix framework and registers every service named in Services._HANDLERS, so that module
 * Utils which track services can find them. A second boot call returns at once. stop shuts the
 * framework down and waits up to ten seconds.
 */
public class Kernel {

	/** Request attribute holding the uploaded files (parameter name to file) of a request. */
	public static final String FILES = "standin.files";

	public static final Set<Locale> LOCALES = new LinkedHashSet<>(Arrays.asList(LocaleUtil.US, LocaleUtil.SPAIN));

	public static BundleContext bundleContext() {
		return _framework.getBundleContext();
	}

	public static synchronized void boot() throws Exception {
		if (_framework != null) {
			return;
		}

		// The portal's log goes to the console, one line a message

		LogFactoryUtil.getLog(Kernel.class);
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		LogManager.getLogManager().readConfiguration();

		// Every property lookup gives null here, whereas the portal answers from its configured
		// portal properties.
		PropsUtil.setProps(Stub.of(Props.class, new Object() {

			public String get(String key) {
				return null;
			}

		}));
		PortalBeanLocatorUtil.setBeanLocator(Stub.of(BeanLocator.class, new Object() {

			public ClassLoader getClassLoader() {
				return Kernel.class.getClassLoader();
			}

			public Object locate(String name) {
				return Services.locate(name);
			}

		}));

		SAXReader saxReader = Stub.of(SAXReader.class, new XML());

		new SAXReaderUtil().setSAXReader(saxReader);
		new UnsecureSAXReaderUtil().setSAXReader(saxReader);
		new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(Stub.of(SecureXMLFactoryProvider.class, new Object() {

			public XMLInputFactory newXMLInputFactory() {
				return XMLInputFactory.newInstance();
			}

		}));
		new JSONFactoryUtil().setJSONFactory(Stub.of(JSONFactory.class, new Json.Factory()));
		new HtmlUtil().setHtml(new HtmlImpl());
		new LocalizationUtil().setLocalization(new LocalizationImpl());
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new DateFormatFactoryUtil().setDateFormatFactory(new DateFormatFactoryImpl());
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new FastDateFormatFactoryImpl());
		new LanguageUtil().setLanguage(Stub.of(Language.class, new Lang()));
		new BeanPropertiesUtil().setBeanProperties(Stub.of(BeanProperties.class, new Object() {

			public Object getObject(Object bean, String param) {
				return Store.value(bean, param);
			}

		}));
		new FileUtil().setFile(Stub.of(com.liferay.portal.kernel.util.File.class, new FileHandler()));
		new MimeTypesUtil().setMimeTypes(Stub.of(MimeTypes.class, new MimeTypesHandler()));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(Stub.of(PortletPreferencesFactory.class, new PreferencesHandler()));
		new HttpUtil().setHttp(Stub.of(Http.class, new HttpHandler()));
		new PortalUtil().setPortal(Stub.of(Portal.class, new PortalHandler(), new Web.PortalHandler(), new Services.ClassNameLocalService()));
		new PortletPermissionUtil().setPortletPermission(Stub.of(PortletPermission.class, new Web.Permission()));
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(Stub.of(ServiceTrackerMapFactory.class, new Web.Trackers()));
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(Stub.of(DynamicQueryFactory.class, new Object() {

			public DynamicQuery forClass(Class<?> clazz, ClassLoader classLoader) {
				return Store.query(clazz);
			}

		}));
		new RestrictionsFactoryUtil().setRestrictionsFactory(Stub.of(RestrictionsFactory.class, new Store.Restrictions()));
		new ProjectionFactoryUtil().setProjectionFactory(Stub.of(ProjectionFactory.class, new Object() {

			public Projection rowCount() {
				return Store.ROW_COUNT;
			}

		}));

		Map<String, Object> config = new HashMap<>();

		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");

		_framework = new Felix(config);

		_framework.start();

		// The services, for the module Utils that track them

		for (String name : Services._HANDLERS.keySet()) {
			bundleContext().registerService(name, Services.locate(name), null);
		}
	}

	public static void stop() throws Exception {
		_framework.stop();
		_framework.waitForStop(10000);
	}

	/** FrameworkUtil.getBundle finds the framework's bundle for every class, as if the classes were in one bundle. */
	public static class Helper implements FrameworkUtilHelper {

		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return Optional.ofNullable(_framework);
		}

	}

	static class FileHandler {

		public File createTempFolder() throws IOException {
			return Files.createTempDirectory("standin").toFile();
		}

		public boolean exists(File file) {
			return file.exists();
		}

		public boolean exists(String fileName) {
			return new File(fileName).exists();
		}

		public byte[] getBytes(File file) throws IOException {
			return Files.readAllBytes(file.toPath());
		}

		public byte[] getBytes(InputStream inputStream) throws IOException {
			return StreamUtil.toByteArray(inputStream);
		}

		public String getExtension(String fileName) {
			int pos = fileName.lastIndexOf('.');

			return (pos < 0) ? "" : fileName.substring(pos + 1).toLowerCase();
		}

	}

	static class HttpHandler {

		public String decodePath(String path) {
			return decodeURL(path.replace("+", "%2B"));
		}

		public String decodeURL(String url) {
			return URLCodec.decodeURL(url);
		}

		public String encodePath(String path) {
			return URLCodec.encodeURL(path, true).replace("%2F", "/");
		}

		public String getDomain(String url) {
			return url.replaceFirst("^\\w+://", "").replaceFirst("/.*", "");
		}

		public String getParameter(String url, String name) {
			return getParameter(url, name, true);
		}

		public String getParameter(String url, String name, boolean escaped) {
			for (String pair : url.substring(url.indexOf('?') + 1).split(escaped ? "&amp;" : "&")) {
				if (pair.startsWith(name + "=")) {
					return decodeURL(pair.substring(name.length() + 1));
				}
			}

			return "";
		}

	}

	static class Lang {

		public String get(HttpServletRequest request, String key) {
			return get(request.getLocale(), key);
		}

		public String get(Locale locale, String key) {
			try {
				return get(ResourceBundle.getBundle("content.Language", locale), key);
			}
			catch (MissingResourceException mre) {
				return key;
			}
		}

		public String get(ResourceBundle resourceBundle, String key) {
			return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : key;
		}

		public Set<Locale> getAvailableLocales() {
			return LOCALES;
		}

		/**
		 * The available locales are fixed to US and Spain whatever the group, whereas the portal
		 * takes them from its configuration and each site's settings.
		 */
		public Set<Locale> getAvailableLocales(long groupId) {
			return LOCALES;
		}

		public boolean isAvailableLocale(Locale locale) {
			return LOCALES.contains(locale);
		}

		public boolean isDuplicateLanguageCode(String languageCode) {
			return LOCALES.stream().filter(l -> l.getLanguage().equals(languageCode)).count() > 1;
		}

	}

	/** Content types by extension, the common ones. */
	static class MimeTypesHandler {

		public String getContentType(File file) {
			return getContentType(file.getName());
		}

		public String getContentType(String fileName) {
			return getExtensionContentType(new FileHandler().getExtension(fileName));
		}

		public String getExtensionContentType(String extension) {
			return _TYPES.getOrDefault(extension.toLowerCase(), "application/octet-stream");
		}

		public Set<String> getExtensions(String contentType) {
			Set<String> extensions = new LinkedHashSet<>();

			_TYPES.forEach((extension, type) -> {
				if (type.equals(contentType)) {
					extensions.add("." + extension);
				}
			});

			return extensions;
		}

		private static final Map<String, String> _TYPES = new HashMap<>();

		static {
			String types = "bmp=image/bmp,css=text/css,csv=text/csv,doc=application/msword,docx=application/vnd.openxmlformats-officedocument.wordprocessingml.document,gif=image/gif,htm=text/html,html=text/html,ico=image/x-icon,jpe=image/jpeg,jpeg=image/jpeg,jpg=image/jpeg,js=application/javascript,json=application/json,mp3=audio/mpeg,mp4=video/mp4,odt=application/vnd.oasis.opendocument.text,pdf=application/pdf,png=image/png,ppt=application/vnd.ms-powerpoint,pptx=application/vnd.openxmlformats-officedocument.presentationml.presentation,svg=image/svg+xml,txt=text/plain,xls=application/vnd.ms-excel,xlsx=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,xml=text/xml,zip=application/zip";

			for (String pair : types.split(",")) {
				_TYPES.put(pair.split("=")[0], pair.split("=")[1]);
			}
		}

	}

	static class PortalHandler {

		public String getComputerName() {
			return "standin";
		}

		/**
		 * The current URL is always the guest page, whatever the request, while the portal builds
		 * it from the request.
		 */
		public String getCurrentURL(PortletRequest portletRequest) {
			return "/web/guest";
		}

		public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
			return Stub.of(HttpServletRequest.class, new ServletRequest(), portletRequest, new Web.Session(portletRequest));
		}

		public String getLayoutFullURL(ThemeDisplay themeDisplay) {
			return getPortalURL(null) + getLayoutURL(themeDisplay);
		}

		public String getLayoutURL(ThemeDisplay themeDisplay) {
			return "/web" + themeDisplay.getScopeGroup().getFriendlyURL();
		}

		public String getPathFriendlyURLPrivateGroup() {
			return "/group";
		}

		public String getPathFriendlyURLPrivateUser() {
			return "/user";
		}

		public String getPathFriendlyURLPublic() {
			return "/web";
		}

		public String getPathMain() {
			return "/c";
		}

		/**
		 * The portal URL and portlet id are fixed values that ignore the request, whereas the
		 * portal derives both from the request it is given.
		 */
		public String getPortalURL(PortletRequest portletRequest) {
			return "http://localhost:8080";
		}

		public String getPortletId(PortletRequest portletRequest) {
			return "importsweb";
		}

		public Locale getSiteDefaultLocale(long groupId) {
			return LocaleUtil.getSiteDefault();
		}

		public UploadPortletRequest getUploadPortletRequest(PortletRequest portletRequest) {
			@SuppressWarnings("unchecked")
			Map<String, File> files = (Map<String, File>)portletRequest.getAttribute(FILES);

			return Stub.of(UploadPortletRequest.class, new Object() {

				public File getFile(String name) {
					return files.get(name);
				}

				public String getFileName(String name) {
					return files.containsKey(name) ? files.get(name).getName() : null;
				}

			}, new ServletRequest(), portletRequest);
		}

	}

	/** Portlet preferences to and from their XML. */
	static class PreferencesHandler {

		public PortletPreferences fromDefaultXML(String xml) throws Exception {
			MockPortletPreferences preferences = new MockPortletPreferences();

			if ((xml != null) && !xml.isEmpty()) {
				for (org.dom4j.Element preference : DocumentHelper.parseText(xml).getRootElement().elements("preference")) {
					preferences.setValues(preference.elementText("name"), preference.elements("value").stream().map(org.dom4j.Element::getText).toArray(String[]::new));
				}
			}

			return preferences;
		}

		public String toXML(PortletPreferences portletPreferences) {
			org.dom4j.Element root = DocumentHelper.createElement("portlet-preferences");

			portletPreferences.getMap().forEach((name, values) -> {
				org.dom4j.Element preference = root.addElement("preference");

				preference.addElement("name").setText(name);

				for (String value : values) {
					preference.addElement("value").setText(value);
				}
			});

			return root.asXML();
		}

	}

	static class ServletRequest {

		/**
		 * The remote address and host are always the loopback ones, not those of a client.
		 */
		public String getRemoteAddr() {
			return "127.0.0.1";
		}

		public String getRemoteHost() {
			return "localhost";
		}

	}

	static class XML {

		public Document createDocument() {
			return new DocumentImpl(DocumentHelper.createDocument());
		}

		public Document createDocument(Element rootElement) {
			return new DocumentImpl(DocumentHelper.createDocument(((ElementImpl)rootElement).getWrappedElement()));
		}

		public Element createElement(String name) {
			return new ElementImpl(DocumentHelper.createElement(name));
		}

		public Document read(File file) throws DocumentException {
			try {
				return new DocumentImpl(new org.dom4j.io.SAXReader().read(file));
			}
			catch (org.dom4j.DocumentException de) {
				throw new DocumentException(de.getMessage(), de);
			}
		}

		public Document read(String xml) throws DocumentException {
			try {
				return new DocumentImpl(new org.dom4j.io.SAXReader().read(new StringReader(xml)));
			}
			catch (org.dom4j.DocumentException de) {
				throw new DocumentException(de.getMessage(), de);
			}
		}

	}

	private static Felix _framework;

}
