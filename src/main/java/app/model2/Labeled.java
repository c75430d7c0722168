/*
 * Title, snippet and key of an item, such as the one SelectionState wraps.
 */
package app.model2;

public interface Labeled {
  String getTitle();

  String getSnippet();

  String getKey();
}
