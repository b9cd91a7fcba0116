import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * UDP server for remote detection of Arduino on a network.
 * It detects the Arduino by the presence of the /dev/Arduino
 * device file.
 * 
 * Make a udev rule so that the Arduino always shows up on
 * the same port (file). Here /dev/Arduino
 *
 */
public class ArduinoIsHere extends Thread
{	
	// Enregistre le port d'ecoute du serveur UDP.
	int port = 8888;
	DatagramSocket dsk = null;
	
	// La requête venant du client pour savoir s'il y a
	// un Arduino Here.
	String rc = "Check Arduino";
	
	// La réponse du serveur.
	String ok = "Arduino";
	
	// Chemin vers le port de l'Arduino.
	String arduPort = "/dev/Arduino";
	
	boolean log = false;
		
	public static void main(String[] args)
	{
		ArduinoIsHere rp = new ArduinoIsHere();
		rp.checkArgs(args);
		rp.start();
	}

	@Override
	public void run()
	{
		//  Always try to open given port.
		DatagramSocket dsk = null;
		try 
		{
			dsk = new DatagramSocket(port);
		} catch (SocketException e) {
			
			e.printStackTrace();
			System.exit(1);
		}
		
		 // Datagrams longer than 30 bytes are cut to 30; the 13-byte request fits.
		 byte [] buffr = new byte[30];
		 DatagramPacket dpkb = new DatagramPacket(buffr,  buffr.length);
		 
		 byte [] bufft = stringToBytes(ok);
		 DatagramPacket dpkt = new DatagramPacket(bufft,  bufft.length);
		 
		while(true)
		{
			// Clear the receive buffer and restore its full length
			Arrays.fill(buffr, (byte) 0);
			// bytesToString reads the whole array, not just the received length, so bytes left
			// from a longer earlier request would join the text. receive also shrinks the length
			// to the last packet's size.
			dpkb.setLength(buffr.length);
			try
			{
				dsk.receive(dpkb);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Retrieve the data in the byte array
			String rmess = bytesToString(buffr);
			    
			if(log) System.out.print(rmess);
			
			// Get the source internet address and port number from where packet was received
			SocketAddress from = dpkb.getSocketAddress();
			
			if(log) System.out.println("  From : "+from);

			// Matching ignores case. With no match or no device file, nothing is sent back.
			if(rmess.equalsIgnoreCase(rc) && checkArduPort())
			{
				// The reply packet is reused, so its target is set to each sender.
				dpkt.setSocketAddress(from);
				try 
				{
					dsk.send(dpkt);
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Convert a String to byte array.
	 * @param s String source
	 * @return byte array target.
	 */
	public byte [] stringToBytes(String s)
	{
		byte[] b = new byte[s.length()];
		
		for(int i=0;i<s.length();i++)
		{
			b[i] = (byte)s.charAt(i);
		}
		
		return b;
	}
	
	/**
	 * Convert a byte array to String, skipping bytes
	 * with a value up to 30 (null and control bytes).
	 * @param b array source
	 * @return text String of the remaining bytes.
	 */
	public String bytesToString(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<b.length;i++)
		{
			// Bytes are signed, so values 128 to 255 are negative and are dropped along with the
			// zero padding.
			if(b[i]>30) sb.append((char)b[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * This method just process:    " arg[0] arg[1] ... ".
	 * @param args command line arguments: help, port number or log
	 */
	public void checkArgs(String[] args)
	{
		String key = null;
		
		if(args.length<1) return;	
		if(args.length>=1) key = args[0];
		
		// Any first argument containing "h" shows help and exits; an argument that is neither a
		// number nor contains "log" throws NumberFormatException.
		if(key.contains("h"))
		{
			help();
			System.exit(0);
		}
		
		if(key.contains("log"))
		{
			log = true;
		} else
		{
			int p = Integer.parseInt(key);
			if(p>0) port = p;
		}
		
		// With one argument, key still holds args[0], so it is applied twice with the same effect.
		if(args.length>=2) key = args[1];
		
		if(key.contains("log"))
		{
			log = true;
		} else
		{
			int p = Integer.parseInt(key);
			if(p>0) port = p;
		}
	}
	
	void help()
	{
		System.out.println("Tread for Arduino remote signaling.");
		System.out.println("Listen broadcast message '" + rc + "' on default Port: "+port);
		System.out.println("Responds with message: '"+ok+"'");
		System.out.println("Format : java -jar ArduinoIsHere.jar [help|/h|-h]|[ppp]|[log]");
		System.out.println("Where ppp is port number (if no default)");
		System.out.println("Where log is the string log and enable log");
	}

	/**
	 * Check if the Arduino is connected.
	 * @return true if OK else false. 
	 */
	public boolean checkArduPort()
	{
		File fport = new File(arduPort);
		// Checked on every request, so plugging or unplugging is seen without a restart.
		return fport.exists();
	}

}
