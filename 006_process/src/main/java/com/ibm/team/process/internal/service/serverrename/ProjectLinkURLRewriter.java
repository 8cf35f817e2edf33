/*
 * Converts two URL fields of a project link, the target services URL and the target consumer
 * registry URL, through the mapping service: jpiToUrl when the item is fetched and urlToJpi when
 * it is saved. Each field is handled on its own, skipped when null or empty, and written back only
 * when the mapped value differs from the current one.
 */
package com.ibm.team.process.internal.service.serverrename;

import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

public class ProjectLinkURLRewriter implements IRepositoryItemURLRewriter<ProjectLink> {

	public void rewriteItemOnFetch(IJPIMappingService mappingService,
			ProjectLink item) throws TeamRepositoryException {
		String targetServiceJpi = item.getTargetServicesUrl();
		if (targetServiceJpi != null && targetServiceJpi.length() > 0) {
			// The mapped value is compared with the stored one, so a field with no mapping is
			// never passed to the setter.
			String targetServiceUrl =  mappingService.jpiToUrl(targetServiceJpi);
			if (!targetServiceJpi.equals(targetServiceUrl)) {
				item.setTargetServicesUrl(targetServiceUrl);
			}
		}
		String targetConsumerRegistryJpi = item.getTargetConsumerRegistryUrl();
		if (targetConsumerRegistryJpi != null && targetConsumerRegistryJpi.length() > 0) {
			String targetConsumerRegistryUrl =  mappingService.jpiToUrl(targetConsumerRegistryJpi);
			if (!targetConsumerRegistryJpi.equals(targetConsumerRegistryUrl)) {
				item.setTargetConsumerRegistryUrl(targetConsumerRegistryUrl);
			}
		}
	}

	public void rewriteItemOnSave(IJPIMappingService mappingService,
			ProjectLink item) throws TeamRepositoryException {
		String targetServiceUrl = item.getTargetServicesUrl();
		if (targetServiceUrl != null && targetServiceUrl.length() > 0) {
			// Mirrors the fetch path: a URL the mapping service returns unchanged leaves the field
			// as it is.
			String targetServiceJpi =  mappingService.urlToJpi(targetServiceUrl);
			if (!targetServiceUrl.equals(targetServiceJpi)) {
				item.setTargetServicesUrl(targetServiceJpi);
			}
		}
		String targetConsumerRegistryUrl = item.getTargetConsumerRegistryUrl();
		if (targetConsumerRegistryUrl != null && targetConsumerRegistryUrl.length() > 0) {
			String targetConsumerRegistryJpi =  mappingService.urlToJpi(targetConsumerRegistryUrl);
			if (!targetConsumerRegistryUrl.equals(targetConsumerRegistryJpi)) {
				item.setTargetConsumerRegistryUrl(targetConsumerRegistryJpi);
			}
		}
	}

}
