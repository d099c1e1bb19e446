/*
 * Keeps the import registry in the portal database, mapping source ids to the entities created
 * here, scoped by group and class name. Each public method opens its own ORM session and closes it
 * in a finally block, so no state other than the injected session factory lasts between calls.
 * Lookups are dynamic queries built by _dynamicQueryByG_CN and run through _list. Single-result
 * lookups pass their matches to _last, which keeps the highest id. Adding never checks for an
 * existing entry, so duplicates can exist.
 */
package as.asac.imports.service.impl;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.model.impl.RegistryEntryImpl;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.petra.string.CharPool;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.dao.orm.SessionFactory;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementacion del servicio local del registro de importaciones. Las
 * entradas se guardan en la tabla ImportsRegistryEntry a traves del ORM del
 * portal.
 */
@Component(service = RegistryEntryLocalService.class)
public class RegistryEntryLocalServiceImpl implements RegistryEntryLocalService {

	@Override
	public RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		ServiceContext serviceContext) {

		// Delegates with a blank type settings string.
		return addRegistryEntry(
			groupId, registryEntryOldId, registryEntryNewId,
			registryEntryClassPK, registryEntryClassName, StringPool.BLANK,
			serviceContext);
	}

	@Override
	public RegistryEntry addRegistryEntry(
		long groupId, String registryEntryOldId, String registryEntryNewId,
		long registryEntryClassPK, String registryEntryClassName,
		String registryEntryTypeSettings, ServiceContext serviceContext) {

		// The user may not exist. The user name then falls back to blank instead of failing.
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		Date now = new Date();

		RegistryEntryImpl registryEntry = new RegistryEntryImpl();

		// The primary key comes from the portal counter named after the RegistryEntry interface,
		// so later adds get higher ids. _last relies on this to treat the highest id as the most
		// recent entry.
		registryEntry.setRegistryEntryId(
			CounterLocalServiceUtil.increment(RegistryEntry.class.getName()));
		registryEntry.setGroupId(groupId);
		registryEntry.setCompanyId(serviceContext.getCompanyId());
		registryEntry.setUserId(serviceContext.getUserId());
		registryEntry.setUserName(
			Validator.isNotNull(user) ? user.getFullName() : StringPool.BLANK);
		// Dates set on the service context are used when present. Otherwise both dates are the
		// same instant, now.
		registryEntry.setCreateDate(serviceContext.getCreateDate(now));
		registryEntry.setModifiedDate(serviceContext.getModifiedDate(now));
		registryEntry.setRegistryEntryOldId(registryEntryOldId);
		registryEntry.setRegistryEntryNewId(registryEntryNewId);
		registryEntry.setRegistryEntryClassPK(registryEntryClassPK);
		registryEntry.setRegistryEntryClassName(registryEntryClassName);
		registryEntry.setRegistryEntryTypeSettings(registryEntryTypeSettings);

		Session session = _sessionFactory.openSession();

		try {
			// The save happens in a short-lived session. The object returned below is the instance
			// built above, detached once the session closes.
			session.save(registryEntry);
		}
		finally {
			_sessionFactory.closeSession(session);
		}

		return registryEntry;
	}

	@Override
	public void delete(long groupId) {
		DynamicQuery dynamicQuery = dynamicQuery();

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		_delete(dynamicQuery);
	}

	@Override
	public void delete(long groupId, String registryEntryClassName) {
		_delete(_dynamicQueryByG_CN(groupId, registryEntryClassName));
	}

	@Override
	public RegistryEntry deleteRegistryEntry(RegistryEntry registryEntry) {
		Session session = _sessionFactory.openSession();

		try {
			// The argument is handed back after deletion, so the caller still holds an object
			// whose row is gone.
			session.delete(registryEntry);
		}
		finally {
			_sessionFactory.closeSession(session);
		}

		return registryEntry;
	}

	@Override
	public DynamicQuery dynamicQuery() {
		return DynamicQueryFactoryUtil.forClass(
			RegistryEntryImpl.class, RegistryEntryImpl.class.getClassLoader());
	}

	@Override
	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end) {

		return _list(dynamicQuery, start, end);
	}

	@Override
	public long dynamicQueryCount(DynamicQuery dynamicQuery) {
		// The projection is set on the caller's own query object. With a row-count projection the
		// result list holds a single Long, read at index 0.
		dynamicQuery.setProjection(ProjectionFactoryUtil.rowCount());

		List<Long> results = _list(
			dynamicQuery, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

		return results.get(0);
	}

	@Override
	public RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String registryEntryNewId, String registryEntryClassName) {

		return _fetch(
			groupId, registryEntryClassName, "registryEntryNewId",
			registryEntryNewId);
	}

	@Override
	public RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String registryEntryOldId, String registryEntryClassName) {

		return _fetch(
			groupId, registryEntryClassName, "registryEntryOldId",
			registryEntryOldId);
	}

	/**
	 * El texto "key=value" debe ser una linea de los typeSettings: la consulta
	 * acota por texto y se comprueba la propiedad (plid=5 no vale para plid=55).
	 */
	@Override
	public RegistryEntry fecthByG_CN_TS(
		long groupId, String registryEntryClassName, String typeSetting) {

		// Splits at the first '=' only. For plid=5 the key is plid and the value is 5, and for
		// a=b=c the value is b=c. Text without '=' gives -1 here, and substring then throws
		// StringIndexOutOfBoundsException.
		int pos = typeSetting.indexOf(CharPool.EQUAL);

		String key = typeSetting.substring(0, pos);
		String value = typeSetting.substring(pos + 1);

		DynamicQuery dynamicQuery = _dynamicQueryByG_CN(
			groupId, registryEntryClassName);

		// ilike is a case-insensitive substring filter on the raw text. It only narrows the rows:
		// a search for plid=5 also matches text holding oldplid=5 or PLID=5, so each row is
		// checked below.
		dynamicQuery.add(
			RestrictionsFactoryUtil.ilike(
				"registryEntryTypeSettings",
				StringPool.PERCENT + typeSetting + StringPool.PERCENT));

		List<RegistryEntry> registryEntries = new ArrayList<>();

		for (RegistryEntry registryEntry :
				this.<RegistryEntry>_list(
					dynamicQuery, QueryUtil.ALL_POS, QueryUtil.ALL_POS)) {

			UnicodeProperties typeSettings = new UnicodeProperties();

			// The exact property check makes the final decision, and it is case-sensitive. A row
			// holding only oldplid=5 gives null for plid and is dropped. So is a row holding
			// PLID=5.
			typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

			if (Objects.equals(typeSettings.getProperty(key), value)) {
				registryEntries.add(registryEntry);
			}
		}

		return _last(registryEntries);
	}

	@Override
	public RegistryEntry fetchRegistryEntry(long registryEntryId) {
		Session session = _sessionFactory.openSession();

		try {
			// session.get gives null when no row has this id.
			return (RegistryEntry)session.get(
				RegistryEntryImpl.class, registryEntryId);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	@Override
	public List<RegistryEntry> findByG_CN(
		long groupId, String registryEntryClassName) {

		return _list(
			_dynamicQueryByG_CN(groupId, registryEntryClassName),
			QueryUtil.ALL_POS, QueryUtil.ALL_POS);
	}

	@Override
	public List<RegistryEntry> getRegistryEntries(int start, int end) {
		return _list(dynamicQuery(), start, end);
	}

	@Override
	public RegistryEntry updateRegistryEntry(RegistryEntry registryEntry) {
		Session session = _sessionFactory.openSession();

		try {
			return (RegistryEntry)session.merge(registryEntry);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	private void _delete(DynamicQuery dynamicQuery) {
		Session session = _sessionFactory.openSession();

		try {
			// Rows are loaded and deleted in the same session, one at a time. A query matching
			// nothing deletes nothing.
			dynamicQuery.compile(session);

			for (Object registryEntry : dynamicQuery.list()) {
				session.delete(registryEntry);
			}
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	private DynamicQuery _dynamicQueryByG_CN(
		long groupId, String registryEntryClassName) {

		// Builds a fresh query on each call, so callers can add restrictions without affecting
		// other lookups.
		DynamicQuery dynamicQuery = dynamicQuery();

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));
		dynamicQuery.add(
			RestrictionsFactoryUtil.eq(
				"registryEntryClassName", registryEntryClassName));

		return dynamicQuery;
	}

	private RegistryEntry _fetch(
		long groupId, String registryEntryClassName, String property,
		String value) {

		DynamicQuery dynamicQuery = _dynamicQueryByG_CN(
			groupId, registryEntryClassName);

		// property names the mapped field to compare. The callers here pass registryEntryOldId or
		// registryEntryNewId.
		dynamicQuery.add(RestrictionsFactoryUtil.eq(property, value));

		return _last(_list(dynamicQuery, QueryUtil.ALL_POS, QueryUtil.ALL_POS));
	}

	/**
	 * Con entradas duplicadas se devuelve la mas reciente.
	 */
	private RegistryEntry _last(List<RegistryEntry> registryEntries) {
		// Chooses by id, not by list position. For ids 7, 12 and 9 it returns the entry with id
		// 12, and an empty list gives null.
		RegistryEntry last = null;

		for (RegistryEntry registryEntry : registryEntries) {
			if ((last == null) ||
				(registryEntry.getRegistryEntryId() >
					last.getRegistryEntryId())) {

				last = registryEntry;
			}
		}

		return last;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> _list(DynamicQuery dynamicQuery, int start, int end) {
		// A limit is set only when a range is requested. For start 0 and end 20 the query returns
		// at most the first 20 rows, while ALL_POS for both leaves it unbounded.
		if ((start != QueryUtil.ALL_POS) || (end != QueryUtil.ALL_POS)) {
			dynamicQuery.setLimit(start, end);
		}

		Session session = _sessionFactory.openSession();

		try {
			dynamicQuery.compile(session);

			// The cast is unchecked, and the element type depends on the projection. It is entries
			// when no projection is set, and a Long for a row count.
			return (List<T>)dynamicQuery.list();
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	@Reference(target = "(origin.bundle.symbolic.name=as.asac.imports.web)")
	private SessionFactory _sessionFactory;

}
