package redis.clients.jedis.exceptions;

/**
 * Unchecked error for Redis error replies and for wrapped I/O or pool failures.
 */
public class JedisException extends RuntimeException {

    public JedisException(String message) {
        super(message);
    }

    public JedisException(Throwable cause) {
        super(cause);
    }
}
