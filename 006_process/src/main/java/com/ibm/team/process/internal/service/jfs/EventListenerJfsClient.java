/*
 * Makes sure a storage area for process event listener registrations exists, and reads those
 * registrations back through the storage service's SPARQL query support. The constructor checks
 * for the area and creates it by posting an RDF/XML description; a static flag means the check
 * runs only until it first succeeds in this JVM. A query builds a DESCRIBE over registration
 * resources, optionally filtered by event source and type. It can first poll with HEAD requests
 * carrying If-Modified-Since while the index answers 412. It then fetches the result into an
 * in-memory Jena model and converts it in three passes: custom property nodes, the property sets
 * that point to them, then the registration resources.
 */
package com.ibm.team.process.internal.service.jfs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationCustomProperties;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationCustomProperty;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationRepresentation;
import com.ibm.team.process.internal.service.jfs.utils.ErrorUtils;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

/**
 * Event listener JFS client
 */
public class EventListenerJfsClient extends ProcessJfsClient {
	/**
	 * Local names compared against each predicate's local name when a registration's statements
	 * are read, so the namespace of those predicates is not checked.
	 */
	private static final String EVENTHANDLER_STRING = "eventHandler"; //$NON-NLS-1$
	private static final String SUMMARY_STRING = "summary"; //$NON-NLS-1$
	private static final String NAME_STRING = "name"; //$NON-NLS-1$
	private static final String EVENTSOURCE_STRING = "eventSource"; //$NON-NLS-1$
	private static final String EVENTTYPE_STRING = "eventType"; //$NON-NLS-1$
	private static final String CUSTOM_STRING = "custom"; //$NON-NLS-1$
	private static final String PROPERTY_STRING = "property"; //$NON-NLS-1$
	private static final String VALUE_STRING = "value"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String TYPE_STRING = "type"; //$NON-NLS-1$
	/**
	 * Used to find the anonymous property-set nodes, whose repeated property statements point at
	 * custom property nodes.
	 */
	private static final Property PROPERTY_PROPERTY = ResourceFactory.createProperty("http://galbenia.net/xmlns/prod/jazz/process/1.0/", PROPERTY_STRING); //$NON-NLS-1$
	private static final Property NAME_PROPERTY = ResourceFactory.createProperty("http://galbenia.net/xmlns/prod/jazz/process/1.0/", NAME_STRING); //$NON-NLS-1$
	/**
	 * Any anonymous subject carrying this property is treated as one custom property.
	 */
	private static final Property VALUE_PROPERTY = ResourceFactory.createProperty("http://galbenia.net/xmlns/prod/jazz/process/1.0/", VALUE_STRING); //$NON-NLS-1$
	/**
	 * rdf:type; every URI subject with a type statement is read as a registration.
	 */
	private static final Property TYPE_PROPERTY = ResourceFactory.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", TYPE_STRING); //$NON-NLS-1$
	/**
	 * Depth for the HEAD polling requests, which only need the status code.
	 */
	private static final int DEFAULT_DESCRIBE_DEPTH = 1;
	/**
	 * Deeper depth for the GET, so the response can include the custom property nodes nested below
	 * each registration that the parsing passes depend on.
	 */
	private static final int DESCRIBE_DEPTH_FOR_EVENT_LISTENER_QUERY = 3;
	/**
	 * Shared by all instances and set only after the area was found or created. Check and set are
	 * separate steps, so two threads can both try to create the area; that race is why a 409 reply
	 * is accepted.
	 */
	private static AtomicBoolean fgStorageAreaInitialized = new AtomicBoolean(false);

	public EventListenerJfsClient(OAuthConsumerProperties consumer, OAuthAccessToken token, RootServicesUtil config, IServiceContext serviceContext)
			throws TeamRepositoryException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, JfsHttpException {
		super(consumer, token, config, serviceContext);
		// Runs after super so the inherited root services and service context fields are already
		// set.
		initializeStorageArea();
	}

	private void initializeStorageArea() throws UnsupportedEncodingException, HttpException, IOException, URISyntaxException, JfsHttpException, TeamRepositoryException {
		// If the area was already seen or created earlier in this JVM, no request is made.
		if (!fgStorageAreaInitialized.get()) {
			if (!exists(getEventListenerStorageAreaURL())) {
				// {0} becomes the label and {1} the front side URL.
				String resourceContent = MessageFormat.format(
						"<StorageArea xmlns=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" +  //$NON-NLS-1$
						"    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" + //$NON-NLS-1$
						"    xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" +      //$NON-NLS-1$
						"    rdf:about=\"\">\n" +                      //$NON-NLS-1$
						"  <rdfs:label>{0}</rdfs:label>\n" +           //$NON-NLS-1$
						"  <frontsideURL>{1}</frontsideURL>\n" +       //$NON-NLS-1$
						"</StorageArea>", //$NON-NLS-1$
						"Process Event Listeners", //$NON-NLS-1$
						getEventListenerFrontSideURL());
				StringEntity entity = new StringEntity(resourceContent, "UTF-8"); //$NON-NLS-1$
				// The name given here matches the last segment of getEventListenerStorageAreaURL,
				// so later existence checks find the created area.
				HttpResponse response = createResource(fRootServicesUtil.getStorageService(), "com.ibm.team.process.eventListeners", //$NON-NLS-1$
						"application/rdf+xml", //$NON-NLS-1$
						null, entity, null);
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpURLConnection.HTTP_CREATED) {
					logger.debug("Storage namespace created"); //$NON-NLS-1$
				} else if (status == HttpURLConnection.HTTP_CONFLICT) {
					logger.debug("Storage namespace got created potentially in another thread"); //$NON-NLS-1$
				} else {
					// Any other status goes to the shared JFS error handling.
					ErrorUtils.handleJfsErrorResponse(response);
				}
				finalizeResponse(response);
			}
			// Reached only if nothing above threw, so a failed creation is retried by the next
			// constructor call.
			fgStorageAreaInitialized.set(true);
		}
	}
	
	/**
	 * For storage service S the result is S + "/com.ibm.team.process.eventListeners".
	 */
	public String getEventListenerStorageAreaURL() {
		return fRootServicesUtil.getStorageService() + "/" +  "com.ibm.team.process.eventListeners"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getEventListenerFrontSideURL(){
		return fServiceContext.getTeamRepositoryURL() + "/" + "process-events" + "/eventListenerRegistrations"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Query the index for event listener registrations and return the list.
	 * Either both eventSourceURL and eventTypeURL filter the listener
	 * registrations, or both are null and no filtering is done.
	 * 
	 * @param eventSourceURL null if no filtering is done
	 * @param eventTypeURL null if no filtering is done
	 * @param ifModifiedSince if not null, wait (up to a limit) for the index to be up to date with this time
	 * @return the listener registrations, or null if the response had no content
	 */
	public List<EventListenerRegistrationRepresentation> queryEventListenerRegistrations(String eventSourceURL, String eventTypeURL, String ifModifiedSince) throws URISyntaxException, HttpException, IOException, JfsHttpException, ParserConfigurationException, SAXException {
		String queryString = null;
		if (eventSourceURL == null && eventTypeURL == null) {
			// In a MessageFormat pattern '{' and '}' yield literal braces, and in the filtered
			// pattern ''{0}'' yields a single-quoted SPARQL literal around argument 0.
			queryString =
				"PREFIX rdf: <" + "http://www.w3.org/1999/02/22-rdf-syntax-ns#" + "> \n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"PREFIX jp: <" + "http://galbenia.net/xmlns/prod/jazz/process/1.0/" + "> \n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"DESCRIBE ?resource \n" + //$NON-NLS-1$
				"WHERE '{' \n" + //$NON-NLS-1$
				"?resource rdf:type jp:eventListenerRegistration. '}'"; //$NON-NLS-1$
		} else {
			// Only one of the two is null here, because both being null took the branch above.
			if (eventSourceURL == null) {
				throw new IllegalArgumentException("Event Source location must not be null"); //$NON-NLS-1$
			}
			if (eventTypeURL == null) {
				throw new IllegalArgumentException("Event Type location must not be null"); //$NON-NLS-1$
			}
			queryString =
				"PREFIX rdf: <" + "http://www.w3.org/1999/02/22-rdf-syntax-ns#" + "> \n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"PREFIX jp: <" + "http://galbenia.net/xmlns/prod/jazz/process/1.0/" + "> \n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"DESCRIBE ?resource \n" + //$NON-NLS-1$
				"WHERE '{' \n" + //$NON-NLS-1$
				"?resource jp:eventSource ''{0}''. \n" + //$NON-NLS-1$
				"?resource jp:eventType ''{1}''. \n" + //$NON-NLS-1$
				"?resource rdf:type jp:eventListenerRegistration. '}'"; //$NON-NLS-1$
		}
		
		// Both values are escaped for single-quoted literals before insertion. The unfiltered
		// pattern has no placeholders, so its null arguments are ignored.
		String query = MessageFormat.format(queryString, escapeSparqlString(eventSourceURL), escapeSparqlString(eventTypeURL));
				
		if (ifModifiedSince != null) {
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("If-Modified-Since", ifModifiedSince)); //$NON-NLS-1$
			
			// Set max time to wait
			long timeToStop = System.currentTimeMillis() + 15000;
			boolean timedOut = false;
			// One HEAD request is made first. The loop then repeats it while the reply is 412,
			// with no pause between requests.
			HttpResponse headResponse = runSparqlQuery(query, -1, null, headers, HttpConstants.HttpMethod.HEAD, DEFAULT_DESCRIBE_DEPTH);
			while (headResponse.getStatusLine().getStatusCode() == 412 && !timedOut) {
				finalizeResponse(headResponse);
				headResponse = runSparqlQuery(query, -1, null, headers, HttpConstants.HttpMethod.HEAD, DEFAULT_DESCRIBE_DEPTH);
				// Check to see if max wait time has exceeded
				if (System.currentTimeMillis() > timeToStop) {
					// The deadline is checked only after a request, so the last request may be
					// sent after the 15 seconds are up.
					timedOut = true;
				}
			}
			// Whatever status ended the loop, the response is released. Only a timeout is logged,
			// and the GET below runs in every case.
			finalizeResponse(headResponse);
			if (timedOut) {
				logger.warn("Timed out waiting for indexer"); //$NON-NLS-1$
			}
		}
		
		HttpResponse response = runSparqlQuery(query, -1, null, null, HttpConstants.HttpMethod.GET, DESCRIBE_DEPTH_FOR_EVENT_LISTENER_QUERY);

		int status = response.getStatusLine().getStatusCode();
		// If the error handling returns, the code goes on to parse the entity.
		if (status != HttpURLConnection.HTTP_OK) {
			ErrorUtils.handleJfsErrorResponse(response);
		}
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		if (in != null) {
			try {
				// A fresh in-memory model per call, so nothing from earlier queries carries over.
				Model model = ModelFactory.createMemModelMaker().createFreshModel();
				// Parsed with an empty base URI.
				model.read(in, EMPTY_STRING); 
				
				// Read in the custom property list
				HashMap<String, EventListenerRegistrationCustomProperty> customPropertyMap = new HashMap<String, EventListenerRegistrationCustomProperty>();
				// First pass: only anonymous subjects are kept. Each is keyed by its blank node id
				// string, and a missing name or value is left unset.
				ResIterator customPropertyResourceItr = model.listSubjectsWithProperty(VALUE_PROPERTY);
				while (customPropertyResourceItr.hasNext()) {
					Resource customPropertyResource = customPropertyResourceItr.next();
					if (customPropertyResource.isAnon()) {
						EventListenerRegistrationCustomProperty  customProperty = new EventListenerRegistrationCustomProperty();
						
						Statement nameProperty = customPropertyResource.getProperty(NAME_PROPERTY);
						Statement valueProperty = customPropertyResource.getProperty(VALUE_PROPERTY);
						
						if (nameProperty != null) {
							customProperty.name = nameProperty.getString();
						}
						if (valueProperty != null) {
							customProperty.value = valueProperty.getString();
						}
						customPropertyMap.put(customPropertyResource.getId().toString(), customProperty); 
					}
				}
				
				// Read in the custom property set
				HashMap<String, EventListenerRegistrationCustomProperties> customPropertiesMap = new HashMap<String, EventListenerRegistrationCustomProperties>();
				// Second pass: anonymous subjects with property statements become property sets.
				ResIterator customPropertiesResourceItr = model.listSubjectsWithProperty(PROPERTY_PROPERTY);
				while (customPropertiesResourceItr.hasNext()) {
					Resource customPropertiesResource = customPropertiesResourceItr.next();
					if (customPropertiesResource.isAnon()) {
						EventListenerRegistrationCustomProperties customProperties = new EventListenerRegistrationCustomProperties();
						
						StmtIterator stmtItr = customPropertiesResource.listProperties(PROPERTY_PROPERTY);
						List<Statement> stmtList = stmtItr.toList();
						int size =  stmtList.size();
						Iterator<Statement> stmtListItr = stmtList.iterator();
						// One slot per property statement. A slot is null when the referenced node
						// was not collected in the first pass, for example when it had no value.
						EventListenerRegistrationCustomProperty[] customProperty = new EventListenerRegistrationCustomProperty[size];
						int i = 0;
						while (stmtListItr.hasNext()) {
							Statement stmt = stmtListItr.next();
							// The lookup key is the object's toString, which must equal the blank
							// node id string used as the key in the first pass.
							customProperty[i++] = customPropertyMap.get(stmt.getObject().toString());
						}
						customProperties.property = customProperty;
						customPropertiesMap.put(customPropertiesResource.getId().toString(), customProperties); 
					}
				}
				
				// Cycle through all the resources in the model
				List<EventListenerRegistrationRepresentation> listenerRegistrations = new ArrayList<EventListenerRegistrationRepresentation>();
				// Third pass: the value of the type statement is not checked, so any URI subject
				// with a type becomes a registration.
				ResIterator resourceItr = model.listSubjectsWithProperty(TYPE_PROPERTY);
				while (resourceItr.hasNext()) {
					Resource resource = resourceItr.next();
					if (resource.isURIResource()) {
						EventListenerRegistrationRepresentation listenerRegistration = new EventListenerRegistrationRepresentation();
						listenerRegistration.uri = resource.getURI();
						
						StmtIterator stmtItr = resource.listProperties();
						while (stmtItr.hasNext()) {
							Statement stmt = stmtItr.nextStatement();
							// When a predicate repeats, the last statement listed wins. Predicates
							// with other local names are ignored.
							String name = stmt.getPredicate().getLocalName();
							if (name != null) {
								if (name.equals(NAME_STRING)) {
									listenerRegistration.name = stmt.getString();
								} else if (name.equals(SUMMARY_STRING)) {
									listenerRegistration.summary = stmt.getString();
								} else if (name.equals(EVENTHANDLER_STRING)) {
									listenerRegistration.eventHandler = stmt.getString();
								} else if (name.equals(EVENTSOURCE_STRING)) {
									listenerRegistration.eventSource = stmt.getString();
								} else if (name.equals(EVENTTYPE_STRING)) {
									listenerRegistration.eventType = stmt.getString();
								} else if (name.equals(CUSTOM_STRING)) {
									// The custom set is looked up by the object's string form; it
									// is null if the second pass stored nothing under that key.
									listenerRegistration.custom = customPropertiesMap.get(stmt.getObject().toString());
								} // end check on the property name
							} // end check to see if the property has a local name
						} // end iteration over the properties of the resource
						
						// Add the discovered/populated listener registration to the list
						listenerRegistrations.add(listenerRegistration);
					} // end check to see if the current resource being iterated over is a uri resource
				} // end iteration over all the resources in the model
				
				return listenerRegistrations;
			} finally {
				// Runs on both normal return and exception, closing the stream and releasing the
				// response.
				in.close();
				finalizeResponse(response);
			}
		}
		// Reached only when the entity has no content stream.
		return null;
	}

	// Escapes a value for use inside a single-quoted SPARQL string literal
	private static String escapeSparqlString(String value) {
		// Null passes through so the unfiltered query can still be formatted.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b\ becomes a\'b\\.
		return value.replace("\\", "\\\\").replace("'", "\\'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
