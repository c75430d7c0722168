/*
 * Kinds of edit; EditSession's constructor handles ADD, MODIFY and REPORT.
 */
package app.model2;

public enum EditAction {

    NOT_DEFINED,

    ADD,

    MODIFY,

    REPORT
}
