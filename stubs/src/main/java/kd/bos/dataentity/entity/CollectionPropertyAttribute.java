// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a getter as a list property of items of the given type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
    String name() default "";
    Class<?> collectionItemPropertyType() default Object.class;
}
