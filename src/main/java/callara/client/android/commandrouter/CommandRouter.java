/*
 * Maps a parsed command onto a handler method by reflection. The driver splits the url, the host
 * picks a handler from the map, and the command name picks a method by its @CommandAlias.
 * Arguments are built parameter by parameter from query values or the tag, and the method runs on
 * the calling thread. After construction the router only reads its map and settings.
 */
package callara.client.android.commandrouter;

import callara.client.android.commandrouter.annotation.CommandAlias;
import callara.client.android.commandrouter.annotation.ParamAlias;
import callara.client.android.commandrouter.driver.UriDriver;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Runs the handler method that a command url names. Built by CommandRouterBuilder.
 */
public class CommandRouter {
    private final UriDriver mDriver;
    private final Map<String, CommandHandler> mHandlers;
    /**
     * When false, only parameters that accept a String can be filled.
     */
    private final boolean mGeneralValueConverters;

    CommandRouter(UriDriver driver, Map<String, CommandHandler> handlers, boolean generalValueConverters) {
        mDriver = driver;
        mHandlers = handlers;
        mGeneralValueConverters = generalValueConverters;
    }

    /**
     * Returns true when a handler method was found for the url and run. A parameter without
     * @ParamAlias gets the tag when it is the first one, else null; a parameter that cannot be
     * filled (missing primitive, bad number, no converter) leaves the command unhandled. An
     * exception thrown by the handler method is passed on.
     */
    public boolean executeCommand(Object tag, String url) {
        UriDriver.Command command = mDriver.parse(url);
        // An unparsable url and an unknown host both end as unhandled.
        CommandHandler handler = command != null ? mHandlers.get(command.getHandlerName()) : null;
        if (handler == null) {
            return false;
        }
        // Only methods declared by the handler's own class are searched, and in no fixed order;
        // the first method whose alias matches is the only one tried.
        for (Method method : handler.getClass().getDeclaredMethods()) {
            CommandAlias alias = method.getAnnotation(CommandAlias.class);
            if (alias == null || !alias.value().equals(command.getName())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    String name = paramName(annotations[i]);
                    if (name != null) {
                        args[i] = convert(command.getParam(name), types[i]);
                    } else if (i == 0) {
                        args[i] = tag;
                    } else if (types[i].isPrimitive()) {
                        return false;
                    }
                }
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Lets private and package-private handler methods be run.
            method.setAccessible(true);
            try {
                method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Runtime exceptions come out unwrapped; checked exceptions and errors are wrapped
                // in a RuntimeException.
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        return false;
    }

    private static String paramName(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof ParamAlias) {
                return ((ParamAlias) annotation).value();
            }
        }
        return null;
    }

    /**
     * NumberFormatException is an IllegalArgumentException, so a bad number ends up unhandled.
     */
    private Object convert(String value, Class<?> type) {
        // True for String and its supertypes such as Object or CharSequence, which receive the raw
        // text, null included.
        if (type.isAssignableFrom(String.class)) {
            return value;
        }
        // A missing value is allowed only for reference types, which get null.
        if (!mGeneralValueConverters || (value == null && type.isPrimitive())) {
            throw new IllegalArgumentException("cannot fill " + type.getName());
        }
        if (value == null) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            // Values are trimmed first, so " 42 " becomes 42.
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf never fails: anything but "true" in any case gives false.
            return Boolean.valueOf(value.trim());
        }
        throw new IllegalArgumentException("cannot fill " + type.getName());
    }
}
