/*
 * Inflates the file_chooser_sheet layout detached from any parent and looks up its three option
 * views once; the layout's root must be a LinearLayout, or the cast in inflate throws.
 */
package com.vblink777.game.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vblink777.game.R;

/**
 * View binding for layout file_chooser_sheet.
 */
public final class FileChooserSheetBinding {
    private final LinearLayout rootView;
    public final TextView cameraOption;
    public final TextView fileOption;
    public final TextView contentOption;

    private FileChooserSheetBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null for an id the layout lacks, so any of these fields can be null.
        cameraOption = rootView.findViewById(R.id.camera_option);
        fileOption = rootView.findViewById(R.id.file_option);
        contentOption = rootView.findViewById(R.id.content_option);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FileChooserSheetBinding inflate(LayoutInflater inflater) {
        return new FileChooserSheetBinding((LinearLayout) inflater.inflate(R.layout.file_chooser_sheet, null, false));
    }
}
