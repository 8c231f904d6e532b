// Stand-in for Material's BottomSheetBehavior, which can't be had here: it keeps the state and
// whether the sheet can be dragged; this stand-in's sheet is never dragged.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;

    private int state = STATE_EXPANDED;
    private boolean draggable = true;

    public void setState(int state) {
        this.state = state;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
