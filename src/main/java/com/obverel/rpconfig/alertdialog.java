package com.obverel.rpconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Reads its title and message from ARG_TITLE and ARG_MESSAGE. OK reports RESULT_OK with
 * getTargetRequestCode() to the target fragment, so the caller must set both arguments and a
 * target fragment.
 */
public class alertdialog extends DialogFragment {

    private static final String ARG_TITLE = "alertdialog.Title";
    private static final String ARG_MESSAGE = "alertdialog.Message";

    //Parse Messages from Calling application, this should work on all
    //Alerts being Created.
    //TITLE = Alert Title
    //MESSAGE = Alert Message
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // want result is TargetRequestCode, RESULT_OK, No Intent needed
                                getTargetFragment().onActivityResult(getTargetRequestCode(),
                                        Activity.RESULT_OK,null);
                            }
                        })
                .create();
    }

}
