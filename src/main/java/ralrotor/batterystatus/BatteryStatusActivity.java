/*
 * Shows the battery level, temperature, voltage and charging source in a list and a progress bar,
 * with three image buttons that switch Wi-Fi, the ringer mode and Bluetooth. A background thread
 * posts a runnable to the main thread about once a second. Each run registers a one-shot battery
 * receiver that rewrites the shared static titles array and the progress bar, then rebuilds the
 * list from that array. onCreate must bind every view before startMonitor starts the thread, and
 * onDestroy clears the flag that ends the loop.
 */
package ralrotor.batterystatus;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatusActivity extends Activity 
{
	/**
	 * One RowItem per title, used only by the first adapter built in onCreate; updateNow later
	 * swaps in a plain ArrayAdapter over titles.
	 */
	List<RowItem> rowItems;
	/**
	 * Indexes 0 to 3 are level, temperature, voltage and status; the battery receiver overwrites
	 * them in place, so these startup labels show only until the first reading.
	 */
	public static String[] titles = 
	{
		"Battery Level",
		"Temprature",
		"Voltage",
		"Status" 
	};
	/**
	 * Millivolts from the last battery intent, or -1 when the intent lacks the voltage extra.
	 */
	private int voltage = 0;	
	
	ListView listView;
	/**
	 * Static so that a receiver outside the activity can reach these views; they stay null until
	 * onCreate binds them.
	 */
	static ImageView imgwifi;
	static ImageView imgMode;
	static ImageView imgbtooth;
	ProgressBar bar;
	TextView progresstext;
	private InterstitialAd interstitial;
	
	/**
	 * The worker loop tests this only after each sleep, so the thread ends within about a second
	 * of onDestroy.
	 */
	private boolean running = true;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here may
	 * touch views.
	 */
	private Handler myHandler = new Handler();
    private Runnable myRun = new Runnable(){
        public void run() 
        {
            batteryLevelUpdate();
            updateNow();
        }
    };
 
    /**
     * The do-while posts once at once and then about every 1000 ms; an interrupt is only printed
     * and the loop keeps going.
     */
    private Thread myThread = new Thread() 
    {
    	public void run() 
    	{
    		do 
    		{
        		myHandler.post(myRun);
        		
	    		try 
	    		{
	    		    Thread.sleep(1000);
	    		} 
	    		catch (InterruptedException e) 
	    		{	      			
	    			e.printStackTrace();
	    		} 
    		}while(running);
    	}
    };
    
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_status);
		
		bar = (ProgressBar)findViewById(R.id.progressBarMain);
		progresstext = (TextView)findViewById(R.id.textprogress);
		
		imgwifi = (ImageView)findViewById(R.id.btnWifi1);
		imgMode = (ImageView)findViewById(R.id.btnMode1);
		imgbtooth = (ImageView)findViewById(R.id.btnBluetooth1);
		
		 // The interstitial starts loading on every create; onAdLoaded shows it as soon as it
		 // arrives, and a failed load is ignored.
		 interstitial = new InterstitialAd(this);

		    // Insert the Ad Unit ID
		    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		    //Set the adListener
		    interstitial.setAdListener(new AdListener() {
		      public void onAdLoaded() {
		        displayInterstitial();
		      }
		      public void onAdFailedToLoad(int errorCode) {
		    	  
		      }
		    });

		    //Create ad request
		    AdRequest adRequest = new AdRequest.Builder().build();

		    //Begin loading your interstitial
		    interstitial.loadAd(adRequest);
		
		// This local ActionBar shadows the ProgressBar field for the rest of onCreate; the field
		// itself was already bound above.
		final ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.strip));	
		
		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		
		
		// Icons reflect the radio and ringer states at creation only; the click handlers keep them
		// in step afterwards.
		if (wifiManager.isWifiEnabled()) 
	    	imgwifi.setImageResource(R.drawable.wifi_on);
	    else 
	    	imgwifi.setImageResource(R.drawable.wifi_off);

		
	    imgwifi.setOnClickListener(new View.OnClickListener() 
	    {	        
	        @Override
	        public void onClick(View v) 
	        {
					// The icon is switched right away, without waiting for the Wi-Fi state change
					// to finish.
					if (wifiManager.isWifiEnabled()) {
				        wifiManager.setWifiEnabled(false);
				        imgwifi.setImageResource(R.drawable.wifi_off);
					} 
					else {
					        wifiManager.setWifiEnabled(true);
					        imgwifi.setImageResource(R.drawable.wifi_on);					        
					}
	        }
	    });
	    
	    final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
	    // Any other ringer value leaves the icon as the layout sets it.
	    switch (am.getRingerMode()) 
	    {
	    case AudioManager.RINGER_MODE_SILENT:
	    	imgMode.setImageResource(R.drawable.silent);	        	
	        break;
	    case AudioManager.RINGER_MODE_VIBRATE:
	    	imgMode.setImageResource(R.drawable.vibrate);	        	
	        break;
	    case AudioManager.RINGER_MODE_NORMAL:
	    	imgMode.setImageResource(R.drawable.normal);	        	
	    	break;
	    }
	    
	    imgMode.setOnClickListener(new View.OnClickListener() 
	    {		
			@Override
			public void onClick(View v) {
				// Each tap moves one step around the cycle silent, vibrate, normal, then back to
				// silent.
				switch (am.getRingerMode()) {
		        case AudioManager.RINGER_MODE_SILENT:
		        	am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		        	imgMode.setImageResource(R.drawable.vibrate);
		            break;
		        case AudioManager.RINGER_MODE_VIBRATE:
		        	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		        	imgMode.setImageResource(R.drawable.normal);
		        	break;
		        case AudioManager.RINGER_MODE_NORMAL:
		        	am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		        	imgMode.setImageResource(R.drawable.silent);
		            break;
		    }				
			}
	    });
		
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if(mBluetoothAdapter.isEnabled())
    		imgbtooth.setImageResource(R.drawable.bton);
    	else 
    		imgbtooth.setImageResource(R.drawable.btoff);	
	        
	    imgbtooth.setOnClickListener(new View.OnClickListener() 
	    {
				@Override
				public void onClick(View v) {
					// Like Wi-Fi, the icon changes at once while the adapter turns on or off in
					// the background.
					if(mBluetoothAdapter.isEnabled())
					{
			        	 mBluetoothAdapter.disable();
			        	 imgbtooth.setImageResource(R.drawable.btoff);	
					}
			        else
			        {
			        	mBluetoothAdapter.enable();
			        	imgbtooth.setImageResource(R.drawable.bton);	
			        }
				}
		});	    
		rowItems = new ArrayList<RowItem>();
		
		for (int i = 0; i < titles.length; i++) {
		    RowItem item = new RowItem(titles[i]);
		    rowItems.add(item);
		}
		
		listView = (ListView) findViewById(R.id.list);
		CustomListviewAdapter adapter = new CustomListviewAdapter(this,
		        R.layout.list_item, rowItems);
		listView.setAdapter(adapter);
	    
		// Must come last, because the first posted run writes to bar and progresstext.
		startMonitor();
	}
	
	 public void displayInterstitial() 
	 {
		    // If Ads are loaded, show Interstitial else show nothing.
		    if (interstitial.isLoaded()) {
		      interstitial.show();
		    }
	 }
	

	@Override
	public void onDestroy() 
	{
		running = false;
		super.onDestroy();
	}
	
	/**
	 * Thread.start may run only once per thread object, so a second call throws
	 * IllegalThreadStateException.
	 */
	private void startMonitor()
	{
		myThread.start();	
	}
	
	   // Method to update the UI
    private void updateNow() 
    {
        // Runs each tick and replaces the list's adapter with a new one over titles; disabling the
        // list stops rows from reacting to taps. It reads titles at once, so it shows values from
        // an earlier receipt if the receiver has not run yet.
        ListView thisListView = (ListView) findViewById(R.id.list);
        thisListView.setEnabled(false);
        ArrayAdapter<String> myList = new ArrayAdapter<String>(this,R.layout.list_item,titles);
        thisListView.setAdapter(myList);
    }

    private void batteryLevelUpdate() 
    {
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
		      // Unregisters first, so each registration handles exactly one broadcast and the
		      // once-a-second registrations do not pile up.
		      context.unregisterReceiver(this);
		      int rawlevel = intent.getIntExtra("level",-1);
		      int scale = intent.getIntExtra("scale", -1);
		      int level = -1;
		      // Scales to a percentage: raw level 45 with scale 50 gives (45 * 100) / 50 = 90; a
		      // missing level or scale leaves -1.
		      if (rawlevel >= 0 && scale > 0) {
		        level = (rawlevel * 100) / scale;  
		      }
		      // The extra is in tenths of a degree, so 273 becomes 27 below by integer division.
		      int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		      voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);//current voltage
		      
		      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		      int onplug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			  final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			  final boolean onUSB = onplug == BatteryManager.BATTERY_PLUGGED_USB;
			  final boolean onAC = onplug == BatteryManager.BATTERY_PLUGGED_AC;	
			  
			  // Charging or full while on USB gives "Charging on: USB", and on AC gives "Charging
			  // on: AC Power"; any other case, including charging from another plug type, falls to
			  // "Battery Discharging".
			  String strStatus = "Charging on";
			  if (isCharging && onUSB) 
				  strStatus += ": USB";
			  else if (isCharging && onAC) 
				  strStatus += ": AC Power";
			  else
				  strStatus =  "Battery Discharging";

		        
		      titles[0] = "Battery Level: " + Integer.toString(level) + "%";
		      titles[1] = "Temperature: " + Integer.toString(temperature/10) + " \u00b0C" ;
		      titles[2] = "Voltage: " + Integer.toString(voltage) +" mV";
		      titles[3] = strStatus;
		      
		      bar.setProgress(level);
		      progresstext.setText(Integer.toString(level)+"%");
		   }    
		   };
		   
		   // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		   // battery state without waiting for a change.
		   IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		   registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }  
}
