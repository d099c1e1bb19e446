package as.asac.imports.web.portlet;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortletKeys;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

import standin.Launcher;

/**
 * What the tests of the portlet and of its configuration make or read in the guest site; the portal is booted first.
 */
public class PortalTestUtil {

	/** The registry entry of a page, as an import leaves it. */
	public static RegistryEntry addEntry(String oldId, Layout layout, String typeSettings) {
		// The page's layoutId is kept as a string beside its plid, under the page's own group and
		// the Layout class name.
		return RegistryEntryLocalServiceUtil.addRegistryEntry(layout.getGroupId(), oldId, String.valueOf(layout.getLayoutId()), layout.getPlid(), Layout.class.getName(), typeSettings, new ServiceContext());
	}

	public static Layout addLayout(String name) throws Exception {
		Map<Locale, String> none = Collections.emptyMap();

		// boot sets Launcher.user and Launcher.guestGroup, which are null before it runs; any
		// later call returns at once.
		Launcher.boot();

		// Parent 0 makes a public top level page. No friendly URL is given, so one is made from
		// the name, with -1, -2 added when it is taken.
		return LayoutLocalServiceUtil.addLayout(Launcher.user.getUserId(), Launcher.guestGroup.getGroupId(), false, 0, Collections.singletonMap(LocaleUtil.getDefault(), name), none, none, none, none, "portlet", "", false, none, new ServiceContext());
	}

	public static PortletPreferences getCompanyPreferences() throws Exception {
		Launcher.boot();

		// Each call hands out a new copy, so read it again after a job rather than keeping an
		// earlier one.
		return PortalPreferencesLocalServiceUtil.getPreferences(Launcher.company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
	}

}
