/*
 * Gathers a project area's data for transfer: identity and text fields, visibility, archive and
 * membership flags, nested process definition, process provider and timeline objects, and lists of
 * admins, members and project links. The three lists start empty and are reachable only through
 * getters, so callers fill them in place; every other field has a setter and no getter.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ProjectAreaDTO {
	private List admins = new ArrayList();
	private boolean archived;
	private String contentPath;
	private String description;
	private boolean internalIsProcessProvider;
	private String itemId;
	private String licenseInformation;
	private String locale;
	private boolean memberVisible;
	private List members = new ArrayList();
	private boolean myProjectArea;
	private String name;
	/**
	 * Held by reference as passed to setProcessDTO, so later changes to that object show through
	 * here.
	 */
	private ProcessDefinitionDTO processDTO;
	private ProcessProviderDTO processProviderDTO;
	private List projectLinks = new ArrayList();
	/**
	 * publicVisible, memberVisible and specificUserVisible are separate flags; nothing here stops
	 * more than one from being true at once.
	 */
	private boolean publicVisible;
	private boolean specificUserVisible;
	private String stateId;
	private String summary;
	/**
	 * Typed as DevelopmentLineDTO but named timeline; set through setTimeline and held by
	 * reference.
	 */
	private DevelopmentLineDTO timeline;

	public List getAdmins() {
		return admins;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInternalIsProcessProvider(boolean internalIsProcessProvider) {
		this.internalIsProcessProvider = internalIsProcessProvider;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setLicenseInformation(String licenseInformation) {
		this.licenseInformation = licenseInformation;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMemberVisible(boolean memberVisible) {
		this.memberVisible = memberVisible;
	}

	public List getMembers() {
		return members;
	}

	public void setMyProjectArea(boolean myProjectArea) {
		this.myProjectArea = myProjectArea;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProcessDTO(ProcessDefinitionDTO processDTO) {
		this.processDTO = processDTO;
	}

	public void setProcessProviderDTO(ProcessProviderDTO processProviderDTO) {
		this.processProviderDTO = processProviderDTO;
	}

	public List getProjectLinks() {
		return projectLinks;
	}

	public void setPublicVisible(boolean publicVisible) {
		this.publicVisible = publicVisible;
	}

	public void setSpecificUserVisible(boolean specificUserVisible) {
		this.specificUserVisible = specificUserVisible;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTimeline(DevelopmentLineDTO timeline) {
		this.timeline = timeline;
	}
}
