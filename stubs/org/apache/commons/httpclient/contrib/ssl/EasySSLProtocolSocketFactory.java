// Replacement for the HttpClient 3 contrib class, which no Maven Central jar holds: an https socket factory that accepts self-signed certificates.
package org.apache.commons.httpclient.contrib.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	private SSLContext sslContext;

	private synchronized SSLContext getSSLContext() throws IOException
	{
		if (sslContext == null)
		{
			TrustManager trustAll = new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}

				// Accepts every chain, whereas the contrib class's trust manager checks a lone
				// certificate's validity dates and passes longer chains to the default trust
				// manager.
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			};
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { trustAll }, null);
			}
			catch (GeneralSecurityException ex)
			{
				throw new IOException(ex);
			}
		}
		return sslContext;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException
	{
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException
	{
		// Null params throw a NullPointerException here; the contrib class throws
		// IllegalArgumentException first.
		int timeout = params.getConnectionTimeout();
		if (timeout == 0)
		{
			return createSocket(host, port, localAddress, localPort);
		}
		SocketFactory factory = getSSLContext().getSocketFactory();
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
