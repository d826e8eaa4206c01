// Front door of the dispatch service replacement: one port on 127.0.0.1 that takes both the app's http and its
// https requests (the app uses https for a login before any parameter set has said otherwise, and always for
// the password reset). Each connection goes, by its first byte (a TLS handshake or not), to the plain or to the
// TLS server, which both answer through the same handler. The TLS side uses the certificate in
// data/dispatch.p12 (CN and SAN localhost, 127.0.0.1); a phone that talks to it trusts that certificate
// (trust() for this JVM, or -Djavax.net.ssl.trustStore=stubs/dispatch/data/dispatch.p12).
package dispatch;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Door
{
	public static final String STORE = "dispatch.p12";
	public static final char[] PASSWORD = "dispatch".toCharArray();

	private final ServerSocket socket;
	private final HttpServer http;
	private final HttpsServer https;

	public Door(int port, File data, HttpHandler handler) throws IOException
	{
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", handler);
		http.start();
		SSLContext tls;
		try
		{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store(data), PASSWORD);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.start();
		Thread t = new Thread(this::accept, "dispatch-door");
		t.setDaemon(true);
		t.start();
	}

	private static KeyStore store(File data) throws IOException, GeneralSecurityException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(data, STORE)))
		{
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	/** Makes this JVM's https connections trust the replacement's certificate (and only it). */
	public static void trust(File data) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store(data));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void stop()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		http.stop(0);
		https.stop(0);
	}

	private void accept()
	{
		while (!socket.isClosed())
			try
			{
				Socket s = socket.accept();
				Thread t = new Thread(() -> hand(s), "dispatch-connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!socket.isClosed())
					e.printStackTrace();
			}
	}

	/**
	 * Passes one connection to the TLS server if it starts with a handshake record (0x16), else to the plain one,
	 * until the server's side ends.
	 */
	private void hand(Socket s)
	{
		try (Socket client = s)
		{
			PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 1);
			int first = in.read();
			if (first < 0)
				return;
			in.unread(first);
			try (Socket server = new Socket("127.0.0.1", (first == 0x16 ? https : http).getAddress().getPort()))
			{
				Thread up = new Thread(() -> copy(in, server, true), "dispatch-up");
				up.setDaemon(true);
				up.start();
				copy(server.getInputStream(), client, false);
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void copy(InputStream in, Socket to, boolean halfClose)
	{
		byte[] b = new byte[8192];
		try
		{
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(b)) > 0;)
			{
				out.write(b, 0, n);
				out.flush();
			}
			if (halfClose)
				to.shutdownOutput();
		}
		catch (IOException e)
		{
		}
	}
}
