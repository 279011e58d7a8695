/*
 * Shows rank, hat and badge reference tables in three tabs and zooms a tapped row into a dialog.
 * onCreate builds the tabs and gives each row of the three tables a touch listener that highlights
 * it while pressed; ranksZoom then picks the row's image by view id, shows it and clears the
 * highlight. The options menu closes the screen or opens a PDF of insignia in PDFActivity, titled
 * in the device language.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.Locale;

public class RanksActivity extends Activity {

	/**
	 * Found in the layout and set up in onCreate; used only for that setup.
	 */
	TabHost tabs;
	
	public void openInsigniaPdf() {
		String pdfTitle;
		// Matched on the language code alone, so any region of English, Italian or French gets
		// that title; every other language gets the German one.
		if (Locale.getDefault().getLanguage().equals("en"))
			pdfTitle = "Insignia of the Swiss Armed Forces";
		else if (Locale.getDefault().getLanguage().equals("it"))
			pdfTitle = "Distintivi dell'Esercito svizzero";
		else if (Locale.getDefault().getLanguage().equals("fr"))
			pdfTitle = "Insignes de l'Armée suisse";
		else
			pdfTitle = "Abzeichen der Schweizer Armee";
		
		// The same raw PDF resource is passed for every language and only the title varies; the
		// resource id travels as an int extra.
		Intent pdfIntent = new Intent(RanksActivity.this, PDFActivity.class);
		pdfIntent.putExtra("ch.quanorex.android.iof.PDF_TITLE", pdfTitle);
		pdfIntent.putExtra("ch.quanorex.android.iof.PDF_RES", R.raw.docs_insignia_5100903dfie);
		startActivity(pdfIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ranks);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The cast relies on the layout's TabHost using the framework id android.R.id.tabhost.
		tabs = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabs.setup();

        // Each spec shows one container from the layout; the tags only identify tabs and are not
        // read anywhere else in this class.
        TabHost.TabSpec spec1 =tabs.newTabSpec("tag1");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Grade");
		tabs.addTab(spec1);

		TabHost.TabSpec spec2 =tabs.newTabSpec("tag2");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("Hüte");
		tabs.addTab(spec2);

		TabHost.TabSpec spec3 =tabs.newTabSpec("tag3");
		spec3.setContent(R.id.tab3);
		spec3.setIndicator("Abzeichen");
		tabs.addTab(spec3);
		
		// Each tab indicator is expected to contain a TextView with android.R.id.title, whose text
		// is painted white.
		for(int i=0;i<tabs.getTabWidget().getChildCount();i++)
		{
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor("#ffffff"));
		}
		
		// The rank table; its rows and those of the two tables below are wired the same way.
		TableLayout table = (TableLayout) findViewById(R.id.TableLayout_ranks);

        // Touch highlighting: any action other than up or cancel paints the row translucent blue.
        // Up and cancel set alpha 0 (transparent), also when the finger is lifted outside the row.
        // Returning false lets the click reach ranksZoom, which clears the highlight too.
        for(int i=0;i<table.getChildCount();i++)
        {
            // Children that are not rows get no listener.
            if(table.getChildAt(i) instanceof TableRow) {
                ((TableRow)table.getChildAt(i)).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Alpha 0x99 is 153 of 255, about 60 percent opacity, over the colour
                            // 0x33B5E5; the released colour keeps the same RGB with alpha 0.
                            int argb = 0x9933B5E5;
                            // Down and move fall through to the default colour, so the row stays
                            // highlighted while the finger rests on it.
                            switch(motionEvent.getAction()) {
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    argb = 0x0033B5E5;
                            }
                            view.setBackgroundColor(argb);
                            // false leaves the event unconsumed, so the row's normal click
                            // handling still runs.
                            return false;
                    }
                });
            }
        }
        
        // The hat table gets the same highlighting as the rank table.
        TableLayout tablehats = (TableLayout) findViewById(R.id.TableLayout_hats);

        for(int i=0;i<tablehats.getChildCount();i++)
        {
            if(tablehats.getChildAt(i) instanceof TableRow) {
                ((TableRow)tablehats.getChildAt(i)).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                            int argb = 0x9933B5E5;
                            switch(motionEvent.getAction()) {
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    argb = 0x0033B5E5;
                            }
                            view.setBackgroundColor(argb);
                            return false;
                    }
                });
            }
        }
        
        // The badge table likewise; the three loops differ only in the table they walk.
        TableLayout tableabz = (TableLayout) findViewById(R.id.TableLayout_abz);

        for(int i=0;i<tableabz.getChildCount();i++)
        {
            if(tableabz.getChildAt(i) instanceof TableRow) {
                ((TableRow)tableabz.getChildAt(i)).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                            int argb = 0x9933B5E5;
                            switch(motionEvent.getAction()) {
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    argb = 0x0033B5E5;
                            }
                            view.setBackgroundColor(argb);
                            return false;
                    }
                });
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ranks, menu);
				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes the screen; the PDF item opens the insignia document.
	    switch(item.getItemId()) {
        case android.R.id.home:
			finish();
			return true;
		case R.id.menu_pdf:
			openInsigniaPdf();
			return true;
		default:
            return super.onOptionsItemSelected(item);
	    }
	}
    
    /**
     * Called with the tapped row; its id selects the image, and an id without a case leaves the
     * ImageView empty while the dialog still opens.
     */
    public void ranksZoom(View view) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		ImageView image= new ImageView(this);
		// WRAP_CONTENT sizes the image to its drawable inside the dialog.
		LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(layoutParams);

		switch (view.getId())
		{
			// Rank rows: each tableRow_ id maps to the ranks_ drawable with the same suffix.
			case R.id.tableRow_kpl:
				image.setImageResource(R.drawable.ranks_kpl);
                break;
			case R.id.tableRow_wm:
				image.setImageResource(R.drawable.ranks_wm);
                break;
			case R.id.tableRow_obwm:
				image.setImageResource(R.drawable.ranks_obwm);
                break;
			case R.id.tableRow_fw:
				image.setImageResource(R.drawable.ranks_fw);
                break;
			case R.id.tableRow_adjuof:
				image.setImageResource(R.drawable.ranks_adjuof);
                break;
			case R.id.tableRow_fachof:
				image.setImageResource(R.drawable.ranks_fachof);
                break;
			case R.id.tableRow_chefadj:
				image.setImageResource(R.drawable.ranks_chefadj);
                break;
			case R.id.tableRow_stabsadj:
				image.setImageResource(R.drawable.ranks_stabsadj);
                break;
			case R.id.tableRow_kkdt:
				image.setImageResource(R.drawable.ranks_kkdt);
                break;
			case R.id.tableRow_sdt:
				image.setImageResource(R.drawable.ranks_sdt);
                break;
			case R.id.tableRow_lt:
				image.setImageResource(R.drawable.ranks_lt);
                break;
			case R.id.tableRow_oblt:
				image.setImageResource(R.drawable.ranks_oblt);
                break;
			case R.id.tableRow_hptfw:
				image.setImageResource(R.drawable.ranks_hptfw);
                break;
			case R.id.tableRow_hptadj:
				image.setImageResource(R.drawable.ranks_hptadj);
                break;
			case R.id.tableRow_hptm:
				image.setImageResource(R.drawable.ranks_hptm);
                break;
			case R.id.tableRow_maj:
				image.setImageResource(R.drawable.ranks_maj);
                break;
			case R.id.tableRow_oberstlt:
				image.setImageResource(R.drawable.ranks_oberstlt);
                break;
			case R.id.tableRow_oberst:
				image.setImageResource(R.drawable.ranks_oberst);
                break;
			case R.id.tableRow_br:
				image.setImageResource(R.drawable.ranks_br);
                break;
			case R.id.tableRow_div:
				image.setImageResource(R.drawable.ranks_div);
                break;
			case R.id.tableRow_gen:
				image.setImageResource(R.drawable.ranks_gen);
                break;
			// Hat rows map to ranks_hut_ drawables with the same suffix.
			case R.id.tableRow_hut_gen:
				image.setImageResource(R.drawable.ranks_hut_gen);
                break;
			case R.id.tableRow_hut_div:
				image.setImageResource(R.drawable.ranks_hut_div);
                break;
			case R.id.tableRow_hut_br:
				image.setImageResource(R.drawable.ranks_hut_br);
                break;
			case R.id.tableRow_hut_kkdt:
				image.setImageResource(R.drawable.ranks_hut_kkdt);
                break;
			case R.id.tableRow_gfr:
				image.setImageResource(R.drawable.ranks_gfr);
                break;
			case R.id.tableRow_obgfr:
				image.setImageResource(R.drawable.ranks_obgfr);
                break;
			case R.id.tableRow_four:
				image.setImageResource(R.drawable.ranks_four);
                break;
			// Abzeichen
			case R.id.tableRow_abz_abc:
				// Badge rows map to ranks_abz_ drawables with the same suffix.
				image.setImageResource(R.drawable.ranks_abz_abc);
                break;
			case R.id.tableRow_abz_art:
				image.setImageResource(R.drawable.ranks_abz_art);
                break;
			case R.id.tableRow_abz_ppd:
				image.setImageResource(R.drawable.ranks_abz_ppd);
                break;
			case R.id.tableRow_abz_san:
				image.setImageResource(R.drawable.ranks_abz_san);
                break;
			case R.id.tableRow_abz_log:
				image.setImageResource(R.drawable.ranks_abz_log);
                break;
			case R.id.tableRow_abz_spi:
				image.setImageResource(R.drawable.ranks_abz_spi);
                break;
			case R.id.tableRow_abz_spz:
				image.setImageResource(R.drawable.ranks_abz_spz);
                break;
			case R.id.tableRow_abz_inf:
				image.setImageResource(R.drawable.ranks_abz_inf);
                break;
			case R.id.tableRow_abz_uem:
				image.setImageResource(R.drawable.ranks_abz_uem);
                break;
			case R.id.tableRow_abz_gst:
				image.setImageResource(R.drawable.ranks_abz_gst);
                break;
			case R.id.tableRow_abz_pan:
				image.setImageResource(R.drawable.ranks_abz_pan);
                break;
			case R.id.tableRow_abz_ter:
				image.setImageResource(R.drawable.ranks_abz_ter);
                break;
			case R.id.tableRow_abz_rot:
				image.setImageResource(R.drawable.ranks_abz_rot);
                break;
			case R.id.tableRow_abz_fla:
				image.setImageResource(R.drawable.ranks_abz_fla);
                break;
			case R.id.tableRow_abz_spo:
				image.setImageResource(R.drawable.ranks_abz_spo);
                break;
			case R.id.tableRow_abz_fli:
				image.setImageResource(R.drawable.ranks_abz_fli);
                break;
			case R.id.tableRow_abz_gen:
				image.setImageResource(R.drawable.ranks_abz_gen);
                break;
			case R.id.tableRow_abz_sta:
				image.setImageResource(R.drawable.ranks_abz_sta);
                break;
			case R.id.tableRow_abz_see:
				image.setImageResource(R.drawable.ranks_abz_see);
                break;
			case R.id.tableRow_abz_ber:
				image.setImageResource(R.drawable.ranks_abz_ber);
                break;
			case R.id.tableRow_abz_mil:
				image.setImageResource(R.drawable.ranks_abz_mil);
                break;
			case R.id.tableRow_abz_ret:
				image.setImageResource(R.drawable.ranks_abz_ret);
                break;
			case R.id.tableRow_abz_jus:
				image.setImageResource(R.drawable.ranks_abz_jus);
                break;
			case R.id.tableRow_abz_na:
				image.setImageResource(R.drawable.ranks_abz_na);
                break;
		}

		builder.setView(image);
		// The button's listener does nothing; pressing it only dismisses the dialog, as
		// AlertDialog buttons do by default.
		builder.setNeutralButton("Schliessen",
		        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}

	
		        });
		builder.create();
		builder.show();
		
		// Resets the row to the fully transparent colour the touch listener sets on release, so no
		// highlight remains behind the dialog.
		view.setBackgroundColor(0x0033B5E5);
    }

}
