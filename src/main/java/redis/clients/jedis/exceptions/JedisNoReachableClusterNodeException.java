package redis.clients.jedis.exceptions;

/**
 * Raised when no cluster node can be reached.
 */
public class JedisNoReachableClusterNodeException extends JedisException {

    public JedisNoReachableClusterNodeException(String message) {
        super(message);
    }
}
