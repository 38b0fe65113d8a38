/*
 * Plays the OpenVPN management side on a loopback socket to check that a Server connects, sends
 * "status", stores the client row of the reply, and sends "exit" on finish.
 */
package ovwm.ServerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import ovwm.Running;

public class ServerTest {

    @Test
    public void statusRowsFromManagementPeerAreStored() throws Exception {
        // This is needed because createServer writes its config under Running.data.
        Running.start();
        // Port 0 picks a free loopback port, and a backlog of 1 is enough for the single expected
        // connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Server server = Running.createServer("polled", peer.getLocalPort());
            server.connect();
            try (Socket link = peer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
                PrintWriter out = new PrintWriter(link.getOutputStream(), true);
                // This is the greeting line a management interface sends on connect.
                out.print(">INFO:OpenVPN Management Interface\r\n");
                out.flush();
                assertTrue(server.isConnected());

                server.requestStatus();
                assertEquals("status", in.readLine().trim());
                // A version 1 status reply: alice's Bytes Received of 300 must be stored as Upload
                // and her Bytes Sent of 1000 as Download.
                out.print("OpenVPN CLIENT LIST\r\nUpdated,Thu Dec 17 10:00:00 2026\r\n"
                        + "Common Name,Real Address,Bytes Received,Bytes Sent,Connected Since\r\n"
                        + "alice,198.51.100.7:51234,300,1000,Thu Dec 17 09:00:00 2026\r\n"
                        + "ROUTING TABLE\r\nVirtual Address,Common Name,Real Address,Last Ref\r\n"
                        + "10.8.0.6,alice,198.51.100.7:51234,Thu Dec 17 09:59:00 2026\r\n"
                        + "GLOBAL STATS\r\nMax bcast/mcast queue length,0\r\nEND\r\n");
                out.flush();
                // Polls up to 50 times at 100 ms for the user to appear, then waits another 200 ms
                // before checking the stored usage.
                for (int i = 0; i < 50 && server.getDB().getUserList().isEmpty(); i++) {
                    Thread.sleep(100);
                }
                Thread.sleep(200);
                assertEquals(Arrays.asList("alice"), server.getDB().getUserList());
                long now = System.currentTimeMillis() / 1000;
                // Only the last minute is queried, so the row must be stored with a current
                // timestamp.
                Map<String, TreeMap<String, String>> usage = server.getDB().getUserUsage("alice", "" + (now - 60), "" + now);
                assertEquals("[1000]", usage.get("Download").values().toString());
                assertEquals("[300]", usage.get("Upload").values().toString());

                server.finish();
                // finish must write "exit" to the peer and leave the server disconnected.
                assertEquals("exit", in.readLine().trim());
                assertFalse(server.isConnected());
            }
        }
    }
}
