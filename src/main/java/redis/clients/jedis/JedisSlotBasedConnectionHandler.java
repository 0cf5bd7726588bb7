/*
 * Hands out Jedis connections for a cluster, either by slot or from any reachable node.
 * getConnectionFromSlot picks a random pool among the slot's master and slave pools. Once the
 * cache timeout has elapsed since the cache's init time, it compares the count of healthy nodes
 * reported by CLUSTER NODES with the cached count. A mismatch, or a slot with no pool, triggers
 * renewSlotCache and a second lookup, falling back to getConnection, which returns the first
 * shuffled pool whose connection answers PING.
 */
package redis.clients.jedis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;

public class JedisSlotBasedConnectionHandler extends JedisClusterConnectionHandler {

    /**
     * Uses the single timeout as both the connection and the socket timeout.
     */
    public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
        final GenericObjectPoolConfig poolConfig, int timeout) {
        this(nodes, poolConfig, timeout, timeout);
    }

    public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
        final GenericObjectPoolConfig poolConfig, int connectionTimeout, int soTimeout) {
        super(nodes, poolConfig, connectionTimeout, soTimeout);
    }

    @Override
    public Jedis getConnection() {
        // Here, we get node in random way.
        /**
         * 1.遍历所有的连接池（JedisNodes），通过ping命令来判断连接有效性
         * 2.正常，返回对应的jedis连接
         * 3.失败，连接无效逻辑判断完，继续判断其他连接
         * 4.所有的主从连接池连接使用完，抛出没有可达的集群节点异常
         */
        List<JedisPool> pools = cache.getShuffledNodesPool();
        // Pools are tried in list order: a null resource, a non-PONG reply or a JedisException
        // moves on to the next pool, while any other exception propagates.
        for (JedisPool pool : pools) {
            Jedis jedis = null;
            try {
                jedis = pool.getResource();

                if (jedis == null) {
                    continue;
                }
                String result = jedis.ping();

                if (result.equalsIgnoreCase("pong")) return jedis;
                jedis.close();
            } catch (JedisException ex) {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }

        // Reached when the pool list is empty or every pool failed.
        throw new JedisNoReachableClusterNodeException("No reachable node in cluster");
    }

    public boolean cacheTimout() {
        long currTime = System.currentTimeMillis();

        long initTime = cache.getInitTime();

        long cacheTimout = cache.getCacheTimeout();

        // Example: init time 1000, timeout 500 and now 1500 give 500 >= 500, so the cache counts
        // as expired. A zero timeout makes every call expired.
        if (Math.abs(currTime - initTime) >= cacheTimout) return true;
        return false;
    }

    public JedisPool getSlotPool(int slot) {
        List<JedisPool> pools = new ArrayList<>();

        JedisPool masterPool = cache.getSlotPool(slot);
        if (null != masterPool) pools.add(masterPool);

        Map<String, JedisPool> slavePools = cache.getSlaveNodes(slot);
        if (slavePools.size() > 0) pools.addAll(slavePools.values());

        // With a master and two slave pools, each is chosen with probability one third; null means
        // the slot has neither.
        if (pools.size() > 0) {
            Random r = new Random();
            return pools.get(r.nextInt(pools.size()));
        }

        return null;
    }

    @Override
    public Jedis getConnectionFromSlot(int slot) {
        /*
            通过slot算法选择具体连接，
            1.获取连接判断是否已经超过缓存的超时时间，没有则直接使用JVM内存中的缓存slotNodes映射关系
            2.超过缓存超时时间，通过连接的命令clusterNodes获取最新的connected的节点个数，
              如果最新的节点个数与缓存不一致，renew cache，从slot取最新的连接
            3.如果节点个数与缓存一致，同样可以使用该连接
            4.连接对应的slot在池中找不到，则从所有节点中获取可达的连接
         */
        JedisPool connectionPool = this.getSlotPool(slot);
        if (connectionPool != null) {
            Jedis jedis = connectionPool.getResource();
            if (!this.cacheTimout()) {
                return jedis;
            } else {
                // Reset before the check so that later calls within the timeout skip it, even when
                // the CLUSTER NODES call below throws.
                cache.setInitTime(System.currentTimeMillis());
                int nodesNum = 0;

                String localNodes;
                try {
                    localNodes = jedis.clusterNodes();
                } catch (JedisException ex) {
                    jedis.close();
                    throw ex;
                }
                // Counts output lines containing neither "disconnected" nor "fail", so six lines
                // with one failed node give 5.
                for (String nodeInfo:localNodes.split("\n")) {
                    if (nodeInfo.contains("disconnected") || nodeInfo.contains("fail")) {
                        continue;
                    } else {
                        nodesNum ++;
                    }
                }

                // Equal counts keep the borrowed connection; otherwise it is closed and the slot
                // cache is rebuilt below.
                if (cache.getNodesNum() == nodesNum) return jedis;
                jedis.close();
            }
        }
        renewSlotCache();
        connectionPool = this.getSlotPool(slot);
        if (connectionPool != null) {
            return connectionPool.getResource();
        } else {
            return getConnection();
        }
    }
}
