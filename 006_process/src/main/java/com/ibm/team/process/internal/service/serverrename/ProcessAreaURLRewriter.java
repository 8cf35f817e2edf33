/*
 * Rewrites the process summary text of a process area in both directions. On fetch, stored
 * references are turned into URLs through URLRewriterUtil.jpiToUrl, and on save, URLs are turned
 * back with urlToJpi. Both methods skip null or empty summaries and call the setter only when the
 * mapped text differs.
 */
package com.ibm.team.process.internal.service.serverrename;

import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.URLRewriterUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

public class ProcessAreaURLRewriter implements IRepositoryItemURLRewriter<ProcessArea> {

	public void rewriteItemOnFetch(IJPIMappingService mappingService,
			ProcessArea item) throws TeamRepositoryException {
		String processDescriptionSummary = item.getProcessSummary();
		if (processDescriptionSummary != null && processDescriptionSummary.length() > 0) {
			String mappedContent =  URLRewriterUtil.jpiToUrl(mappingService, processDescriptionSummary);
			// Setting the summary only on a real change leaves the item untouched when no mapping
			// applies.
			if (!mappedContent.equals(processDescriptionSummary)) {
				item.setProcessSummary(mappedContent);
			}
		}
	}

	public void rewriteItemOnSave(IJPIMappingService mappingService,
			ProcessArea item) throws TeamRepositoryException {
		String processDescriptionSummary = item.getProcessSummary();
		if (processDescriptionSummary != null && processDescriptionSummary.length() > 0) {
			String mappedContent =  URLRewriterUtil.urlToJpi(mappingService, processDescriptionSummary);
			if (!mappedContent.equals(processDescriptionSummary)) {
				item.setProcessSummary(mappedContent);
			}
		}
	}

}
