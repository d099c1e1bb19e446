/* Stand-in for the Liferay portal: its database, as in-memory tables of entities, with the ORM calls that reach it. */
package standin;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.Disjunction;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.Junction;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Store {

	/** What the current job changed: entity (equal by type and primary key) to created, updated or deleted. */
	public static final Map<Object, String> CHANGES = new LinkedHashMap<>();

	public static final List<ModelListener<?>> LISTENERS = new ArrayList<>();

	/** The one projection the code makes: ProjectionFactory.rowCount(). */
	public static final Projection ROW_COUNT = new Projection() {
	};

	public static final Map<Class<?>, Map<Object, Object>> TABLES = new LinkedHashMap<>();

	public static synchronized long increment() {
		return ++_counter;
	}

	/** A new model of the interface type with the given property pairs and a primary key from the counter, stored. */
	public static <T> T add(Class<T> type, Object... pairs) {
		T model = create(type, increment());

		for (int i = 0; i < pairs.length; i += 2) {
			props(model).put((String)pairs[i], pairs[i + 1]);
		}

		return put(model);
	}

	/** A new model of the interface type with the primary key, not stored. */
	public static <T> T create(Class<T> type, Object primaryKey) {
		Model model = new Model(type);

		model.p.put(pkName(type), primaryKey);

		return Stub.of(type, model);
	}

	/** The model seen through another interface (a repository FileEntry over a DLFileEntry), sharing its properties. */
	public static <T> T view(Class<T> type, Object model) {
		if (model == null) {
			return null;
		}

		Model view = new Model(type);

		view.p = props(model);

		return Stub.of(type, view);
	}

	public static <T> T fetch(Class<?> type, Object primaryKey) {
		Object key = key(primaryKey);

		for (Map.Entry<Class<?>, Map<Object, Object>> table : TABLES.entrySet()) {
			if (type.isAssignableFrom(table.getKey()) && table.getValue().containsKey(key)) {
				return copy(table.getValue().get(key));
			}
		}

		return null;
	}

	/** The stored entities of the type whose properties equal the given pairs. */
	public static <T> List<T> list(Class<T> type, Object... pairs) {
		return rows(type, e -> {
			for (int i = 0; i < pairs.length; i += 2) {
				if (!String.valueOf(value(e, (String)pairs[i])).equals(String.valueOf(pairs[i + 1]))) {
					return false;
				}
			}

			return true;
		});
	}

	/** The first stored entity of the type whose properties equal the given pairs, or null. */
	public static <T> T one(Class<T> type, Object... pairs) {
		return list(type, pairs).stream().findFirst().orElse(null);
	}

	public static <T> List<T> rows(Class<T> type, Predicate<Object> test) {
		List<T> rows = new ArrayList<>();

		for (Map.Entry<Class<?>, Map<Object, Object>> table : TABLES.entrySet()) {
			if (type.isAssignableFrom(table.getKey())) {
				table.getValue().values().stream().filter(test).forEach(e -> rows.add(copy(e)));
			}
		}

		return rows;
	}

	/** A copy of a stored model, as the portal's persistence hands out: a change to it is stored only by put. The project's own entities are handed out as stored. */
	public static <T> T copy(Object entity) {
		if (!(Stub.handler(entity) instanceof Stub)) {
			return cast(entity);
		}

		Model model = new Model(type(entity));

		props(entity).forEach((k, v) -> model.p.put(k, _copy(v)));

		return cast(Stub.of(model.type, model));
	}

	/** Stores the entity (insert or update). */
	public static <T> T put(T entity) {
		Object previous = TABLES.computeIfAbsent(type(entity), t -> new LinkedHashMap<>()).put(primaryKey(entity), entity);

		CHANGES.putIfAbsent(entity, (previous == null) ? "created" : "updated");

		return entity;
	}

	/** Deletes the entity, calling the model listeners as the portal's persistence does. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <T> T remove(T entity) {
		List<ModelListener> listeners = LISTENERS.stream().filter(l -> modelClass(l).isInstance(entity)).collect(Collectors.toList());

		for (ModelListener listener : listeners) {
			listener.onBeforeRemove(entity);
		}

		TABLES.get(type(entity)).remove(primaryKey(entity));
		CHANGES.put(entity, "deleted");

		for (ModelListener listener : listeners) {
			listener.onAfterRemove(entity);
		}

		return entity;
	}

	public static Object primaryKey(Object entity) {
		Object handler = Stub.handler(entity);

		if (handler instanceof Stub) {
			return key(props(entity).get(pkName(type(entity))));
		}

		return key(value(entity, Introspector.decapitalize(entity.getClass().getSimpleName().replaceFirst("Impl$", "")) + "Id"));
	}

	/** The property map of a stand-in model. */
	public static Map<String, Object> props(Object model) {
		return ((Model)((Stub)Stub.handler(model)).handlers()[0]).p;
	}

	public static Class<?> type(Object entity) {
		Object handler = Stub.handler(entity);

		return (handler instanceof Stub) ? ((Model)((Stub)handler).handlers()[0]).type : entity.getClass();
	}

	/** A bean property read through its getter, on stand-in models and on the project's own entities alike. */
	public static Object value(Object entity, String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);

		for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
			try {
				return entity.getClass().getMethod(getter).invoke(entity);
			}
			catch (NoSuchMethodException nsme) {
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		throw new IllegalArgumentException("no property " + name + " on " + type(entity).getName());
	}

	/** One line describing the entity: type, primary key and the properties that hold a value. */
	public static String describe(Object entity) {
		Map<String, Object> values = new TreeMap<>();

		if (Stub.handler(entity) instanceof Stub) {
			props(entity).forEach((k, v) -> values.put(k.replaceFirst("Properties$", ""), v));
		}
		else {
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(entity.getClass(), Object.class).getPropertyDescriptors()) {
					Class<?> t = pd.getPropertyType();

					if ((pd.getReadMethod() != null) && (t != null) && (t.isPrimitive() || (t == String.class) || (t == Date.class))) {
						values.put(pd.getName(), pd.getReadMethod().invoke(entity));
					}
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		values.replaceAll((k, v) -> (v instanceof byte[]) ? ((byte[])v).length + " bytes" : (v instanceof long[]) ? java.util.Arrays.toString((long[])v) : (v instanceof Object[]) ? java.util.Arrays.toString((Object[])v) : v);
		values.values().removeIf(v -> (v == null) || v.equals("") || v.equals(java.util.Collections.emptyMap()) || (v instanceof ExpandoBridge));

		return (type(entity).getSimpleName() + " " + primaryKey(entity) + " " + values).replaceAll("\n(?=[,}])", "").replace('\n', ';');
	}

	public static DynamicQuery query(Class<?> type) {
		Query query = new Query(type);

		return query.self = Stub.of(DynamicQuery.class, query);
	}

	public static Session session() {
		return Stub.of(Session.class, new Object() {

			public void delete(Object entity) {
				remove(entity);
			}

			public Object get(Class<?> type, Serializable id) {
				return fetch(type, id);
			}

			public Object merge(Object entity) {
				return put(entity);
			}

			public Serializable save(Object entity) {
				put(entity);

				return (Serializable)primaryKey(entity);
			}

		});
	}

	/** A criterion as a test of an entity; a disjunction tests its parts with or. */
	public static class Crit implements Disjunction {

		public Crit(Predicate<Object> test) {
			_test = test;
		}

		public Crit() {
			_test = e -> _parts.stream().anyMatch(c -> c.test(e));
		}

		@Override
		public Junction add(Criterion criterion) {
			_parts.add((Crit)criterion);

			return this;
		}

		public boolean test(Object entity) {
			return _test.test(entity);
		}

		private final List<Crit> _parts = new ArrayList<>();
		private final Predicate<Object> _test;

	}

	/** RestrictionsFactory: the restrictions the code makes. */
	public static class Restrictions {

		public Disjunction disjunction() {
			return new Crit();
		}

		public Criterion eq(String name, Object value) {
			return new Crit(e -> String.valueOf(value(e, name)).equals(String.valueOf(value)));
		}

		public Criterion ilike(String name, Object value) {
			Pattern pattern = Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

			return new Crit(e -> pattern.matcher(String.valueOf(value(e, name))).matches());
		}

	}

	private static <T> T cast(Object o) {
		@SuppressWarnings("unchecked")
		T t = (T)o;

		return t;
	}

	/** A property value that a change to the copy's value leaves alone in the store. */
	private static Object _copy(Object value) {
		if (value instanceof UnicodeProperties) {
			UnicodeProperties properties = new UnicodeProperties(true);

			properties.putAll((UnicodeProperties)value);

			return properties;
		}

		if (value instanceof TreeSet) {
			return new TreeSet<>((TreeSet<?>)value);
		}

		if (value instanceof Map) {
			return new LinkedHashMap<>((Map<?, ?>)value);
		}

		if (value instanceof long[]) {
			return ((long[])value).clone();
		}

		return (value instanceof Object[]) ? ((Object[])value).clone() : value;
	}

	private static Object key(Object primaryKey) {
		return (primaryKey instanceof Number) ? Long.valueOf(((Number)primaryKey).longValue()) : primaryKey;
	}

	private static Class<?> modelClass(ModelListener<?> listener) {
		return (Class<?>)((ParameterizedType)listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	private static String pkName(Class<?> type) {
		String name = type.getSimpleName();

		return _PK_NAMES.getOrDefault(name, Introspector.decapitalize(name) + "Id");
	}

	private static final Map<String, String> _PK_NAMES = new HashMap<>();

	private static long _counter = 100;

	static {
		String pairs = "Layout=plid,Portlet=id,JournalArticle=id,DLFileEntry=fileEntryId,DLFolder=folderId,FileEntry=fileEntryId,Folder=folderId,DDMStructure=structureId,DDMTemplate=templateId,DDMTemplateLink=templateLinkId,AssetCategory=categoryId,AssetVocabulary=vocabularyId,AssetTag=tagId,AssetEntry=entryId,AssetLink=linkId,BlogsEntry=entryId,ExpandoTable=tableId,ExpandoRow=rowId,ExpandoColumn=columnId,ExpandoValue=valueId";

		for (String pair : pairs.split(",")) {
			_PK_NAMES.put(pair.split("=")[0], pair.split("=")[1]);
		}
	}

	/** A model: getX, setX and isX over a property map, localized values, type settings, expando attributes and relations. */
	static class Model implements InvocationHandler {

		Model(Class<?> type) {
			this.type = type;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			int count = (args == null) ? 0 : args.length;
			Object derived = Relations.invoke(type, proxy, name, args);

			if (derived != Stub.NONE) {
				return derived;
			}

			switch (name) {
				case "equals": return type.isInstance(args[0]) && java.util.Objects.equals(primaryKey(args[0]), primaryKey(proxy));
				case "hashCode": return java.util.Objects.hashCode(primaryKey(proxy));
				case "toString": return describe(proxy);
				case "getPrimaryKey": case "getPrimaryKeyObj": return p.get(pkName(type));
				case "getModelClass": return type;
				case "getModelClassName": return type.getName();
				case "getExpandoBridge": return SiteServices.expandoBridge(proxy);
				case "setExpandoBridgeAttributes":
					SiteServices.expandoBridge(proxy).setAttributes(((ExpandoBridge)args[0]).getAttributes());

					return null;
			}

			boolean is = name.startsWith("is");
			String key = Introspector.decapitalize(name.substring(is ? 2 : 3));

			if (name.startsWith("set") && (count == 1)) {
				if (key.endsWith("Properties")) {
					p.remove(key.substring(0, key.length() - 10));
				}
				else {
					p.remove(key + "Properties");
				}

				p.remove(key.endsWith("Map") ? key.substring(0, key.length() - 3) : key + "Map");
				p.put(key, args[0]);

				return null;
			}

			if (!is && !name.startsWith("get")) {
				throw new UnsupportedOperationException("stand-in model lacks " + type.getName() + "." + name);
			}

			if (key.endsWith("Properties") && (count == 0) && !p.containsKey(key)) {
				UnicodeProperties properties = new UnicodeProperties(true);

				properties.fastLoad((String)p.remove(key.substring(0, key.length() - 10)));
				p.put(key, properties);
			}

			if (name.equals("getTypeSettingsProperty")) {
				return ((UnicodeProperties)invoke(proxy, type.getMethod("getTypeSettingsProperties"), null)).getProperty((String)args[0]);
			}

			Object value = p.get(key);

			if ((value == null) && p.containsKey(key + "Properties")) {
				value = p.get(key + "Properties").toString();
			}

			Object map = p.get(key + "Map");

			if ((count == 1) && (args[0] instanceof Locale) && (map instanceof Map)) {
				value = _localized((Map<?, ?>)map, (Locale)args[0]);
			}
			else if ((count == 1) && (args[0] instanceof Locale) && (value instanceof String)) {
				value = LocalizationUtil.getLocalization((String)value, LocaleUtil.toLanguageId((Locale)args[0]));
			}
			else if ((value == null) && key.endsWith("Map") && (p.get(key.substring(0, key.length() - 3)) != null)) {
				value = LocalizationUtil.getLocalizationMap((String)p.get(key.substring(0, key.length() - 3)));
			}
			else if ((value == null) && (count == 0) && (map instanceof Map)) {
				value = _localized((Map<?, ?>)map, LocaleUtil.getDefault());
			}

			if (value != null) {
				return value;
			}

			Class<?> returnType = method.getReturnType();

			if (returnType == boolean.class) {
				return false;
			}

			if (returnType.isPrimitive()) {
				return method.getReturnType() == double.class ? 0D : (returnType == int.class) ? (Object)0 : (Object)0L;
			}

			// A text field the model does not hold is blank, in any locale, as the portal's models give it

			return ((returnType == String.class) && ((count == 0) || (args[0] instanceof Locale))) ? "" : null;
		}

		/** The value in the locale, else in the default locale, else the first one. */
		private static Object _localized(Map<?, ?> map, Locale locale) {
			Object value = map.containsKey(locale) ? map.get(locale) : map.get(LocaleUtil.getDefault());

			return ((value == null) && !map.isEmpty()) ? map.values().iterator().next() : value;
		}

		Map<String, Object> p = new LinkedHashMap<>();
		final Class<?> type;

	}

	static class Query {

		Query(Class<?> type) {
			_type = type;
		}

		public DynamicQuery add(Criterion criterion) {
			_criterions.add((Crit)criterion);

			return self;
		}

		public void compile(Session session) {
		}

		/** The rows in the limits, or under the row count projection their count. */
		public List<?> list() {
			List<?> rows = rows(_type, e -> _criterions.stream().allMatch(c -> c.test(e)));

			if (_projection == ROW_COUNT) {
				return java.util.Collections.singletonList((long)rows.size());
			}

			return rows.subList(Math.min(_start, rows.size()), Math.min(_end, rows.size()));
		}

		public DynamicQuery setProjection(Projection projection) {
			_projection = projection;

			return self;
		}

		public void setLimit(int start, int end) {
			_start = Math.max(start, 0);
			_end = (end < 0) ? Integer.MAX_VALUE : end;
		}

		DynamicQuery self;

		private final List<Crit> _criterions = new ArrayList<>();
		private int _end = Integer.MAX_VALUE;
		private Projection _projection;
		private int _start;
		private final Class<?> _type;

	}

}
