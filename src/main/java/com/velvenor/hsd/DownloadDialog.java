package com.velvenor.hsd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Single-choice list dialog. setArgument must be called before showing, because onCreateDialog
 * reads data and listener.
 */
public class DownloadDialog extends DialogFragment {

    String[] data;
    DialogItemListener listener;

    public void setArgument(String[] data, DialogItemListener listener){
        this.data=data;
        this.listener=listener;
    }
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
        // Item 1 starts preselected. A click reports its index to listener and then closes the dialog.
        builder.setSingleChoiceItems(data, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onDialogItemClicked(i);
                dialogInterface.dismiss();
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

}
