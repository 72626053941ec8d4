/*
 * Runtime-retained method annotation naming the method to call inside the ProtoBuf request.
 */
package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Http 请求ProtoBuf中的方法
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProtocolMethod {
    // Required string with no default, so every annotated method must supply a name.
    String value();
}
