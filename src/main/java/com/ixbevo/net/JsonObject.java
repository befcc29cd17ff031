/*
 * Marker annotation recorded in class files but not kept at runtime.
 */
package com.ixbevo.net;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface JsonObject{

}
