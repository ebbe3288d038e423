/*
 * Scans for BLE advertisements on request from the web page and forwards each scan record to the
 * handler given at construction, hex-encoded and sent with its RSSI and sender address.
 * scanLeDevice sets a deadline in scanEndTime. A check that reschedules itself every 2 seconds
 * stops the scan once that deadline has passed, so repeated calls only push the deadline out. A
 * timer started in the constructor reports Bluetooth and location status to the same handler every
 * 5 seconds.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.lorvefen.demo.Lorvefen;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleScanner implements BluetoothAdapter.LeScanCallback {
	private Context context;
	private Handler uiHandler;
	private BluetoothAdapter bluetoothAdapter;
	private Handler scanHandler = new Handler();
	private ScanCallback scanCallback = null;
	private boolean scanning = false;
	/**
	 * Static, so the deadline is shared by every instance; scheduleStopScan compares the clock
	 * against it.
	 */
	private static Long scanEndTime = 0L;
	/**
	 * Keeps at most one pending stop check in scanHandler at a time.
	 */
	private boolean stopScheduled = false;
	/**
	 * Static so that building a new scanner cancels the previous instance's status reports.
	 */
	private static Timer statusTimer = null;
	
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
	{
	}

	/**
	 * The RSSI is sent as a decimal string, so -67 becomes "-67".
	 */
	private void sendScanResult(String payload, int rssi, String address) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("blePayload",payload);
		bundle.putString("bleRssi",""+rssi);
		bundle.putString("bleSender", address);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	public static boolean isLocationEnabled(Context context)
	{
		// From KitKat the location mode setting is read, and a missing setting counts as disabled;
		// older releases count location as on when any provider is listed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}
	}

	public BleScanner(Context context, Handler serviceHandler)
	{
		this.context = context;
		uiHandler = serviceHandler;
		initAdapter();
		if (statusTimer != null)
			statusTimer.cancel();
		statusTimer = new Timer(); // Periodically report Bluetooth and location status
		// Runs on the Timer's own thread; the first report comes after 500 ms, then one every 5000
		// ms.
		statusTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Send BLE status messages to the handler
				boolean locationEnabled = isLocationEnabled(context);
				boolean bleEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
				Message msg = uiHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("bleEnabled",""+bleEnabled);
				bundle.putString("locationEnabled",""+locationEnabled);
				msg.setData(bundle);
				uiHandler.sendMessage(msg);
			}
		}, 500, 5000);
	}

	private void initAdapter() {
		// Lazy and repeatable: scanLeDevice calls this again, so an adapter and callback missing
		// at construction can still be set up later.
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager =
					(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (bluetoothAdapter == null)
			return;
		// The callback is built once; batch and single results both forward only records whose raw
		// bytes are present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback == null) {
			scanCallback = new ScanCallback() {
				@Override
				public void onBatchScanResults(List<ScanResult> results)
				{
					for (ScanResult result : results)
					{
						if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
							byte[] scanRecord = result.getScanRecord().getBytes();
							final String payload = HexUtil.toHex(scanRecord, scanRecord.length);
							sendScanResult(payload, result.getRssi(), result.getDevice().getAddress());
						}
					}
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
						byte[] scanRecord = result.getScanRecord().getBytes();
						final String payload = HexUtil.toHex(scanRecord, scanRecord.length);
						sendScanResult(payload, result.getRssi(), result.getDevice().getAddress());
					}
				}
			};
		}
	}

	private void scheduleStopScan()
	{
		if (stopScheduled)
			return;
		stopScheduled = true;
		// Example: scanLeDevice(30000) at time 0 sets the deadline to 30000. The checks at 2000,
		// 4000 and so on reschedule themselves, and the first check at or after 30000 stops the
		// scan, up to 2 seconds late.
		scanHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScheduled = false;
				if (System.currentTimeMillis() < scanEndTime)
				{
					scheduleStopScan();
					return;
				}
				// Cleared so the next scanLeDevice starts a fresh scan instead of flushing.
				scanning = false;
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
	        	{
	        		if (bluetoothAdapter != null)
	        			bluetoothAdapter.stopLeScan(leScanCallback);
	        	} else {
					BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
					if (scanner != null)
						scanner.stopScan(scanCallback);
	        	}
			}
		},2000);
	}
	
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
        		final String payload = HexUtil.toHex(scanRecord, scanRecord.length);
				sendScanResult(payload, rssi, device.getAddress());

        }
    };

	@JavascriptInterface
	@SuppressWarnings("deprecation")
	public void scanLeDevice(long duration)
	{
		// Silently does nothing while the app is in the background or Bluetooth is missing or
		// switched off.
		if (!Lorvefen.isInForeground)
			return;
		initAdapter();
		if (bluetoothAdapter == null)
			return;
		if (!bluetoothAdapter.isEnabled())
			return;
		// Non-zero durations under 10 s are raised to 10 s, so 3000 scans for 10000 ms. A negative
		// duration is left as is and puts the deadline in the past, so the first check stops the
		// scan.
		if (duration > 0 && duration < 10000)
			duration = 10000;
		if (duration == 0)
		{
			// Turn off scanner if it's on
			scanEndTime = System.currentTimeMillis();
			scheduleStopScan();
		}
		else
		{
			scanEndTime = System.currentTimeMillis()+duration;
			scheduleStopScan();
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        		if (bluetoothAdapter == null)
        			return;
        		bluetoothAdapter.startLeScan(leScanCallback);
	        } else {
	        	 // On Lollipop and later only devices advertising the name THSQ are reported; the
	        	 // older path has no filter.
	        	 ScanFilter scanFilter = new ScanFilter.Builder()
	        	.setDeviceName("THSQ")
	        	.build();
	        	List<ScanFilter> filters = new ArrayList<ScanFilter>();
	        	filters.add(scanFilter);
	        	
	        	ScanSettings scanSettings; 
	        	// From Oreo the scan also accepts extended advertisements on all supported PHYs,
	        	// and a report delay of 0 delivers results one by one through onScanResult.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        	{
	        		scanSettings = new ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
	        			.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
	        			.setLegacy(false)
	        			.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
	        			.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
	        			.setReportDelay(0)
	        			.build();
	        	}
	        	else
	        	{
	        		 scanSettings = new ScanSettings.Builder()
                     .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                     .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)//ScanSettings.CALLBACK_TYPE_FIRST_MATCH, ScanSettings.CALLBACK_TYPE_MATCH_LOST, or ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
                     .build();
	        	}
	        	BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
				if (scanner == null)
					return;
				// A scan already running is flushed rather than started a second time, so repeated
				// calls only move the deadline.
				if (scanning) {
					scanner.flushPendingScanResults(scanCallback);
				} else {
					scanner.startScan(filters, scanSettings, scanCallback);
				}
	        }
        	scanning = true;
		}
	}
}
