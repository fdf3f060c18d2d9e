// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a member that the native engine calls; the native-engine stand-in finds them at run time. */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CalledByNative {
    String value() default "";
}
