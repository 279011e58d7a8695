/*
 * Shows the user's command mails and chat in one list screen with three modes: inbox, outbox and
 * chat. setMode copies the matching records from CmdStore into the static sparse arrays.
 * applyFilter then rebuilds the adapter's item list as string keys into those arrays, and
 * MailAdapter.getView turns each key back into a row. Tapping a mail opens a dialog to read,
 * answer or delete it. Deleting and marking read are queued as server requests through CmdStore
 * before the local copy is changed and the mode is reloaded. While the screen is resumed, a local
 * broadcast with message "refresh" also reloads the current mode.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

/**
 * Also acts as its own search-query listener, and the static instance field lets other code reach
 * the live screen through getInstance.
 */
public class CMDMailsActivity extends ListActivity implements SearchView.OnQueryTextListener {
    /**
     * Mail records for the current mode, inbox or outbox alike, each a Map of column name to
     * string value; replaced on every setMode call and read by key in the adapter, the filter and
     * the click handler.
     */
    static SparseArray inboxMails = new SparseArray();
    /**
     * Chat records in the same map form, replaced on each switch to chat mode.
     */
    static SparseArray chatMessages = new SparseArray();
    private static CMDMailsActivity instance;
    private MailAdapter adapter;
    /**
     * One of "in", "out" or "chat"; it picks which array and which fields the adapter, filter and
     * click handler use. The screen starts in the inbox.
     */
    String mode = "in";
    /**
     * Reloads the current mode when a broadcast arrives whose "message" extra equals "refresh"; it
     * is registered only between onResume and onPause.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message").equals("refresh")) {
                setMode(mode);
            }
        }
    };
    /**
     * Null until onCreateOptionsMenu runs, so setMode checks it before collapsing the search.
     */
    private SearchView searchView;

    /**
     * Holds each visible row as the string form of a key into inboxMails or chatMessages, not the
     * record itself, so a row shows the array's content at the time it is drawn.
     */
    private class MailAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        /**
         * Positions drawn with the header layout instead of a mail row; cleared together with the
         * items.
         */
        private TreeSet headers = new TreeSet();
        private LayoutInflater inflater = ((LayoutInflater) CMDMailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        /**
         * Notifies the list after every single add, so a filter run refreshes once per matching
         * record plus once at its end.
         */
        public void addItem(String item) {
            this.items.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            this.items.clear();
            this.headers.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public String getItem(int position) {
            return (String) this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns type 1 for header positions and 0 otherwise; ListView requires both values to
         * stay below getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            return this.headers.contains(Integer.valueOf(position)) ? 1 : 0;
        }

        /**
         * Inflates a new row on every call instead of reusing the recycled view. Header rows get
         * only their title and no tag, so the click handler ignores them. Mail and chat rows carry
         * their key as the tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String text;
            int itemViewType = getItemViewType(position);
            if (itemViewType != 0) {
                if (itemViewType == 1) {
                    view = this.inflater.inflate(R.layout.activity_tools_header, null);
                    ((TextView) view.findViewById(R.id.header)).setText((CharSequence) this.items.get(position));
                }
                return view;
            }
            // Inbox row: the status marker shows while the read date is "0", that is, while the
            // mail is unread, and the name shown is the sender's from cmdusr_id.
            if (CMDMailsActivity.this.mode.equals("in")) {
                view = this.inflater.inflate(R.layout.activity_cmdmails_row, null);
                LinearLayout statusView = (LinearLayout) view.findViewById(R.id.status);
                if (((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_readdate")).equals("0")) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                TextView userView = (TextView) view.findViewById(R.id.user);
                String lastName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_lastname");
                String firstName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_firstname");
                String rank = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_rank");
                // Rank goes before the name only when it is set: rank R, last name L and first
                // name F give "R L F", and without a rank the result is "L F".
                if (!rank.equals("")) {
                    userView.setText(rank + " " + lastName + " " + firstName);
                } else {
                    userView.setText(lastName + " " + firstName);
                }
                ((TextView) view.findViewById(R.id.date)).setText(SwissCoordinateUtils.formatTimestamp((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_date"), "dmhm"));
                // The subject is shown when it is not empty; otherwise the mail body is shown in
                // its place.
                TextView textView = (TextView) view.findViewById(R.id.text);
                if (!((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_subject")).equals("")) {
                    text = (String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_subject");
                } else {
                    text = (String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_text");
                }
                textView.setText(text);
                view.setTag(this.items.get(position));
            }
            // Outbox row: same layout and read marker, but the name comes from the recipient id
            // cmdusr_toid. The records still come from inboxMails, which setMode fills with
            // outgoing mails in this mode.
            if (CMDMailsActivity.this.mode.equals("out")) {
                view = this.inflater.inflate(R.layout.activity_cmdmails_row, null);
                LinearLayout statusView = (LinearLayout) view.findViewById(R.id.status);
                if (((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_readdate")).equals("0")) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                TextView userView = (TextView) view.findViewById(R.id.user);
                String lastName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_toid"), "cmdusr_lastname");
                String firstName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_toid"), "cmdusr_firstname");
                String rank = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_toid"), "cmdusr_rank");
                if (!rank.equals("")) {
                    userView.setText(rank + " " + lastName + " " + firstName);
                } else {
                    userView.setText(lastName + " " + firstName);
                }
                ((TextView) view.findViewById(R.id.date)).setText(SwissCoordinateUtils.formatTimestamp((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_date"), "dmhm"));
                TextView textView = (TextView) view.findViewById(R.id.text);
                if (!((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_subject")).equals("")) {
                    text = (String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_subject");
                } else {
                    text = (String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt((String) this.items.get(position)))).get("cmdmls_text");
                }
                textView.setText(text);
                view.setTag(this.items.get(position));
            }
            // The mail modes end here; only chat mode goes on to build a chat row.
            if (!CMDMailsActivity.this.mode.equals("chat")) {
                return view;
            }
            View row = this.inflater.inflate(R.layout.activity_cmdmails_row, null);
            LinearLayout statusView = (LinearLayout) row.findViewById(R.id.status);
            // In chat mode the status marker flags the user's own messages instead of unread
            // state.
            if (((String) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id")).equals(CmdStore.getUserId())) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
            TextView userView = (TextView) row.findViewById(R.id.user);
            String lastName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_lastname");
            String firstName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_firstname");
            String rank = CmdStore.getUserField((String) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdusr_id"), "cmdusr_rank");
            if (!rank.equals("")) {
                userView.setText(rank + " " + lastName + " " + firstName);
            } else {
                userView.setText(lastName + " " + firstName);
            }
            ((TextView) row.findViewById(R.id.date)).setText(SwissCoordinateUtils.formatTimestamp((String) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdcht_date"), "hm"));
            ((TextView) row.findViewById(R.id.text)).setText((CharSequence) ((Map) CMDMailsActivity.chatMessages.get(Integer.parseInt((String) this.items.get(position)))).get("cmdcht_text"));
            // Chat rows are tagged too, but the click handler does nothing in chat mode.
            row.setTag(this.items.get(position));
            return row;
        }

        /**
         * Must cover the two values getItemViewType can return.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Switches the mode, reloads its data from CmdStore, resets any search and redraws the whole
     * list. Deletes, read marks and refresh broadcasts all reload through this method. All three
     * tab buttons are reset to white and then only the active one is coloured. It looks up views,
     * so it needs the content view to be set already.
     */
    private void setMode(String mode) {
        this.mode = mode;
        Button inButton = (Button) findViewById(R.id.inButton);
        Button outButton = (Button) findViewById(R.id.outButton);
        Button chatButton = (Button) findViewById(R.id.chatButton);
        inButton.setTextColor(Color.parseColor("#ffffff"));
        outButton.setTextColor(Color.parseColor("#ffffff"));
        chatButton.setTextColor(Color.parseColor("#ffffff"));
        if (this.mode.equals("in")) {
            setTitle("Eingang");
            // The old array is emptied and then replaced with a clone of the store's filtered
            // list, not the store's own SparseArray object.
            inboxMails.clear();
            inboxMails = CmdStore.filterMails("in").clone();
            inButton.setTextColor(Color.parseColor("#de3353"));
        }
        if (this.mode.equals("out")) {
            setTitle("Ausgang");
            inboxMails.clear();
            inboxMails = CmdStore.filterMails("out").clone();
            outButton.setTextColor(Color.parseColor("#de3353"));
        }
        // The chat input row is shown only in chat mode.
        LinearLayout chatLayout = (LinearLayout) findViewById(R.id.chatLayout);
        if (this.mode.equals("chat")) {
            setTitle("Chat");
            chatMessages.clear();
            chatMessages = CmdStore.getChats().clone();
            chatButton.setTextColor(Color.parseColor("#de3353"));
            chatLayout.setVisibility(View.VISIBLE);
        } else {
            chatLayout.setVisibility(View.GONE);
        }
        // An open search is cleared and collapsed so the new mode starts unfiltered; false sets
        // the query text without submitting it, so onQueryTextSubmit is not called.
        if (this.searchView != null && !this.searchView.isIconified()) {
            this.searchView.setQuery("", false);
            this.searchView.clearFocus();
            this.searchView.setIconified(true);
        }
        applyFilter("");
    }

    public static CMDMailsActivity getInstance() {
        return instance;
    }

    /**
     * Rebuilds the adapter from scratch. It loops i from 0 to size minus 1, looks up key i, and
     * adds i as a string when the record passes. Mails whose flag for this side is "-1" are left
     * out, which is how a local delete hides a mail. The query is matched case-insensitively as a
     * substring of the subject for mails or of the text for chats, so "lage" matches
     * "Lagebericht". An empty query keeps every record that is not hidden.
     */
    void applyFilter(String query) {
        this.adapter.clear();
        if (this.mode.equals("in") && inboxMails.size() > 0) {
            for (int i = 0; i < inboxMails.size(); i++) {
                if (!((String) ((Map) inboxMails.get(i)).get("cmdmls_toflag")).equals("-1") && (query.equals("") || ((String) ((Map) inboxMails.get(i)).get("cmdmls_subject")).toLowerCase().contains(query.toLowerCase()))) {
                    this.adapter.addItem(String.valueOf(i));
                }
            }
        }
        // The outbox checks cmdmls_fromflag, the flag the delete handler sets in this mode, while
        // the inbox checks cmdmls_toflag.
        if (this.mode.equals("out") && inboxMails.size() > 0) {
            for (int i = 0; i < inboxMails.size(); i++) {
                if (!((String) ((Map) inboxMails.get(i)).get("cmdmls_fromflag")).equals("-1") && (query.equals("") || ((String) ((Map) inboxMails.get(i)).get("cmdmls_subject")).toLowerCase().contains(query.toLowerCase()))) {
                    this.adapter.addItem(String.valueOf(i));
                }
            }
        }
        if (this.mode.equals("chat") && chatMessages.size() > 0) {
            for (int i = 0; i < chatMessages.size(); i++) {
                if (query.equals("") || ((String) ((Map) chatMessages.get(i)).get("cmdcht_text")).toLowerCase().contains(query.toLowerCase())) {
                    this.adapter.addItem(String.valueOf(i));
                }
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Maps the three tab buttons to their modes; a view with any other id changes nothing.
     */
    public void contentAction(View view) {
        if (view.getId() == R.id.inButton) {
            setMode("in");
        }
        if (view.getId() == R.id.outButton) {
            setMode("out");
        }
        if (view.getId() == R.id.chatButton) {
            setMode("chat");
        }
    }

    /**
     * Order matters here: the layout must be set before setMode looks up the buttons, and the
     * adapter must exist before setMode calls applyFilter.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getIntent();
        instance = this;
        setContentView(R.layout.activity_cmdmails);
        this.adapter = new MailAdapter();
        setListAdapter(this.adapter);
        ListView listView = getListView();
        listView.setBackgroundColor(Color.WHITE);
        // Only the mail modes react to taps: rows without a tag, such as headers, are ignored, and
        // chat rows do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                String rank;
                String subject;
                String lastName;
                String firstName;
                if (view.getTag() != null) {
                    // True when mode is "in" or "out".
                    if (!(!CMDMailsActivity.this.mode.equals("in") && !CMDMailsActivity.this.mode.equals("out"))) {
                        // The tag is the same string key the adapter stored; the dialog buttons
                        // below use this index when they are pressed.
                        int index = Integer.parseInt(String.valueOf(view.getTag()));
                        AlertDialog.Builder builder = new AlertDialog.Builder(CMDMailsActivity.this);
                        // The dialog title names the sender for inbox mails and the recipient for
                        // outbox mails, in the same rank-first format as the rows.
                        if (CMDMailsActivity.this.mode.equals("in")) {
                            lastName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_lastname");
                            firstName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_firstname");
                            rank = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_rank");
                        } else {
                            lastName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_lastname");
                            firstName = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_firstname");
                            rank = CmdStore.getUserField((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_rank");
                        }
                        if (!rank.equals("")) {
                            builder.setTitle(rank + " " + lastName + " " + firstName);
                        } else {
                            builder.setTitle(lastName + " " + firstName);
                        }
                        // The message is the subject, a blank line, then the body; an empty
                        // subject drops both the subject and the blank line.
                        StringBuilder sb = new StringBuilder();
                        if (!((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_subject")).equals("")) {
                            subject = ((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_subject")) + "\n\n";
                        } else {
                            subject = "";
                        }
                        sb.append(subject);
                        sb.append((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_text"));
                        builder.setMessage(sb.toString());
                        if (CMDMailsActivity.this.mode.equals("in")) {
                            // Reply is offered only in the inbox and opens the mail dialog
                            // addressed to the sender.
                            builder.setPositiveButton("Antworten", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    CmdStore.showMailDialog(CMDMailsActivity.this, (String) ((Map) CMDMailsActivity.inboxMails.get(index)).get("cmdusr_id"));
                                }
                            });
                        }
                        builder.setNegativeButton(CMDMailsActivity.this.getString(R.string.Close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        // Delete queues a server delete and sends the pending requests. It then
                        // sets this side's flag to "-1" in the store so applyFilter hides the
                        // mail, and reloads through setMode.
                        builder.setNeutralButton("Löschen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                CmdStore.queueRequest("?cmdact=mlschg&cmdmls_id=" + ((String) ((Map) CMDMailsActivity.inboxMails.get(index)).get("cmdmls_id")) + "&mlschg=delete&cmdusr_token=" + CmdStore.getToken());
                                CmdStore.sendPendingRequests(true);
                                if (CMDMailsActivity.this.mode.equals("in")) {
                                    CmdStore.updateMail((String) ((Map) CMDMailsActivity.inboxMails.get(index)).get("cmdmls_id"), "cmdmls_toflag", "-1");
                                } else {
                                    CmdStore.updateMail((String) ((Map) CMDMailsActivity.inboxMails.get(index)).get("cmdmls_id"), "cmdmls_fromflag", "-1");
                                }
                                setMode(mode);
                            }
                        });
                        builder.create();
                        builder.show();
                        // Opening an unread incoming mail marks it as read
                        if (CMDMailsActivity.this.mode.equals("in") && ((String) ((Map) CMDMailsActivity.inboxMails.get(index)).get("cmdmls_readdate")).equals("0")) {
                            // Queues the read change for the server, then stamps the local copy
                            // with the current time so the read marker disappears after the
                            // reload.
                            CmdStore.queueRequest("?cmdact=mlschg&cmdmls_id=" + ((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_id")) + "&mlschg=read&cmdusr_token=" + CmdStore.getToken());
                            CmdStore.sendPendingRequests(true);
                            CmdStore.updateMail((String) ((Map) CMDMailsActivity.inboxMails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_id"), "cmdmls_readdate", SwissCoordinateUtils.currentTimeFormatted(""));
                            setMode(mode);
                        }
                    } else if (CMDMailsActivity.this.mode.equals("chat")) {
                    }
                }
            }
        });
        // Fills the list from local data right away, before the server answers.
        setMode(this.mode);
        // The mail list and the chat list are both requested in one call.
        CmdStore.queueRequest("?cmdact=mlslst,chtlst&cmdusr_token=" + CmdStore.getToken());
        CmdStore.sendPendingRequests(true);
        EditText editText = (EditText) findViewById(R.id.chatText);
        // The keyboard's Send action posts the chat text; any other action returns false so the
        // default handling applies.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                CMDMailsActivity.this.sendChat(textView);
                return true;
            }
        });
        editText.setText("");
        editText.clearFocus();
    }

    /**
     * Captures the search view and routes its queries to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_cmdmails, menu);
        this.searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Up navigation closes the screen. Reload requests only the current mode's list, chats or
     * mails. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.menu_reload) {
                return super.onOptionsItemSelected(menuItem);
            }
            if (this.mode.equals("chat")) {
                CmdStore.queueRequest("?cmdact=chtlst&cmdusr_token=" + CmdStore.getToken());
            } else {
                CmdStore.queueRequest("?cmdact=mlslst&cmdusr_token=" + CmdStore.getToken());
            }
            CmdStore.sendPendingRequests(true);
            return true;
        }
        finish();
        return true;
    }

    /**
     * Pairs with the registration in onResume, so refresh broadcasts are ignored while the screen
     * is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
    }

    /**
     * Typing alone does not filter; only clearing the field restores the full list. Returning
     * false leaves the search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.equals("")) {
            applyFilter("");
        }
        return false;
    }

    /**
     * A non-empty query filters the list and keeps the search open; an empty submit collapses the
     * search and shows every record again.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.equals("")) {
            applyFilter(query);
            this.searchView.clearFocus();
            return true;
        }
        this.searchView.setQuery("", false);
        this.searchView.clearFocus();
        this.searchView.setIconified(true);
        applyFilter("");
        return false;
    }

    /**
     * Listens for the local action CMDMailsActivityReceiver while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.refreshReceiver, new IntentFilter("CMDMailsActivityReceiver"));
    }

    /**
     * Sends the chat field's trimmed text encoded as Base64 and then URI-encoded, so characters
     * such as + / = survive in the query string. Nothing is sent when the field is empty. The
     * field is cleared and the keyboard hidden using the window token of the view passed in. The
     * list is not reloaded here.
     */
    public void sendChat(View view) {
        EditText editText = (EditText) findViewById(R.id.chatText);
        if (!editText.getText().toString().equals("")) {
            CmdStore.queueRequest("?cmdact=chtsnd&cmdcht_text=" + Uri.encode(Base64Codec.encode(editText.getText().toString().trim().getBytes())) + "&cmdusr_token=" + CmdStore.getToken());
            CmdStore.sendPendingRequests(true);
            editText.setText("");
            editText.clearFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
