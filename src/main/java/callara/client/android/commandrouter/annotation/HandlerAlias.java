/*
 * Kept at runtime and read from the handler's class by CommandRouterBuilder; its value is matched
 * against the url host.
 */
package callara.client.android.commandrouter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the URI host a CommandHandler answers to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HandlerAlias {
    String value();
}
