/*
 * Listens to a UDP multicast group on a background thread for a fixed time and posts each
 * datagram, hex-encoded, to the handler under the key udpMessage. startListening stores the
 * address and port, schedules stopListening after durationMillis and starts a thread that runs
 * run. stopListening clears the flag and closes the socket, which unblocks the pending receive so
 * the loop ends through the catch block.
 */
package app.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UdpMulticastListener implements Runnable
{
    private Handler messageHandler;
    private Handler stopHandler = new Handler();
    private String address;
    private int port;
    /**
     * Volatile because the caller writes it and the listening thread reads it.
     */
    private volatile boolean listening;
    private MulticastSocket socket;

    public UdpMulticastListener(Handler messageHandler)
    {
        this.messageHandler = messageHandler;
    }

    private void sendUdpMessage(String udpMessage)
    {
        Message msg = messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("udpMessage", udpMessage);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    public void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        MulticastSocket ms = null;
        try
        {
            // Datagrams longer than 4096 bytes are truncated to the buffer size.
            byte[] msg = new byte[4096];
            DatagramPacket dp = new DatagramPacket(msg, msg.length);
            socket = ms = new MulticastSocket(port);
            ms.joinGroup(InetAddress.getByName(address));
            while (listening)
            {
                ms.receive(dp);
                sendUdpMessage(HexUtil.toHex(msg, dp.getLength()));
                // receive shrinks the packet length to that of the last datagram, so it is reset
                // to the full buffer before the next call.
                dp.setLength(msg.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (ms != null)
                ms.close();
        }
    }

    @JavascriptInterface
    public void startListening(String address, int port,int durationMillis)
    {
        stopListening();
        // Drops any stop still pending from an earlier start, so it cannot end this session early.
        stopHandler.removeCallbacksAndMessages(null);
        this.address = address;
        this.port = port;
        listening = true;
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopListening();
            }
        }, durationMillis);
        new Thread(this, "UDPMulticastListener_" + address + ":" + port).start();
    }

    @JavascriptInterface
    public void stopListening()
    {
        listening = false;
        if (socket != null)
            socket.close();
    }

}
