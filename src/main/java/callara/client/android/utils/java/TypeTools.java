/*
 * Boxes primitive Class objects and reads an object's runtime class, tolerating null in both
 * cases.
 */
package callara.client.android.utils.java;

/**
 * Maps primitive types to their wrappers so that declared and runtime types can be compared.
 */
public class TypeTools {

    private TypeTools() {
    }

    public static Class<?> getClass(Class<?> clazz) {
        // Null and reference types, arrays included, come back unchanged, while int.class becomes
        // Integer.class.
        if (clazz == null || !clazz.isPrimitive()) {
            return clazz;
        } else if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        } else if (clazz == char.class) {
            return Character.class;
        }
        // Only void.class is still primitive at this point, so it maps to Void.class.
        return Void.class;
    }

    public static Class<?> getClass(Object object) {
        // A runtime class is never primitive: Integer.valueOf(1) gives Integer.class, which
        // matches getClass(int.class).
        return object == null ? null : object.getClass();
    }
}
