/*
 * Re-reads the ringer mode on each broadcast it gets and sets the matching icon on
 * BatteryStatusActivity's static imgMode view. Any exception, such as imgMode still being null
 * because the activity has not bound its views, is caught and ignored, so the receiver then does
 * nothing.
 */
package ralrotor.batterystatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class cellmode extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		try
		{
		    switch (am.getRingerMode()) 
		    {
		        case AudioManager.RINGER_MODE_SILENT:
		        	BatteryStatusActivity.imgMode.setImageResource(R.drawable.silent);		       
		            break;
		        case AudioManager.RINGER_MODE_VIBRATE:
		        	BatteryStatusActivity.imgMode.setImageResource(R.drawable.vibrate);		        
		            break;
		        case AudioManager.RINGER_MODE_NORMAL:
		        	BatteryStatusActivity.imgMode.setImageResource(R.drawable.normal);		        	
		            break;
		    }
		}
		catch (Exception e) 
		{
			
		}
	}

}
