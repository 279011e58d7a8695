/*
 * Handles the cancel button of the journal type dialog; it does nothing, so the dialog closes and
 * the current selection stays.
 */
package ch.quanorex.android.iof;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final JournalTypeClickListener listener;

    DialogCancelListener(JournalTypeClickListener journalTypeClickListener) {
        this.listener = journalTypeClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
