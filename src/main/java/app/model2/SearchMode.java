/*
 * Plain search-mode constants; NOT_DEFINED comes first, with ordinal zero.
 */
package app.model2;

public enum SearchMode {

    NOT_DEFINED,

    CLOSEST_PUSH_PIN,

    BOUNDING_RECTANGLE,

    PUSH_PIN_STATE,

    CLUSTERING

}
