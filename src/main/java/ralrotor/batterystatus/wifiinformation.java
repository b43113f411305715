/*
 * Broadcast receiver that, on each broadcast, switches the activity's shared Wi-Fi icon to on or
 * off by querying whether Wi-Fi is currently enabled.
 */
package ralrotor.batterystatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class wifiinformation  extends BroadcastReceiver {
	boolean on = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager Manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try{
		// The state comes from WifiManager, not from the intent's extras.
		if (Manager.isWifiEnabled())
		{
			BatteryStatusActivity.imgwifi.setImageResource(R.drawable.wifi_on);
		}
		else
		{
			// The off icon also covers Wi-Fi states other than enabled.
			BatteryStatusActivity.imgwifi.setImageResource(R.drawable.wifi_off);
		}
		}
		// failures while updating the icon are ignored
		catch(Exception e){};
	} 

}
