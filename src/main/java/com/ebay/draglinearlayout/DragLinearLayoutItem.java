/*
 * Declares the operations a draggable item supports: drag mode, a repeating animation, clicks and
 * a draggable flag.
 */
package com.ebay.draglinearlayout;

import android.view.View;

public interface DragLinearLayoutItem {
    public void startDragMode();

    public void endDragMode();

    public void startRepeatingAnimation();

    public void endRepeatingAnimation();

    public void OnClick(View v);

    public void setDraggable(boolean aDraggable);

    public boolean getDraggable();
}
