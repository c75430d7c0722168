/*
 * Runtime field annotation read by ViewHelper through reflection, which is why its retention must
 * stay RUNTIME.
 */
package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.places.StringIds;

/**
 * Marks a text field that must not be blank. ViewHelper checks the field's rules by ascending order
 * and shows the message of the first that fails as the field's error.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequiredValidation {
    int order();
    /**
     * Defaults to StringIds.errorRequired, so only order has to be given.
     */
    int messageResourceId() default StringIds.errorRequired;
}
