/*
 * One blocking socket connection that sends inline commands and parses a single RESP reply. It is
 * created and handed out by JedisPool, which sets the pool field so that close returns it there
 * instead of closing the socket.
 */
package redis.clients.jedis;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import redis.clients.jedis.exceptions.JedisException;

public class Jedis implements AutoCloseable {

    private final Socket socket = new Socket();
    JedisPool pool;

    /**
     * Connecting uses connectionTimeout; soTimeout bounds each later read, and an expired read
     * surfaces as a JedisException.
     */
    public Jedis(HostAndPort node, int connectionTimeout, int soTimeout) throws IOException {
        socket.connect(new InetSocketAddress(node.host, node.port), connectionTimeout);
        socket.setSoTimeout(soTimeout);
    }

    public String ping() {
        return sendCommand("PING");
    }

    public String clusterNodes() {
        return sendCommand("CLUSTER NODES");
    }

    private String sendCommand(String command) {
        try {
            socket.getOutputStream().write((command + "\r\n").getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String line = "";
            // Reads the reply's first line byte by byte up to CR; the following readByte consumes
            // the LF.
            for (char c = (char) in.readByte(); c != '\r'; c = (char) in.readByte()) {
                line += c;
            }
            in.readByte();
            if (line.charAt(0) == '-') {
                throw new JedisException(line.substring(1));
            }
            // Simple replies such as +PONG return the text after the type byte.
            if (line.charAt(0) != '$') {
                return line.substring(1);
            }
            // For a bulk header like $5, it reads 5 + 2 = 7 bytes, and trim strips the trailing
            // CRLF.
            byte[] data = new byte[Integer.parseInt(line.substring(1)) + 2];
            in.readFully(data);
            return new String(data).trim();
        } catch (IOException e) {
            throw new JedisException(e);
        }
    }

    @Override
    public void close() {
        pool.returnObject(this);
    }
}
