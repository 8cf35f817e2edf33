package com.ibm.team.process.internal.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.process.internal.common.model.AbstractModel;

/** The process models read lately, by the id of the content they were read from (least recently used go first). */
public class ProcessModelCache {

	private final Map<String, AbstractModel> fModels;

	public ProcessModelCache(final int capacity) {
		// Access order (true): get moves an entry to the end, so eviction drops the least recently
		// used. Capacity 2: put a, put b, get a, put c evicts b.
		fModels = new LinkedHashMap<String, AbstractModel>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, AbstractModel> eldest) {
				return size() > capacity;
			}
		};
	}

	/**
	 * Synchronized even for get, because in access order a get reorders the map.
	 */
	public synchronized AbstractModel get(String key) {
		return fModels.get(key);
	}

	public synchronized void put(String key, AbstractModel model) {
		fModels.put(key, model);
	}
}
