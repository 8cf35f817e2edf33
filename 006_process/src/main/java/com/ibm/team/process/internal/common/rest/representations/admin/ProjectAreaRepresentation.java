/*
 * Describes one project area for RDF output: the class and every field carry annotations from one
 * RDF annotation set, giving a namespace prefix and tagging each field as RDFProperty, RDFResource
 * or RDFUrl. Most fields use the process prefix; description and name use dcterms, and the service
 * provider array uses oslc. The nested ServiceProvider and Publisher types are annotated the same
 * way, and a ServiceProvider points to a Publisher.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFNamespace;
import com.ibm.team.process.internal.common.rest.representations.RDFProperty;
import com.ibm.team.process.internal.common.rest.representations.RDFRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFResource;
import com.ibm.team.process.internal.common.rest.representations.RDFUrl;

@RDFRepresentation("ProjectArea")
@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#")
public class ProjectAreaRepresentation extends AbstractRepresentation {
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String accessContext;
	/**
	 * This and the other booleans default to false, so an area built without setting them reads as
	 * not public, not visible to anyone listed, not archived and without configuration management.
	 */
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean accessPublic;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean accessVisibleToAccessList;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean accessVisibleToMembers;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String adminsUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean archived;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean configurationManagementEnabled;
	@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty("description")
	public String description;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String historyUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String linksUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String membersUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public String modified;
	/**
	 * The annotation value title differs from the field name, so renaming the field leaves the
	 * annotated name title unchanged.
	 */
	@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty("title")
	public String name;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String projectAdminsUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String readAccessListUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String rolesUrl;
	/**
	 * The RDFResource value is the singular serviceProvider under the oslc prefix; a null array
	 * and an empty array remain two distinct states.
	 */
	@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#") @RDFResource("serviceProvider")
	public ProjectAreaRepresentation.ServiceProvider[] serviceProviders;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public String summary;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String teamAreasUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String timelinesUrl;
	/**
	 * Carries only RDFUrl and no RDFNamespace, unlike every other field in this class.
	 */
	@RDFUrl
	public String url;

	/**
	 * Annotated with RDFRepresentation Publisher and the oslc prefix; its fields mix oslc and
	 * dcterms prefixes.
	 */
	@RDFRepresentation("Publisher")
	@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#")
	public static class Publisher {
		@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#") @RDFResource
		public String icon;
		@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty
		public String identifier;
		@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#") @RDFProperty("label")
		public String lable;
		@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty
		public String title;
		@RDFUrl
		public String url;
	}

	/**
	 * Here RDFUrl sits on services, the field that plays the role the url field plays in the other
	 * annotated classes.
	 */
	@RDFRepresentation("ServiceProvider")
	@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#")
	public static class ServiceProvider {
		@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#") @RDFResource
		public String details;
		@RDFNamespace(prefix = "oslc", uri = "http://open-services.net/ns/core#") @RDFResource
		public String domain;
		/**
		 * Typed as the nested Publisher and tagged RDFResource under dcterms; neither constructor
		 * sets it, so it stays null until assigned.
		 */
		@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFResource
		public ProjectAreaRepresentation.Publisher publisher;
		@RDFUrl
		public String services;

		/**
		 * Leaves every field null, for callers that fill fields one at a time.
		 */
		public ServiceProvider() {
		}

		/**
		 * Argument order is services, details, domain, unlike the field declaration order; for
		 * example new ServiceProvider(a, b, c) sets services to a, details to b and domain to c.
		 */
		public ServiceProvider(String services, String details, String domain) {
			this.services = services;
			this.details = details;
			this.domain = domain;
		}

		/**
		 * Replaces domain only; details, services and publisher keep their values.
		 */
		public void setServiceDomain(String domain) {
			this.domain = domain;
		}
	}
}
