/*
 * Builds, for each process definition, a translation object that pairs the definition with a
 * localized name and summary for each message template attachment. fetchWithTranslations resolves
 * the handles and calls getTranslation once per handle; when no handles are given, it queries
 * every definition. getTranslation loads the default template once, then pages through the
 * definition's attachments whose path matches template%.messages and passes each one to
 * addTranslationEntry. That method lays the attachment's properties over the defaults and runs the
 * name and summary through internalizeStrings. It adds an entry only when getPropertiesLocale
 * derives a non-empty locale from the attachment path.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProcessDefinitionTranslationService extends AbstractService implements IProcessDefinitionTranslationService {

    private static final String TEMPLATE_PREFIX = "template_"; //$NON-NLS-1$
    private static final String TEMPLATE_SUFFIX = ".messages"; //$NON-NLS-1$
    /**
     * Dropping the prefix's trailing underscore and appending the suffix gives template.messages,
     * the path of the properties that every locale template is merged over.
     */
    private static final String DETAULT_TEMPLATE = TEMPLATE_PREFIX.substring(0, TEMPLATE_PREFIX.length() -1) +
			TEMPLATE_SUFFIX;//$NON-NLS-1$

	
    /**
     * Results follow the order of the handles, and an empty array gives an empty result. A
     * TeamRepositoryException from any single handle aborts the whole call.
     */
    public ProcessDefinitionTranslation[] fetchWithTranslations(IProcessDefinitionHandle[] definitionHandles) throws TeamRepositoryException {
        
        // if no definitionHandles were specified, query for all of them
        if(definitionHandles == null)
            definitionHandles = getAllProcessDefinitions();
        
        List translations = new ArrayList();
        for(int i = 0; i < definitionHandles.length; i++) {
            ProcessDefinitionTranslation translation = getTranslation(definitionHandles[i]);
            translations.add(translation);
        }
        
        return (ProcessDefinitionTranslation[])translations.toArray(new ProcessDefinitionTranslation[] {});
    }

    /**
     * Fetches the complete definition so that its name and description are available, then adds
     * one entry per matching template attachment. A definition with no templates comes back with
     * no entries.
     */
    protected ProcessDefinitionTranslation getTranslation(IProcessDefinitionHandle handle) throws TeamRepositoryException {
        
        // get the process definition
        ProcessDefinition definition = (ProcessDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);

        ProcessDefinitionTranslation translation = ProcessPackage.eINSTANCE.getProcessFactory().createProcessDefinitionTranslation();
        translation.setProcessDefinition(definition);
        
        // get the name and summary as perceived by the process engine
        String untranslatedName = definition.getName();
        String untranslatedSummary = definition.getDescription().getSummary();
        
        //defend against inadvertent nulls
        if(untranslatedName == null)
            untranslatedName = ""; //$NON-NLS-1$
        // Null name or summary becomes empty text, so internalizeStrings never receives null for
        // either.
        if(untranslatedSummary == null)
            untranslatedSummary = ""; //$NON-NLS-1$
        
        // get default template properties
        Properties defaultProperties = getDefaultProperties(definition);
        
        // query for templates
        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel model = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

        // match the path against a SQL like pattern
        query.filter(model.internalOwningItem().itemId()._eq(query.newUUIDArg())._and(model.path()._like(query.newStringArg(), '\\')));

        // fetch
        
        int pageSize = 100;
        // The % wildcard matches template_de.messages and also the default template.messages, so
        // the default gets its own entry under the locale defaultLocale. The owning item id binds
        // to the first argument and the pattern to the second.
        IItemQueryPage page = queryService.queryItems(query, new Object[] { definition.getItemId(), "template%.messages" }, pageSize); //$NON-NLS-1$
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);

        // The first page is handled here and later pages in the loop below. The handles of each
        // page are fetched in full through an item iterator before their contents are read.
        if(page.getResultSize() > 0) {
            List handles = page.getItemHandles();
            IContentService contentService = (IContentService) getService(IContentService.class);
            IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
            while(itemIterator.hasNext()) {
                IProcessAttachment attachment = (IProcessAttachment) itemIterator.next();
                addTranslationEntry(translation, untranslatedName, untranslatedSummary, attachment, defaultProperties, contentService);
            }
            
            while(page.hasNext()) {
                // Each later page continues from the previous page's token and next start
                // position, with the same page size of 100.
                page = (IItemQueryPage)((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), pageSize);
                handles = page.getItemHandles();
                itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
                while(itemIterator.hasNext()) {
                    IProcessAttachment attachment = (IProcessAttachment) itemIterator.next();
                    addTranslationEntry(translation, untranslatedName, untranslatedSummary, attachment, defaultProperties, contentService);
                }
            }
        }
        return translation;
    }

    /**
     * Looks up the attachment whose path is exactly template.messages. Its content is read only
     * when exactly one result comes back; otherwise null content is passed to loadProperties.
     */
    private Properties getDefaultProperties(IProcessDefinition definition) throws TeamRepositoryException {
        
        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel model = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.filter(model.internalOwningItem().itemId()._eq(query.newUUIDArg())._and(model.path()._eq(query.newStringArg())));
        IItemQueryPage page = queryService.queryItems(query, new Object[] { definition.getItemId(), DETAULT_TEMPLATE }, 1);

        IContent attachmentContent = null;
        if(page.getResultSize() == 1) {
            IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
            IProcessAttachment attachment = (IProcessAttachment)service.fetchItem((IItemHandle)page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
            attachmentContent = attachment.getContent();
        }
        
        return AbstractProcessDataInitializer.loadProperties(attachmentContent, (IContentService)getService(IContentService.class));
    }

    /**
     * Defaults are copied first and the locale's properties second, so a key present in both takes
     * the locale's value. For example, a default title=Process is overridden by title=Prozess from
     * template_de.messages.
     */
    private void addTranslationEntry(ProcessDefinitionTranslation translation, String untranslatedName, String untranslatedSummary, IProcessAttachment attachment, Properties defaultProperties, IContentService contentService) throws TeamRepositoryException {
        
        // load the attachment
        Properties properties = new Properties();
        properties.putAll(defaultProperties);
        Properties localeProperties = AbstractProcessDataInitializer.loadProperties(attachment.getContent(), contentService);
        properties.putAll(localeProperties);
        
        String name = AbstractProcessDataInitializer.internalizeStrings(untranslatedName, properties);
        String summary = AbstractProcessDataInitializer.internalizeStrings(untranslatedSummary, properties);
        
        // The attachment's content has already been read by this point. A path that gives a null
        // or empty locale, such as template_.messages or templateX.messages, adds nothing.
        String locale = getPropertiesLocale(attachment);
        if(locale != null && locale.length() > 0) {
            TranslationEntry entry = ProcessPackage.eINSTANCE.getProcessFactory().createTranslationEntry();
            entry.setLocale(locale);
            entry.setName(name);
            entry.setSummary(summary);
            translation.getInternalTranslationEntries().add(entry);
        }
    }

    /**
     * Get the handles for all the process definitions in the repository via a query.
     * 
     * @return handles holding all process definitions in the repository to be used for a 
     * translations fetch.
     * 
     * @throws TeamRepositoryException
     */
    public IProcessDefinitionHandle[] getAllProcessDefinitions() throws TeamRepositoryException {

        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel pdqm = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(pdqm);

        List handles = new ArrayList();
        int pageSize = 100;
        // The query has no filter and no parameters, so every process definition is returned, 100
        // handles per page, accumulated across all pages.
        IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, pageSize);
        if(page.getResultSize() > 0) {
            handles.addAll(page.getItemHandles());
            while(page.hasNext()) {
                page = (IItemQueryPage)((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), pageSize);
                handles.addAll(page.getItemHandles());
            }
        }
        return (IProcessDefinitionHandle[])handles.toArray(new IProcessDefinitionHandle[] {});
    }
    
    /**
     * Maps template.messages to defaultLocale and template_<locale>.messages to the trimmed text
     * between prefix and suffix, so template_pt_BR.messages gives pt_BR. Any other path gives
     * null.
     */
    private String getPropertiesLocale(IProcessAttachment attachment) {
        String path = attachment.getPath();
        if(DETAULT_TEMPLATE.equals(path))
            return "defaultLocale"; //$NON-NLS-1$
        if(path.startsWith(TEMPLATE_PREFIX) && path.endsWith(TEMPLATE_SUFFIX))
            return path.substring(TEMPLATE_PREFIX.length(), path.length()-TEMPLATE_SUFFIX.length()).trim();
        return null;
    }
}
