/* Stand-in for the Liferay portal: the servlet side of portlet requests and responses (session, served files) and the portlet permission check. */
package standin;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.portlet.MimeResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Web {

	/** A portlet is configured by those who administer the group. */
	public static class Permission {

		public void check(PermissionChecker permissionChecker, long groupId, Layout layout, String portletId, String actionId) throws PrincipalException {
			if (!permissionChecker.isGroupAdmin(groupId)) {
				throw new PrincipalException.MustHavePermission(permissionChecker.getUserId(), portletId, groupId, actionId);
			}
		}

	}

	/** The portlet's resource bundle, answering its title as the portal does from javax.portlet.title.PORTLET_NAME. */
	public static class PortletBundle extends ResourceBundle {

		public PortletBundle(ResourceBundle resourceBundle) {
			setParent(resourceBundle);
		}

		@Override
		public Enumeration<String> getKeys() {
			return parent.getKeys();
		}

		@Override
		protected Object handleGetObject(String key) {
			return key.equals("javax.portlet.title") ? parent.getString("javax.portlet.title.importsweb") : null;
		}

	}

	public static class PortalHandler {

		public String escapeRedirect(String url) {
			return url;
		}

		/** Writes into the portlet's resource response: what the launcher prints. */
		public HttpServletResponse getHttpServletResponse(PortletResponse portletResponse) {
			MimeResponse mimeResponse = (MimeResponse)portletResponse;

			return Stub.of(HttpServletResponse.class, new Object() {

				public boolean containsHeader(String name) {
					return mimeResponse.getProperty(name) != null;
				}

				public ServletOutputStream getOutputStream() throws IOException {
					OutputStream outputStream = mimeResponse.getPortletOutputStream();

					return new ServletOutputStream() {

						@Override
						public boolean isReady() {
							return true;
						}

						@Override
						public void setWriteListener(WriteListener writeListener) {
						}

						@Override
						public void write(int b) throws IOException {
							outputStream.write(b);
						}

					};
				}

				public void setContentLength(int length) {
				}

				public void setHeader(String name, String value) {
					mimeResponse.setProperty(name, value);
				}

			}, mimeResponse);
		}

		public LiferayPortletRequest getLiferayPortletRequest(PortletRequest portletRequest) {
			return Stub.of(LiferayPortletRequest.class, new Object() {

				public long getPlid() {
					return Launcher.layout.getPlid();
				}

				public String getPortletName() {
					return "importsweb";
				}

			}, portletRequest);
		}

		public HttpServletRequest getOriginalServletRequest(HttpServletRequest request) {
			return request;
		}

	}

	/** Service tracker maps of the portal's registry: the module registers no MVC commands, so they stay empty. */
	public static class Trackers {

		public ServiceTrackerMap<Object, Object> openSingleValueMap(Class<?> clazz, String filter, ServiceReferenceMapper<?, ?> serviceReferenceMapper) {
			return Stub.of(ServiceTrackerMap.class, new Object() {

				public Object getService(Object key) {
					return null;
				}

			});
		}

	}

	/** The HTTP session of a portlet request is its portlet session. */
	public static class Session {

		public Session(PortletRequest portletRequest) {
			_portletRequest = portletRequest;
		}

		public HttpSession getSession() {
			return Stub.of(HttpSession.class, _portletRequest.getPortletSession());
		}

		private final PortletRequest _portletRequest;

	}

}
