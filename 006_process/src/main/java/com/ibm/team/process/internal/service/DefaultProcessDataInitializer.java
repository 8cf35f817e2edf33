package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IServerProcessContext;

/**
 * Initializer for a new process area's data beans and references.
 * 
 */
public class DefaultProcessDataInitializer extends AbstractProcessDataInitializer{

	/**
	 * Adds no behaviour of its own; all initialization comes from AbstractProcessDataInitializer
	 * for the given context.
	 */
	public DefaultProcessDataInitializer(IServerProcessContext context) {  
		super(context);					
	}	

}
