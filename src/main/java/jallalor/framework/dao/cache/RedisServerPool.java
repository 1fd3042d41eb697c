/*
 * Keeps one JallalorRedis client per IRedisServer in a concurrent map and lends Jedis connections
 * from them. Clients enter the map either eagerly through init, which reads every server of the
 * RedisServer enum by reflection, or lazily through getRedisIns on first use. getJedis, release
 * and releaseBrokenJedis form the borrow-and-return cycle RedisExecutor uses. Returns look the
 * client up in the map, so a connection whose server is no longer mapped, e.g. after destory, is
 * not handed back. destory quits each client and empties the map.
 */
package jallalor.framework.dao.cache;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

import jallalor.conn.redis.IRedisServer;
import jallalor.redis.JallalorRedis;

/**
 * Singleton holding one JallalorRedis per server, keyed by the server object.
 */
public enum RedisServerPool {
        INSTANCE;

        private Logger log = Logger.getLogger(RedisServerPool.class);
        /**
         * Keyed by the server objects themselves, so lookups rest on their equals and hashCode;
         * getRedisIns writes through putIfAbsent without taking the enum's lock.
         */
        private volatile ConcurrentHashMap<IRedisServer,JallalorRedis> jedisPoolContainer = new ConcurrentHashMap<IRedisServer, JallalorRedis>() ;


        /**
         * Synchronized with init, so clearing cannot interleave with an eager build.
         */
        public synchronized void destory() {
                for (Map.Entry<IRedisServer, JallalorRedis> e : jedisPoolContainer.entrySet()) {

                    JallalorRedis redis = e.getValue();
                    if (redis != null)
                        redis.quit();

                }
                jedisPoolContainer.clear();
        }
        
        /**
         * Builds a JallalorRedis for every value of the RedisServer enum found by reflection,
         * skipping servers that are already present.
         */
        public synchronized void init(){
        	IRedisServer[] servers = null;
        	try {
				@SuppressWarnings("rawtypes")
				Class cls = Class.forName("jallalor.conn.redis.RedisServer");
				Method method = cls.getMethod("values");
				// values is static, so it is invoked with a null target; any reflection failure is
				// reported as the class not being found.
				servers = (IRedisServer[])method.invoke(null, null);
			} catch (Exception e) {
				throw new RuntimeException("cannot find class : jallalor.conn.redis.RedisServer");
			}
        	
        	for(IRedisServer redisServer: servers){
        		
                // Null entries are skipped and mapped servers keep their client, so a second init
                // builds nothing new.
                if (redisServer != null && (jedisPoolContainer.get(redisServer) == null)) {

                    // The address is host and port joined by a colon, e.g. host "localhost" and
                    // port 6379 give "localhost:6379", the same form getRedisIns builds.
                    JallalorRedis redisIns = new JallalorRedis(redisServer.getHost() + ":" + redisServer.getPort(), redisServer.getConfig(), redisServer.getTimeout());
                    jedisPoolContainer.put(redisServer, redisIns);

                }
        		
        	}
        }

        /**
         * Creates an instance lazily when none exists. Two racing threads may each build one;
         * putIfAbsent keeps only the first in the map, the other is quit, and both callers get the
         * one in the map.
         */
        public JallalorRedis getRedisIns(IRedisServer redisServer) {
                JallalorRedis redisIns = jedisPoolContainer.get(redisServer);
                if (redisIns == null) {

                        redisIns = new JallalorRedis(redisServer.getHost() + ":" + redisServer.getPort(), redisServer.getConfig(), redisServer.getTimeout());
                        JallalorRedis first = jedisPoolContainer.putIfAbsent(redisServer, redisIns);
                        if (first != null) {
                                redisIns.quit();
                                redisIns = first;
                        }
                }
                return redisIns;
        }

        public Jedis getJedis(IRedisServer server) {
                try {
                        Jedis jedis = null;
                        JallalorRedis redisIns = getRedisIns(server);
                        if (redisIns != null) {
                                jedis = redisIns.getClient();
                        }
                        return jedis;
                } catch (Exception e) {
                        // Any exception while creating a client or taking a connection is logged
                        // with host, port and timeout, and the caller gets null.
                        log.warn("Redis Connect Failed for " + server.getHost() + ":" + server.getPort() + ",timeout=" + server.getTimeout(), e);
                }
                return null;
        }

        public void release(IRedisServer server, Jedis jedis) {
                JallalorRedis redisIns = jedisPoolContainer.get(server);
                if (redisIns != null && jedis != null) {
                        redisIns.onFinally(jedis);
                }
        }

        public void releaseBrokenJedis(IRedisServer server, Jedis jedis) {
                JallalorRedis redisIns = jedisPoolContainer.get(server);
                if (redisIns != null && jedis != null) {
                        redisIns.onBrokenFinally(jedis);
                }
                // Logged even when nothing was handed back because the client or the connection
                // was null.
                log.warn("Broken Jedis released : " + jedis);
        }
}
