package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field level access to objects (private fields included).
 */
public class BeanUtils {

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	public static Object getProperty(Object obj, Field field) throws IllegalAccessException {
		field.setAccessible(true);
		return field.get(obj);
	}

	public static Object getProperty(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
		return getProperty(obj, findField(obj.getClass(), name));
	}

	public static void setProperty(Object obj, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
		Field field = findField(obj.getClass(), name);
		field.setAccessible(true);
		field.set(obj, value);
	}

	/**
	 * Shallow copy of all instance fields (not final) of src to the fields of the same name of dst.
	 */
	public static void copyObject(Object src, Object dst) throws IllegalAccessException, NoSuchFieldException {
		for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
					continue;
				Field df = c.isInstance(dst) ? f : findField(dst.getClass(), f.getName());
				f.setAccessible(true);
				df.setAccessible(true);
				df.set(dst, f.get(src));
			}
		}
	}
}
