// Stand-in for the thermal printer module: listens on a localhost TCP port, records every command line it receives
// and answers "OK", the lines of its log for "LOG", or the error flag set for a command; it can also drop the
// connection on a command.
package ch.schiller.thermalprinter.simulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedPrinter implements AutoCloseable {

    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    private final Set<String> dropOn = ConcurrentHashMap.newKeySet();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile List<String> log = List.of();

    /** Listens on the port of localhost, a free one for 0. */
    public SimulatedPrinter(final int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final Thread thread = new Thread(this::accept, "SimulatedPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    /** The command lines received so far. */
    public List<String> getReceived() {
        return List.copyOf(received);
    }

    /** Answers the command (first word of a line) with this error flag from now on. */
    public void answerError(final String command, final int errorFlag) {
        errors.put(command, errorFlag);
    }

    /** Closes the connection when the command (first word of a line) arrives. */
    public void dropConnectionOn(final String command) {
        dropOn.add(command);
    }

    public void setLog(final List<String> lines) {
        log = List.copyOf(lines);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                final Thread thread = new Thread(() -> serve(client), "SimulatedPrinter client");
                thread.setDaemon(true);
                thread.start();
            } catch (final IOException ex) {
                // closed
            }
        }
    }

    private void serve(final Socket client) {
        try (client) {
            final BufferedReader reader = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            final OutputStream output = client.getOutputStream();
            String line;
            while ((line = reader.readLine()) != null) {
                received.add(line);
                final String command = line.split(" ", 2)[0];
                if (dropOn.contains(command)) {
                    return;
                }
                output.write((answer(command) + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (final IOException ex) {
            // connection gone
        } finally {
            clients.remove(client);
        }
    }

    private String answer(final String command) {
        final Integer errorFlag = errors.get(command);
        if (errorFlag != null) {
            return "ERR " + errorFlag + " " + command + " failed";
        }
        if ("LOG".equals(command)) {
            final List<String> lines = log;
            return lines.isEmpty() ? "OK 0" : "OK " + lines.size() + "\n" + String.join("\n", lines);
        }
        return "OK";
    }

    @Override
    public void close() {
        try {
            server.close();
            for (final Socket client : clients) {
                client.close();
            }
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
