/*
 * Sends a string as one UDP datagram, either to a given host or, when the address is the word
 * broadcast, to the broadcast address of the first non-loopback interface that has one.
 */
package app.ble;

import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UdpSender
{
    public static String getBroadcastAddress() throws SocketException
    {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements())
        {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isLoopback())
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
            {
                if (interfaceAddress.getBroadcast() != null)
                    return interfaceAddress.getBroadcast().toString().substring(1);
            }
        }
        // Returns null when no non-loopback interface has a broadcast address, as with IPv6-only
        // interfaces.
        return null;
    }

    @JavascriptInterface
    public static void send(String address,int port,String msg)
    {
        try
        {
            // Any failure, from address lookup to sending, is only printed, and the caller
            // receives nothing.
            if (address != null && address.equals("broadcast"))
            {
                InetAddress iAddr = Inet4Address.getByName(getBroadcastAddress());
                DatagramSocket s = new DatagramSocket();
                // getBytes() encodes with the platform default charset.
                byte buf[] = msg.getBytes();
                DatagramPacket p = new DatagramPacket(buf, buf.length, iAddr, port);
                s.send(p);
                s.close();
            }
            else
            {
                InetAddress iAddr = Inet4Address.getByName(address);
                DatagramSocket s = new DatagramSocket();
                byte buf[] = msg.getBytes();
                DatagramPacket p = new DatagramPacket(buf, buf.length, iAddr, port);
                s.send(p);
                s.close();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
