/*
 * Image widget that is both a drop target and a drag source. On construction it reads its Position
 * from the view tag and starts a drag of itself on each touch, using the scaled shadow from
 * DraggableWidget. It hands the local state of any drop it receives to the subclass's onDrop.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class DroppableWidget extends ImageView {

    private DraggableWidget draggableWidget;

    private Position position;

    public enum Position {
        NOT_DEFINED,
        DOWN_LEFT,
        UP_LEFT,
        UP_RIGHT,
        DOWN_RIGHT
    };

    public abstract void onDrop(Object object);

    public DroppableWidget(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
        setupListeners();
    }

    public void setupListeners() {
        if (isInEditMode()) {
            return;
        }

        // The tag must be a String naming a Position constant, such as "UP_LEFT", because the cast
        // or valueOf throws for anything else. Without a tag the position stays null.
        if (getTag() != null) {
            position = Position.valueOf((String) getTag());
        }

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DraggableWidget.ScaledDragShadowBuilder shadowBuilder = new DraggableWidget.ScaledDragShadowBuilder(view);
                    startDragAndDrop(null, shadowBuilder, getInstance(), 0);
                } else {
                    View.DragShadowBuilder shadowBuilder = new DraggableWidget.ScaledDragShadowBuilder(view);
                    startDrag(null, shadowBuilder, getInstance(), 0);
                }
                return false;
            }
        });

        setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent dragEvent) {
                switch(dragEvent.getAction()) {
                    // Accepting ACTION_DRAG_STARTED is required for this view to receive
                    // ACTION_DROP for the same drag.
                    case android.view.DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case android.view.DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case android.view.DragEvent.ACTION_DRAG_EXITED:
                        break;
                    case android.view.DragEvent.ACTION_DROP:
                        // The local state is the view that started the drag, a DraggableWidget or
                        // a DroppableWidget, as passed by their startDrag calls. Returning false
                        // after the drop makes getResult false in the ACTION_DRAG_ENDED event.
                        onDrop(dragEvent.getLocalState());
                        break;
                    case android.view.DragEvent.ACTION_DRAG_ENDED:
                        break;
                }
                return false;
            }
        });
    }

    public DraggableWidget getDraggableWidget() {
        return draggableWidget;
    }

    public void setDraggableWidget(DraggableWidget draggableWidget) {
        this.draggableWidget = draggableWidget;
    }

    public Position getPosition() {
        return position;
    }

    private DroppableWidget getInstance() {
        return this;
    }
}
