/*
 * Sets up a cluster connection layer over a node cache whose pools all share one pool config and
 * one pair of timeouts. The constructor fills the cache from the seeds and then refreshes the slot
 * map, so subclasses start with a discovered cluster.
 */
package redis.clients.jedis;

import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.exceptions.JedisException;

public abstract class JedisClusterConnectionHandler {

    protected final JedisClusterInfoCache cache;

    public JedisClusterConnectionHandler(Set<HostAndPort> nodes,
        GenericObjectPoolConfig poolConfig, int connectionTimeout, int soTimeout) {
        cache = new JedisClusterInfoCache(nodes,
            node -> new JedisPool(poolConfig, node, connectionTimeout, soTimeout));
        renewSlotCache();
    }

    public abstract Jedis getConnection();

    public abstract Jedis getConnectionFromSlot(int slot);

    public void renewSlotCache() {
        // It tries nodes in random order and stops at the first that answers. A failure on any
        // node is swallowed, so if every node fails, the cache is left unchanged and nothing is
        // thrown.
        for (JedisPool pool : cache.getShuffledNodesPool()) {
            try (Jedis jedis = pool.getResource()) {
                cache.discoverClusterNodesAndSlots(jedis);
                return;
            } catch (JedisException e) {
            }
        }
    }
}
