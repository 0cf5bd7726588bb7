package redis.clients.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.Test;

import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;

public class JedisSlotBasedConnectionHandlerTest {

    private final JedisSlotBasedConnectionHandler handler = handler(7000);
    private final JedisClusterInfoCache cache = handler.cache;

    private static JedisSlotBasedConnectionHandler handler(int port) {
        return new JedisSlotBasedConnectionHandler(Collections.singleton(new HostAndPort(
            "127.0.0.1", port)), new GenericObjectPoolConfig(), 2000);
    }

    @Test
    public void getConnection() {
        assertEquals("PONG", handler.getConnection().ping());
    }

    @Test
    public void getSlotPoolPicksTheMasterOrItsSlave() {
        JedisPool pool = handler.getSlotPool(0);
        assertEquals(1, cache.getSlaveNodes(0).size());
        assertTrue(pool == cache.getSlotPool(0) || cache.getSlaveNodes(0).containsValue(pool));
    }

    @Test
    public void getConnectionFromSlotKeepsAnUnchangedCacheUntilRenewed() {
        JedisPool master = cache.getSlotPool(0);
        // An initTime of 0 makes the cache look older than its 60000 ms timeout.
        cache.setInitTime(0);
        assertTrue(handler.cacheTimout());
        assertEquals("PONG", handler.getConnectionFromSlot(0).ping());
        // Getting a connection must clear the timeout without replacing pools, which is why master
        // keeps its identity.
        assertTrue(!handler.cacheTimout() && master == cache.getSlotPool(0));
        handler.renewSlotCache();
        // Renewal runs discovery again, which creates new pools, so the master pool must differ
        // from the old one.
        assertTrue(master != cache.getSlotPool(0) && cache.getSlotPool(0) != null);
    }

    @Test(expected = JedisNoReachableClusterNodeException.class)
    public void getConnectionFromSlotFallsBackToGetConnection() {
        // Construction succeeds because renewSlotCache swallows the failure, but the slot map
        // stays empty, so slot 0 has no pool.
        handler(7999).getConnectionFromSlot(0);
    }
}
