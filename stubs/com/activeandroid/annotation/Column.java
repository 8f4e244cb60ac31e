// Stand-in for ActiveAndroid's @Column (not served by Maven Central): marks a Model field as a table column.
// It targets fields only, so Kotlin puts it on the backing field of a constructor property.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
