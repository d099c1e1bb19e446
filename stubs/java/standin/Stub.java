/* Stand-in for the Liferay portal: a proxy of a portal interface that hands each call to the first handler having that method. */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class Stub implements InvocationHandler {

	/** Returned by a handler that is an InvocationHandler when it does not take the call. */
	public static final Object NONE = new Object();

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Object... handlers) {
		return (T)Proxy.newProxyInstance(Stub.class.getClassLoader(), new Class<?>[] {type}, new Stub(type, handlers));
	}

	public static Object handler(Object proxy) {
		return Proxy.isProxyClass(proxy.getClass()) ? Proxy.getInvocationHandler(proxy) : null;
	}

	public Stub(Class<?> type, Object... handlers) {
		_type = type;
		_handlers = handlers;
	}

	public Object[] handlers() {
		return _handlers;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			for (Object handler : _handlers) {
				if (handler instanceof InvocationHandler) {
					Object value = ((InvocationHandler)handler).invoke(proxy, method, args);

					if (value != NONE) {
						return value;
					}

					continue;
				}

				for (Class<?> c = handler.getClass(); c != Object.class; c = c.getSuperclass()) {
					try {
						Method m = c.getDeclaredMethod(method.getName(), method.getParameterTypes());

						if (method.getReturnType().isAssignableFrom(m.getReturnType())) {
							m.setAccessible(true);

							return m.invoke(handler, args);
						}
					}
					catch (NoSuchMethodException nsme) {
					}
				}
			}
		}
		catch (InvocationTargetException ite) {
			throw ite.getCause();
		}

		switch (method.getName()) {
			case "equals": return proxy == args[0];
			case "hashCode": return System.identityHashCode(proxy);
			case "toString": return _type.getSimpleName();
		}

		// Any interface method that no handler supplies throws UnsupportedOperationException in
		// this stub, whereas a real portal implementation of the interface answers every one of
		// its methods.
		throw new UnsupportedOperationException("stand-in lacks " + _type.getName() + "." + method.getName() + Arrays.toString(method.getParameterTypes()));
	}

	private final Object[] _handlers;
	private final Class<?> _type;

}
