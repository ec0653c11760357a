/*
 * Eager singleton that owns the one LocalMemoryService instance; every caller of
 * getLocalMemoryService receives this same object, so its cached data is shared across the client.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.service.local.impl.LocalMemoryServiceImpl;

/**
 * 本地资源入口：持有唯一的本地内存资源服务。
 */
public class LocalSourceCtrl {

	private static final LocalSourceCtrl instance = new LocalSourceCtrl();

	private final LocalMemoryService localMemoryService = new LocalMemoryServiceImpl();

	/**
	 * Private, so that the instance field stays the only instance.
	 */
	private LocalSourceCtrl() {
	}

	public static LocalSourceCtrl getInstance() {
		return instance;
	}

	public LocalMemoryService getLocalMemoryService() {
		return localMemoryService;
	}
}
