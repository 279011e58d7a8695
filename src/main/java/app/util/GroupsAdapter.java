/*
 * Backs a list view with one row per group. Each row's title comes from the group's short name,
 * and its small image is loaded by Ion or hidden when the image string is empty.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import com.koushikdutta.ion.Ion;

import java.util.Map;

public class GroupsAdapter extends BaseAdapter {
	
	private Activity activity;
    /**
     * Raw SparseArray whose values are read as Map<String, Object>; get(position) looks up by key,
     * so keys must run from 0 to size-1.
     */
    private SparseArray groups;
    /**
     * Taken from this adapter's activity.
     */
    private LayoutInflater inflater=null;

	
	public GroupsAdapter(Activity activity, SparseArray groups) {
		
		this.activity = activity;
        this.groups = groups;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
        return groups.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the group map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView=convertView;
        
        // Reuses a recycled row when the list supplies one and inflates a new row otherwise.
        if(rowView==null) {
        	rowView=inflater.inflate(R.layout.activity_groups_row, null);
        }

    	TextView title = (TextView) rowView.findViewById(R.id.title);
    	title.setText((String) ((Map<String, Object>)groups.get(position)).get("grp_nameshort"));

        ImageView imgView = (ImageView) rowView.findViewById(R.id.gfx);
        String image = (String) ((Map<String, Object>)groups.get(position)).get("grp_image_s");

        // grp_image_s must be non-null. An empty string hides the image view, so a recycled row
        // does not show a previous group's image.
        if(image.length()>0) {
            Ion.with(imgView).load(image);

            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

        return rowView;
	}

}
