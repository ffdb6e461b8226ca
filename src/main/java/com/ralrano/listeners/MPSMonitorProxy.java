/*
 * Fans one call out to many listeners through a dynamic proxy built once for the given interfaces.
 * Callers cast getListener() to an interface and call it; invoke then runs the method on each
 * registered listener that implements the declaring interface, in registration order, and returns
 * the last result.
 */
package com.ralrano.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听分发器：getListener()返回一个实现所给接口的代理，对它的每次调用都转给所有已注册、
 * 实现了该方法所属接口的监听者。
 */
public class MPSMonitorProxy implements InvocationHandler {

	/**
	 * Copy-on-write list so listeners can be added or removed while a call is being dispatched.
	 */
	private final List<Object> mListeners = new CopyOnWriteArrayList<Object>();
	private final Object mProxy;

	public MPSMonitorProxy(Class<?>... interfaces) {
		mProxy = Proxy.newProxyInstance(MPSMonitorProxy.class.getClassLoader(), interfaces, this);
	}

	public void addListener(Object listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Object listener) {
		mListeners.remove(listener);
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

	/**
	 * 没有注册的监听者时返回null
	 */
	public Object getListener() {
		return mListeners.isEmpty() ? null : mProxy;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString are answered by the proxy itself instead of being
		// forwarded.
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			return "MPSMonitorProxy" + mListeners;
		}
		Object result = null;
		for (Object listener : mListeners) {
			if (method.getDeclaringClass().isInstance(listener)) {
				try {
					result = method.invoke(listener, args);
				} catch (InvocationTargetException e) {
					// A listener's own exception is rethrown unwrapped and stops the listeners
					// after it.
					throw e.getCause();
				}
			}
		}
		return result;
	}
}
