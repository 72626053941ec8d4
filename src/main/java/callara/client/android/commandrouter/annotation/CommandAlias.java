/*
 * Kept at runtime so CommandRouter can find it by reflection; its value must equal the url path
 * without the leading slash.
 */
package callara.client.android.commandrouter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the URI path a handler method runs for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandAlias {
    String value();
}
