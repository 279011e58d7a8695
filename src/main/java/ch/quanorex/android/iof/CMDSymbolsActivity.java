/*
 * Screen that lists command symbols of one type under category headers and returns the chosen
 * symbol's file name to the caller. onCreate takes the type from the intent, copies the matching
 * symbols into the static map and calls loadSymbols, which fills SymbolAdapter with header rows
 * and rows holding each symbol's key as a string. getView shows each row's name and thumbnail and
 * tags it with that key. A click on a tagged row looks up cmdsym_file, sets it as the result and
 * finishes.
 */
package ch.quanorex.android.iof;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import com.koushikdutta.ion.Ion;

import app.util.SwissCoordinateUtils;

public class CMDSymbolsActivity extends ListActivity {

    /**
     * Maps an int key to a Map of "cmdsym_*" fields; static, so it is shared across instances and
     * replaced on every onCreate.
     */
    static SparseArray symbols = new SparseArray();
    String symbolType = "";

    /**
     * Reads keys 0 to size-1 with get(i), so it relies on the map's keys running contiguously from
     * 0.
     */
    void loadSymbols() {
        adapter.clear();

        if (symbols.size() > 0) {
            String previous = "";
            for (int i = 0; i < symbols.size(); i++) {
                // A header is added each time the category differs from the previous row's and is
                // not empty, so a category that comes back after another one gets a second header.
                if (
                    !(((String) ((Map) symbols.get(i)).get("cmdsym_category")).equals(previous)) &&
                        !(((String) ((Map) symbols.get(i)).get("cmdsym_category")).equals(""))
                ) {
                    adapter.addHeader(
                        (String) ((Map) symbols.get(i)).get("cmdsym_category")
                    );
                    previous = (String) ((Map) symbols.get(i)).get("cmdsym_category");
                }
                // Rows store the key as a string; getView and the click handler parse it back to
                // look up the symbol.
                adapter.addItem(
                    String.valueOf(i)
                );
            }
        }

        adapter.notifyDataSetChanged();
    }

    private SymbolAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom title
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Properties
        symbolType = getIntent().getStringExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE");

        // List
        adapter = new SymbolAdapter();
        setListAdapter(adapter);
        ListView mainListView = getListView();
        mainListView.setBackgroundColor(Color.parseColor("#ffffff"));
        mainListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only symbol rows carry a tag, so header clicks do nothing.
                    if (view.getTag() != null) {
                        String file = (String) ((Map) symbols.get(
                            Integer.parseInt(String.valueOf(view.getTag()))
                        )).get("cmdsym_file");
                        // The caller gets the file under this extra; leaving through the home
                        // button sets no result, so the caller gets RESULT_CANCELED.
                        setResult(RESULT_OK, new Intent().putExtra("ch.quanorex.android.iof.CMDSYMBOLFILE", file));

                        finish();
                    }
                }
            }
        );

        // Load
        symbols = CmdStore.filterSymbols(symbolType).clone();
        // The static map was just replaced by a copy of the filtered symbols; the list is rebuilt
        // from it.
        loadSymbols();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_cmdsymbols, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mixes header and symbol rows in one list; headerPositions records which indices are headers.
     */
    private class SymbolAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;

        private ArrayList items = new ArrayList();
        /**
         * Sorted set of header indices; getItemViewType checks membership to pick the row type.
         */
        private TreeSet headerPositions = new TreeSet();
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SymbolAdapter() {
        }

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void addHeader(final String item) {
            items.add(item);
            // The header's index is recorded after it is added, so it equals the last position.
            headerPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            headerPositions.clear();
            notifyDataSetChanged();
        }

        @Override public String getItem(int position) {
            return (String) items.get(position);
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);

            switch (rowType) {
                case TYPE_ITEM:
                    // A new row is inflated every time and convertView is not reused.
                    convertView = inflater.inflate(R.layout.activity_tools_row, null);
                    View containerView = convertView.findViewById(R.id.content);
                    View gfxContainerView = convertView.findViewById(R.id.thumbnail);
                    TextView titleView = (TextView) convertView.findViewById(R.id.title);
                    titleView.setText((String) ((Map) symbols.get(Integer.parseInt((String) items.get(position)))).get(
                        "cmdsym_name"));
                    titleView.setTextColor(Color.parseColor("#000000"));
                    TextView textView = (TextView) convertView.findViewById(R.id.text);
                    textView.setVisibility(View.GONE);
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.gfx);
                    String file = (String) ((Map) symbols.get(Integer.parseInt((String) items.get(position)))).get(
                        "cmdsym_file");
                    // With an empty file name no image is requested, and the thumbnail keeps the
                    // layout's default visibility.
                    if (file.length() > 0) {
                        Ion.with(imageView).load(
                            SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + file + "-64x64.png");
                        imageView.setVisibility(View.VISIBLE);
                        gfxContainerView.setVisibility(View.VISIBLE);
                    }
                    ImageView bannerView = (ImageView) convertView.findViewById(R.id.banner);
                    bannerView.setVisibility(View.GONE);
                    containerView.setVisibility(View.VISIBLE);
                    // The tag is the symbol key string the click handler parses.
                    convertView.setTag(items.get(position));
                    break;
                case TYPE_HEADER:
                    convertView = inflater.inflate(R.layout.activity_tools_header, null);
                    TextView headerView = (TextView) convertView.findViewById(R.id.header);
                    headerView.setText((String) items.get(position));
                    break;
            }
            return convertView;
        }

        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int position) {
            // Any position not recorded as a header is a symbol row, matching the two types
            // counted by getViewTypeCount.
            return headerPositions.contains(position) ? TYPE_HEADER : TYPE_ITEM;
        }
    }
}
