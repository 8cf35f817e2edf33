/*
 * Holds an ordered list of string segments and converts it to and from one string joined by
 * SEPARATOR; every derived path is built through create from a fresh copy of the list, leaving the
 * receiver unchanged.
 */
package com.ibm.team.process.internal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path of segments in a process configuration (operation then nested actions, or nested
 * iterations), written with the segments joined by "~#_~#". Immutable.
 */
public class ConfigurationPath {

	public static final String SEPARATOR = "~#_~#"; //$NON-NLS-1$

	private final List<String> fSegments;

	public ConfigurationPath() {
		fSegments = new ArrayList<String>();
	}

	public ConfigurationPath(String path) {
		fSegments = new ArrayList<String>();
		if (path != null && path.length() > 0) {
			// Quoting makes the separator match literally; split drops trailing empty strings, so
			// "a~#_~#b~#_~#" yields [a, b].
			fSegments.addAll(Arrays.asList(path.split(java.util.regex.Pattern.quote(SEPARATOR))));
		}
	}

	/**
	 * Keeps the given list itself, so the caller must not change it afterwards.
	 */
	protected ConfigurationPath(List<String> segments) {
		fSegments = segments;
	}

	/**
	 * Subclasses can override this so append and the remove methods return their own type.
	 */
	protected ConfigurationPath create(List<String> segments) {
		return new ConfigurationPath(segments);
	}

	public ConfigurationPath append(String segment) {
		List<String> segments = new ArrayList<String>(fSegments);
		segments.add(segment);
		return create(segments);
	}

	public int segmentCount() {
		return fSegments.size();
	}

	public String segment(int index) {
		return fSegments.get(index);
	}

	public String lastSegment() {
		return fSegments.isEmpty() ? null : fSegments.get(fSegments.size() - 1);
	}

	public ConfigurationPath removeFirstSegments(int count) {
		// A count above the size yields an empty path.
		return create(new ArrayList<String>(fSegments.subList(Math.min(count, fSegments.size()), fSegments.size())));
	}

	public ConfigurationPath removeLastSegment() {
		return create(new ArrayList<String>(fSegments.subList(0, Math.max(0, fSegments.size() - 1))));
	}

	public boolean equals(Object o) {
		// Requires the exact class, so a subclass path never equals a base path with the same
		// segments.
		return o != null && o.getClass() == getClass() && ((ConfigurationPath) o).fSegments.equals(fSegments);
	}

	public int hashCode() {
		return fSegments.hashCode();
	}

	public String toString() {
		return String.join(SEPARATOR, fSegments);
	}
}
