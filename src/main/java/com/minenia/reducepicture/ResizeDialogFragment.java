/*
 * Asks for a size preset, an output format and whether to keep EXIF, then passes the choice to the
 * host activity, which must implement ResizeDialogListener. newInstance packs every setting into
 * the arguments; onCreateDialog reads them, builds a single-choice list from R.array.resize_list
 * and tracks the chosen row in the mode field. mode is saved in onSaveInstanceState so the choice
 * survives recreation. OK turns the preset into pixel sizes and calls onSizeSelected, while Cancel
 * calls onCancel.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Lets the user choose the size preset, the output format and whether EXIF is kept. Every setting
 * travels in the arguments bundle; the host activity receives the choice.
 */
public class ResizeDialogFragment extends DialogFragment {

    public interface ResizeDialogListener {
        void onSizeSelected(int mode, int resize_long, int resize_short, int format, boolean exif, int orientation);
        void onCancel();
    }

    private ResizeDialogListener listener;
    private int mode;

    /**
     * mode is the preselected preset; resizeLong and resizeShort are handed back for preset 0,
     * which keeps the size.
     */
    public static ResizeDialogFragment newInstance(int mode, int resizeLong, int resizeShort, int format, int orientation) {
        Bundle args = new Bundle();
        args.putInt("MODE", mode);
        args.putInt("RESIZE_LONG", resizeLong);
        args.putInt("RESIZE_SHORT", resizeShort);
        args.putInt("FORMAT", format);
        args.putInt("ORIENTATION", orientation);

        ResizeDialogFragment fragment = new ResizeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is unchecked, so a host that does not implement ResizeDialogListener fails here
        // with a ClassCastException.
        listener = (ResizeDialogListener) activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String[] sizes = getResources().getStringArray(R.array.resize_list);
        // Saved state wins over the arguments, so a row picked before recreation stays picked.
        mode = (savedInstanceState == null) ? args.getInt("MODE", 0) : savedInstanceState.getInt("MODE", 0);
        // An out-of-range preset falls back to 0; for example, a saved 7 with five list entries
        // becomes 0.
        if (mode < 0 || mode >= sizes.length) {
            mode = 0;
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_resize, null);
        final Spinner formatSpinner = (Spinner) view.findViewById(R.id.spnFormat);
        final CheckBox exifCheck = (CheckBox) view.findViewById(R.id.ckbExif);
        formatSpinner.setSelection(args.getInt("FORMAT", 0));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.resize_title)
                .setSingleChoiceItems(sizes, mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the field changes here; nothing reaches the listener until OK is
                        // pressed.
                        mode = which;
                    }
                })
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int resizeLong = args.getInt("RESIZE_LONG", 0);
                        int resizeShort = args.getInt("RESIZE_SHORT", 0);
                        // Preset 0 hands back the sizes from the arguments; any other entry is
                        // parsed, so "1280 x 960" gives a long side of 1280 and a short side of
                        // 960.
                        if (mode > 0) {
                            // "long x short" in pixels
                            String[] sides = sizes[mode].split(" x ");
                            resizeLong = Integer.parseInt(sides[0].trim());
                            resizeShort = Integer.parseInt(sides[1].trim());
                        }
                        listener.onSizeSelected(mode, resizeLong, resizeShort,
                                formatSpinner.getSelectedItemPosition(), exifCheck.isChecked(),
                                args.getInt("ORIENTATION", 0));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog when the dialog is recreated.
        outState.putInt("MODE", mode);
    }
}
