package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.repository.common.UUID;

/**
 * Resource that determines if the given uri represents a resource that contains
 * all information about an {@link IProcessItem}.
 * 
 */
public class ProcessItemResource extends AbstractSynchronizationResource {

	/**
	 * Matches URIs whose last segment parses as a UUID and whose second-to-last segment is a known
	 * item type, as in "timeline/<uuid>".
	 */
	public static boolean isResource(String uri, String[] segments) {
		if (segments.length >= 2) {
			String processItemUUID = segments[segments.length-1];
			String itemTypeName = segments[segments.length-2];
			try {
				// The value is parsed only to test it; if parsing fails, the URI is not an item
				// URI.
				UUID.valueOf(processItemUUID);
			} catch (IllegalArgumentException e) {
				return false;
			} 
			for (int i = 0; i < SynchronizationConstants.ITEM_SEGMENTS.length; i++) {
				if (itemTypeName.equals(SynchronizationConstants.ITEM_SEGMENTS[i])) {
					return true;
				}
			}
			return false;
		} 
		return false;
	}
	
}
