/*
 * Posts an RDF/XML notification about a repository change event to an events service, but only
 * after the transaction that raised the event has committed. The static scheduler queues the event
 * as the single data item of a post-transaction task. When that transaction succeeds, the task
 * reads the events URL from the server's root services document, builds the notification from the
 * event, the authenticated contributor and the event's process area, and sends it through an
 * OAuth-enabled HTTP client. A failed transaction sends nothing, and a missing events service or
 * contributor ends the post without error.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.rest.representations.event.EventNotificationRepresentation;
import com.ibm.team.process.internal.service.events.resources.EventSourceResource;
import com.ibm.team.process.internal.service.events.resources.EventTypeResource;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.eclipse.emf.ecore.EObject;

/**
 * A task to invoke an event notification service for a change event
 */
public class NotifyEventServiceTask extends AbstractPostOutermostTransactionTask {

	/**
	 * Identifies this task both when it is scheduled and through getTaskId, so the two must stay
	 * equal.
	 */
	private static final String TASK_ID = "NotifyEventServiceTask"; //$NON-NLS-1$
	private static final String PATH_ROOT_SERVICES = "/rootservices"; //$NON-NLS-1$
	private static final String TEAM_REPOSITORY_URL = "TeamRepositoryURL"; //$NON-NLS-1$
	private static final String EVENTS = "events"; //$NON-NLS-1$

	/**
	 * Schedules this task to run after the current outermost transaction. This method is designed to be called from within a run-time
	 * transaction.
	 */
	public static void executeAfterCurrentOutermostTransaction(IChangeEvent event, String teamRepositoryURL, ITransactionService transactionService) {
		// A null event schedules nothing and records no URL.
		if (event != null) {
			// The URL is stored on the event itself under TEAM_REPOSITORY_URL, so it travels with
			// the event into the queued task data.
			event.setStringExtension(TEAM_REPOSITORY_URL, teamRepositoryURL);
			
			// An unset property leaves notification enabled. Boolean.valueOf is true only for
			// "true" in any letter case, so any other value, such as "yes" or "1", turns it off.
			String notif = System.getProperty("com.ibm.team.process.enableNotifyEventService");
			if ((notif == null) || Boolean.valueOf(notif))
				transactionService.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", TASK_ID, //$NON-NLS-1$
						new EObject[] { (EObject) event });

		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.async.ITransactionTask#getTaskId()
	 */
	public String getTaskId() {
		return TASK_ID;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.async.ITransactionTask#transactionFailed(org.eclipse.emf.ecore.EObject[])
	 */
	public void transactionFailed(EObject[] data) {
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.async.ITransactionTask#transactionSucceeded(org.eclipse.emf.ecore.EObject[], boolean)
	 */
	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		try {
			// The data array is the one-element array built in
			// executeAfterCurrentOutermostTransaction, so index 0 is the change event.
			IChangeEvent eventData = (IChangeEvent) data[0];
			postToEventService(eventData);
		} catch (TeamRepositoryException e) {
			// Only TeamRepositoryException is logged here; unchecked exceptions still propagate
			// out of the task.
			getLog().error(Messages.getServerString("NotifyEventServiceTask.1"), e); //$NON-NLS-1$
		}
	}

	private void postToEventService(IChangeEvent event) throws TeamRepositoryException {
		String teamRepositoryURL = getTeamRepositoryURL();
		StringBuilder rootservicesUrl = new StringBuilder(teamRepositoryURL).append(PATH_ROOT_SERVICES);
    	RootServicesUtil rootSerUtil = RootServicesUtil.instance(rootservicesUrl.toString());
    	String eventsURL = rootSerUtil.getService("http://galbenia.net/xmlns/prod/jazz/process/1.0/", EVENTS); //$NON-NLS-1$
    	// If the root services document lists no events service, nothing is posted and no error is
    	// raised.
    	if(eventsURL == null){
    		return;
    	}
		// The flag is cleared for the duration of the post and the earlier value is put back in
		// the finally block, including when an exception is thrown.
		final Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);		
    	try {
			// The full contributor is needed because its user id selects the OAuth credentials and
			// its name and URI fill the notification.
			IContributor contributor = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			EventNotificationRepresentation eventNotificationRep = getEventNotificationRepresentation(event,
					contributor, teamRepositoryURL);
			IOAuthImplicitKeyService oauthKeyService = (IOAuthImplicitKeyService) getService(IOAuthImplicitKeyService.class);
			// The consumer key and secret are looked up per component id and user, so the request
			// is made on behalf of the contributor who caused the event.
			IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = oauthKeyService.getKeyAndSecret("com.ibm.team.process", contributor.getUserId()); //$NON-NLS-1$
			OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(keyAndSecret.key,
					keyAndSecret.secret);
			final String token = oauthKeyService.getAccessToken(keyAndSecret.key, contributor.getUserId());
			// The access token is paired with the consumer secret, not with a separate token
			// secret.
			final OAuthAccessToken accessToken = new OAuthAccessToken(token, keyAndSecret.secret);
			final OAuthEnabledHttpClient httpClient = new OAuthEnabledHttpClient(consumerProperties,
					accessToken);
			HttpPost request = new HttpPost(eventsURL);
			URI uri = request.getURI();

			StringEntity entity = new StringEntity(eventNotificationRep.toXmlString(), "UTF-8"); //$NON-NLS-1$
			request.setEntity(entity);
			request.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$//$NON-NLS-2$
			// When the URL has no explicit port, URI.getPort returns -1 and the host is built with
			// that value.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			httpClient.send(host, request, false);
		} catch (UnsupportedEncodingException e) {
			// Each checked failure of the HTTP, OAuth or encoding steps is wrapped, so callers see
			// only TeamRepositoryException.
			throw new TeamRepositoryException(e);
		} catch (JfsHttpException e) {
			throw new TeamRepositoryException(e);
		} catch (HttpException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (OAuthException e) {
			throw new TeamRepositoryException(e);
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		} catch (ItemNotFoundException e) {
			// the contributor could not be found; nothing is posted
		} finally {
			SecurityHelper.setCouldBeSCRFAttack(oldValue);		    
		}
	}

	private EventNotificationRepresentation getEventNotificationRepresentation(IChangeEvent event,
			IContributor contributor, String teamRepositoryURL) throws TeamRepositoryException {
		// Each field is copied only when its source value is non-null; otherwise it keeps the
		// representation's default.
		EventNotificationRepresentation eventNotificationRep = new EventNotificationRepresentation();
		if (event.getTitle() != null) {
			eventNotificationRep.name = event.getTitle();
		}
		if (event.getTime() != null) {
			eventNotificationRep.time = event.getTime().toString();
		}
		if (event.getDescription() != null) {
			eventNotificationRep.message = event.getDescription();
		}
		if (contributor != null) {

			// The user name and user URL are set together, and only when both the name and the
			// user id are present.
			if (contributor.getName() != null && contributor.getUserId() != null) {
				eventNotificationRep.user = contributor.getName();
				eventNotificationRep.userUrl = ((IContributorService) getService(IContributorService.class))
						.getURIForUserId(contributor.getUserId());
			}

		}
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// Resolving the process area gives the notification its source name, type and URLs.
		IProcessArea processArea = (IProcessArea) itemService.fetchItem(event.getProcessArea(),
				IRepositoryItemService.COMPLETE);

		if (processArea != null) {
			if (processArea.getName() != null && processArea.getItemType() != null) {
				eventNotificationRep.sourceName = processArea.getName();
				// The source type id joins the item type's namespace and name with a dot, for
				// example namespace "ns" and name "ProjectArea" give "ns.ProjectArea".
				eventNotificationRep.sourceTypeId = processArea.getItemType().getNamespaceURI() + "." //$NON-NLS-1$
						+ processArea.getItemType().getName();
				eventNotificationRep.sourceUrl = EventSourceResource.getEventSourceURL(teamRepositoryURL, processArea);
				// The event type URL depends on the event's category as well as on the process
				// area.
				eventNotificationRep.url = EventTypeResource.getEventTypeURL(teamRepositoryURL, processArea,
						event.getCategory());
			}
		}
		return eventNotificationRep;
	}

	public String getTeamRepositoryURL() {
		String repositoryURL = getPublicRepositoryURL();
		// drop the secure and team parts of the path when invoking the server-side service
		repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
		repositoryURL = repositoryURL.replace("/jazz/team", "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
		if (repositoryURL.endsWith("/"))//$NON-NLS-1$
			repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
		return repositoryURL;
	}
}
