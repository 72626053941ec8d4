/*
 * Runtime-retained method annotation that picks which HttpProtocolFactory.Host a request is sent
 * to.
 */
package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dravidor.client.android.hardware.library.http.HttpProtocolFactory;

/**
 * Http 请求的Host
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProtocolHost {
    // If the value is left out it is Host.Biz, so only requests to another host need to set it.
    HttpProtocolFactory.Host value() default HttpProtocolFactory.Host.Biz;
}
