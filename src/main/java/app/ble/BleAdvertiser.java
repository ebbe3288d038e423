/*
 * Turns hex strings from the web page into a BLE advertisement. send decodes the payload and then
 * does one of three things: it starts a legacy, non-connectable advertising set, it swaps the data
 * of the running set, or it disables that set when the payload is empty. The running set is held
 * in static state that the callback fills in only after the system reports the set started, so
 * every branch depends on that asynchronous callback.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lorvefen.demo.Lorvefen;

import hex.HexDecoder;

public class BleAdvertiser
{
    private static String tag = "BLETX";
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
	/**
	 * Null until onAdvertisingSetStarted fires; send chooses its update or start branch from this,
	 * so a second send before the callback arrives calls startAdvertisingSet again.
	 */
	private static AdvertisingSet advertisingSet;
	private static BluetoothLeAdvertiser advertiser;
	public static Lorvefen lorvefen;

	private static AdvertisingSetCallback advertisingCallback = new AdvertisingSetCallback() {
		@Override
		public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
			Log.i(tag,"onAdvertisingSetStarted(): txPower:" + txPower + " , status: "
					+ status);
			advertisingSet = set;
		}

		@Override
		public void onAdvertisingSetStopped(AdvertisingSet set) {
			Log.i(tag,"onAdvertisingSetStopped():");
			advertisingSet = null;
		}
	};


	private static AdvertiseData buildAdvertiseData(byte[] bytes) {
		// Longer payloads are not rejected but replaced by one zero byte, so a 30-byte payload
		// goes out as manufacturer data 00.
		if (bytes.length > 27) bytes = new byte[]{0};
		Log.d(tag,"adv data: "+toHex(bytes));
		return new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.addManufacturerData(913, bytes)
				.build();
	}

	/**
	 * Example: bytes {0x0A, (byte)0xF3} give "0AF3", with the high nibble of each byte written
	 * first.
	 */
	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			chars[i * 2] = hexDigits[v >>> 4];
			chars[i * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(chars);
	}

    @JavascriptInterface
	@SuppressWarnings("deprecation")
    public static void send(String payload)
    {
		byte[] bytes= HexDecoder.decode(payload);
        Log.d(tag, "send: " + payload+": "+bytes);
		
        if (bytes == null || bytes.length == 0) {
            Log.d(tag,"stopping");
			// Only disables advertising and keeps the set, so a later non-empty send takes the
			// update branch and re-enables it.
			if (advertisingSet != null) advertisingSet.enableAdvertising(false, 0, 0);
        } else if (advertiser != null && advertisingSet != null) {
            Log.d(tag,"update");
			advertisingSet.setAdvertisingData(buildAdvertiseData(bytes));
			advertisingSet.enableAdvertising(true, 0, 0);
        } else {
        	advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        	if (advertiser == null) {
        	    Log.d(tag,"create failed advertiser");
        		return;
            }
			AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder()
					.setLegacyMode(true)
					.setConnectable(false)
					.setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
					.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
					.build();
			AdvertiseData data = buildAdvertiseData(bytes);
            Log.d(tag,"start");
			advertiser.startAdvertisingSet(parameters, data, null, null, null, advertisingCallback);
		 }
	}
}
