/*
 * Gathers a team area's data: identity and text fields, a development line, a process definition,
 * a process hierarchy, and lists of admins and members. The two lists start empty and are filled
 * through their getters; the development line is the only other field that can be read back.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class TeamAreaDTO {
	private List admins = new ArrayList();
	private String contentPath;
	private String description;
	private DevelopmentLineDTO developmentLine;
	private String itemId;
	private String licenseInformation;
	private List members = new ArrayList();
	private String name;
	private ProcessDefinitionDTO processDTO;
	/**
	 * Held by reference as set; this class neither copies it nor looks into its children.
	 */
	private ProcessAreaDTO processHierarchy;
	private String stateId;
	private String summary;

	public List getAdmins() {
		return admins;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the object last passed to setDevelopmentLine, or null if none was set.
	 */
	public DevelopmentLineDTO getDevelopmentLine() {
		return developmentLine;
	}

	public void setDevelopmentLine(DevelopmentLineDTO developmentLine) {
		this.developmentLine = developmentLine;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setLicenseInformation(String licenseInformation) {
		this.licenseInformation = licenseInformation;
	}

	public List getMembers() {
		return members;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProcessDTO(ProcessDefinitionDTO processDTO) {
		this.processDTO = processDTO;
	}

	public void setProcessHierarchy(ProcessAreaDTO processHierarchy) {
		this.processHierarchy = processHierarchy;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
