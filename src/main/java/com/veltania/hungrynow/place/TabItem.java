/*
 * Observable tab model built on EventBus: setState and setTabImageName store the new value first
 * and then dispatch a TabEvent typed "stateChanged" or "tabImageNameChanged", so listeners see the
 * updated getter. setSelected stores its flag without dispatching. Each event carries only its
 * type string.
 */
package com.veltania.hungrynow.place;

import c.c.b.event.BaseEvent;
import c.c.b.event.EventBus;

public class TabItem extends EventBus {

    public static class TabEvent extends BaseEvent {
        public TabEvent(String eventType) {
            super(eventType);
        }
    }

    private TabState state = TabState.NOT_DEFINED;

    private String tabImageName;

    private boolean selected;

    private void fireEvent(String eventType) {
        dispatch(new TabEvent(eventType));
    }

    public TabState getState() {
        return state;
    }

    public String getTabImageName() {
        return tabImageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setState(TabState state) {
        this.state = state;
        this.fireEvent("stateChanged");
    }

    public void setTabImageName(String tabImageName) {
        this.tabImageName = tabImageName;
        this.fireEvent("tabImageNameChanged");
    }

}
