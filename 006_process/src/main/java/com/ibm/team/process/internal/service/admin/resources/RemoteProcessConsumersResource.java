/*
 * Maintains the remote process consumers of a project area, each identified by a cache URL, and
 * schedules pushes of process changes to them. POST parses a consumer from the XML body. With
 * register=true it forces an empty push, adds and saves a consumer entry through doRegister, and
 * then queues a RemoteProcessProviderChangeTask; otherwise it requires the project area to be a
 * process provider and queues the task only when push arguments are produced. DELETE removes the
 * entry matching the url parameter, and the saves in doRegister and doDeleteConsumer retry by
 * recursion on stale data or retryable database errors up to a fixed count.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.RemoteProcessConsumerRepresentation;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * VC Access of process consumers on process provider
 */
public class RemoteProcessConsumersResource extends AbstractProjectAreaResource {
    
    /**
     * remote process consumers segment /process-provider/projectarea/remote-process-consumers
     */
    public static final String REMOTE_PROCESS_CONSUMERS_SEGMENT = "remote-process-consumers"; //$NON-NLS-1$
    
    /**
     * added query parameter to delete request describes the url of the consumer to
     * be removed
     */
    public static final String URL_PARAMETER = "url"; //$NON-NLS-1$
    
    /**
     * added query parameter to POST request. If present with value true indicates
     * that this post is a register rather than an update.
     */
    public static final String REGISTER_PARAMETER = "register"; //$NON-NLS-1$

    /**
     * GET has no meaning for this resource, so it answers 405 and returns no representation.
     */
    @Override
    protected AbstractRepresentation doGet(String[] segments, IProjectArea projectArea, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        // not used
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return null;
    }
    
    /**
     * Outcomes are reported through the response status: 400 for an unreadable body, 512 for a
     * failed validation or a non-provider project area, 204 when an update changes nothing, 201
     * after registering and 200 after an update is queued.
     */
    @Override
    protected void doPost(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        
        RemoteProcessConsumerRepresentation remoteProcessConsumerRepresentation = new RemoteProcessConsumerRepresentation();
        
        // Any exception while reading the stream or filling the representation, not just an XML
        // parse error, ends the request with 400 and a plain-text message.
        try {
            // listen for parsing exceptions or failures
            remoteProcessConsumerRepresentation.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("RemoteProcessConsumersResource.InvalidXml")); //$NON-NLS-1$
            return;
        }
        
        // parseBoolean yields true only for "true" in any letter case; a missing parameter or any
        // other value takes the update branch.
        boolean isRegister = Boolean.parseBoolean(request.getParameter(REGISTER_PARAMETER));
        
        RemoteEnterpriseProcessUpdater updater = new RemoteEnterpriseProcessUpdater(context);
        // This value is read under the key "projectArea", while doRegister below is handed the
        // item stored under "processArea"; this working copy feeds getProcessPushArgs.
        ProjectArea projectArea = (ProjectArea) requestProperties.get("projectArea"); //$NON-NLS-1$
        ProjectArea projectAreaWc = (ProjectArea) projectArea.getWorkingCopy();
        
        // The register branch does no isProcessProvider check. The empty push runs first, so if it
        // throws, no consumer entry is added and no task is queued.
        if (isRegister) {
            
            // force a push with an empty payload before registering
            doEmptyPush(updater, remoteProcessConsumerRepresentation);
            
            // register as a new consumer and push changes.
            doRegister((IProjectArea) requestProperties.get("processArea"), //$NON-NLS-1$
                       updater,
                       remoteProcessConsumerRepresentation,
                       context,
                       response,
                       0);
            
            // doRegister reports a process validation failure as 512 and saves nothing
            if (response.getStatus() == 512) {
                return;
            }
            
            final RemoteEnterpriseProcessUpdater.ProcessPushArgs pushArgs = updater.getProcessPushArgs(projectAreaWc,
                                                                        remoteProcessConsumerRepresentation);
            ITransactionService transactionService = (ITransactionService) context.getPeerService(ITransactionService.class);
            // The transaction only queues the change task, with the push arguments as its
            // parameters; the task is set to run after the current outermost transaction ends
            // rather than inside it.
            transactionService.runInTransaction(true, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    transactionService.executeTaskAfterCurrentOutermostTransaction(
                            "com.ibm.team.process", //$NON-NLS-1$
                            "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                            pushArgs.toTaskParameters());
                    return null;
                }
            });      
            
        } else {
            
           // Updates are accepted only for a process provider; otherwise the response is 512 with
           // the project area's name in the message.
           if (! projectAreaWc.isProcessProvider()) {
                // project area is not a process provider
                response.setStatus(512);
                writePlainTextResponse(response, 
                        NLS.bind(Messages.getClientString("RemoteProcessConsumersResource.2"), projectAreaWc.getName())); //$NON-NLS-1$
                return;
            }
            
            final RemoteEnterpriseProcessUpdater.ProcessPushArgs pushArgs = updater.getProcessPushArgs(projectAreaWc,
                                                                        remoteProcessConsumerRepresentation);
            // Null push arguments mean nothing needs pushing, so the request ends with 204 before
            // the empty push or any task.
            if (pushArgs == null) {
                // no change
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            
            // force a push with an empty payload before scheduling the change task
            doEmptyPush(updater, remoteProcessConsumerRepresentation);
            
            ITransactionService transactionService = (ITransactionService) context.getPeerService(ITransactionService.class);
            transactionService.runInTransaction(true, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    transactionService.executeTaskAfterCurrentOutermostTransaction(
                            "com.ibm.team.process", //$NON-NLS-1$
                            "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                            pushArgs.toTaskParameters());
                    return null;
                }
            });   
            
            // Status 200 here means the task was queued, not that the consumer has received the
            // changes.
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    // following two methods rethrow the exception once the retry limit is exceeded
    private void throwRetryableDatabaseExceptionIfNecessary(RetryableDatabaseException e, int retries) throws RetryableDatabaseException {
        // Callers start at 0 and add 1 per retry. Failures at counts 0 through 10 each pause 500
        // ms and are retried, and the failure at count 11 is rethrown, which gives 12 attempts and
        // at most 5.5 seconds of waiting.
        final int MAX_RETRIES = 10;
        if (retries > MAX_RETRIES) {
            throw e;
        } else {
            // otherwise sleep for a half second before reattempting
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
            }
        }
    }
    
    /**
     * This uses the same limit as the method above but has no pause, so stale-data retries follow
     * one another immediately.
     */
    private void throwStaleDataExceptionIfNecessary(StaleDataException e, int retries) throws StaleDataException {
        final int MAX_RETRIES = 10;
        if (retries > MAX_RETRIES) {
            throw e;
        }
    }
    
    /**
     * Adds an entry carrying the posted cache URL to a fresh working copy, validates that the
     * process is shared if needed, saves, and sets 201. Each retry refetches the project area
     * complete and takes a new working copy, so the entry is added again to the latest stored
     * state rather than to the copy whose save was rejected.
     */
    private void doRegister(IProjectArea projectArea,
                            RemoteEnterpriseProcessUpdater updater,
                            RemoteProcessConsumerRepresentation remoteProcessConsumerRepresentation,
                            IServiceContext context, HttpServletResponse response,
                            int attemptedRetries) throws TeamRepositoryException {
        
        ProjectArea projectAreaWc = (ProjectArea) projectArea.getWorkingCopy();
        
        RemoteProcessConsumerEntry consumer = 
                ProcessPackage.eINSTANCE.getProcessFactory().createRemoteProcessConsumerEntry();
        consumer.setCacheUrl(remoteProcessConsumerRepresentation.cacheUrl);
        projectAreaWc.addRemoteProcessConsumer(consumer);
        try {
            try {
                // A validation failure is reported as 512 and not rethrown. doPost checks the
                // status and does not schedule the change task.
                updater.validateProjectAreaSharesProcessIfNeeded(projectAreaWc);
                // The save runs only after validation passes, so a 512 response leaves the stored
                // project area without the new entry.
                context.getPeerService(IRepositoryItemService.class).saveItem(projectAreaWc);
                response.setStatus(HttpServletResponse.SC_CREATED);
            } catch (ProcessDataValidationException e) {
                response.setStatus(512);
                writePlainTextResponse(response, 
                        NLS.bind(Messages.getClientString("RemoteProcessConsumersResource.2"), projectAreaWc.getName())); //$NON-NLS-1$
            }
        } catch (StaleDataException e) {
            // retry with the latest state of the project area, giving up after a fixed number of retries
            throwStaleDataExceptionIfNecessary(e, attemptedRetries);
    
            // try again with updated project area
            IProjectArea realProjectArea = (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(projectArea, IRepositoryItemService.COMPLETE).getWorkingCopy();
            // A successful nested attempt sets 201 itself and this frame only returns; once the
            // limit is exhausted, the exception propagates out of doPost.
            doRegister(realProjectArea, updater, remoteProcessConsumerRepresentation, context, response, attemptedRetries + 1);
        } catch (RetryableDatabaseException e) {
            
            // check if we should retry
            throwRetryableDatabaseExceptionIfNecessary(e, attemptedRetries);
            
            // try again
            IProjectArea realProjectArea = (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(projectArea, IRepositoryItemService.COMPLETE).getWorkingCopy();
            doRegister(realProjectArea, updater, remoteProcessConsumerRepresentation, context, response, attemptedRetries + 1);
        }
    }
    
    /**
     * Builds a standalone entry that holds only the cache URL and belongs to no project area, then
     * pushes it with forcePush set. Any TeamRepositoryException from the push propagates and stops
     * doPost before its later steps.
     */
    private void doEmptyPush(RemoteEnterpriseProcessUpdater updater,
                             RemoteProcessConsumerRepresentation remoteProcessConsumerRepresentation)
                                     throws TeamRepositoryException {
        // force a push to the consumer's cache url
        RemoteProcessConsumerEntry emptyPayloadConsumer = ProcessPackage.eINSTANCE
                .getProcessFactory().createRemoteProcessConsumerEntry();
        emptyPayloadConsumer.setCacheUrl(remoteProcessConsumerRepresentation.cacheUrl);
        RemoteEnterpriseProcessUpdater.ProcessPushArgs pushArgs = 
                new RemoteEnterpriseProcessUpdater.ProcessPushArgs();
        pushArgs.consumer = emptyPayloadConsumer;
        pushArgs.forcePush = true;
        updater.pushChangesToRemoteConsumer(pushArgs);
    }
           
    /**
     * Only a null url parameter is rejected, with a 400 that names the parameter; an empty value
     * is passed on and matches no entry unless one has an empty cache URL.
     */
    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
   
        String consumerCacheUrl = request.getParameter(URL_PARAMETER);
        if (consumerCacheUrl == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, 
                    NLS.bind(Messages.getClientString("RemoteProcessConsumersResource.0"), URL_PARAMETER)); //$NON-NLS-1$
            return;
        }
        
        IProjectArea projectArea = (IProjectArea) requestProperties.get("projectArea"); //$NON-NLS-1$
        // Starts the delete with a retry count of 0, which counts toward the limit in the helpers
        // above.
        doDeleteConsumer(consumerCacheUrl, projectArea, context, response, 0);    
    }
    
    /**
     * Removes the first entry whose cache URL equals the given one exactly (String.equals, so
     * letter case and trailing slashes matter), saves, and sets 200; with no match it sets 404 and
     * names the URL.
     */
    private void doDeleteConsumer(String consumerCacheUrl,
                                  IProjectArea projectArea,
                                  IServiceContext context, HttpServletResponse response,
                                  int attemptedRetries) throws TeamRepositoryException {
        ProjectArea projectAreaWc = (ProjectArea) projectArea.getWorkingCopy();
 
        @SuppressWarnings("unchecked")
        List<RemoteProcessConsumerEntry> consumers = projectAreaWc.getRemoteProcessConsumers();
        // Returning right after the match means the list is never iterated again after
        // removeRemoteProcessConsumer changes it.
        for (RemoteProcessConsumerEntry consumer : consumers) {
            if (consumer.getCacheUrl().equals(consumerCacheUrl)) {
                projectAreaWc.removeRemoteProcessConsumer(consumer);
                try {
                    context.getPeerService(IRepositoryItemService.class).saveItem(projectAreaWc);
                    response.setStatus(HttpServletResponse.SC_OK);
                } catch (StaleDataException e) {
                    
                    // retry with the latest state of the project area, giving up after a fixed number of retries
                    throwStaleDataExceptionIfNecessary(e, attemptedRetries);
        
                    // try again with updated project area
                    IProjectArea realProjectArea = (ProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(projectArea, IRepositoryItemService.COMPLETE);
                    // The retry gets the refetched item, takes its own working copy and searches
                    // again, so if the entry is already gone from the stored state the retry ends
                    // in 404.
                    doDeleteConsumer(consumerCacheUrl, realProjectArea, context, response, attemptedRetries + 1);
                } catch (RetryableDatabaseException e) {
                    
                    // check if we should retry
                    throwRetryableDatabaseExceptionIfNecessary(e, attemptedRetries);
                    
                    // try again
                    IProjectArea realProjectArea = (ProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(projectArea, IRepositoryItemService.COMPLETE);
                    doDeleteConsumer(consumerCacheUrl, realProjectArea, context, response, attemptedRetries + 1);
                }
                // This returns after a success and after a nested retry alike, so the 404 below is
                // reached only when no entry matched.
                return;
            }
        }
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        writePlainTextResponse(response, 
                NLS.bind(Messages.getClientString("RemoteProcessConsumersResource.1"), consumerCacheUrl)); //$NON-NLS-1$
    }

    /**
     * Matches exactly three segments whose last is remote-process-consumers; the length test runs
     * first, so index 2 always exists when it is read.
     */
    public static boolean isResource(String[] uriSegments) {
        // Check to see if the last segment (which should be "remote-process-consumers") exists
        if (uriSegments.length != 3 || !uriSegments[2].equals(REMOTE_PROCESS_CONSUMERS_SEGMENT))
            return false;
        return true;
    }

}
