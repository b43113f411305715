/*
 * Checks the home-screen widget provider and its update service under Robolectric. Tests either
 * place a widget through the shadowed AppWidgetManager, which runs the provider's update, or
 * inflate the RemoteViews from buildUpdate directly. Battery values reach the views through static
 * fields on the provider, which the service fills from ACTION_BATTERY_CHANGED while it runs.
 * Button taps arrive as broadcasts, so the main looper is idled before their effects are read.
 */
package ralrotor.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusWidgetActivityTest
{
	/**
	 * The action the provider starts its update service with.
	 */
	private static final String ACTION_UPDATE = "ralrotor.batterystatus.action.UPDATE";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	// Each test's application is a fresh process, which holds no provider registered for battery changes
	@Before
	public void freshProcess()
	{
		// A static field can keep its value between tests, which would hide the
		// single-registration check at the end of the first test.
		BatteryStatusWidgetActivity.batteryReceiver = null;
	}

	private static String text(View widget, int id)
	{
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int icon(View widget, int id)
	{
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// The views that the widget's next update shows
	private View built()
	{
		// apply inflates the RemoteViews into real views with no parent, so their text, progress
		// and icons can be read back.
		return BatteryStatusWidgetActivity.buildUpdate(app, -1).apply(app, null);
	}

	private View placeWidget()
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget places a widget and calls the provider's update, which starts the service
		// and fills the layout.
		int id = shadowOf(manager).createWidget(BatteryStatusWidgetActivity.class, R.layout.widget_layout);
		return shadowOf(manager).getViewFor(id);
	}

	@Test
	public void placingTheWidgetShowsReadoutAndStatesAndStartsService()
	{
		wifi.setWifiEnabled(false);
		bluetooth.enable();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The widget reads these static fields, so setting them by hand fixes what the first
		// update shows.
		BatteryStatusWidgetActivity.batteryLevel = 57;
		BatteryStatusWidgetActivity.tempreture = "30";
		BatteryStatusWidgetActivity.voltage = 3800;
		BatteryStatusWidgetActivity.charging = "Charging on: AC Power";
		BatteryStatusWidgetActivity.progress = 57;

		View widget = placeWidget();
		// Takes the oldest started service off the shadow's queue.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ACTION_UPDATE, started.getAction());
		assertEquals(BatteryStatusWidgetActivity.BatteryUpdateService.class.getName(),
				started.getComponent().getClassName());

		assertEquals("Battery Level: 57%", text(widget, R.id.text1));
		assertEquals("Temperature: 30 \u00b0C", text(widget, R.id.text2));
		assertEquals("Voltage: 3800 mV", text(widget, R.id.text3));
		assertEquals("Charging on: AC Power", text(widget, R.id.text4));
		assertEquals("57%", text(widget, R.id.text5));
		assertEquals(57, ((ProgressBar) widget.findViewById(R.id.progressBarToday)).getProgress());
		assertEquals(R.drawable.wifi_off, icon(widget, R.id.btnWifi));
		assertEquals(R.drawable.bton, icon(widget, R.id.btnBluetooth));
		assertEquals(R.drawable.silent, icon(widget, R.id.btnMode));

		// Further updates keep one provider listening for battery changes
		placeWidget();
		// Counting receivers shows that a second placement adds no second battery listener.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void tapOnWidgetOpensMainScreen()
	{
		placeWidget().findViewById(R.id.relativeLayout1).performClick();
		// The click fires the pending intent on relativeLayout1, which Robolectric records as a
		// started activity.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BatteryStatusActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void serviceKeepsBatteryValuesUntilDestroyed()
	{
		// Sticky, so the service reads it as soon as it registers in create.
		app.sendStickyBroadcast(BatteryStatusActivityTest.battery(64, 100, 312, 3950, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_PLUGGED_USB));
		ServiceController<BatteryStatusWidgetActivity.BatteryUpdateService> service = Robolectric.buildService(
				BatteryStatusWidgetActivity.BatteryUpdateService.class,
				new Intent(ACTION_UPDATE).setClass(app, BatteryStatusWidgetActivity.BatteryUpdateService.class));
		// startCommand passes flags 0 and start id 1.
		service.create().startCommand(0, 1);
		View widget = built();
		assertEquals("Battery Level: 64%", text(widget, R.id.text1));
		assertEquals("Temperature: 31 \u00b0C", text(widget, R.id.text2));
		assertEquals("Voltage: 3950 mV", text(widget, R.id.text3));
		assertEquals("Charging on: USB", text(widget, R.id.text4));
		assertEquals(64, ((ProgressBar) widget.findViewById(R.id.progressBarToday)).getProgress());

		// Level 40 on scale 200 gives 40 * 100 / 200 = 20%.
		app.sendStickyBroadcast(BatteryStatusActivityTest.battery(40, 200, 250, 3600, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
		// Idling delivers the new sticky intent to the receiver the running service holds.
		shadowOf(Looper.getMainLooper()).idle();
		widget = built();
		assertEquals("Battery Level: 20%", text(widget, R.id.text1));
		assertEquals("Battery Discharging", text(widget, R.id.text4));
		assertEquals(20, ((ProgressBar) widget.findViewById(R.id.progressBarToday)).getProgress());

		service.destroy();
		app.sendStickyBroadcast(BatteryStatusActivityTest.battery(90, 100, 250, 3600, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy the 90% intent changes nothing, so the values stay at 20%.
		assertEquals("Battery Level: 20%", text(built(), R.id.text1));

		// Disabling the last widget stops the update service.
		new BatteryStatusWidgetActivity().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(new ComponentName(app, BatteryStatusWidgetActivity.BatteryUpdateService.class),
				shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void widgetButtonsToggleWifiBluetoothAndRinger()
	{
		wifi.setWifiEnabled(true);
		bluetooth.disable();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		View widget = built();
		widget.findViewById(R.id.btnWifi).performClick();
		widget.findViewById(R.id.btnBluetooth).performClick();
		widget.findViewById(R.id.btnMode).performClick();
		// Idling delivers the broadcasts the three taps sent.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
		// From normal, one tap gives silent.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		widget = built();
		assertEquals(R.drawable.wifi_off, icon(widget, R.id.btnWifi));
		assertEquals(R.drawable.bton, icon(widget, R.id.btnBluetooth));
		assertEquals(R.drawable.silent, icon(widget, R.id.btnMode));

		// From silent the widget goes back to normal, while the main screen goes to vibrate.
		widget.findViewById(R.id.btnMode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// Only the buttons' CATEGORY_ALTERNATIVE broadcasts toggle
		new BatteryStatusWidgetActivity().onReceive(app, new Intent().setData(Uri.parse("custom:5")));
		assertFalse(wifi.isWifiEnabled());
	}
}
