/*
 * Runtime-retained method annotation carrying a Class, which its own comment calls the POST body
 * type.
 */
package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTTP 请求POST body类型
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProtocolClazz {
    // Required, with no default, so every use must name a class.
    Class<?> value();
}
