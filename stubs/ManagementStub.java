/*
 * Stand-in for an OpenVPN server's management interface, for trying OVWM where no OpenVPN server
 * runs. It is not OpenVPN: it speaks only the part that OVWM uses, a greeting on connect, the
 * status block on "status", and closing the link on "exit".
 *
 * Usage: java stubs/ManagementStub.java PORT CLIENTS_FILE
 * It listens on 127.0.0.1:PORT. CLIENTS_FILE holds one client row a line,
 * "Common Name,Real Address,Bytes Received,Bytes Sent,Connected Since", and is read again at each
 * "status", so the counters can be changed between two polls.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

public class ManagementStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path clients = Paths.get(args[1]);
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Management stand-in listening on 127.0.0.1:" + port + ", clients from " + clients);
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket, clients)).start();
            }
        }
    }

    private static void serve(Socket socket, Path clients) {
        try (socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            out.print(">INFO:OpenVPN Management Interface stand-in -- type 'status' or 'exit'\r\n");
            out.flush();
            String command;
            while ((command = in.readLine()) != null) {
                command = command.trim();
                if (command.equals("exit")) {
                    return;
                } else if (command.equals("status")) {
                    StringBuilder status = new StringBuilder("OpenVPN CLIENT LIST\r\nUpdated," + new Date() + "\r\n")
                            .append("Common Name,Real Address,Bytes Received,Bytes Sent,Connected Since\r\n");
                    for (String row : Files.readAllLines(clients, StandardCharsets.UTF_8)) {
                        if (!row.isBlank()) {
                            status.append(row.trim()).append("\r\n");
                        }
                    }
                    status.append("ROUTING TABLE\r\nVirtual Address,Common Name,Real Address,Last Ref\r\n")
                            .append("GLOBAL STATS\r\nMax bcast/mcast queue length,0\r\nEND\r\n");
                    out.print(status);
                    out.flush();
                } else if (!command.isEmpty()) {
                    out.print("ERROR: unknown command [" + command + "]\r\n");
                    out.flush();
                }
            }
        } catch (IOException ex) {
            System.err.println("Link closed: " + ex.getMessage());
        }
    }
}
