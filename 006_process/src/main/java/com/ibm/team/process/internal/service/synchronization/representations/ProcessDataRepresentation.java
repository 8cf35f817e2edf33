package com.ibm.team.process.internal.service.synchronization.representations;

/**
 * One process data entry of a synchronized item: its key and the part that holds its content.
 */
public class ProcessDataRepresentation {
	public String key;
	/**
	 * A part name such as "process-data/<key>", not the content. Null removes the entry on save.
	 */
	public String content;
}
