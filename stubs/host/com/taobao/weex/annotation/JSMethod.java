// Stand-in for the uni-app/weex host runtime (not served by any registry): marks a module method
// that page scripts may call; uiThread says whether the host calls it on the main thread.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * weex's JSMethod also has an alias element; this stub has only uiThread.
     */
    boolean uiThread() default true;
}
