/*
 * Caches a cluster's topology: a pool per node, the replica pools of each master, and which node
 * owns each hash slot. It is seeded with pools keyed by host:port, and discovery then rebuilds all
 * three maps from a CLUSTER NODES reply, keyed by node id, and stamps initTime.
 */
package redis.clients.jedis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class JedisClusterInfoCache {

    private final Function<HostAndPort, JedisPool> poolFactory;
    /**
     * Keys are host:port for seeds and node ids after discovery.
     */
    private final Map<String, JedisPool> nodes = new HashMap<>();
    /**
     * Master node id mapped to that master's replicas, keyed by host:port.
     */
    private final Map<String, Map<String, JedisPool>> slaves = new HashMap<>();
    private final Map<Integer, String> slots = new HashMap<>();
    private long initTime;

    public JedisClusterInfoCache(Iterable<HostAndPort> seeds,
        Function<HostAndPort, JedisPool> poolFactory) {
        this.poolFactory = poolFactory;
        seeds.forEach(seed -> nodes.put(seed.host + ":" + seed.port, poolFactory.apply(seed)));
    }

    /**
     * Splitting a line on space or @ gives id, address, cluster port, flags, master id, four
     * status fields, and then slot ranges starting at index 9. Every call builds new pools through
     * the factory, so pool identity changes on each rediscovery.
     */
    public void discoverClusterNodesAndSlots(Jedis jedis) {
        String localNodes = jedis.clusterNodes();
        nodes.clear();
        slaves.clear();
        slots.clear();
        for (String nodeInfo : localNodes.split("\n")) {
            // A plain substring test, so flags such as fail? also cause a node to be skipped.
            if (nodeInfo.contains("disconnected") || nodeInfo.contains("fail")) {
                continue;
            }
            String[] fields = nodeInfo.split("[ @]");
            // The last colon is used so a host that contains colons keeps its full text.
            int colon = fields[1].lastIndexOf(':');
            JedisPool pool = poolFactory.apply(new HostAndPort(fields[1].substring(0, colon),
                Integer.parseInt(fields[1].substring(colon + 1))));
            nodes.put(fields[0], pool);
            if (fields[3].contains("slave")) {
                slaves.computeIfAbsent(fields[4], id -> new HashMap<>()).put(fields[1], pool);
            }
            for (int i = 9; i < fields.length; i++) {
                // A range such as 0-5460 assigns 5461 slots, while a single value such as 100
                // gives range length 1 and assigns only slot 100.
                String[] range = fields[i].split("-");
                int last = Integer.parseInt(range[range.length - 1]);
                for (int slot = Integer.parseInt(range[0]); slot <= last; slot++) {
                    slots.put(slot, fields[0]);
                }
            }
        }
        initTime = System.currentTimeMillis();
    }

    public List<JedisPool> getShuffledNodesPool() {
        // Shuffling a copy means callers spread their load over the nodes and may clear nodes
        // while still iterating.
        List<JedisPool> pools = new ArrayList<>(nodes.values());
        Collections.shuffle(pools);
        return pools;
    }

    public JedisPool getSlotPool(int slot) {
        // An unassigned slot looks up a null id and yields null.
        return nodes.get(slots.get(slot));
    }

    public Map<String, JedisPool> getSlaveNodes(int slot) {
        return slaves.getOrDefault(slots.get(slot), Collections.emptyMap());
    }

    public long getInitTime() {
        return initTime;
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public long getCacheTimeout() {
        // Fixed at 60000 milliseconds.
        return 60000;
    }

    public int getNodesNum() {
        return nodes.size();
    }
}
