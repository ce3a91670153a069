/*
 * Runtime-readable annotation describing how a method or field maps to a command-line option: its
 * names, help text, whether it is required or secret, and pluggable classes for converting values
 * and supplying a default.
 */
package com.vmware.sso.cfg.commands.params;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface Parameter {

    public String shortName() default "";

    public String longName() default "";

    public String description() default "";

    public boolean required() default false;

    public boolean secret() default false;

    public String acceptArgument() default "";

    public Class<? extends ValueConverter<?>> converter() default NoConverter.class;

    public Class<? extends ValuesConverter<?>> collectionConverter() default NoConverter.class;

    public Class<? extends SupportsDefault<?>> defaultValue() default NoDefault.class;

}
