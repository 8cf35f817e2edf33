/*
 * Rewrites server URLs embedded in stored process configuration documents after a server rename.
 * handleRenameEvent records the old-to-new URL map in a field, then does the work as the current
 * user if that user has the JazzAdmins role, or through runAsAdmin otherwise. The work queries
 * every process definition, process area and process provider cache item. For each item it reads
 * the relevant XML blobs from the process data, replaces each old URL with its new one, stores the
 * edited text as new content, and saves a working copy that holds it. A failure on one item is
 * logged and the loop goes on.
 */
package com.ibm.team.process.internal.service.serverrename;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessProviderCacheItemQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IRepositoryItemCrudService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.mapping.AbstractServerRenameHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessConfigurationServerRenameHandler extends AbstractServerRenameHandler {
	
	/**
	 * Maps each old URL to its new URL and is set by handleRenameEvent; needReplace and
	 * replaceLinks read it, so they must not run before that call.
	 */
	private Map<String, String> fUrlChanges = null;
	
	private static final Log logger= LogFactory.getLog(ProcessConfigurationServerRenameHandler.class);

	public void handleRenameEvent(Map<String, String> urlChanges)
			throws TeamRepositoryException {
		
		fUrlChanges =  urlChanges;
		
		// The role check decides only whether the work runs under the caller's identity or with
		// admin rights; the work itself is the same.
		if(userHasJazzAdminsRole())
		{
			renameProcessConfigurationForAllItems();
		}
		else
		{	
			TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
						renameProcessConfigurationForAllItems();
					return null;
				}
			});
		}
	}
	
	private boolean userHasJazzAdminsRole() {
		ITeamServiceContext context = TeamServiceContext.getCurrent();
		return context.isUserInRole("JazzAdmins");
	}

	/**
	 * Three passes with no filter, one per item kind; renameProcessConfiguration picks the process
	 * data keys by the runtime type of each fetched item.
	 */
	private void renameProcessConfigurationForAllItems() throws TeamRepositoryException {
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefQuery = 
			BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		renameProcessConfiguration(processDefQuery, null);
		BaseProcessAreaQueryModel.ProcessAreaQueryModel processAreaQuery = 
			BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		renameProcessConfiguration(processAreaQuery, null);
		BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel cacheItemQuery = 
			BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel.ROOT;
		renameProcessConfiguration(cacheItemQuery, null);
	}
	
	private void renameProcessConfiguration(IItemQueryModel model, IPredicate filterPredicate) throws TeamRepositoryException {
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		if (filterPredicate != null) {
			query.filter(filterPredicate);
		}
		IServerQueryService queryService = getServerQueryService();
		IItemQueryResult result = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		
		// update items if needed
		IItemHandle[] handles = result.toHandleArray();
		if (handles.length > 0) {
			IRepositoryItemCrudService itemService = getRepositoryItemCrudService();	
			for (IItemHandle itemHandle : handles) {
				IProcessContainer processContainer = 
					(IProcessContainer) itemService.fetchItem(itemHandle, IRepositoryItemCrudService.COMPLETE);
				try {
					// Project areas and cache items carry two compiled configurations, team areas
					// only a settings document, and process definitions both compiled ones plus a
					// state document. Each call passes its possibly new working copy into the
					// next, so edits made for the first key are kept when the second is applied.
					if ((processContainer instanceof IProjectArea) || (processContainer instanceof IProcessProviderCacheItem)) {
						processContainer = updateProcessConfiguration(processContainer, "com.ibm.team.internal.process.40.compiled.xml");
						processContainer = updateProcessConfiguration(processContainer, "com.ibm.team.internal.process.compiled.xml");
					} else if (processContainer instanceof ITeamArea) {
						processContainer = updateProcessConfiguration(processContainer, "com.ibm.team.internal.process.settings.xml");
					} else if (processContainer instanceof IProcessDefinition) {
						// Update the compiled process configurations and the state configuration
						processContainer = updateProcessConfiguration(processContainer,"com.ibm.team.internal.process.40.compiled.xml");
						processContainer = updateProcessConfiguration(processContainer,"com.ibm.team.internal.process.compiled.xml");
						processContainer = updateProcessConfiguration(processContainer,"com.ibm.team.internal.process.state.xml");
					}
					// if process configuration has been changed, then save the object.
					if (processContainer.isWorkingCopy()) {
						save(processContainer);
					}
				} catch (TeamRepositoryException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Returns the container unchanged when the key is absent or no old URL occurs in the text;
	 * otherwise it stores the rewritten text as new content and returns a working copy whose
	 * process data maps the key to it.
	 */
	private IProcessContainer updateProcessConfiguration(IProcessContainer processContainer, String key) throws TeamRepositoryException {
		try {
			IContent processConfigurationContent = (IContent)processContainer.getProcessData().get(key);
			if (processConfigurationContent == null) {
				return processContainer;
			}
			
			// retrieve old process configuration and replace references
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			IContentService contentService = getContentService();
			contentService.retrieveContent(processConfigurationContent, stream);
			// The blob is decoded with its recorded character encoding, and the same encoding
			// encodes the result, so untouched characters keep their bytes.
			String processConfiguration = new String(stream.toByteArray(), processConfigurationContent.getCharacterEncoding());
			if (needReplace(processConfiguration)) {
				processConfiguration = replaceLinks(processConfiguration);
				
				// store new process configuration information
				byte[] bytes = processConfiguration.getBytes(processConfigurationContent.getCharacterEncoding());
				ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
				// Computing the hash reads the whole stream, so reset rewinds it to position zero
				// (no mark was set) before storeContent3 reads the same bytes.
				HashCode hashCode = HashCode.createHashCode(inStream);
				inStream.reset();
				// The new content keeps the old content type, encoding and line delimiter; only
				// the bytes, length and hash change.
				IContent newSpecContent = contentService.storeContent3(processConfigurationContent.getContentType(),
														processConfigurationContent.getCharacterEncoding(),
														processConfigurationContent.getLineDelimiter(),
														inStream, bytes.length, null, hashCode);
				IProcessContainer processContainerWorkingCopy = (IProcessContainer) processContainer.getWorkingCopy();
				processContainerWorkingCopy.getProcessData().put(key, newSpecContent);
				return processContainerWorkingCopy;
			}
			
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		return processContainer;
	}
	
	/**
	 * Each changed item is saved in its own runInTransaction call, so a failing save affects only
	 * that item.
	 */
	private void save(final IProcessItem changeItem) throws TeamRepositoryException {
		// save the changed item
			runInTransaction(false, new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					IRepositoryItemCrudService itemService = getRepositoryItemCrudService();	
					IProcessItem updatedItem = (IProcessItem)itemService.saveItem(changeItem);
					return updatedItem;
				}
			});		
	}
	
	/**
	 * A plain substring test over the old URLs avoids building a regex when nothing matches.
	 */
	private boolean needReplace(String content) {
		for (String oldURI : fUrlChanges.keySet()) {
			if (content.contains(oldURI)) {
				return true;
			}
		}
		return false;
	}

	private String replaceLinks(String content) {
		// Builds one alternation of all old URLs, each quoted with Pattern.quote so dots and other
		// regex characters match literally; for keys a and b the pattern becomes (\Qa\E|\Qb\E).
		StringBuffer buffer = new StringBuffer().append('(');
		for (String sourceUrl : fUrlChanges.keySet()) {
			buffer.append(Pattern.quote(sourceUrl)).append('|');
		}
		// Overwrites the trailing bar with the closing parenthesis; this needs at least one map
		// entry, which needReplace has already required.
		buffer.setCharAt(buffer.length() - 1, ')');
		Pattern pattern = Pattern.compile(buffer.toString());
		Matcher matcher = pattern.matcher(content);
		buffer = new StringBuffer();
		while (matcher.find()) {
			// group(1) is the old URL that matched and is looked up for its replacement; when one
			// old URL is a prefix of another, the one earlier in map iteration order wins at a
			// given position.
			matcher.appendReplacement(buffer, fUrlChanges.get(matcher.group(1)));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
	
	
	/**
	 * Contributes no changes to the teamserver.properties configuration file.
	 */
	@SuppressWarnings("unchecked")
	public Map<Class,Map<String, String>> getTeamServerPropertiesConfigurationFileChanges(final Map<String, String> urlChanges) throws TeamRepositoryException
	{
		return null;	
	}

	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	private IRepositoryItemCrudService getRepositoryItemCrudService() {
		return (IRepositoryItemCrudService)getService(IRepositoryItemCrudService.class);
	}
	
	private IContentService getContentService() {
		return (IContentService)getService(IContentService.class);
	}

}
