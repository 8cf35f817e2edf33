/*
 * Models a project area as a process item. It holds handles to its definition, development lines,
 * iteration types, links and read access list. The team area hierarchy is kept as record and tag
 * lists, alongside visibility flags and both sides of process sharing. Handle lists are returned
 * as array copies. Hierarchy records, tags and remote consumers are handed out live and are also
 * read by getTeamAreaHierarchy. copyFrom gives a copy its own lists, copying each helper entry.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.util.TeamAreaHierarchy;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;

/** A project area: lines, iteration types, team hierarchy, links, and its process provider or consumers. */
public class ProjectArea extends ProcessArea implements IProjectArea, IProcessProvider {

	private String fOwningApplicationKey;
	private IProcessDefinitionHandle fProcessDefinition;
	private List<IDevelopmentLineHandle> fDevelopmentLines = new ArrayList<IDevelopmentLineHandle>();
	private IDevelopmentLineHandle fProjectDevelopmentLine;
	private List<IIterationTypeHandle> fIterationTypes = new ArrayList<IIterationTypeHandle>();
	private List<IProjectLinkHandle> fProjectLinks = new ArrayList<IProjectLinkHandle>();
	private IReadAccessListHandle fReadAccessList;
	private List<TeamAreaHierarchyRecord> fHierarchyRecords = new ArrayList<TeamAreaHierarchyRecord>();
	private List<TeamAreaHierarchyTag> fHierarchyTags = new ArrayList<TeamAreaHierarchyTag>();
	private boolean fInitialized;
	private String fLocale;
	/**
	 * Starts true while the member and access list flags start false, so a new area reports
	 * isInternalPublic as true.
	 */
	private boolean fInternalPublic = true;
	private boolean fInternalVisibleToMembers;
	private boolean fInternalVisibleToAccessList;
	/**
	 * Provider side: whether this area offers its process. The three fields below are the consumer
	 * side: a local provider area, or a remote provider cache and its url.
	 */
	private boolean fProcessProvider;
	private IProjectAreaHandle fProcessProviderArea;
	private IProcessProviderCacheItemHandle fRemoteProcessProvider;
	private String fRemoteProcessProviderUrl;
	private List<RemoteProcessConsumerEntry> fRemoteProcessConsumers = new ArrayList<RemoteProcessConsumerEntry>();

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// Handle lists become new lists with the same handles, while the helper lists get copy()
		// of each entry, so the copy holds its own hierarchy and consumer entries.
		fDevelopmentLines = new ArrayList<IDevelopmentLineHandle>(fDevelopmentLines);
		fIterationTypes = new ArrayList<IIterationTypeHandle>(fIterationTypes);
		fProjectLinks = new ArrayList<IProjectLinkHandle>(fProjectLinks);
		fHierarchyRecords = copyAll(fHierarchyRecords);
		fHierarchyTags = copyAll(fHierarchyTags);
		fRemoteProcessConsumers = copyAll(fRemoteProcessConsumers);
	}

	private static <T extends Helper> List<T> copyAll(List<T> list) {
		List<T> copy = new ArrayList<T>();
		for (T helper : list) {
			copy.add((T) helper.copy());
		}
		return copy;
	}

	/** A project area is its own project area. */
	@Override
	public IProjectAreaHandle getProjectArea() {
		// The cast throws ClassCastException if the item handle is not an IProjectAreaHandle.
		return (IProjectAreaHandle) getItemHandle();
	}

	public String getOwningApplicationKey() {
		return fOwningApplicationKey;
	}

	public void setOwningApplicationKey(String key) {
		fOwningApplicationKey = key;
	}

	public IProcessDefinitionHandle getProcessDefinition() {
		return fProcessDefinition;
	}

	public void setProcessDefinition(IProcessDefinitionHandle definition) {
		fProcessDefinition = definition;
	}

	public IDevelopmentLineHandle[] getDevelopmentLines() {
		// Returns a new array on each call, so changing it leaves the stored list alone.
		return fDevelopmentLines.toArray(new IDevelopmentLineHandle[fDevelopmentLines.size()]);
	}

	public void setDevelopmentLines(IDevelopmentLineHandle[] lines) {
		// Keeps duplicates as given, unlike addDevelopmentLine; a null array throws in
		// Arrays.asList.
		fDevelopmentLines = new ArrayList<IDevelopmentLineHandle>(Arrays.asList(lines));
	}

	/**
	 * Returns without change when a line with the same item id is already present, so repeated
	 * adds keep one entry.
	 */
	public void addDevelopmentLine(IDevelopmentLineHandle line) {
		for (IDevelopmentLineHandle existing : fDevelopmentLines) {
			if (existing.sameItemId(line)) {
				return;
			}
		}
		fDevelopmentLines.add(line);
	}

	public IDevelopmentLineHandle getProjectDevelopmentLine() {
		return fProjectDevelopmentLine;
	}

	public void setProjectDevelopmentLine(IDevelopmentLineHandle line) {
		fProjectDevelopmentLine = line;
	}

	public IIterationTypeHandle[] getIterationTypes() {
		return fIterationTypes.toArray(new IIterationTypeHandle[fIterationTypes.size()]);
	}

	/**
	 * Replaces the whole list; a null array throws in Arrays.asList, and duplicates are kept.
	 */
	public void setIterationTypes(IIterationTypeHandle[] types) {
		fIterationTypes = new ArrayList<IIterationTypeHandle>(Arrays.asList(types));
	}

	public IProjectLinkHandle[] getProjectLinks() {
		return fProjectLinks.toArray(new IProjectLinkHandle[fProjectLinks.size()]);
	}

	/**
	 * There is no duplicate check here; removeProjectLink then drops every entry with that item
	 * id.
	 */
	public void addProjectLink(IProjectLinkHandle link) {
		fProjectLinks.add(link);
	}

	public void removeProjectLink(IProjectLinkHandle link) {
		for (Iterator<IProjectLinkHandle> it = fProjectLinks.iterator(); it.hasNext();) {
			if (it.next().sameItemId(link)) {
				it.remove();
			}
		}
	}

	public IReadAccessListHandle getReadAccessList() {
		return fReadAccessList;
	}

	public void setReadAccessList(IReadAccessListHandle list) {
		fReadAccessList = list;
	}

	/** The handles of all team areas in the hierarchy. */
	public List getTeamAreas() {
		// Collects each tag's roots first, then each record's children, in list order and with no
		// de-duplication. With no tags or records it returns an empty list.
		List<ITeamAreaHandle> result = new ArrayList<ITeamAreaHandle>();
		for (TeamAreaHierarchyTag tag : fHierarchyTags) {
			result.addAll(tag.getRoots());
		}
		for (TeamAreaHierarchyRecord record : fHierarchyRecords) {
			result.addAll(record.getChildren());
		}
		return result;
	}

	public ITeamAreaHierarchy getTeamAreaHierarchy() {
		// Passes the live record and tag lists, so the hierarchy sees later changes to them; the
		// snapshot below passes copies instead.
		return new TeamAreaHierarchy(this, fHierarchyRecords, fHierarchyTags);
	}

	public ITeamAreaHierarchy getTeamAreaHierarchySnapshot() {
		// Copies each record and tag first, so later changes to this area's lists don't show in
		// the snapshot.
		return new TeamAreaHierarchy(this, copyAll(fHierarchyRecords), copyAll(fHierarchyTags));
	}

	public List<TeamAreaHierarchyRecord> getTeamAreaHierarchyRecords() {
		return fHierarchyRecords;
	}

	public List<TeamAreaHierarchyTag> getTeamAreaHierarchyTags() {
		return fHierarchyTags;
	}

	public boolean isInitialized() {
		return fInitialized;
	}

	/**
	 * One-way: nothing here clears the flag once it is set.
	 */
	public void markInitialized() {
		fInitialized = true;
	}

	public String getLocale() {
		return fLocale;
	}

	public void setLocale(String locale) {
		fLocale = locale;
	}

	public boolean isInternalPublic() {
		return fInternalPublic;
	}

	public void setInternalPublic(boolean value) {
		fInternalPublic = value;
	}

	public boolean isInternalVisibleToMembers() {
		return fInternalVisibleToMembers;
	}

	public void setInternalVisibleToMembers(boolean value) {
		fInternalVisibleToMembers = value;
	}

	public boolean isInternalVisibleToAccessList() {
		return fInternalVisibleToAccessList;
	}

	public void setInternalVisibleToAccessList(boolean value) {
		fInternalVisibleToAccessList = value;
	}

	/** Whether other project areas may use this one's process. */
	public boolean isProcessProvider() {
		return fProcessProvider;
	}

	public void setIsProcessProvider(boolean value) {
		fProcessProvider = value;
	}

	/** The project area on this server whose process this one uses, if any. */
	public IProjectAreaHandle getProcessProvider() {
		return fProcessProviderArea;
	}

	public void setProcessProvider(IProjectAreaHandle provider) {
		fProcessProviderArea = provider;
	}

	/** The cache of the process of a provider on another server, if any. */
	public IProcessProviderCacheItemHandle getRemoteProcessProvider() {
		return fRemoteProcessProvider;
	}

	public void setRemoteProcessProvider(IProcessProviderCacheItemHandle cache) {
		fRemoteProcessProvider = cache;
	}

	public String getRemoteProcessProviderUrl() {
		return fRemoteProcessProviderUrl;
	}

	public void setRemoteProcessProviderUrl(String url) {
		fRemoteProcessProviderUrl = url;
	}

	public List<RemoteProcessConsumerEntry> getRemoteProcessConsumers() {
		return fRemoteProcessConsumers;
	}

	/**
	 * Appends without checking for an existing entry with the same cache url.
	 */
	public void addRemoteProcessConsumer(RemoteProcessConsumerEntry consumer) {
		fRemoteProcessConsumers.add(consumer);
	}

	public void removeRemoteProcessConsumer(RemoteProcessConsumerEntry consumer) {
		// Uses List.remove, which drops only the first entry equal to the argument by equals, not
		// by cache url.
		fRemoteProcessConsumers.remove(consumer);
	}

	@Override
	public int getProcessItemType() {
		return 1;
	}
}
