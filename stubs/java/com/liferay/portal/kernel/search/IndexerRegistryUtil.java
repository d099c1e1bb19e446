/* Stand-in for the Liferay portal: the portal's IndexerRegistryUtil cannot initialise on Java 17 (petra ReflectionUtil); here no search index is kept. */
package com.liferay.portal.kernel.search;

import standin.Stub;

public class IndexerRegistryUtil {

	public static <T> Indexer<T> getIndexer(Class<T> clazz) {
		return nullSafeGetIndexer(clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> Indexer<T> nullSafeGetIndexer(Class<T> clazz) {
		return Stub.of(Indexer.class, new Object() {

			public void delete(Object object) {
			}

			public void reindex(Object object) {
			}

		});
	}

}
