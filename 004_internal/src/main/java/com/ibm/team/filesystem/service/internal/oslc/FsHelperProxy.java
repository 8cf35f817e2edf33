/*
 * Answers extra SCM REST property lookups for filesystem proxies: `getThisProperty` sends each
 * request to a branch by proxy class. Versionable proxies yield the timestamp, kind, content URL,
 * sorted member list, MIME type or link target. Change proxies yield diff text, with
 * deletion-status codes mapped to fixed strings. A change set proxy asked with a null name yields
 * a per-change result map built by `computeResults`. All state is the final fields set in the
 * constructor, and URLs join the request repository URL, "oslc-scm" and a path from `pathHelper`.
 */
package com.ibm.team.filesystem.service.internal.oslc;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.rest.ChangeSetDiffComputer;
import com.ibm.team.filesystem.service.internal.rest.FilesystemRestUtils;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.common.location.SCMLocationUtil;
import com.ibm.team.scm.service.internal.rest.BaselineProxy;
import com.ibm.team.scm.service.internal.rest.ChangeProxy;
import com.ibm.team.scm.service.internal.rest.ChangeSetProxy;
import com.ibm.team.scm.service.internal.rest.ComponentProxy;
import com.ibm.team.scm.service.internal.rest.ConfigurationProxy;
import com.ibm.team.scm.service.internal.rest.JazzProxy;
import com.ibm.team.scm.service.internal.rest.ScmUrlPathParserStateTransitionMap;
import com.ibm.team.scm.service.internal.rest.SnapshotProxy;
import com.ibm.team.scm.service.internal.rest.VersionableProxy;
import com.ibm.team.scm.service.internal.rest.WorkspaceProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FsHelperProxy implements IScmRestService2.ProxyPropertyHelper {

	/**
	 * Returned as the diff text instead of real content when the diff status reports that one or
	 * both content states are gone.
	 */
	public static final String AFTER_STATE_CONTENT_DELETED = "AFTER STATE CONTENT HAS BEEN DELETED";
	public static final String BEFORE_STATE_CONTENT_DELETED = "BEFORE STATE CONTENT HAS BEEN DELETED";
	public static final String BOTH_STATES_CONTENT_DELETED = "BOTH STATES CONTENT HAS BEEN DELETED";
	final AbstractService contextHelper;
	/**
	 * Passed unchanged into every `DiffLimits` this class builds, whether or not the request
	 * carries content-type constraints.
	 */
	final Long maxDiffLengthConfigValue;
	final ScmRestService2PathHelper pathHelper;
	final Log log;
	final ServiceHelper serviceHelper;

	/**
	 * The `ServiceHelper` is built once here from the same service, then shared by every
	 * change-info computation and diff computer this instance creates.
	 */
	FsHelperProxy(AbstractService contextHelper, ScmRestService2PathHelper pathHelper, Long maxDiffLengthConfigValue,
			Log log) {
		this.contextHelper = contextHelper;
		this.pathHelper = pathHelper;
		this.log = log;
		this.maxDiffLengthConfigValue = maxDiffLengthConfigValue;
		this.serviceHelper = new ServiceHelper(contextHelper);
	}

	/**
	 * `RDF_RESOURCE` is checked first, so any proxy kind gets its absolute URL for that name. A
	 * `ChangeSetProxy` is handled only when `name` is null. Every other combination falls through
	 * and returns null.
	 */
	public Object getThisProperty(IJazzProxy proxy, PropertyName name, PropertyRequest requestTemplate)
			throws TeamRepositoryException {

		Object result = null;
		if (PropertyName.RDF_RESOURCE.equals(name)) {
			result = getUrlString(proxy);
		} else if (proxy instanceof VersionableProxy) {
			// A new `PropertyRequest` is built from the template for each call, so the diff-limit
			// lookup reads from its own request object.
			PropertyRequest request = new PropertyRequest(requestTemplate);
			result = getMoreVersionableProperties((VersionableProxy) proxy, name, request);
		} else if (proxy instanceof ChangeProxy) {
			PropertyRequest request = new PropertyRequest(requestTemplate);
			result = getChangeSetChangeProperty((ChangeProxy) proxy, name, request);
		} else if (proxy instanceof ChangeSetProxy && name == null) {
			result = computeChangeInfos((ChangeSetProxy) proxy);
		}
		return result;
	}

	/**
	 * Only change proxies have default properties here; any other proxy gets an empty
	 * `PropertyResult`.
	 */
	public PropertyResult getDefaultProperties(IJazzProxy iJazzProxy, PropertyRequest propertyRequest)
			throws TeamRepositoryException {
		if (iJazzProxy instanceof ChangeProxy) {
			return getDefaultProperties((ChangeProxy) iJazzProxy, propertyRequest);
		}
		PropertyResult result = new PropertyResult();
		return result;
	}

	public PropertyResult getDefaultProperties(ChangeProxy changeProxy, PropertyRequest propertyRequest)
			throws TeamRepositoryException {
		// The change proxy's context is assumed to be a `ChangeSetProxy`; any other context fails
		// the cast.
		ChangeSetProxy changeSetProxy = (ChangeSetProxy) changeProxy.getContext();
		IChangeSet changeSet = changeSetProxy.getChangeSet();
		FilesystemRestUtils.ChangeInfo changeInfo = getChangeInfo(changeProxy, changeSetProxy, changeSet);
		PropertyResult result = computeResults(changeInfo, changeSet);
		return result;
	}

	private Object getChangeSetChangeProperty(ChangeProxy changeProxy, PropertyName name, PropertyRequest request)
			throws TeamRepositoryException {
		// A change has no modified date here, so `DC_MODIFIED` returns null before any change info
		// is computed.
		if (PropertyName.DC_MODIFIED.equals(name)) {
			return null;
		}
		ChangeSetProxy changeSetProxy = (ChangeSetProxy) changeProxy.getContext();
		IChangeSet changeSet = changeSetProxy.getChangeSet();
		FilesystemRestUtils.ChangeInfo changeInfo = getChangeInfo(changeProxy, changeSetProxy, changeSet);
		String result = null;
		if (PropertyName.OSLC_SCM_DELTA.equals(name)) {
			int[] status = new int[1];
			FilesystemRestUtils.DiffLimits diffLimits = createDiffLimits(request, maxDiffLengthConfigValue);
			ChangeSetDiffComputer changeSetDiffComputer = new ChangeSetDiffComputer(changeSet, this.serviceHelper,
					diffLimits, this.log);
			result = changeInfo.computeDiff(changeSetDiffComputer, status);
			// A nonzero status replaces the diff text. Only the low two bits choose the message:
			// status 5 gives 5 & 3 = 1, the before-state message. Status 4 gives 0 and throws
			// `IllegalStateException("4")`.
			if (status[0] != 0) {
				// low two bits: 1 = before state deleted, 2 = after state deleted
				int mask = 3;
				switch (status[0] & mask) {
				case 1:
					result = BEFORE_STATE_CONTENT_DELETED;
					break;
				case 2:
					result = AFTER_STATE_CONTENT_DELETED;
					break;
				case 3:
					result = BOTH_STATES_CONTENT_DELETED;
					break;
				default:
					throw new IllegalStateException(Integer.toString(status[0]));
				}
			}
		} else if (PropertyName.JAZZ_SCM_DIFF_IF_CHANGE_IS_MODIFY.equals(name)) {
			// Only the bit with value 2 of `kind` is tested. Kind 3 gives 3 & 2 = 2 and computes
			// the diff, while kind 1 gives 0 and leaves the result null.
			boolean changeIsModify = ((changeInfo.kind & 2) == 2);
			if (changeIsModify) {
				int[] status = new int[1];
				FilesystemRestUtils.DiffLimits diffLimits = createDiffLimits(request, maxDiffLengthConfigValue);
				ChangeSetDiffComputer changeSetDiffComputer = new ChangeSetDiffComputer(changeSet, this.serviceHelper,
						diffLimits, this.log);
				result = changeInfo.computeDiff(changeSetDiffComputer, status);
				if (status[0] != 0) {
					int mask = 3;
					switch (status[0] & mask) {
					case 1:
						result = BEFORE_STATE_CONTENT_DELETED;
						break;
					case 2:
						result = AFTER_STATE_CONTENT_DELETED;
						break;
					case 3:
						result = BOTH_STATES_CONTENT_DELETED;
						break;
					default:
						throw new IllegalStateException(Integer.toString(status[0]));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reuses the change-info map already stored on the proxy when there is one; otherwise it
	 * recomputes the whole change set's map on every call. It returns null when the proxy's
	 * versionable UUID has no entry.
	 */
	public FilesystemRestUtils.ChangeInfo getChangeInfo(ChangeProxy changeProxy, ChangeSetProxy changeSetProxy,
			IChangeSet changeSet) throws TeamRepositoryException {
		Map<UUID, FilesystemRestUtils.ChangeInfo> changeInfos = null;
		if (changeProxy.isSetChangeInfos()) {
			changeInfos = (Map) changeProxy.getChangeInfos();
		} else {
			changeInfos = FilesystemRestUtils.computeChangeInfos(changeSet, changeSetProxy.getContextHandle(),
					changeSetProxy.getComponent(), this.serviceHelper);
		}
		FilesystemRestUtils.ChangeInfo changeInfo = (FilesystemRestUtils.ChangeInfo) changeInfos
				.get(changeProxy.getVersionableUuid());
		return changeInfo;
	}

	/**
	 * When the request has where constraints, both the known text content-type prefixes and the
	 * exact strings are read from them. Without a request or constraints, it falls back to the
	 * constructor that takes only the length limit.
	 */
	private FilesystemRestUtils.DiffLimits createDiffLimits(PropertyRequest request, Long maxDiffLengthConfigValue) {
		FilesystemRestUtils.DiffLimits result = null;
		if (request != null) {
			JSONObject constraints = request.getWhereConstraints();
			if (constraints != null) {
				JSONArray pArray = (JSONArray) constraints
						.get(PropertyName.JAZZ_SCM_KNOWN_TEXT_CONTENT_TYPE_PREFIXES.getName());
				String[] prefixes = (String[]) pArray.toArray(new String[pArray.size()]);
				JSONArray sArray = (JSONArray) constraints
						.get(PropertyName.JAZZ_SCM_KNOWN_TEXT_CONTENT_TYPE_STRINGS.getName());
				String[] strings = (String[]) sArray.toArray(new String[sArray.size()]);
				result = new FilesystemRestUtils.DiffLimits(maxDiffLengthConfigValue, prefixes, strings);
			}
		}
		if (result == null) {
			result = new FilesystemRestUtils.DiffLimits(maxDiffLengthConfigValue);
		}
		return result;
	}

	/**
	 * Keys each change's result by the item id string of its stateless handle, so the map holds
	 * one entry per versionable changed in the set.
	 */
	private PropertyResult computeChangeInfos(ChangeSetProxy changeSetProxy) throws TeamRepositoryException {
		IChangeSet changeSet = changeSetProxy.getChangeSet();
		Collection<FilesystemRestUtils.ChangeInfo> changes = FilesystemRestUtils.computeChangeInfos(changeSet,
				changeSetProxy.getContextHandle(), changeSetProxy.getComponent(), this.serviceHelper).values();
		PropertyResult results = new PropertyResult(changes.size());
		for (FilesystemRestUtils.ChangeInfo changeInfo : changes) {
			String key = SCMLocationUtil.getItemIdString(changeInfo.statelessHandle);
			PropertyResult result = computeResults(changeInfo, changeSet);
			results.put(key, result);
		}
		return results;
	}

	/**
	 * Builds the flat property map for one change: kind, item type and id, the versionable's
	 * location within the change set, and the before and after paths.
	 */
	public PropertyResult computeResults(FilesystemRestUtils.ChangeInfo changeInfo, IChangeSet changeSet)
			throws TeamRepositoryException {
		PropertyResult result = new PropertyResult();
		// The kind is widened to long so it is stored the same way as the count at the end.
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_CHANGE_KIND, (long) changeInfo.kind);
		IVersionableHandle statelessHandle = changeInfo.statelessHandle;
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_ITEM_TYPE, SCMLocationUtil.getItemTypeString(statelessHandle));
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_ITEM_ID, SCMLocationUtil.getItemIdString(statelessHandle));
		IChangeSummary changeSummary = changeInfo.changeSummary;
		IComponentHandle componentHandle = changeSummary.component();
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_VERSIONABLE_LOCATION,
				this.pathHelper.computeChangeSetUriPath(null, changeSet, statelessHandle));
		IVersionableHandle beforeState = changeSummary.beforeState();
		// A null state leaves out both its location and its state id, so a change with only one
		// state carries only that side's keys.
		if (beforeState != null) {
			JazzProxy.addResult(result, PropertyName.JAZZ_SCM_BEFORE_LOCATION,
					this.pathHelper.computeVersionableUriPath(componentHandle, beforeState));
			JazzProxy.addResult(result, PropertyName.JAZZ_SCM_BEFORE_STATE_ID,
					SCMLocationUtil.getStateIdString(beforeState));
		}
		IVersionableHandle afterState = changeSummary.afterState();
		if (afterState != null) {
			JazzProxy.addResult(result, PropertyName.JAZZ_SCM_AFTER_LOCATION,
					this.pathHelper.computeVersionableUriPath(componentHandle, afterState));
			JazzProxy.addResult(result, PropertyName.JAZZ_SCM_AFTER_STATE_ID,
					SCMLocationUtil.getStateIdString(afterState));
		}
		// Both paths are added unconditionally, even when `ChangeInfo` holds null for one of them.
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_PATH, changeInfo.beforePath);
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_AFTER_PATH, changeInfo.afterPath);
		// This is the size of the whole change set, not of this change, so every result from the
		// same set carries the same count.
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_TOTAL_CHANGES_COUNT, (long) changeSet.changes().size());
		return result;
	}

	private Object getMoreVersionableProperties(VersionableProxy versionableProxy,
			PropertyName fieldName, PropertyRequest request) throws TeamRepositoryException {
		Object result = null;
		IVersionable versionable = versionableProxy.getVersionable();
		IItemType itemType = versionable.getItemType();
		boolean isDirectory = IFolder.ITEM_TYPE.equals(itemType);
		boolean isSymlink = ISymbolicLink.ITEM_TYPE.equals(itemType);
		// Any item type that is neither a folder nor a symbolic link is treated as a file and cast
		// to the file types in the branches below.
		boolean isFile = !isDirectory && !isSymlink;
		switch (fieldName) {
		// Files use their file timestamp and symbolic links their link timestamp. Folders, or a
		// missing timestamp, produce null; otherwise the value is epoch milliseconds.
		case DC_MODIFIED: {
			Date date = null;
			if (isFile) {
				IFileItem f = (IFileItem) versionable;
				date = f.getFileTimestamp();
			} else if (isSymlink) {
				ISymbolicLink l = (ISymbolicLink) versionable;
				date = l.getLinkTimestamp();
			}
			result = date == null ? null : Long.valueOf(date.getTime());
			break;
		}
		case DC_TYPE:
			result = isDirectory ? PropertyValue.KIND_FOLDER
					: isSymlink ? PropertyValue.KIND_SYMBOLIC_LINK : PropertyValue.KIND_FILE_ITEM;
			break;
		case OSLC_SCM_CONTENT:
			if (isFile) {
				result = getContentURL(versionableProxy);
			}
			break;
		case OSLC_SCM_MEMBER_IDENTIFIER:
			if (isDirectory) {
				result = getMembers(versionableProxy);
			}
			break;
		case OSLC_SCM_MIME_TYPE:
			if (isFile) {
				// The MIME type is read through the `FileItem` implementation class, not the
				// `IFileItem` interface used for the timestamp.
				result = ((FileItem) versionable).getContentType();
			}
			break;
		case OSLC_SCM_TARGET:
			if (isSymlink) {
				result = ((ISymbolicLink) versionable).getTarget();
			}
			break;
		// Returns the name of the version type chosen by item kind, where `DC_TYPE` returns the
		// kind value itself.
		case QNAME:
			PropertyValue resultValue = isDirectory ? PropertyValue.OSLC_SCM_DIRECTORY_VERSION
					: isSymlink ? PropertyValue.OSLC_SCM_SYMLINK_VERSION : PropertyValue.OSLC_SCM_FILE_VERSION;
			result = resultValue.getName();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Produces "<repository URL>oslc-scm/requestType/content/<versionable path>". The
	 * `VersionableProxy` overload of `getUrlString` is the one selected here, so the last segment
	 * is the relative path, not the absolute URL.
	 */
	private Object getContentURL(VersionableProxy fileProxy) throws TeamRepositoryException {
		String result = SCMLocationUtil.join("/", new String[] { this.contextHelper.getRequestRepositoryURL() + "oslc-scm",
				"requestType", "content", getUrlString(fileProxy) });
		return result;
	}

	/**
	 * Each entry is the child's name followed directly by its item id with no separator. Sorting
	 * makes the array order independent of the map's iteration order.
	 */
	private JSONArray getMembers(VersionableProxy folderProxy) throws TeamRepositoryException {
		Map<String, IVersionableHandle> childMap = folderProxy.getChildMap();
		JSONArray results = new JSONArray(childMap.size());
		for (String name : childMap.keySet()) {
			String value = new StringBuilder(String.valueOf(name)).append(SCMLocationUtil.getItemIdString(childMap.get(name))).toString();
			results.add(value);
		}
		Collections.sort(results);
		return results;
	}

	/**
	 * Chooses how to build the versionable's path from the final parser state of its context
	 * proxy. A baseline, change set or component context maps to the matching path helper call,
	 * and a configuration context goes to `getUrlStringInternal`. Any other kind throws.
	 */
	public String getUrlString(VersionableProxy versionableProxy) throws TeamRepositoryException {
		String result = null;
		IVersionableHandle versionableHandle = versionableProxy.getVersionable();
		JazzProxy contextProxy = versionableProxy.getContext();
		ScmUrlPathParserStateTransitionMap.ScmParserStateKind kind = ((JazzProxy) contextProxy).getFinalState().getKind();
		switch (kind) {
		case BASELINE:
			result = this.pathHelper.computeVersionableUriPath(((BaselineProxy) contextProxy).getBaseline(),
					versionableHandle);
			break;
		case CHANGE_SET:
			ChangeSetProxy csp = (ChangeSetProxy) contextProxy;
			// The change-set path also takes the change set proxy's context handle, unlike
			// `computeResults`, which passes null for it.
			result = this.pathHelper.computeChangeSetUriPath(csp.getContextHandle(), csp.getChangeSet(),
					versionableHandle);
			break;
		case COMPONENT:
			result = this.pathHelper.computeVersionableUriPath(((ComponentProxy) contextProxy).getComponent(), versionableHandle);
			break;
		case CONFIGURATION:
			result = getUrlStringInternal((ConfigurationProxy) contextProxy, versionableProxy);
			break;
		default:
			throw new IllegalStateException(
					NLS.bind("unexpected context proxy kind: {0}", contextProxy.getClass().getName(), new Object[0]));
		}
		return result;
	}

	/**
	 * When a configuration has both a workspace and a snapshot, the workspace wins. When it has
	 * neither, it throws rather than returning null.
	 */
	private String getUrlStringInternal(ConfigurationProxy configurationProxy, VersionableProxy versionableProxy)
			throws TeamRepositoryException {
		String result = null;
		WorkspaceProxy workspaceProxy = configurationProxy.getWorkspaceProxy();
		SnapshotProxy snapshotProxy = configurationProxy.getSnapshotProxy();
		if (workspaceProxy != null) {
			result = this.pathHelper.computeVersionableUriPath(workspaceProxy.getWs(),
					configurationProxy.getComponentProxy().getComponent(), versionableProxy.getVersionable());
		} else if (snapshotProxy != null) {
			result = this.pathHelper.computeVersionableUriPath(snapshotProxy.getBaselineSet(),
					configurationProxy.getComponentProxy().getComponent(), versionableProxy.getVersionable());
		} else {
			throw new IllegalStateException("ConfigurationProxy has null workspace proxy and snapshot proxy");
		}
		return result;
	}

	/**
	 * Absolute URL for any proxy: "oslc-scm" is appended right after the request repository URL
	 * with no separator added, then "/" and the proxy's service-relative URI.
	 */
	public String getUrlString(IJazzProxy proxy) throws TeamRepositoryException {
		StringBuffer buf = new StringBuffer(this.contextHelper.getRequestRepositoryURL());
		buf.append("oslc-scm");
		buf.append("/");
		buf.append(proxy.getServiceRelativeUri(this.pathHelper));
		String result = buf.toString();
		return result;
	}
}
