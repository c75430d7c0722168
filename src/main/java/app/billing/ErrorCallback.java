/*
 * Receives the exception when an operation fails.
 */
package app.billing;

public interface ErrorCallback<T> {
  void onError(Exception error);
}
