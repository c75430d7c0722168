/*
 * Image widget that the user drags onto drop targets, switching between normal, empty and disabled
 * images that subclasses supply. Only updateImageState(false) attaches the touch listener, so
 * dragging works only after a caller invokes it. A touch installs a drag listener and starts a
 * platform drag that carries the widget itself as local state. That listener shows the empty image
 * when the drag starts; when the drag ends, it restores the image, plays the end animation and
 * notifies the DragListener.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.places.AnimRes;

public abstract class DraggableWidget extends ImageView {

    private DragListener listener;

    public interface DragListener {
        void onDragStarted();
        void onDragEnded();
    }

    public DraggableWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract int getImageResourceId();
    public abstract int getEmptyImageResourceId();
    public abstract int getDisabledImageResourceId();

    public abstract boolean isDraggable();

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Attached on each touch and removed at ACTION_DRAG_ENDED, so the widget stops
            // reacting to drag events once its own drag is over.
            setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent dragEvent) {
                    switch (dragEvent.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            updateImageState(true);
                            if (listener != null)
                                listener.onDragStarted();
                            // Returning true here is what keeps this view receiving the rest of
                            // the drag's events, including ACTION_DRAG_ENDED.
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            break;      
                        case DragEvent.ACTION_DRAG_ENDED:
                            updateImageState(false);
                            playAnimation();
                            setOnDragListener(null);
                            if (listener != null)
                                listener.onDragEnded();
                            break;
                    }
                    return false;
                }
            });

            // startDragAndDrop exists from API 24 and older devices get startDrag with the same
            // arguments, so a DroppableWidget receives this widget in onDrop either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DragShadowBuilder shadowBuilder = new ScaledDragShadowBuilder(view);
                startDragAndDrop(null, shadowBuilder, getInstance(), 0);
            } else {
                View.DragShadowBuilder shadowBuilder = new ScaledDragShadowBuilder(view);
                startDrag(null, shadowBuilder, getInstance(), 0);
            }
            return false;
        }
    };

    public void playAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), AnimRes.dragEnd);
        startAnimation(animation);
    }

    public void updateImageState(boolean isEmpty) {
        // Called with true at drag start, which removes touch handling so no second drag can
        // begin. Otherwise isDraggable picks either the normal image with touch enabled or the
        // disabled image without it.
        if (isEmpty) {
            setImageResource(getEmptyImageResourceId());
            setOnTouchListener(null);
        } else {
            if (isDraggable()) {
                setImageResource(getImageResourceId());
                setOnTouchListener(touchListener);
            } else {
                setImageResource(getDisabledImageResourceId());
                setOnTouchListener(null);
            }
        }
    }

    private DraggableWidget getInstance() {
        return this;
    }

    public static class ScaledDragShadowBuilder extends View.DragShadowBuilder {

        public ScaledDragShadowBuilder(View view){
            super(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas){
            canvas.scale(1.75f, 1.75f);
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {
            final View view = getView();
            // Uses the same 1.75 factor as onDrawShadow, so the drawing fills the shadow. A 40 by
            // 40 view gives a 70 by 70 shadow held at its centre, (35, 35).
            int width = (int)(view.getWidth() * 1.75f);
            int height = (int)(view.getHeight() * 1.75f);
            shadowSize.set(width, height);
            shadowTouchPoint.set(width / 2, height / 2);
        }
    }
}
