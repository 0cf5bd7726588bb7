/*
 * A commons-pool2 object pool of Jedis connections to one node. Its factory opens a new connection
 * for each object the pool creates. getResource borrows a connection and attaches this pool to it,
 * which lets Jedis.close give it back here.
 */
package redis.clients.jedis;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.exceptions.JedisException;

public class JedisPool extends GenericObjectPool<Jedis> {

    public JedisPool(GenericObjectPoolConfig poolConfig, HostAndPort node, int connectionTimeout,
        int soTimeout) {
        super(new BasePooledObjectFactory<Jedis>() {
            @Override
            public Jedis create() throws Exception {
                return new Jedis(node, connectionTimeout, soTimeout);
            }

            @Override
            public PooledObject<Jedis> wrap(Jedis jedis) {
                return new DefaultPooledObject<>(jedis);
            }
        }, poolConfig);
    }

    public Jedis getResource() {
        try {
            Jedis jedis = borrowObject();
            // This is set again on every borrow, so a returned connection always goes back to the
            // pool that lent it.
            jedis.pool = this;
            return jedis;
        } catch (Exception e) {
            // Borrow failures, including a failed connect inside create, are rethrown unchecked.
            throw new JedisException(e);
        }
    }
}
