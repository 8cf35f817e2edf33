/*
 * A configuration path whose segment operations come back typed as PermissionPath. create wraps a
 * segment list in this subclass, and the three overrides below cast the superclass results back to
 * PermissionPath.
 */
package com.ibm.team.process.internal.common.util;

import java.util.List;

/** A permission path: the operation id, then the nested action ids. */
public class PermissionPath extends ConfigurationPath {

	public PermissionPath() {
		super();
	}

	public PermissionPath(String path) {
		super(path);
	}

	private PermissionPath(List<String> segments) {
		super(segments);
	}

	/**
	 * Each new segment list becomes a PermissionPath, which is the type the casts below expect.
	 */
	@Override
	protected ConfigurationPath create(List<String> segments) {
		return new PermissionPath(segments);
	}

	@Override
	public PermissionPath append(String segment) {
		return (PermissionPath) super.append(segment);
	}

	@Override
	public PermissionPath removeFirstSegments(int count) {
		return (PermissionPath) super.removeFirstSegments(count);
	}

	@Override
	public PermissionPath removeLastSegment() {
		return (PermissionPath) super.removeLastSegment();
	}
}
