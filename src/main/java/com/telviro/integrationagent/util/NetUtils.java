package com.telviro.integrationagent.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Names and addresses of this machine.
 */
public class NetUtils
{
	public static String getComputerName() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getComputerIP() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Returns an IPv4 address of an interface that is up and not the loopback, or
	 * <code>null</code> when there is none.
	 */
	public static String getNonLocalIP() throws SocketException
	{
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements())
		{
			NetworkInterface ni = interfaces.nextElement();
			if (!ni.isUp() || ni.isLoopback())
			{
				continue;
			}
			for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();)
			{
				InetAddress address = addresses.nextElement();
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
				{
					return address.getHostAddress();
				}
			}
		}
		return null;
	}
}
