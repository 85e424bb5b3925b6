/*
 * Stand-in for the Aerotech Ensemble motion controller (a device; not rebuilt here).
 * A plain TCP server on port 8000 that speaks the ASCII command interface used by
 * jhg.alignment.ensemble.Ensemble: one command a line, replies '%' + value, or '!' for a
 * command it does not know. It keeps the X, Y and Z positions and the homed state it is told.
 * Start it with: java stubs/EnsembleStandIn.java
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class EnsembleStandIn
{
	private static final Map<String, Double> position = new HashMap<> (Map.of ("X", 0.0, "Y", 0.0, "Z", 0.0));
	private static final Map<String, Boolean> homed = new HashMap<> (Map.of ("X", false, "Y", false, "Z", false));

	public static void main (String[] args) throws Exception
	{
		try (ServerSocket server = new ServerSocket (8000))
		{
			while (true)
				try (Socket socket = server.accept())
				{
					final BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream()));
					final PrintWriter out = new PrintWriter (socket.getOutputStream());
					String line;
					while ((line = in.readLine()) != null)
					{
						out.print (reply (line.trim().split (" +")) + "\n");
						out.flush();
					}
				}
				catch (Exception e) {System.out.println ("Connection ended: " + e.getMessage());}
		}
	}

	private static synchronized String reply (String[] command)
	{
		switch (command[0])
		{
			case "ACKNOWLEDGEALL": case "WAIT": case "ENABLE": case "DISABLE": case "FAULTACK": return "%";
			case "AXISSTATUS": return "%" + (homed.get (command[1]) ? 7 : 1);
			case "HOME": position.put (command[1], 0.0); homed.put (command[1], true); return "%";
			case "PFBK": return "%" + position.get (command[1]);
			// The stub sets the position at once and skips any F (speed) term, whereas the
			// controller moves the axis over time.
			case "MOVEABS":
				for (int i = 1; i < command.length; ++i)
					if (command[i].charAt (1) != 'F')
						position.put (command[i].substring (0, 1), Double.parseDouble (command[i].substring (1)));
				return "%";
		}
		return "!";
	}
}
