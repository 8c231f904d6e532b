// Stand-in for Material's BottomSheetBehavior, which can't be had here: this stand-in's sheet is
// always shown whole and is never dragged, so the state and dragging calls change nothing.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;

    public void setState(int state) {
    }

    public void setDraggable(boolean draggable) {
    }
}
