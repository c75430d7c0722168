/*
 * Fans one focus change out to several listeners; addListener inserts at the front, so the most
 * recently added listener runs first.
 */
package c.c.b.event;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FocusChangeDispatcher implements View.OnFocusChangeListener {
  private List<View.OnFocusChangeListener> listeners = new ArrayList<>();

  public void addListener(View.OnFocusChangeListener listener) {
    listeners.add(0, listener);
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    for (View.OnFocusChangeListener listener : listeners) {
      listener.onFocusChange(view, hasFocus);
    }
  }
}
