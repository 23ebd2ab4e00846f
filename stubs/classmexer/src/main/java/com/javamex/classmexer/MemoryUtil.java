// STAND-IN: a small working replacement for Classmexer's MemoryUtil, which no package registry
// serves. It holds only what ZipSnapNG calls; see the README.
package com.javamex.classmexer;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Measures objects with the Instrumentation kept by Agent.
 */
public class MemoryUtil {

	public static enum VisibilityFilter {ALL};

	/**
	 * Returns the bytes of o and of every object it reaches through its fields, each object
	 * counted once. Where the JVM refuses reflective access into a JDK class, the contents of
	 * arrays, Collections and Maps are reached through their public API instead.
	 */
	public static long deepMemoryUsageOf(Object o, VisibilityFilter filter) {
		Instrumentation inst = Agent.getInstrumentation();
		Map<Object, Object> seen = new IdentityHashMap<Object, Object>();
		Deque<Object> pending = new ArrayDeque<Object>();
		long total = 0;
		if (o != null) pending.push(o);
		while (!pending.isEmpty()) {
			Object current = pending.pop();
			if (seen.put(current, current) != null) continue;
			total += inst.getObjectSize(current);
			Class<?> type = current.getClass();
			if (type.isArray()) {
				if (!type.getComponentType().isPrimitive()) {
					for (int i = 0; i < Array.getLength(current); i++) push(pending, Array.get(current, i));
				}
			} else if (!pushFields(current, pending)) {
				if (current instanceof Collection) {
					for (Object element : (Collection<?>) current) push(pending, element);
				} else if (current instanceof Map) {
					for (Map.Entry<?, ?> entry : ((Map<?, ?>) current).entrySet()) {
						push(pending, entry.getKey());
						push(pending, entry.getValue());
					}
				}
			}
		}
		return total;
	}

	private static void push(Deque<Object> pending, Object o) {
		if (o != null) pending.push(o);
	}

	/**
	 * Queues the objects held in the fields of o, and tells whether the JVM opened every field to
	 * reflection.
	 */
	private static boolean pushFields(Object o, Deque<Object> pending) {
		boolean open = true;
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
				try {
					field.setAccessible(true);
					push(pending, field.get(o));
				} catch (Exception e) {
					open = false;
				}
			}
		}
		return open;
	}
}
