/*
 * Bundles a provider's cached process data: the specification content, current and deleted
 * attachments, iteration types, versions and a last modified string. Deleted attachments use the
 * same type as current ones.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProviderCacheRepresentation extends AbstractRepresentation {
	public String componentVersions;
	public ProcessAttachmentRepresentation[] deletedProcessAttachments;
	public IterationTypeRepresentation[] iterationTypes;
	public String lastModified;
	public ProcessAttachmentRepresentation[] processAttachments;
	public ContentRepresentation processSpecification;
	public String processVersion;
	public String providerName;
}
