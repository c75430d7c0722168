/*
 * Runtime field annotation that ViewHelper reads by reflection; unlike RequiredValidation, both
 * order and messageResourceId lack defaults and must always be given.
 */
package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a text field that must hold an email address when it is not blank (add RequiredValidation
 * to require it).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EmailValidation {
    int order();
    int messageResourceId();
}
