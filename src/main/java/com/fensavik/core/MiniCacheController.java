/*
 * Static front end over the Spring caches supplied by EhCacheController.miniCacheFactory. Each
 * operation looks up the named cache on every call. It does nothing, or returns null, when the
 * factory or cache is absent. Reads from a non-Redis factory return a copy, so callers do not
 * change the top-level stored object in place.
 */
package com.fensavik.core;

import com.ibatis.sqlmap.engine.cache.EhCacheController;
import com.fensavik.cache.MiniRedisCacheFactory;
import com.fensavik.core.ext.UtilTools;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.cache.Cache;

public class MiniCacheController {
	
	private static  Cache getCache(String cacheName){
		if(EhCacheController.miniCacheFactory==null){
			return null;
		}		
		return  EhCacheController.miniCacheFactory.getCache(cacheName);		

	}
	

	/**
	 * Empties the whole named cache rather than a single key.
	 */
	public static void flush (String cacheName){
        if(EhCacheController.miniCacheFactory==null) {
            return;
        }
       Cache cache= EhCacheController.miniCacheFactory.getCache(cacheName);
        if(cache!=null){
            cache.clear();
        }
	}
	
	
	/**
	 * 从缓存获取数据，非redis缓存时返回数据的副本
	 * @param cacheName
	 * @param cachekey
	 * @return
	 */
	public static Object get(String cacheName, Object cachekey) {
		if(EhCacheController.miniCacheFactory==null){
			return null;
		}
		
		if(cachekey==null){
			return null;
		}
		
		Cache cache=getCache(cacheName);
		if( cache==null){
			return null;
		}
		Cache.ValueWrapper valueWrapper = null;
		valueWrapper=cache.get(cachekey);
		if(valueWrapper==null){
			return null;
		}
		Object obj=valueWrapper.get();

        // A Redis read already yields a newly deserialized object, so no copy is made and a null
        // value is returned as read.
        if(EhCacheController.miniCacheFactory instanceof MiniRedisCacheFactory){ // 如果是redis，则不需要操作
            return obj;
        }

		if (obj == null) {
			return null;
		}
		// Lists and maps get a shallow copy: the container is new, but its elements are shared
		// with the cached value.
		if (obj instanceof List) {
			List list = new LinkedList();
			list.addAll((Collection) obj);
			return list;
		}
		
		if (obj instanceof Map) {
			Map map = new LinkedHashMap();
			map.putAll((Map) obj);
			return map;
		}
		
		// Any other type is copied by a JSON round trip to its own class; if serialization fails,
		// the cached instance itself is returned.
		try {
			String json = UtilTools.obj2Json(obj);
	        return UtilTools.json2Obj(json, obj.getClass());
		} catch (IOException e) {
			
			return obj;
		}
	
	}
	
	
	/**
	 * 放置数据至缓存
	 * @param cacheName
	 * @param cachekey
	 * @param object
	 */
	public static void put(String cacheName, Object cachekey, Object object) {		
		if(object==null){
			return;
		}
		if(EhCacheController.miniCacheFactory==null){
			return;
		}
		Cache cache=getCache(cacheName);
		if( cache!=null){
			cache.put(cachekey, object);
		}

	}
	
	
	/**
	 * 移除缓存数据
	 * @param cacheName
	 * @param cachekey
	 * @return
	 */
	public static Object remove(String cacheName, Object cachekey) {
		if(EhCacheController.miniCacheFactory==null){
			return null;
		}
		Cache cache=getCache(cacheName);
		if( cache==null){
			return null;
		}
		// Eviction is not reported back to the caller; the method returns null on every path.
		cache.evict(cachekey);
		return null;
	}

}
