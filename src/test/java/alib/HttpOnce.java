/*
 * Serves one canned HTTP response for tests. serve binds a loopback socket, hands the accept and
 * the reply to a background thread, and returns the URL at once. The Content-Length header may
 * differ from the body length, so callers can test short bodies.
 */
package alib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Test helper: answers the first HTTP request on 127.0.0.1 with a body and a Content-Length. */
class HttpOnce {
    static String serve(byte[] body, int contentLength) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 queues the single expected
        // client, so a request sent before accept runs still connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // Request headers are read up to the blank line that ends them and then ignored.
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + contentLength
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }
}
