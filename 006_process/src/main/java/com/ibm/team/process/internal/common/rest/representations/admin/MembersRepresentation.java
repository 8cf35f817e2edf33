/*
 * Holds one page of members, with the total count kept as a string and URLs to the neighbouring
 * pages.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class MembersRepresentation extends AbstractRepresentation {
	public MemberRepresentation[] members;
	public String nextPageURL;
	public String previousPageUrl;
	public String totalMembers;
}
