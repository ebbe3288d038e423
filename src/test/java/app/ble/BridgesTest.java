/*
 * Robolectric tests for the page's bridges: the BLE scanner and advertiser, the UDP sender and
 * multicast listener, and HexDecoder. Each test launches the app through Page, takes a bridge by
 * the name the page uses, drives it through shadowed Bluetooth or real loopback sockets, and
 * checks the JavaScript calls recorded for the page.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.lorvefen.demo.Page;

import hex.HexDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
	@Test
	public void bleScanReportsResultsAndStopsOnZero() throws Exception {
		Page page = Page.launch();
		BleScanner bridge = (BleScanner) page.bridge("AndroidBLEListener");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		// With the adapter off, a scan request must start nothing.
		shadowOf(adapter).setEnabled(false);
		bridge.scanLeDevice(15000);
		assertTrue(scanner.getActiveScans().isEmpty());

		shadowOf(adapter).setEnabled(true);
		bridge.scanLeDevice(15000);
		assertEquals(1, scanner.getActiveScans().size());
		// The raw record must come back to the page as the lower-case hex text 020106.
		byte[] record = {2, 1, 6};
		ScanCallback callback = scanner.getScanCallbacks().iterator().next();
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
				adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -61, 0));
		// The result reaches the page asynchronously, so the test waits 700 ms; the call carries
		// the record as hex, the RSSI as text and the device address.
		assertTrue(page.callsAfter(700).contains("bleCallback(\"020106\",\"-61\",\"00:11:22:33:44:55\")"));
		// Only the prefix is checked, as the rest of the bleEnabled arguments is not fixed here.
		assertTrue(page.calls().stream().anyMatch(call -> call.startsWith("bleEnabled(\"true\", ")));

		// A zero duration stops scanning; the check comes only after the main looper has run 2100
		// ms of posted work.
		bridge.scanLeDevice(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(scanner.getActiveScans().isEmpty());
	}

	@Test
	public void bleAdvertisingSetStartsUpdatesAndStops() throws Exception {
		Page page = Page.launch();
		BleAdvertiser bridge = (BleAdvertiser) page.bridge("AndroidBLESender");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());

		// The hex payload must appear as manufacturer data bytes 10, 11, 12 under id 913 in one
		// new advertising set.
		bridge.send("0A0B0C");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, advertiser.getAdvertisingSetRequestCount());
		assertArrayEquals(new byte[] {10, 11, 12},
				advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(913));

		// Further payloads, including invalid hex and empty text, must not request a second set
		// while one is active.
		bridge.send("0102");
		bridge.send("zz");
		bridge.send("");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, advertiser.getAdvertisingSetRequestCount());

		// Once the set is stopped, the next payload starts a new one; 28 bytes do not fit.
		Field callback = BleAdvertiser.class.getDeclaredField("advertisingCallback");
		callback.setAccessible(true);
		adapter.getBluetoothLeAdvertiser().stopAdvertisingSet((AdvertisingSetCallback) callback.get(null));
		shadowOf(Looper.getMainLooper()).idle();
		bridge.send("000102030405060708090A0B0C0D0E0F101112131415161718191A1B");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, advertiser.getAdvertisingSetRequestCount());
		assertArrayEquals(new byte[] {0},
				advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(913));
	}

	@Test
	public void udpSendAndMulticastListen() throws Exception {
		Page page = Page.launch();
		// A loopback socket on a free port receives what the sender bridge sends; the 3 s timeout
		// makes receive fail instead of hanging.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(3000);
			((UdpSender) page.bridge("AndroidUDPSender")).send("127.0.0.1", socket.getLocalPort(), "hello");
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			socket.receive(packet);
			assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));

			// The multicast listener is bound to the port just above the receiver's.
			int port = socket.getLocalPort() + 1;
			((UdpMulticastListener) page.bridge("AndroidUDPListener")).startListening("224.0.0.1", port, 5000);
			byte[] hi = {0x68, 0x69};
			// Datagrams are resent every 100 ms, up to 30 times, since the listener may not be
			// bound when the first one goes out; the loop ends once the page got the payload as
			// hex 6869.
			for (int i = 0; i < 30 && !page.calls().contains("udpCallback(\"6869\")"); i++) {
				socket.send(new DatagramPacket(hi, 2, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(100);
			}
		}
		assertTrue(page.calls().contains("udpCallback(\"6869\")"));

		// Pausing ends the listening thread even when no more datagrams come.
		Thread listener = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("UDPMulticastListener_")).findFirst().get();
		page.controller.pause();
		// The 3 s limit keeps a hung thread from stalling the test; isAlive then tells whether
		// pausing ended it.
		listener.join(3000);
		assertFalse(listener.isAlive());
	}

	@Test
	public void hexDecoderTakesEitherCaseAndRefusesBadText() {
		// Mixed case is accepted; 0xAB and 0xCD need casts because they exceed byte's range.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x01}, HexDecoder.decode("abCD01"));
		// Empty text yields an empty array, while odd length and a non-hex digit yield null.
		assertEquals(0, HexDecoder.decode("").length);
		assertNull(HexDecoder.decode("ABC"));
		assertNull(HexDecoder.decode("0G"));
	}
}
