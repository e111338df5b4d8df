/*
 * Runs MiniCacheController's put, get, remove and flush against the memory cache manager and
 * against the cache defined in redisCache.xml. The memory test also checks that get hands back
 * copies: changing a fetched list or bean leaves the cached value as it was.
 */
package com.fensavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.fensavik.core.ext.UtilTools;
import com.fensavik.example.Person;
import com.ibatis.sqlmap.engine.cache.EhCacheController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MiniCacheControllerTest {

	/**
	 * Uses region "test": after removing k1 it must read null, and after the flush k2 must read
	 * null too.
	 */
	private void roundTrip() {
		MiniCacheController.put("test", "k1", "v1");
		MiniCacheController.put("test", "k2", "v2");
		assertEquals("v1", MiniCacheController.get("test", "k1"));
		MiniCacheController.remove("test", "k1");
		assertNull(MiniCacheController.get("test", "k1"));
		MiniCacheController.flush("test");
		assertNull(MiniCacheController.get("test", "k2"));
	}

	@Test
	public void memoryCacheRoundTripsAndHandsBackCopies() throws Exception {
		// Fetching the bean loads the Spring context before the controller is used.
		UtilTools.getBean("cacheManager");
		roundTrip();
		List list = new ArrayList();
		list.add("a");
		MiniCacheController.put("test", "list", list);
		List copy = (List) MiniCacheController.get("test", "list");
		assertEquals(list, copy);
		copy.add("b");
		// The size is still 1 because "b" was added only to the copy that get returned.
		assertEquals(1, ((List) MiniCacheController.get("test", "list")).size());
		Person person = new Person();
		person.setName("Tom");
		MiniCacheController.put("test", "bean", person);
		Person got = (Person) MiniCacheController.get("test", "bean");
		// assertNotSame proves that a different Person object came back, with the same name.
		assertNotSame(person, got);
		assertEquals("Tom", got.getName());
	}

	@Test
	public void redisCacheRoundTrips() {
		CacheManager memory = (CacheManager) UtilTools.getBean("cacheManager");
		// Opening this context changes the cache the controller uses; the finally block puts the
		// memory manager back into EhCacheController.miniCacheFactory and closes the context, so
		// later tests see the memory cache.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("redisCache.xml");
		try {
			roundTrip();
		} finally {
			EhCacheController.miniCacheFactory = memory;
			context.close();
		}
	}
}
