// Stand-in for the host framework: marks a deprecated public API.
package com.ixdaro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a deprecated API, with the version it goes away in and why. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface DeprecatedApi {

  String forRemoval() default "";

  String rationale() default "";
}
