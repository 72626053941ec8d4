/*
 * Runtime-retained method annotation that picks the HttpProtocolFactory.Converter used to decode a
 * response body.
 */
package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dravidor.client.android.hardware.library.http.HttpProtocolFactory;

/**
 *
 * Http 请求返回body解码转换类型
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProtocolConverter {
    // If the value is left out it is ProtoBuf, so only methods that need another converter have to
    // set it.
    HttpProtocolFactory.Converter value() default HttpProtocolFactory.Converter.ProtoBuf;
}
