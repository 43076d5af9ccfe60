/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): calls
 * a method by reflection, a hidden one too.
 */
package com.eva.epc.common.util;

import java.lang.reflect.Method;

public class ReflectHelper {

	public static Object invokeMethod(Class<?> clazz, Object target, String name, Class<?>[] types, Object[] args, boolean forceAccessible) {
		try {
			Method m = clazz.getDeclaredMethod(name, types);
			if (forceAccessible)
				m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
