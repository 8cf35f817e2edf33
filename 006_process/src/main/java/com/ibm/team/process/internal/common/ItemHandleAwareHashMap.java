/*
 * A HashMap that wraps each item handle key in a Key whose equality and hash come from the item
 * id, so two handle objects for the same item share one entry. put, get, containsKey and remove
 * wrap the key before calling HashMap, and keySet and entrySet unwrap it again. Keys that are not
 * item handles are stored unchanged.
 */
package com.ibm.team.process.internal.common;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItemHandle;

/** A hash map whose item handle keys are the same when they name the same item. */
public class ItemHandleAwareHashMap<K, V> extends HashMap<Object, V> {

	private static final long serialVersionUID = 1L;

	public ItemHandleAwareHashMap() {
	}

	public ItemHandleAwareHashMap(Map<? extends K, ? extends V> map) {
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * ItemHandleAwareHashSet uses this too, to turn a handle into its item-id key.
	 */
	static Object key(Object o) {
		return o instanceof IItemHandle ? new Key((IItemHandle) o) : o;
	}

	static Object unkey(Object o) {
		return o instanceof Key ? ((Key) o).fHandle : o;
	}

	@Override
	public V put(Object key, V value) {
		return super.put(key(key), value);
	}

	@Override
	public V get(Object key) {
		return super.get(key(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(key(key));
	}

	/** The keys as given (handles, not their wrappers). */
	@Override
	@SuppressWarnings("unchecked")
	public java.util.Set<Object> keySet() {
		// Builds a new set of unwrapped keys on each call.
		java.util.Set<Object> keys = new java.util.LinkedHashSet<Object>();
		for (Object key : super.keySet()) {
			keys.add(unkey(key));
		}
		return keys;
	}

	/** The entries with their keys as given (handles, not their wrappers). */
	@Override
	public java.util.Set<Map.Entry<Object, V>> entrySet() {
		java.util.Set<Map.Entry<Object, V>> entries = new java.util.LinkedHashSet<Map.Entry<Object, V>>();
		for (Map.Entry<Object, V> entry : super.entrySet()) {
			entries.add(new java.util.AbstractMap.SimpleEntry<Object, V>(unkey(entry.getKey()), entry.getValue()));
		}
		return entries;
	}

	@Override
	public void putAll(Map<? extends Object, ? extends V> map) {
		for (Map.Entry<? extends Object, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		ItemHandleAwareHashMap<K, V> copy = (ItemHandleAwareHashMap<K, V>) super.clone();
		// Empties the copy and refills it through put, so each entry goes through key again.
		copy.clear();
		copy.putAll(this);
		return copy;
	}

	/** Wraps a handle so that equality is by item id. */
	static final class Key {

		final IItemHandle fHandle;

		Key(IItemHandle handle) {
			fHandle = handle;
		}

		public boolean equals(Object o) {
			// Equal only to another Key whose handle names the same item.
			return o instanceof Key && ((Key) o).fHandle.sameItemId(fHandle);
		}

		public int hashCode() {
			// A handle with a null item id hashes to 0.
			return fHandle.getItemId() == null ? 0 : fHandle.getItemId().hashCode();
		}
	}
}
