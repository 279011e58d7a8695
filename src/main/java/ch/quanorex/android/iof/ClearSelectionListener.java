/*
 * Handles the "Keinen" button of the journal type dialog: it resets the report's selected type id
 * to "0" and empties the type button's label.
 */
package ch.quanorex.android.iof;

import android.content.DialogInterface;

class ClearSelectionListener implements DialogInterface.OnClickListener {
    final JournalTypeClickListener listener;

    ClearSelectionListener(JournalTypeClickListener journalTypeClickListener) {
        this.listener = journalTypeClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        CMDReportActivity activity = this.listener.activity;
        activity.selectedTypeId = "0";
        this.listener.button.setText("");
    }
}
