/*
 * Single-method test of a value of type T that returns true or false.
 */
package app.util;

public interface Predicate<T> {
    boolean test(T t);
}
