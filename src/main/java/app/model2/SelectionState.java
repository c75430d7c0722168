/*
 * Tracks whether one Labeled item is selected and notifies listeners registered under
 * isSelectedChanged when the flag flips.
 */
package app.model2;

import c.c.b.event.BaseEvent;
import c.c.b.event.EventBus;

public class SelectionState extends EventBus {
  private Labeled holder;
  private boolean selected;

  /**
   * The no-argument EventBus constructor runs, so dispatched events carry this SelectionState as
   * payload until clearListeners is called.
   */
  public SelectionState(Labeled holder) {
    this.holder = holder;
  }

  private void notifyEvent(String event) {
    dispatch(new SelectionState.SelectionEvent(event));
  }

  public Labeled getHolder() {
    return holder;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean value) {
    // Setting the same value again sends nothing.
    if (this.selected != value) {
      this.selected = value;
      notifyEvent("isSelectedChanged");
    }
  }

  public static class SelectionEvent extends BaseEvent {
    public SelectionEvent(String name) {
      super(name);
    }
  }
}
