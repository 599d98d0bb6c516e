package cn.fenbedex.talkmoment.framework.yang.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a JSON key for JsonMapper. The models name the key as name, value or key;
 * the first one given counts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name() default "";

    String value() default "";

    String key() default "";
}
