/*
 * Checks that alertdialog takes its title and message from its arguments. When OK is pressed, it
 * must report RESULT_OK to its target fragment, along with the request code it was given.
 */
package com.obverel.rpconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class alertdialogTest {

    /**
     * Keeps the last result handed to it so the test can read it; both fields stay 0 until
     * onActivityResult is called.
     */
    public static class Target extends Fragment {
        int requestCode, resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    @Test
    public void showsTitleAndMessageAndReportsOkToTarget() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Target target = new Target();
        // commitNow adds the target at once, before the dialog is pointed at it.
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();

        alertdialog dialog = new alertdialog();
        Bundle args = new Bundle();
        args.putString("alertdialog.Title", "Paper");
        args.putString("alertdialog.Message", "Paper is low");
        dialog.setArguments(args);
        // Any code would do; 7 only has to come back unchanged.
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getFragmentManager(), "alert");
        // Runs the pending show transaction so the dialog exists before it is looked up.
        activity.getFragmentManager().executePendingTransactions();

        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Paper", shadowOf(shown).getTitle().toString());
        assertEquals("Paper is low", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the click posted run before the codes are read.
        idleMainLooper();
        assertEquals(7, target.requestCode);
        assertEquals(Activity.RESULT_OK, target.resultCode);
    }
}
