/*
 * Redis-backed Spring cache manager that hands the given RedisTemplate straight to
 * RedisCacheManager's constructor.
 */
package com.fensavik.cache;

import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于Redis的缓存管理器
 */
public class MiniRedisCacheFactory extends RedisCacheManager {

	public MiniRedisCacheFactory(RedisTemplate template) {
		super(template);
	}
}
