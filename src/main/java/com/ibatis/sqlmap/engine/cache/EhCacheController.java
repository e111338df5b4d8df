/*
 * Holds the program's cache manager in a static field; the instance setter lets Spring
 * configuration assign it for all callers.
 */
package com.ibatis.sqlmap.engine.cache;

import org.springframework.cache.CacheManager;

/**
 * 持有程序的缓存管理器，由Spring上下文在启动时设置
 */
public class EhCacheController {

	public static CacheManager miniCacheFactory;

	public void setMiniCacheFactory(CacheManager cacheManager) {
		miniCacheFactory = cacheManager;
	}
}
