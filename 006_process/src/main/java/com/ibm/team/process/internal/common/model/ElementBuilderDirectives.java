package com.ibm.team.process.internal.common.model;

/** Directives a model generator accepts. */
public interface ElementBuilderDirectives {

	/** Record where each element starts and ends in the source text. */
	String COMPUTE_ELEMENT_OFFSETS = "computeElementOffsets"; //$NON-NLS-1$

	/** Keep the xmlns declarations among an element's attributes. */
	String INCLUDE_XMLNS_ATTRIBUTE = "includeXmlnsAttribute"; //$NON-NLS-1$
}
