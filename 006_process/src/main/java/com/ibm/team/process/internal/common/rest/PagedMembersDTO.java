/*
 * Holds one page of members, a request token and a total size that is stored apart from the page's
 * own length.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class PagedMembersDTO {
	private List members = new ArrayList();
	private String requestToken;
	private int totalSize;

	public List getMembers() {
		return members;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
}
