/*
 * Tracks projectAreaUpdateHelper extensions by turning each configuration element into a
 * descriptor. It answers which helpers belong to a given updater id. getHelpersFor creates a
 * helper for each descriptor whose updater id matches exactly. When creating a helper fails with
 * CoreException, the error is logged and that helper is skipped, so the other matches are still
 * returned.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.internal.service.ProcessServicePlugin;
import com.ibm.team.process.service.updater.AbstractProjectAreaUpdateHelper;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Status;

public class ProjectAreaUpdateHelperRegistryReader
		extends
		ExtensionRegistryReader<IProjectAreaUpdateHelperDescriptor> {

	protected ProjectAreaUpdateHelperRegistryReader(String pluginId,
			String extensionPointId) {
		super(pluginId, extensionPointId);
	}

	protected IProjectAreaUpdateHelperDescriptor handleExtensionAdded(
			IConfigurationElement element) throws Exception {
		IProjectAreaUpdateHelperDescriptor descriptor = new ProjectAreaUpdateHelperDescriptor(
				element);
		return descriptor;
	}
	
	public List<AbstractProjectAreaUpdateHelper> getHelpersFor(String updaterId) {

		// Null and empty ids are rejected with localized messages. An empty id would otherwise
		// match every descriptor that has no updaterId attribute, because those read as "".
		if (updaterId == null) {
			throw new IllegalArgumentException(Messages
					.getServerString("ProjectAreaUpdateHelperRegistryReader.NULL_ARGUMENT"));
		}
		if ("".equals(updaterId)) {
			throw new IllegalArgumentException(Messages
					.getServerString("ProjectAreaUpdateHelperRegistryReader.EMPTY_ARGUMENT"));
		}

		// A new list is built on each call; when nothing matches it is empty, not null.
		ArrayList helpers = new ArrayList();
		List<IProjectAreaUpdateHelperDescriptor> descriptors = this
				.getDescriptors();
		for (IProjectAreaUpdateHelperDescriptor projectAreaUpdateHelperDescriptor : descriptors) {
			try {
				if (updaterId.equals(projectAreaUpdateHelperDescriptor
						.getUpdaterId())) {
					helpers.add(projectAreaUpdateHelperDescriptor.getHelper());
				}
			} catch (CoreException exception) {
				// Only CoreException is caught here; any other exception thrown while creating a
				// helper, such as a failed cast, goes up to the caller.
				ProcessServicePlugin
						.getDefault()
						.getLog()
						.log(new Status(
								Status.ERROR,
								"com.ibm.team.process.service",
								Messages.getServerString("ProjectAreaUpdateHelperRegistryReader.ERROR_READING_REGISTRY"),
								exception));
			}
		}
		return helpers;
	}
	
}
