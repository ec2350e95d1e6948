package com.alibaba.weex.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Weex plug-in annotation that registers a module under a name (the engine is not
 * rebuilt here).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WeexModule {
    String name();

    boolean lazyLoad();
}
