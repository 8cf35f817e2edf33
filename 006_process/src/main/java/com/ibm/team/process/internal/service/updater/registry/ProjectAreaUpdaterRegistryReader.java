/*
 * Tracks projectAreaUpdater extensions as descriptors and reports each template id that at least
 * one updater names.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectAreaUpdaterRegistryReader extends
		ExtensionRegistryReader<IProjectAreaUpdaterDescriptor> {

	protected ProjectAreaUpdaterRegistryReader(String pluginId,
			String extensionPointId) {
		super(pluginId, extensionPointId);
	}

	protected IProjectAreaUpdaterDescriptor handleExtensionAdded(
			IConfigurationElement element) throws Exception {
		IProjectAreaUpdaterDescriptor descriptor = new ProjectAreaUpdaterDescriptor(
				element);
		return descriptor;
	}

	public Set<String> getUpdatableTemplateIds() {
		// A TreeSet keeps the ids sorted and unique, so a template named by two updaters appears
		// once; template ids "b", "a", "b" give [a, b].
		SortedSet<String> ids = new TreeSet<String>();
		List<IProjectAreaUpdaterDescriptor> descriptors = this.getDescriptors();
		for (IProjectAreaUpdaterDescriptor projectAreaUpdateHelperDescriptor : descriptors) {
			String templateId = projectAreaUpdateHelperDescriptor.getTemplateId();
			// Descriptors without a templateId read as the empty string and are skipped.
			if (!"".equals(templateId) && !ids.contains(templateId)) {
					ids.add(templateId);
			}				
		}
		return ids;
	}

}
