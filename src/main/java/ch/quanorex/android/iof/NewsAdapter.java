/*
 * Builds news rows for a list, using one position to index items, which holds the titles, and
 * NewsActivity's static newsDates and newsThumbs lists, so newsDates needs an entry for every
 * item. Each row shows a reformatted date, the title and, where a thumbnail address exists, an
 * image loaded through Ion.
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

import java.util.ArrayList;

import com.koushikdutta.ion.Ion;

public class NewsAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList items;
	private static LayoutInflater inflater = null;

	public NewsAdapter(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) vi = inflater.inflate(R.layout.activity_news_row, null);

		TextView date = (TextView) vi.findViewById(R.id.date);
		String timestamp = NewsActivity.newsDates.get(position);
		// Reads the first eight characters as year, month and day and prints them day first,
		// separated by dots.
		date.setText(timestamp.substring(6, 8) + "." + timestamp.substring(4, 6) + "." + timestamp.substring(0, 4));

		TextView title = (TextView) vi.findViewById(R.id.title);
		title.setText((String) items.get(position));

		ImageView gfx = (ImageView) vi.findViewById(R.id.gfx);
		// the "no news" placeholder row has no thumbnail
		String src = position < NewsActivity.newsThumbs.size() ? NewsActivity.newsThumbs.get(position) : "";
		// Visibility is set in both branches so a recycled row never keeps the previous row's
		// image state.
		if (src.length() > 0) {
			Ion.with(gfx).load(src);
			gfx.setVisibility(View.VISIBLE);
		} else gfx.setVisibility(View.GONE);


		return vi;
	}

}
