package dravidor.client.android.hardware.library.store.remote.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Http 请求ProtoBuf中的参数
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ProtocolParam {

    /**
     * @return 参数名称
     */
    String name();

    /**
     * @return 参数值为空时是否进行过滤
     */
    boolean autoFilter() default false;
}
