/*
 * Returns one process template as XML. get takes the template UUID from the second URI segment,
 * validates it, fetches the matching process definition and turns it into a
 * TemplateRepresentation. The representation carries the template name, process id, a URL under
 * the repository's /process/templates/ path and one entry for each non-default translation locale.
 * getProcessTemplateRepresentation is static and protected, so it can be called without an
 * instance of this class.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TemplateRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TemplateRepresentation.LocaleElement;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource that represents a single process template.
 */
public class TemplateResource extends AbstractResource {

    /*
     * The second segment of the request URI path is the process template UUID
     */
    @Override
    public void get(String relativeUri, HttpServletRequest request,
            HttpServletResponse response, IRestServiceContext context)
            throws TeamRepositoryException {
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		// For a relativeUri such as templates/abc the UUID is abc; the segment in position zero is
		// not checked.
		String processTemplateUUID = segments[1];
		validateUuid(processTemplateUUID, "ProcessTemplateResource.0", //$NON-NLS-1$
				processTemplateUUID, response); 
	    try {
            // When the UUID names an item that is not a process definition, the cast in
            // getProcessTemplate throws ClassCastException, which the catch below turns into a 400
            // with a plain-text message instead of propagating it; other TeamRepositoryExceptions
            // still leave this method.
            IProcessDefinition processTemplate = getProcessTemplate(processTemplateUUID, context);
            AbstractRepresentation processTemplateRepresentation = getProcessTemplateRepresentation(processTemplate, context);
            response.setStatus(HttpServletResponse.SC_OK);
            writeXmlResponse(response, processTemplateRepresentation.toXmlString());
        } catch (ClassCastException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ProcessTemplateResource.1")); //$NON-NLS-1$
        }
    }
    
	private IProcessDefinition getProcessTemplate(String processTemplateUUID,
			IServiceContext context) throws TeamRepositoryException {
		// fetchItem with COMPLETE loads the full item, and its result is cast to
		// IProcessDefinition without a type check, so a mismatch reaches the caller as
		// ClassCastException.
		IProcessDefinitionHandle procDefHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(processTemplateUUID), null);
		IProcessDefinition procDef = (IProcessDefinition) ((IRepositoryItemService) context
				.getPeerService(IRepositoryItemService.class)).fetchItem(
				procDefHandle, IRepositoryItemService.COMPLETE);
		return procDef;
	}

	 protected static TemplateRepresentation getProcessTemplateRepresentation(IProcessDefinition processTemplate, IServiceContext context) throws TeamRepositoryException {
		TemplateRepresentation templateRepresentation = new TemplateRepresentation();
		templateRepresentation.name = processTemplate.getName();
		templateRepresentation.id = processTemplate.getProcessId();
		// The URL is the repository URL followed by /process/templates/ and the item UUID of the
		// template.
		templateRepresentation.url = new StringBuilder(String.valueOf(context.getTeamRepositoryURL())).append("/process/templates/").		//$NON-NLS-1$
				append(processTemplate.getItemId().getUuidValue()).toString();
		List<LocaleElement> availableLocales = new ArrayList<LocaleElement>();
		IProcessDefinitionTranslationService translationService = (IProcessDefinitionTranslationService)context.getPeerService(IProcessDefinitionTranslationService.class);
		// Translations are fetched for a one-element array, so only translations[0] is read.
		ProcessDefinitionTranslation[] translations = translationService.fetchWithTranslations(new IProcessDefinitionHandle[] {processTemplate});
		List entries = translations[0].getInternalTranslationEntries();
		for(Iterator it = entries.iterator(); it.hasNext();) {
			TranslationEntry entry = (TranslationEntry)it.next();
			// Entries are matched on the literal locale string defaultLocale; every other entry
			// becomes one LocaleElement holding its locale id, translated name and translated
			// summary.
			if (!"defaultLocale".equals(entry.getLocale())) { //only represent the non default locales //$NON-NLS-1$
				LocaleElement element = new LocaleElement();
				element.id = entry.getLocale();
				element.processName = entry.getName();
				element.processSummary = entry.getSummary();
				availableLocales.add(element);
			}
		}
		
		// availableLocales is set only when at least one non-default locale was found; otherwise
		// the field keeps whatever value TemplateRepresentation gives it.
		if(availableLocales.size() > 0) {
			templateRepresentation.availableLocales = availableLocales.toArray(new LocaleElement[availableLocales.size()]);
			}
		return templateRepresentation;
	}
}
