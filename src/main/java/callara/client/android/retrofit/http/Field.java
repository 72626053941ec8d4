/*
 * Kept at runtime so it can be read by reflection from method parameters; value holds the form
 * field's name.
 */
package callara.client.android.retrofit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A form field of a {@link FormUrlEncoded} call; null values are left out. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Field {
    String value();
}
