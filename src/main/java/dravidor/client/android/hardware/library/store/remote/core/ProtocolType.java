/*
 * Runtime-retained method annotation choosing the HttpProtocolFactory.FYPBType of a ProtoBuf
 * request.
 */
package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dravidor.client.android.hardware.library.http.HttpProtocolFactory;

/**
 * HTTP 请求ProtoBuf Type
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProtocolType {
    // If the value is left out it is FYPBType.Common, so only other types need an explicit value.
    HttpProtocolFactory.FYPBType value() default HttpProtocolFactory.FYPBType.Common;
}
