/*
 * Stands in for a network (Ethernet) DMCC reader: a TCP server, one DmccReader per connection.
 * Bind address and port are arguments; port 0 takes an ephemeral port (see getPort()).
 * As a program: ReaderServer <port> <code text> listens on the loopback address, login admin with
 * an empty password, as the SDK's connect() sends.
 */
package stubs.reader;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ReaderServer implements Closeable {
    private final ServerSocket serverSocket;
    private final String codeText;
    private final String password;
    private final List<Socket> sockets = new ArrayList<>();
    private volatile DmccReader reader;

    public ReaderServer(InetAddress bindAddress, int port, String codeText, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 4, bindAddress);
        this.codeText = codeText;
        this.password = password;
        Thread acceptor = new Thread(this::accept, "ReaderServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The reader of the latest connection, or null before the first. */
    public DmccReader getReader() {
        return reader;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                final DmccReader connection = new DmccReader(socket.getOutputStream(), codeText, password);
                reader = connection;
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread worker = new Thread(() -> {
                    try (Socket s = socket) {
                        connection.run(s.getInputStream());
                    } catch (IOException ignored) {
                        // the peer went away
                    }
                }, "ReaderServer connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ReaderServer server = new ReaderServer(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), args[1], "");
        System.out.println("DMCC reader stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
