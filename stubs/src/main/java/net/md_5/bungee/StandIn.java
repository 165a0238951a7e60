package net.md_5.bungee;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Part of the stand-in for the proxy host: gives one of the host's interfaces whose calls go to the
 * public method of the same name and parameters on a plain object, so that each stand-in holds only
 * the members that are called. Any other member throws UnsupportedOperationException.
 */
final class StandIn {

    static <T> T of(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (view, method, args) -> {
            // One view per object, so equal views are the same view.
            if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                return view == args[0];
            }

            Method target;

            try {
                target = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }

            target.setAccessible(true);

            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

}
