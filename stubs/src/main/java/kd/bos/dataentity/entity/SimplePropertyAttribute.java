// Stand-in for the platform's simple-property annotation on a getter: column alias, property name, SQL type, primary-key flag.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {
    String alias() default "";

    String name() default "";

    int dbType() default java.sql.Types.VARCHAR;

    boolean isPrimaryKey() default false;
}
