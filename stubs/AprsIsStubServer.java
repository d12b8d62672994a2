// A small stand-in APRS-IS server for running the app locally (not a real APRS-IS server).
//
// Run (JDK 17, no build step):  java stubs/AprsIsStubServer.java PORT
// Listens on 127.0.0.1 only. Each client logs in with
//   user CALL[-SSID] pass N vers NAME VER [filter ...]
// and gets "# logresp CALL verified|unverified, server STUBIS". Packets from verified clients
// are printed to stdout ("RX CALL: ...") and relayed to every other logged-in client;
// packets from unverified clients are dropped. "#" lines and "filter" commands are not relayed.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsIsStubServer {
    static final String SERVER_NAME = "STUBIS";
    static final String BANNER = "# AprsIsStubServer 1.0";
    static final List<Client> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/AprsIsStubServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            log("LISTEN 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(new Client(socket), "client-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** Prints one line to stdout and flushes, so a run tailing the output sees it at once. */
    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** APRS-IS passcode: hash of the upper-cased callsign without SSID. */
    static int passcode(String call) {
        String base = call.toUpperCase(Locale.ROOT);
        int dash = base.indexOf('-');
        if (dash >= 0) base = base.substring(0, dash);
        int hash = 0x73e2;
        for (int i = 0; i < base.length(); i += 2) {
            hash ^= base.charAt(i) << 8;
            if (i + 1 < base.length()) hash ^= base.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    static final class Client implements Runnable {
        final Socket socket;
        final String peer;
        Writer out;
        volatile String call;          // as given in the login line
        volatile boolean loggedIn;
        volatile boolean verified;

        Client(Socket socket) {
            this.socket = socket;
            this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        /** Sends one line with CR LF; on failure the client is closed. */
        synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            clients.add(this);
            log("CONNECT " + peer);
            try (socket) {
                // ISO-8859-1 maps bytes 1:1 to chars, so packets are relayed byte for byte.
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                send(BANNER);
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    if (!loggedIn) handleLogin(line); else handleLine(line);
                }
            } catch (IOException e) {
                // connection reset etc.: treat as disconnect
            } finally {
                clients.remove(this);
                log("DISCONNECT " + peer + (call != null ? " " + call : ""));
            }
        }

        void handleLogin(String line) {
            String[] t = line.trim().split("\\s+");
            if (t.length < 2 || !t[0].equalsIgnoreCase("user")) {
                log("IGNORED " + peer + " (not logged in): " + line);
                return;
            }
            String pass = null;
            StringBuilder filter = new StringBuilder();
            // The login filter is parsed only so it can be logged; nothing in this stub applies
            // it.
            for (int i = 2; i < t.length; i++) {
                if (t[i].equalsIgnoreCase("pass") && i + 1 < t.length) pass = t[++i];
                else if (t[i].equalsIgnoreCase("filter")) {
                    while (++i < t.length) filter.append(filter.length() > 0 ? " " : "").append(t[i]);
                }
            }
            int n;
            try { n = pass == null ? -1 : Integer.parseInt(pass); } catch (NumberFormatException e) { n = -1; }
            call = t[1];
            verified = n == passcode(call);
            send("# logresp " + call + (verified ? " verified" : " unverified") + ", server " + SERVER_NAME);
            loggedIn = true;   // only after logresp, so no relayed packet can arrive before it
            log("LOGIN " + peer + " " + call + (verified ? " verified" : " unverified")
                    + (filter.length() > 0 ? " filter " + filter : ""));
        }

        void handleLine(String line) {
            if (line.startsWith("#")) {
                log("COMMENT " + call + ": " + line);
            } else if (line.regionMatches(true, 0, "filter", 0, 6)
                    && (line.length() == 6 || line.charAt(6) == ' ')) {
                log("FILTER " + call + ": " + line.substring(6).trim());
            } else if (!verified) {
                log("DROPPED " + call + " (unverified): " + line);
            } else {
                log("RX " + call + ": " + line);
                // Every other logged-in client gets the packet whatever filter it gave, unlike
                // APRS-IS servers, whose filtered port sends a client only the packets its filter
                // selects.
                for (Client other : clients) {
                    if (other != this && other.loggedIn) other.send(line);
                }
            }
        }
    }
}
