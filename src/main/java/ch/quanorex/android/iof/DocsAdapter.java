/*
 * Supplies document rows to a list: each row finds its item's index in DocsActivity.docIds and
 * reads the title, file name, number and size at that same index from DocsActivity's parallel
 * static lists. The row's description and marker icon depend on whether the document has a file
 * name, and if it does, whether that file already exists in MainActivity's documents folder.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.io.File;
import java.util.ArrayList;

import app.util.SwissCoordinateUtils;

public class DocsAdapter extends BaseAdapter {

	private ArrayList items;
	/**
	 * Static, so every instance shares it, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	public DocsAdapter(Activity activity, ArrayList items) {
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the element of items.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) vi = inflater.inflate(R.layout.activity_docs_row, null);

		int index = 0;
		// While docIds is empty, index stays 0, so the row reads the first entry of each list.
		if (!DocsActivity.docIds.isEmpty()) index = DocsActivity.docIds.indexOf(items.get(position));
		TextView title = (TextView) vi.findViewById(R.id.title);
		title.setText(DocsActivity.titles.get(index));
		TextView description = (TextView) vi.findViewById(R.id.description);
		ImageView marker = (ImageView) vi.findViewById(R.id.marker);
		String desc = "";
		if (!DocsActivity.docIds.isEmpty()) {
			// A document with a file name shows its number, if any, and its formatted size joined
			// by a bullet; one without a file name shows only its number.
			if (DocsActivity.fileNames.get(index).length() > 0) {
				if (DocsActivity.docNumbers.get(index).length() > 0) desc = DocsActivity.docNumbers.get(index) + " • " + SwissCoordinateUtils.formatFileSize(Integer.parseInt(DocsActivity.docSizes.get(index)));
				else desc = SwissCoordinateUtils.formatFileSize(Integer.parseInt(DocsActivity.docSizes.get(index)));
			} else desc = DocsActivity.docNumbers.get(index);
			if (DocsActivity.fileNames.get(index).length() > 0) {
				File folder = MainActivity.getDocumentsDir();
				File file = new File(folder, DocsActivity.fileNames.get(index));
				if (file.exists()) marker.setImageResource(R.drawable.marker_show);
				else marker.setImageResource(R.drawable.marker_download);
			} else marker.setImageResource(R.drawable.table_notice);
		} else {
			desc = DocsActivity.docNumbers.get(index);
			marker.setImageResource(R.drawable.table_notice);
		}
		description.setText(desc);

		return vi;
	}
}
