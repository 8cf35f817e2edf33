/*
 * Describes one team area for RDF output with the annotation scheme of ProjectAreaRepresentation:
 * process prefix for most fields, dcterms for description and name, RDFResource for link URLs,
 * RDFProperty for values and RDFUrl for url. The children field nests a TeamAreasRepresentation
 * whose array again holds team areas, so one object can carry a whole subtree.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFNamespace;
import com.ibm.team.process.internal.common.rest.representations.RDFProperty;
import com.ibm.team.process.internal.common.rest.representations.RDFRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFResource;
import com.ibm.team.process.internal.common.rest.representations.RDFUrl;

@RDFRepresentation("TeamArea")
@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#")
public class TeamAreaRepresentation extends AbstractRepresentation {
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String accessContext;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String adminsUrl;
	/**
	 * A primitive boolean, so it reads false whenever it is not set.
	 */
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public boolean archived;
	/**
	 * The only field without RDF annotations; the types put no limit on nesting depth, and it
	 * stays null unless set.
	 */
	public TeamAreasRepresentation children;
	@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty("description")
	public String description;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String historyUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String iterationsUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String membersUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public String modified;
	/**
	 * The RDFProperty value is title, not the field name, so the two can be renamed apart.
	 */
	@RDFNamespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/") @RDFProperty("title")
	public String name;
	/**
	 * Parent, project area and short links are each a separate RDFResource string; nothing here
	 * keeps parentUrl and parentShortUrl in step.
	 */
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String parentShortUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String parentUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String projectAreaUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String rolesUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFResource
	public String shortUrl;
	@RDFNamespace(prefix = "process", uri = "http://galbenia.net/ns/process#") @RDFProperty
	public String summary;
	@RDFUrl
	public String url;
}
