/*
 * Exercises ArduinoIsHere over real UDP on loopback. One test runs the server as a daemon thread
 * with its device path pointed at a temporary file, queries it, deletes the file, and reads the
 * log from captured standard output. The other tests start a separate JVM to check exit codes and
 * help text, or call checkArgs directly to check port and log parsing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * Tests of ArduinoIsHere; a temporary file stands in for /dev/Arduino.
 */
public class ArduinoIsHereTest
{
	// Sends text to the server on port and returns its reply, or null on a time-out.
	static String ask(DatagramSocket client, int port, String text) throws Exception
	{
		byte[] b = text.getBytes("US-ASCII");
		client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		// The reply buffer holds 30 bytes, so any longer reply would be cut off; "Arduino" fits
		// easily.
		DatagramPacket reply = new DatagramPacket(new byte[30], 30);
		try
		{
			// Only returns null on a time-out if the caller set SO_TIMEOUT on the client;
			// otherwise this blocks.
			client.receive(reply);
		} catch (SocketTimeoutException e)
		{
			return null;
		}
		return new String(reply.getData(), 0, reply.getLength(), "US-ASCII");
	}

	// Starts the program with arg in a new JVM, its error output joined to its output.
	static Process startMain(String arg) throws Exception
	{
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ArduinoIsHere", arg)
				.redirectErrorStream(true).start();
	}

	@Test
	public void servesWhileTheDeviceExistsAndLogs() throws Exception
	{
		File device = File.createTempFile("Arduino", null);
		int port;
		// Binding to port 0 lets the OS pick a free port, which is then released so the server can
		// bind it.
		try (DatagramSocket free = new DatagramSocket(0))
		{
			port = free.getLocalPort();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println from the server thread reach the buffer at once.
		System.setOut(new PrintStream(out, true));
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(500);
			ArduinoIsHere rp = new ArduinoIsHere();
			rp.arduPort = device.getPath();
			rp.checkArgs(new String[] {"" + port, "log"});
			rp.setDaemon(true);
			rp.start();

			String reply = null;
			// The server thread may not have bound yet, so this retries up to 20 times at 500 ms
			// each.
			for (int i = 0; i < 20 && reply == null; i++) reply = ask(client, port, "Check Arduino");
			assertEquals("Arduino", reply);
			// Matching ignores case and a trailing newline.
			assertEquals("Arduino", ask(client, port, "cHECK arduino\n"));
			assertNull(ask(client, port, "Check Arduino please"));
			assertTrue(device.delete());
			// Once the device file is gone, the server stays silent.
			assertNull(ask(client, port, "Check Arduino"));

			// A second server on the port in use fails at the start.
			assertEquals(1, startMain("" + port).waitFor());

			String from = "  From : " + client.getLocalSocketAddress();
			String log = out.toString("US-ASCII");
			assertTrue(log, log.contains("Check Arduino" + from));
			assertTrue(log, log.contains("cHECK arduino" + from));
		} finally
		{
			// Restores standard output even when an assertion fails.
			System.setOut(stdout);
			device.delete();
		}
	}

	@Test
	public void helpPrintsUsageAndExits() throws Exception
	{
		Process p = startMain("-h");
		String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor());
		assertTrue(text, text.contains("Port: 8888"));
		assertTrue(text, text.contains("java -jar ArduinoIsHere.jar"));
	}

	@Test
	public void argumentsSetPortAndLog()
	{
		ArduinoIsHere rp = new ArduinoIsHere();
		rp.checkArgs(new String[] {"1234"});
		assertEquals(1234, rp.port);
		assertFalse(rp.log);

		rp = new ArduinoIsHere();
		rp.checkArgs(new String[] {"log", "4321"});
		assertEquals(4321, rp.port);
		assertTrue(rp.log);

		rp = new ArduinoIsHere();
		rp.checkArgs(new String[] {"4321", "log"});
		assertTrue(rp.log);

		rp = new ArduinoIsHere();
		// A port of 0 falls back to 8888.
		rp.checkArgs(new String[] {"0"});
		assertEquals(8888, rp.port);

		assertThrows(NumberFormatException.class, () -> new ArduinoIsHere().checkArgs(new String[] {"abc"}));
	}
}
