/*
 * Shows a three-tab screen with a banner ad and an options menu. Each tab runs its own
 * GridActivity that differs only in its tabindex extra (0, 1 or 2). onCreate first checks
 * MainActivity's static update flag and may open a blocking update dialog. It then builds the tabs
 * and gives every tab indicator a custom background. The options menu opens an about dialog.
 */
package com.selreno.soundeffects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Sbtabs extends TabActivity {

	
	private Resources res;
	public static String updateLink="";
	public static boolean doWeNeedUpdate = false;
	
	private TabHost m_tabhost;
	private MediaPlayer m_player;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This reads MainActivity's static flag, so whether the prompt appears depends on state
		// that was set before this activity was created.
		if(MainActivity.doWeNeedUpdate==true)
		{
			// display box
			updatebox("Update Available", "Hey guys, we have done some work under the bonnet and fixed a few bugs so the app needs to be updated from google play." 
					 + "\n\nPlease Update NOW");
		}
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Create an ad.
	    AdView adView = (AdView)this.findViewById(R.id.adView);

	    // Initiate a generic request to load it with an ad.
	    adView.loadAd(new AdRequest());
		
		res = getResources();
		
        m_tabhost = getTabHost();
        m_tabhost.setup();
        
        // The tabindex values 0, 1 and 2 are the same categories that Soundboard's constructor
        // fills. The tag strings only identify the tabs within the host.
        TabHost.TabSpec spec = m_tabhost.newTabSpec("tab1")
        		.setIndicator("Ringtones")
        		.setContent(new Intent().setClass(this, GridActivity.class)
        				.putExtra("tabindex", 0));
        m_tabhost.addTab(spec);
        

        spec = m_tabhost.newTabSpec("tab2")
        		.setIndicator("Notifications")
        		.setContent(new Intent().setClass(this, GridActivity.class)
        				.putExtra("tabindex", 1));
        m_tabhost.addTab(spec);
        
        spec = m_tabhost.newTabSpec("tab3")
        		.setIndicator("Alarms")
        		.setContent(new Intent().setClass(this, GridActivity.class)
        				.putExtra("tabindex", 2));
        m_tabhost.addTab(spec);
        
        // This runs after all three addTab calls, so getChildCount() is 3 and every indicator gets
        // tab_indicator. A tab added after this loop would keep the default background.
        for (int i = 0; i < m_tabhost.getTabWidget().getChildCount(); i++) {
			m_tabhost.getTabWidget().getChildAt(i)
					.setBackgroundDrawable(res.getDrawable(R.drawable.tab_indicator));
		}
	}
	
	protected void updatebox(String title, String mymessage)
	{
		// With setCancelable(false) and a single positive button, the back key cannot dismiss this
		// dialog.
		new AlertDialog.Builder(this)
        .setMessage(mymessage)
        .setTitle(title)
        .setCancelable(false)  
        
        .setPositiveButton("Update Me",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	// Uri.parse accepts any string, so the view intent targets whatever
            	// MainActivity.updateLink holds at the moment of the click.
            	Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.updateLink));    	
            	startActivity(updateIntent);
        
            }      
        })
       
        
        .show();
    


		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // Returning true makes the inflated cmenu visible. Only R.id.about from it is handled
	    // below.
	    inflater.inflate(R.menu.cmenu, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.about:
        	showAbout();
        	return true;
        default:
            // Any other id is passed to the superclass, so default menu handling still applies.
            return super.onOptionsItemSelected(item);
        }
    }
	
	private void showAbout() {
        // A new dialog is built from the about layout on each selection. It is cancelable, so back
        // dismisses it.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.about);
        dialog.setTitle(R.string.about);
        dialog.setCancelable(true);
        dialog.show();
    }
}
