/*
 * A set backed by a LinkedHashMap from the item-id key of each element to the first element added
 * with that key, so iteration follows insertion order and a later handle for the same item is
 * ignored.
 */
package com.ibm.team.process.internal.common;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A set whose item handles are the same when they name the same item; keeps insertion order. */
public class ItemHandleAwareHashSet<E> extends AbstractSet<E> {

	private final Map<Object, E> fElements = new LinkedHashMap<Object, E>();

	public ItemHandleAwareHashSet() {
	}

	public ItemHandleAwareHashSet(Collection<? extends E> elements) {
		addAll(elements);
	}

	@Override
	public boolean add(E element) {
		Object key = ItemHandleAwareHashMap.key(element);
		// Keeps the first element; adding another handle for the same item returns false and
		// changes nothing.
		if (fElements.containsKey(key)) {
			return false;
		}
		fElements.put(key, element);
		return true;
	}

	@Override
	public boolean contains(Object element) {
		return fElements.containsKey(ItemHandleAwareHashMap.key(element));
	}

	@Override
	public boolean remove(Object element) {
		return fElements.remove(ItemHandleAwareHashMap.key(element)) != null;
	}

	@Override
	public Iterator<E> iterator() {
		return fElements.values().iterator();
	}

	@Override
	public int size() {
		return fElements.size();
	}
}
