/*
 * Checks the main screen under Robolectric by driving the real activity and reading back its
 * views. Sticky ACTION_BATTERY_CHANGED intents go out before or during a run, and the battery rows
 * are polled until a later update shows them. The Wi-Fi, ringer and Bluetooth icons are checked
 * against the shadowed system services, both when clicked and when those services change
 * elsewhere. Each test builds its own activity, and the @After method destroys it.
 */
package ralrotor.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<BatteryStatusActivity> controller;

	/**
	 * Builds a battery intent with the extras the activity reads; the widget test reuses it for
	 * its service.
	 */
	static Intent battery(int level, int scale, int temperature, int voltage, int status, int plugged)
	{
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// A scale of 0 or less leaves EXTRA_SCALE out, so the reader falls back to its own
		// default; with it missing, the level row reads -1%.
		if (scale > 0)
			intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		return intent;
	}

	private BatteryStatusActivity start()
	{
		// setup() takes the activity through create, start, resume and visible, so its views and
		// receivers exist before the first assertion.
		controller = Robolectric.buildActivity(BatteryStatusActivity.class).setup();
		return controller.get();
	}

	@After
	public void stop()
	{
		// Destroying here runs onDestroy even when an assertion failed, so nothing registered by
		// one activity outlives its test.
		if (controller != null)
			controller.destroy();
	}

	private static int icon(BatteryStatusActivity activity, int id)
	{
		ImageView view = (ImageView) activity.findViewById(id);
		// The shadow gives the resource id the drawable was loaded from, so icons are compared as
		// R.drawable ids rather than as Drawable objects.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// The text that the list shows in row i
	private static String row(ListView list, int i)
	{
		return ((TextView) list.getChildAt(i)).getText().toString();
	}

	// Waits for the monitor thread's next tick to show the given first row
	private static ListView waitForRow(BatteryStatusActivity activity, String first) throws InterruptedException
	{
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Polls at most 60 times with 50 ms sleeps, about 3 seconds, and stops early once row 0
		// exists and matches.
		for (int i = 0; i < 60 && (list.getChildCount() == 0 || !first.equals(row(list, 0))); i++)
		{
			Thread.sleep(50);
			// Runs the work queued on the main looper, so list changes posted from another thread
			// reach the views before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Asserting after the loop makes a timeout fail with the text actually shown rather than
		// hang.
		assertEquals(first, row(list, 0));
		return list;
	}

	@Test
	public void startsWithBarRowsAndIcons()
	{
		BatteryStatusActivity activity = start();
		assertTrue(activity.getActionBar().isShowing());
		assertTrue(activity.findViewById(R.id.progressBarMain) instanceof ProgressBar);
		assertTrue(activity.findViewById(R.id.textprogress) instanceof TextView);
		assertEquals(4, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(R.drawable.wifi_on, icon(activity, R.id.btnWifi1));
		assertEquals(R.drawable.normal, icon(activity, R.id.btnMode1));
		assertEquals(R.drawable.btoff, icon(activity, R.id.btnBluetooth1));
	}

	@Test
	public void showsBatteryReadoutAndFollowsIt() throws InterruptedException
	{
		// The sticky broadcast is sent before start, so the activity can read it as soon as it
		// registers.
		app.sendStickyBroadcast(battery(45, 100, 312, 3900, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_PLUGGED_USB));
		BatteryStatusActivity activity = start();
		ListView list = waitForRow(activity, "Battery Level: 45%");
		// A temperature extra of 312, in tenths of a degree, shows as 31 °C.
		assertEquals("Temperature: 31 \u00b0C", row(list, 1));
		assertEquals("Voltage: 3900 mV", row(list, 2));
		assertEquals("Charging on: USB", row(list, 3));
		assertEquals(45, ((ProgressBar) activity.findViewById(R.id.progressBarMain)).getProgress());
		assertEquals("45%", ((TextView) activity.findViewById(R.id.textprogress)).getText().toString());

		// A second sticky intent replaces the first; the rows must follow it without restarting
		// the activity.
		app.sendStickyBroadcast(battery(80, 100, 250, 4100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
		list = waitForRow(activity, "Battery Level: 80%");
		assertEquals("Temperature: 25 \u00b0C", row(list, 1));
		assertEquals("Voltage: 4100 mV", row(list, 2));
		assertEquals("Battery Discharging", row(list, 3));
	}

	@Test
	public void readoutNamesChargingSourceAndMissingScale() throws InterruptedException
	{
		app.sendStickyBroadcast(battery(30, 50, 300, 4000, BatteryManager.BATTERY_STATUS_FULL,
				BatteryManager.BATTERY_PLUGGED_AC));
		BatteryStatusActivity activity = start();
		// Level 30 on scale 50 gives 30 * 100 / 50 = 60%.
		ListView list = waitForRow(activity, "Battery Level: 60%");
		// Status FULL with AC plugged still names the source.
		assertEquals("Charging on: AC Power", row(list, 3));

		app.sendStickyBroadcast(battery(30, 0, 300, 4000, BatteryManager.BATTERY_STATUS_DISCHARGING,
				BatteryManager.BATTERY_PLUGGED_USB));
		// Scale 0 was never put, so the level row shows -1% here.
		list = waitForRow(activity, "Battery Level: -1%");
		// Status DISCHARGING wins over the USB plug; the fourth row then ignores the plug.
		assertEquals("Battery Discharging", row(list, 3));
		assertEquals("-1%", ((TextView) activity.findViewById(R.id.textprogress)).getText().toString());
	}

	@Test
	public void wifiIconTogglesWifi()
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BatteryStatusActivity activity = start();
		assertEquals(R.drawable.wifi_on, icon(activity, R.id.btnWifi1));

		// performClick runs the listener at once, so the service state and icon can be checked
		// without idling the looper.
		activity.findViewById(R.id.btnWifi1).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifi_off, icon(activity, R.id.btnWifi1));

		activity.findViewById(R.id.btnWifi1).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifi_on, icon(activity, R.id.btnWifi1));
	}

	@Test
	public void ringerIconCyclesModes()
	{
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		BatteryStatusActivity activity = start();
		assertEquals(R.drawable.silent, icon(activity, R.id.btnMode1));

		// Parallel arrays: starting from silent, clicks go vibrate, normal, then silent again.
		int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT};
		int[] icons = {R.drawable.vibrate, R.drawable.normal, R.drawable.silent};
		for (int i = 0; i < modes.length; i++)
		{
			activity.findViewById(R.id.btnMode1).performClick();
			assertEquals(modes[i], audio.getRingerMode());
			assertEquals(icons[i], icon(activity, R.id.btnMode1));
		}
	}

	@Test
	public void bluetoothIconTogglesAdapter()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BatteryStatusActivity activity = start();
		assertEquals(R.drawable.bton, icon(activity, R.id.btnBluetooth1));

		activity.findViewById(R.id.btnBluetooth1).performClick();
		assertFalse(adapter.isEnabled());
		assertEquals(R.drawable.btoff, icon(activity, R.id.btnBluetooth1));

		activity.findViewById(R.id.btnBluetooth1).performClick();
		assertTrue(adapter.isEnabled());
		assertEquals(R.drawable.bton, icon(activity, R.id.btnBluetooth1));
	}

	@Test
	public void iconsFollowChangesMadeElsewhere()
	{
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		wifi.setWifiEnabled(true);
		BatteryStatusActivity activity = start();

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The activity is told of outside changes through these broadcasts; setting the mode alone
		// is not what this test checks.
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		wifi.setWifiEnabled(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Idling delivers the two queued broadcasts before the icons are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(R.drawable.vibrate, icon(activity, R.id.btnMode1));
		assertEquals(R.drawable.wifi_off, icon(activity, R.id.btnWifi1));
	}
}
