/*
 * Applies a pick from the journal type list: entry which of CMDReportActivity.journalTypes, in the
 * order the list was built, supplies the id stored on the report and the name shown on the button.
 */
package ch.quanorex.android.iof;

import android.content.DialogInterface;

import java.util.Map;

class JournalTypeSelectListener implements DialogInterface.OnClickListener {
    final JournalTypeClickListener listener;

    JournalTypeSelectListener(JournalTypeClickListener journalTypeClickListener) {
        this.listener = journalTypeClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.listener.activity.selectedTypeId = (String) ((Map) CMDReportActivity.journalTypes.get(which)).get("cmdjrt_id");
        this.listener.button.setText((CharSequence) ((Map) CMDReportActivity.journalTypes.get(which)).get("cmdjrt_name"));
    }
}
