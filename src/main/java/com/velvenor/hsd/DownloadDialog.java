package com.velvenor.hsd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Single-choice list dialog. setArgument must be called before showing, because onCreateDialog
 * reads data and di.
 */
public class DownloadDialog extends DialogFragment {

    String[] data;
    DI di;

    @NonNull
    public void setArgument(String[] dataa, DI dia){
        data=dataa;
        di=dia;
    }
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
        // Item 1 starts preselected. A click reports its index to di and then closes the dialog.
        builder.setSingleChoiceItems(data, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                di.onDialogItemClicked(i);
                dialogInterface.dismiss();
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

}
