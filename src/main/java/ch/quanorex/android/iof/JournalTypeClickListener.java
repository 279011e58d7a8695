/*
 * Opens the journal type picker when the report's type button is tapped. It lists the cmdjrt_name
 * of each entry in CMDReportActivity.journalTypes in index order, so list position i matches entry
 * i. Picking an item, clearing with "Keinen" and cancelling are handled by three small listeners,
 * which reach the activity and the button through this object.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JournalTypeClickListener implements View.OnClickListener {
    final CMDReportActivity activity;
    final Button button;

    JournalTypeClickListener(CMDReportActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Journaltyp");
        List names = new ArrayList();
        for (int i = 0; i < CMDReportActivity.journalTypes.size(); i++) {
            names.add(((Map) CMDReportActivity.journalTypes.get(i)).get("cmdjrt_name"));
        }
        builder.setItems((CharSequence[]) names.toArray(new CharSequence[names.size()]), new JournalTypeSelectListener(this));
        builder.setNegativeButton(this.activity.getString(R.string.Cancel), new DialogCancelListener(this));
        builder.setNeutralButton("Keinen", new ClearSelectionListener(this));
        builder.create().show();
    }
}
