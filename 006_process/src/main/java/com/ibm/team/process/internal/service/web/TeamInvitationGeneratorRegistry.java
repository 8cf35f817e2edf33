package com.ibm.team.process.internal.service.web;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;
import com.ibm.team.process.internal.service.ProcessServicePlugin;
import com.ibm.team.process.service.ITeamInvitationGenerator;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry of the team invitation generators contributed to the teamInvitationGenerator extension
 * point of this plug-in, each a generator element naming its class.
 */
public class TeamInvitationGeneratorRegistry extends ExtensionRegistryReader<ITeamInvitationGenerator> {

	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$

	public static final TeamInvitationGeneratorRegistry INSTANCE = new TeamInvitationGeneratorRegistry();

	private TeamInvitationGeneratorRegistry() {
		super(ProcessServicePlugin.PLUGIN_ID, ProcessServicePlugin.EXT_POINT_ID_TEAM_INVITAION_GENERATOR);
	}

	@Override
	protected ITeamInvitationGenerator handleExtensionAdded(IConfigurationElement element) throws Exception {
		// A contributed class that does not implement ITeamInvitationGenerator fails this cast
		// with a ClassCastException.
		return (ITeamInvitationGenerator) element.createExecutableExtension(ATTR_CLASS);
	}

	/**
	 * The contributed generator, or null when none is contributed.
	 */
	public ITeamInvitationGenerator getGenerator() {
		start();
		List<ITeamInvitationGenerator> generators = getDescriptors();
		// Only the first contributed generator is used, and any further contributions are ignored.
		// An empty registry gives null rather than an exception.
		return generators.isEmpty() ? null : generators.get(0);
	}
}
