// Stand-in for the cloud-config SDK's method annotation (outside code, not served).
package com.heytap.nearx.cloudconfig.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Key {
    String configId() default "";

    /** True when the method must have a @Default parameter. */
    boolean nonull() default false;
}
