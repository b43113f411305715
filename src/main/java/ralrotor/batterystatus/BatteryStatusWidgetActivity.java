/*
 * Drives a home-screen widget that shows battery figures and three toggle buttons for Wi-Fi,
 * Bluetooth and ringer silence. Battery readings flow from the nested BatteryUpdateService
 * receiver into static fields, which buildUpdate reads into a fresh RemoteViews that updateBattery
 * or updateWidget push to every instance. Button taps return to this provider as broadcasts
 * carrying CATEGORY_ALTERNATIVE and a "custom:<id>" data URI. onReceive decodes the id, toggles
 * that control and redraws. Each control's state is folded into disabled, enabled or intermediate,
 * and static previous-state fields choose the icon during a transition.
 */
package ralrotor.batterystatus;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

public class BatteryStatusWidgetActivity extends AppWidgetProvider
{
	static final String TAG = "BatteryStatusWidgetActivity";

	/**
	 * Built from literal strings, so it must stay equal to this class's package and name for
	 * updateWidget to reach these widgets.
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName(
			"ralrotor.batterystatus",
			"ralrotor.batterystatus.BatteryStatusWidgetActivity");
	
	/**
	 * Button ids written into each button's data URI by getLaunchPendingIntent and parsed back in
	 * onReceive; they must stay distinct.
	 */
	private static final int WIFI = 5;
	private static final int BLUETOOTH = 3;
	private static final int CELL_MODE = 4;
	
	/**
	 * Last settled state of each control, recorded by the drawing helpers and read while that
	 * control is in transition; being static, they reset to 0 (STATE_DISABLED) when the process
	 * restarts.
	 */
	private static int previousState;
	private static int previousBluetoothState;
	private static int previousCellModeState;
	
	private static final int STATE_DISABLED = 0;
	private static final int STATE_ENABLED = 1;
	private static final int STATE_INTERMEDIATE = 2;
	
	/**
	 * Battery snapshot written by BatteryUpdateService's receiver and read by buildUpdate; the
	 * "init" text and voltage 1 show until the first reading arrives.
	 */
	static String tempreture = "init";
	static int voltage = 1;
	static String charging = "init";
	static int widgetImageFrame = R.drawable.widget_batt_frame01;
	static float batteryLevel = 0;
	static int progress;
	/**
	 * The provider instance registered on the application context for battery broadcasts; null
	 * means none is registered, which keeps onUpdate from registering twice.
	 */
	static BatteryStatusWidgetActivity batteryReceiver;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		// Sets a tap on the whole layout to open BatteryStatusActivity.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		Intent configIntent = new Intent(context, BatteryStatusActivity.class);
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.relativeLayout1, configPendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		if (batteryReceiver == null)
		{
			batteryReceiver = this;
			context.getApplicationContext().registerReceiver(this,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		
		
		context.startService(new Intent(BatteryUpdateService.ACTION_UPDATE, null, context, BatteryUpdateService.class));

		// The id argument never enters any intent, so one RemoteViews serves every instance in the
		// loop.
		RemoteViews views = buildUpdate(context, -1);
		for (int i = 0; i < appWidgetIds.length; i++) 
		{
			int appWidgetId = appWidgetIds[i];
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The superclass first routes the standard widget actions to onUpdate, onEnabled and the
		// others; every broadcast, including each battery change reaching this registered
		// instance, then ends in a redraw.
		super.onReceive(context, intent);
		
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) 
		{
			Uri data = intent.getData();
			// Expects a number as the scheme-specific part, for example "custom:5" gives 5, which
			// is WIFI.
			int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
			if (buttonId == WIFI) 
			{
				toggleWifi(context);
			} 
			else if (buttonId == BLUETOOTH) 
			{
				toggleBluetooth(context);
			}
			else if (buttonId == CELL_MODE)
			{
				toggleCellMode(context);
			}
		}
		
		// Update the widgets
		updateWidget(context);
	}

	@Override
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);
		
		// Stop the BatteryUpdateService
		context.stopService(new Intent(context, BatteryUpdateService.class));
		// Drops the battery registration made in onUpdate once the last widget is removed.
		if (batteryReceiver != null)
		{
			context.getApplicationContext().unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);
		
		// Request a battery update
		context.startService(new Intent(BatteryUpdateService.ACTION_UPDATE, null, context, BatteryUpdateService.class));
	}
	
	/**
	 * Same redraw as updateWidget, but it names the provider through its class instead of
	 * THIS_APPWIDGET.
	 */
	static void updateBattery(Context context)
	{
		RemoteViews remoteViews = buildUpdate(context, -1);
		ComponentName thisWidget = new ComponentName(context, BatteryStatusWidgetActivity.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
	
	/**
	 * An intermediate state does nothing, so taps during a Wi-Fi transition are ignored.
	 */
	private void toggleWifi(Context context) 
	{
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = getWifiState(context);
        
        // Toggle the WIFI
        if (wifiState == STATE_ENABLED) 
        {
        	wifiManager.setWifiEnabled(false);
        } 
        else if (wifiState == STATE_DISABLED) 
        {
        	wifiManager.setWifiEnabled(true);
        }
	}

	private static int getWifiState(Context context) 
	{
		// Only WIFI_STATE_DISABLED maps to disabled and WIFI_STATE_ENABLED to enabled; enabling,
		// disabling and unknown all count as intermediate.
		int wifiState = STATE_ENABLED;
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int wifiIntState = wifiManager.getWifiState();
		
		if (wifiIntState == WifiManager.WIFI_STATE_DISABLED)
			wifiState = STATE_DISABLED;
		else if (wifiIntState != WifiManager.WIFI_STATE_ENABLED)
			wifiState = STATE_INTERMEDIATE;
			
		return wifiState;
	}
	
	private void toggleBluetooth(Context context) 
	{
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		int bluetoothState = getBluetoothState(context);
		
		// Toggle Bluetooth
		if (bluetoothState == STATE_ENABLED) 
		{
			mBluetoothAdapter.disable();
		} 
		else if (bluetoothState == STATE_DISABLED) 
		{
			mBluetoothAdapter.enable();
		}
	}
	
	private static int getBluetoothState(Context context) 
	{
		// STATE_TURNING_ON and STATE_TURNING_OFF stay intermediate, so toggleBluetooth ignores
		// taps during them.
		int bluetoothState = STATE_INTERMEDIATE;
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			int bluetoothIntState = mBluetoothAdapter.getState();
		
		if (bluetoothIntState == BluetoothAdapter.STATE_ON)
			bluetoothState = STATE_ENABLED;
		else if (bluetoothIntState == BluetoothAdapter.STATE_OFF)
			bluetoothState = STATE_DISABLED;
			
		return bluetoothState;
	}
	
	/**
	 * Switches only between silent and normal; vibrate counts as disabled, so a tap from vibrate
	 * goes to silent.
	 */
	private void toggleCellMode(Context context) 
	{
		final AudioManager myAudioManager =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		int CellmodeState = getCellModeState(context);
		
		// Toggle Cellmode
		if (CellmodeState == STATE_ENABLED) 
		{
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} 
		else if (CellmodeState == STATE_DISABLED) 
		{
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}
	
	// "Enabled" here means the ringer is silenced
	private static int getCellModeState(Context context) 
	{
		// Normal and vibrate give disabled, silent gives enabled, and any other ringer value gives
		// intermediate.
		int CellmodeState = STATE_DISABLED;
		
		final AudioManager myAudioManager =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int CellmodeIntState = myAudioManager.getRingerMode();
		
		if (CellmodeIntState != AudioManager.RINGER_MODE_NORMAL)
		{
			if (CellmodeIntState == AudioManager.RINGER_MODE_SILENT)
				CellmodeState = STATE_ENABLED;
			else if (CellmodeIntState != AudioManager.RINGER_MODE_VIBRATE)
				CellmodeState = STATE_INTERMEDIATE;
		}
			
		return CellmodeState;
	}
	
	public static void updateWidget(Context context) 
	{
		RemoteViews views = buildUpdate(context, -1);
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		gm.updateAppWidget(THIS_APPWIDGET, views);
	}
	
	/**
	 * Updates the widget when something changes, or when a button is pushed.
	 */
	static RemoteViews buildUpdate(Context context, int appWidgetId) 
	{
		// Rebuilt from scratch on each call: three button intents, four text lines from the static
		// snapshot, the bar on a 0 to 100 scale, then the icons. A level of 87.0 shows "Battery
		// Level: 87%".
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
		
		views.setOnClickPendingIntent(R.id.btnWifi,
				getLaunchPendingIntent(context, appWidgetId, WIFI));
		views.setOnClickPendingIntent(R.id.btnBluetooth,
				getLaunchPendingIntent(context, appWidgetId, BLUETOOTH));
		views.setOnClickPendingIntent(R.id.btnMode,
				getLaunchPendingIntent(context, appWidgetId, CELL_MODE));
		
		views.setTextViewText(R.id.text1, "Battery Level: "+(int)batteryLevel+"%");
		views.setTextViewText(R.id.text2, "Temperature: " + tempreture+" \u00b0C");
		views.setTextViewText(R.id.text3, "Voltage: " + voltage +" mV");
		views.setTextViewText(R.id.text4, charging);

		views.setTextViewText(R.id.text5, String.valueOf((int) batteryLevel+"%"));
        views.setProgressBar(R.id.progressBarToday, 100, progress, false);
	    
		updateButtons(views, context);
		return views;
	}

	/**
	 * Creates PendingIntents to be used in an AppWIdget.
	 */
	private static PendingIntent getLaunchPendingIntent(Context context,
			int appWidgetId, int buttonId) 
	{
		// The data URI differs per button, so Intent.filterEquals treats the three intents as
		// different and each button gets its own PendingIntent despite the shared request code 0.
		Intent launchIntent = new Intent();
		launchIntent.setClass(context, BatteryStatusWidgetActivity.class);
		launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		launchIntent.setData(Uri.parse("custom:" + buttonId));
		PendingIntent pi = PendingIntent.getBroadcast(context, 0 /* no requestCode */, 
				launchIntent, 0 /* no flags */);
		
		return pi;
	}
	
	/**
	 * Updates the view to with enabled/disables buttons based on their states.
	 * 
	 * @param views
	 *            - RemoteViews from the Widget
	 */
	private static void updateButtons(RemoteViews views, Context context) 
	{
		// Update WIFI
		switch (getWifiState(context)) 
		{
		case STATE_DISABLED:
			ImgWifiDisabled(views);
			break;
		case STATE_ENABLED:
			ImgWifiEnabled(views,context);
			break;
		case STATE_INTERMEDIATE:
			ImgWifiIntermediate(views);
			break;
		}
		
		// Update BLUETOOTH
		switch (getBluetoothState(context)) 
		{
		case STATE_DISABLED:
			ImgBluetoothDisabled(views);
			break;
		case STATE_ENABLED:
			ImgBluetoothEnabled(views,context);
			break;
		case STATE_INTERMEDIATE:
			ImgBluetoothIntermediate(views);
			break;
		}
		
		// Update CELL MODE
		switch (getCellModeState(context)) 
		{
		case STATE_DISABLED:
			ImgCellModeDisabled(views);
			break;
		case STATE_ENABLED:
			ImgCellModeEnabled(views,context);
			break;
		case STATE_INTERMEDIATE:
			ImgCellModeIntermediate(views);
			break;
		}
	}
	
	private static void ImgWifiDisabled(RemoteViews views)
	{
		views.setImageViewResource(R.id.btnWifi, R.drawable.wifi_off);
		previousState = STATE_DISABLED;
	}
	
	private static void ImgWifiEnabled(RemoteViews views, Context context)
	{
		views.setImageViewResource(R.id.btnWifi, R.drawable.wifi_on);
		previousState = STATE_ENABLED;
	}
	
	/**
	 * Shows the state being moved toward: if Wi-Fi last settled as disabled, a transition draws
	 * wifi_on. previousState is left as it was.
	 */
	private static void ImgWifiIntermediate(RemoteViews views)
	{
		if(previousState == STATE_DISABLED)
			views.setImageViewResource(R.id.btnWifi, R.drawable.wifi_on);
		else
			views.setImageViewResource(R.id.btnWifi, R.drawable.wifi_off);			
	}
	
	
	private static void ImgBluetoothDisabled(RemoteViews views)
	{
		views.setImageViewResource(R.id.btnBluetooth, R.drawable.btoff);
		previousBluetoothState = STATE_DISABLED;
	}
	
	private static void ImgBluetoothEnabled(RemoteViews views, Context context)
	{
		views.setImageViewResource(R.id.btnBluetooth, R.drawable.bton);
		previousBluetoothState = STATE_ENABLED;
	}
	
	/**
	 * Same rule as Wi-Fi: a transition out of disabled draws bton, any other transition draws
	 * btoff.
	 */
	private static void ImgBluetoothIntermediate(RemoteViews views)
	{
		if(previousBluetoothState == STATE_DISABLED)
			views.setImageViewResource(R.id.btnBluetooth, R.drawable.bton);
		else
			views.setImageViewResource(R.id.btnBluetooth, R.drawable.btoff);		
	}

	
	/**
	 * Vibrate also lands here, so it shares the normal icon.
	 */
	private static void ImgCellModeDisabled(RemoteViews views)
	{
		views.setImageViewResource(R.id.btnMode, R.drawable.normal);
		previousCellModeState = STATE_DISABLED;
	}
	
	private static void ImgCellModeEnabled(RemoteViews views, Context context)
	{
		views.setImageViewResource(R.id.btnMode, R.drawable.silent);
		previousCellModeState = STATE_ENABLED;
	}
	
	/**
	 * Any other ringer value draws the icon opposite to the last settled mode.
	 */
	private static void ImgCellModeIntermediate(RemoteViews views)
	{
		if(previousCellModeState == STATE_DISABLED)
			views.setImageViewResource(R.id.btnMode, R.drawable.normal);
		else
			views.setImageViewResource(R.id.btnMode, R.drawable.silent);		
	}
	
	/**
	 * Started service whose receiver, registered from onCreate to onDestroy, keeps the outer
	 * class's static battery snapshot current; a start with ACTION_UPDATE pushes a widget redraw.
	 */
	public static class BatteryUpdateService extends Service 
	{	
		private static final String ACTION_UPDATE = "ralrotor.batterystatus.action.UPDATE";

		private static final IntentFilter intentFilter;

		static
		{
			intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(ACTION_UPDATE);
		}
		
		@Override
		public IBinder onBind(Intent intent)
		{
			// Start-only service; null refuses binding.
			return null;
		}
		
		@Override
		public void onCreate() 
		{
			super.onCreate();
			// Because the battery broadcast is sticky, registering here delivers a first reading
			// soon after the service is created.
			registerReceiver(batteryChangedReceiver, intentFilter);
		}

		private final BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				final String action = intent.getAction();
				
					if (action != null	&& action.equals(Intent.ACTION_BATTERY_CHANGED)) 		    
					{
					    // Example: level 45 with scale 50 gives 90; scale defaults to 1, so a
					    // missing scale keeps the raw level times 100.
					    int rawLevel = intent.getIntExtra("level", -1);
					    int scale = intent.getIntExtra("scale", 1);
					    if(scale > 0)
					    	batteryLevel = (rawLevel*100)/scale;
					    else
					    	batteryLevel = rawLevel;
					     
					    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
					    // Tenths of a degree, so 305 is stored as "30".
					    tempreture = Integer.toString(temperature/10) ;
					    voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);//current voltage
					    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					    int onplug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
						final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
						final boolean onUSB = onplug == BatteryManager.BATTERY_PLUGGED_USB;
						final boolean onAC = onplug == BatteryManager.BATTERY_PLUGGED_AC;	
						
						String strStatus = "Charging on";
						if (isCharging && onUSB) 
							strStatus += ": USB";
						else if(isCharging && onAC)
							strStatus += ": AC Power";
						else
							strStatus = "Battery Discharging";
						charging = strStatus;
						widgetImageFrame = R.drawable.widget_batt_frame01;
					    
					    // This branch only stores values; the widget shows them at the next
					    // buildUpdate, such as the one run when the same broadcast reaches the
					    // registered provider.
					    progress = (int) batteryLevel;
					    
					}
					else if (action != null && action.equals(ACTION_UPDATE)) 
					{
						// The update action redraws from the snapshot as it stands.
						updateBattery(context);
					}
			}
		};
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			unregisterReceiver(batteryChangedReceiver);
		}
		
		@Override
		public void onStart(Intent intent, int startId) 
		{
			// Execute the battery update method
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(ACTION_UPDATE)) 
			{
				updateBattery(this);
			}
		}
	}
}
