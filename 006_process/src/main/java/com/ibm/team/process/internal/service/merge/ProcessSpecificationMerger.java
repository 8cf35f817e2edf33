/*
 * Rebuilds a project area's compiled process specification XML by merging it with the
 * specification of its process provider. Both specifications are read from repository content into
 * strings, parsed into ProcessSpecificationModel trees and walked section by section: role
 * definitions, then the project configuration (initialization, permissions, behavior,
 * configuration data), then the team configuration (permissions, behavior, iteration types,
 * development lines). Each section gets a new merged element under a fresh root. Children are
 * reparented into it by id from either side, provider entries first and consumer-only entries
 * after, and a provider entry marked final beats a consumer override. A remote provider gets the
 * full merge, while a local provider contributes only configuration data, and only when the
 * consumer carries configuration-data deltas. The merged tree is written back to XML behind a
 * UTF-8 declaration.
 */
package com.ibm.team.process.internal.service.merge;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.ChangeEventConfiguration;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.settings.RoleDefinition;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.InitializationElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.util.ProcessDelta;
import com.ibm.team.process.internal.service.ProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides the service context; every public call parses its own models from
 * content, so nothing carries over from one merge to the next.
 */
public class ProcessSpecificationMerger {
	/**
	 * Namespace given to the child elements this class creates inside the merged tree (behavior,
	 * permissions, roles, iteration types, timelines, iterations and data). The root, role
	 * definitions and configuration containers instead take their namespace explicitly or from a
	 * source element.
	 */
	private static final String NAMESPACE_URI = ""; //$NON-NLS-1$
	/**
	 * Supplies the peer services used to fetch provider items and read stored content, and is
	 * passed to the merge log helper.
	 */
	private IServiceContext fContext;
	
	public ProcessSpecificationMerger(IServiceContext context) {
		fContext= context;
	}

	
	/**
	 * When a project area is on the consumer side of inheritance, re-create
	 * the project area's process specification and apply the process
	 * specification of the process provider to emulate the inheritance.
	 * 
	 * For a remote provider, apply the full provider process specification.
	 * For a local provider whose consumer specification has configuration-data
	 * deltas, apply the configuration-data of the provider specification to the
	 * consumer specification.
	 */
	public String mergeConsumerWithProvider(IProcessContainer processContainer) throws TeamRepositoryException {
		// Only project areas are handled; any other container yields null, meaning no merged
		// specification is produced.
		if (!(processContainer instanceof ProjectArea)) {
			// we restore applicable parts of process specification only for project areas
			return null;
		}
		
		// The compiled specification is looked up in the process data map under this key, and the
		// provider's data is read with the same key below. No entry means there is nothing to
		// merge.
		IContent specification= (IContent) processContainer.getProcessData().get( "com.ibm.team.internal.process.40.compiled.xml");  //$NON-NLS-1$
		if (specification == null) {
			return null;
		}
		
		ProjectArea projectArea= (ProjectArea) processContainer;
		// Both provider handles are read, but the remote one is tested first, so a project area
		// that has a remote provider never takes the local-provider path.
		IProjectAreaHandle localProviderHandle= projectArea.getProcessProvider();
		IProcessProviderCacheItemHandle remoteProviderHandle= projectArea.getRemoteProcessProvider();

		if (remoteProviderHandle != null) {
			// remote provider -> merge consumer with provider
			ProcessProviderCacheItem cache= (ProcessProviderCacheItem) ((IRepositoryItemService) fContext.getPeerService(IRepositoryItemService.class)).fetchItem(remoteProviderHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			Map providerData= cache.getProcessData();
			// Missing process data or a missing compiled specification on the provider falls
			// through to the final null return instead of failing.
			if (providerData != null) {
				IContent providerSpecification= (IContent) providerData.get( "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				if (providerSpecification != null) {
					ProcessMergeLogUtil logUtil = new ProcessMergeLogUtil(fContext,
							"Merge process specification of remote process consumer for pre 4.0 clients"); //$NON-NLS-1$
					// enterRequest and leaveRequest bracket the merge so the work is logged under
					// the description given above.
					logUtil.enterRequest();
					// Full merge: the provider specification is the base and the consumer's
					// customizations are laid over it by the rules in doMerge.
					String mergedSpecification = merge(providerSpecification, specification);
					logUtil.leaveRequest();
					return mergedSpecification;
				}
			}		
		} else if (localProviderHandle != null && (ProcessService.hasConfigDataDelta(specification, fContext))) {
			// local provider -> apply config data delta
			IProjectArea provider= (IProjectArea) ((IRepositoryItemService) fContext.getPeerService(IRepositoryItemService.class)).fetchItem(localProviderHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			Map providerData= provider.getProcessData();
			if (providerData != null) {
				IContent providerSpecification= (IContent) providerData.get( "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				if (providerSpecification != null) {
					ProcessMergeLogUtil logUtil = new ProcessMergeLogUtil(fContext,
					"Apply configuration-data-delta when updating process specification for pre 4.0 clients");  //$NON-NLS-1$
					logUtil.enterRequest();
					// Only configuration data is taken from the provider here; every other section
					// comes from the consumer, as mergeConfigurationData shows.
					String mergedSpecification= mergeConfigurationData(providerSpecification, specification);
					logUtil.leaveRequest();
					return mergedSpecification;
				}
			}		
		}
		
		// Null covers every case in which no provider specification was found or no merge applied.
		return null;
	}
	

	/**
	 * Public entry for a full merge of two stored contents. Each is decoded with its own character
	 * encoding, then parsed and merged. Order matters: the first argument is the provider and the
	 * second the consumer.
	 */
	public String merge(IContent providerSpecification, IContent consumerSpecification) throws TeamRepositoryException {
		String providerString= createStringFromContent(providerSpecification);
		String consumerString= createStringFromContent(consumerSpecification);
		return merge(providerString, consumerString);
	}
	

	/**
	 * Decodes and parses both contents as merge does, but delegates to doMergeConfigData, so the
	 * provider contributes only its project configuration data and deltas. The result is still a
	 * complete specification, with an XML declaration in front.
	 */
	public String mergeConfigurationData(IContent providerSpecification, IContent consumerSpecification) throws TeamRepositoryException {
		// Apply only configuration-data information from provider specification.
		// Take all other information from consumer specification.
		String providerSpecificationString= createStringFromContent(providerSpecification);
		String consumerSpecificationString= createStringFromContent(consumerSpecification);
		
		ProcessSpecificationModel providerModel= getSpecificationModel(providerSpecificationString);
		ProcessSpecificationModel consumerModel= getSpecificationModel(consumerSpecificationString);
		
		// The declaration always names UTF-8, whatever encoding the source contents were stored
		// in; the toXML output follows it directly.
		StringBuffer model= new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		model.append(doMergeConfigData(providerModel, consumerModel));
			
		return model.toString();
	}


	/**
	 * String form of the full merge, reached through the public content-based merge.
	 */
	private String merge(String providerSpecificationString, String consumerSpecificationString) throws TeamRepositoryException {		
		ProcessSpecificationModel providerModel= getSpecificationModel(providerSpecificationString);
		ProcessSpecificationModel consumerModel= getSpecificationModel(consumerSpecificationString);
		
		StringBuffer model= new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		// If both roots are missing, doMerge returns an empty buffer, so the result holds only the
		// declaration.
		model.append(doMerge(providerModel, consumerModel));
		
		return model.toString();
	}
	
	
	/**
	 * Builds a new root and fills it section by section. Children are appended in call order, so
	 * the XML lists role definitions, then the project configuration, then the team configuration;
	 * inside the project configuration come initialization, permissions, behavior and data.
	 */
	private StringBuffer doMerge(ProcessSpecificationModel providerModel, ProcessSpecificationModel consumerModel) throws TeamRepositoryException {
		// Do the process spec merging. This is just a simple "overwrite if applicable" algorithm.

		ProcessSpecificationElement consumerRoot= consumerModel.getRoot();
		ProcessSpecificationElement providerRoot= providerModel.getRoot();
		// When a root is absent on one side there is nothing to combine, and the other root is
		// serialized unchanged.
		if (providerRoot == null && consumerRoot == null) {
			return new StringBuffer(""); //$NON-NLS-1$
		} else if (providerRoot == null) {
			// Consumer-only specification: written out as parsed, with no provider content.
			return new StringBuffer(consumerRoot.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (consumerRoot == null) {
			// Provider-only specification: the consumer has nothing to override, so the provider
			// tree is written out as parsed.
			return new StringBuffer(providerRoot.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The merged root is a fresh element in the process namespace. Its attributes come only
		// from the consumer root, so attributes of the provider root are not carried over.
		ProcessSpecificationElement mergedRoot= new ProcessSpecificationElement(null, "http://com.ibm.team.process", "process-specification", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		copyAttributes(consumerRoot, mergedRoot);
		// Roles are merged first, which makes the role definitions element the first child of the
		// merged root.
		addRoles(consumerRoot, providerRoot, mergedRoot);
	
		ProjectConfigurationElement providerProjectConfiguration= providerRoot.getProjectConfiguration();
		ProjectConfigurationElement consumerProjectConfiguration= consumerRoot.getProjectConfiguration();
		// A project configuration is produced when either side has one. Its container copies the
		// consumer's attributes when the consumer has one, and the provider's otherwise.
		if (providerProjectConfiguration != null || consumerProjectConfiguration != null) {
			ProjectConfigurationElement mergedProjectConfiguration= addProjectConfiguration(consumerProjectConfiguration, providerProjectConfiguration, mergedRoot);
			// Initialization comes from the consumer alone; the provider's initialization is never
			// consulted.
			addProjectInitialization(consumerProjectConfiguration, mergedProjectConfiguration);
			addProjectPermissions(consumerProjectConfiguration, providerProjectConfiguration, mergedProjectConfiguration);
			addProjectBehavior(consumerProjectConfiguration, providerProjectConfiguration, mergedProjectConfiguration);
			addConfigurationData(consumerProjectConfiguration, providerProjectConfiguration, mergedProjectConfiguration);
		}		
		
		// The team configuration follows the same pattern: it is created when either side has one,
		// then filled in the fixed order permissions, behavior, iteration types, development
		// lines.
		TeamConfigurationElement providerTeamConfiguration= providerRoot.getTeamConfiguration();
		TeamConfigurationElement consumerTeamConfiguration= consumerRoot.getTeamConfiguration();
		if (providerTeamConfiguration != null || consumerTeamConfiguration != null) {
			TeamConfigurationElement mergedTeamConfiguration= addTeamConfiguration(consumerTeamConfiguration, providerTeamConfiguration, mergedRoot);
			addTeamPermissions(consumerTeamConfiguration, providerTeamConfiguration, mergedTeamConfiguration);
			addTeamBehavior(consumerTeamConfiguration, providerTeamConfiguration, mergedTeamConfiguration);
			addIterationTypes(consumerTeamConfiguration, providerTeamConfiguration, mergedTeamConfiguration);
			addDevelopmentLines(consumerTeamConfiguration, providerTeamConfiguration, mergedTeamConfiguration);
		}
		
		// Serialized with the same toXML arguments as the single-root cases above.
		return new StringBuffer(mergedRoot.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
	/**
	 * Variant of doMerge in which every section except configuration data is merged against
	 * provider elements that have had nothing added to them. The consumer's roles, permissions,
	 * behavior, iteration types and development lines pass through, while addConfigurationData
	 * receives the real provider project configuration.
	 */
	private StringBuffer doMergeConfigData(ProcessSpecificationModel providerModel, ProcessSpecificationModel consumerModel) {
		// Merge in only configuration-data (and deltas) from provider; everything else comes from the consumer
		
		ProcessSpecificationElement consumerRoot= consumerModel.getRoot();
		// A freshly built root with nothing added, passed as the provider so each merge helper
		// finds nothing to take from that side.
		ProcessSpecificationElement emptyProviderRoot= new ProcessSpecificationElement(null, "http://com.ibm.team.process", "process-specification", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ProcessSpecificationElement mergedRoot= new ProcessSpecificationElement(null, "http://com.ibm.team.process", "process-specification", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		copyAttributes(consumerRoot, mergedRoot);
		addRoles(consumerRoot, emptyProviderRoot, mergedRoot);
	
		// The real provider root is consulted only for its project configuration.
		ProcessSpecificationElement providerRoot= providerModel.getRoot();
		ProjectConfigurationElement providerProjectConfiguration= providerRoot.getProjectConfiguration();
		ProjectConfigurationElement consumerProjectConfiguration= consumerRoot.getProjectConfiguration();
		// A freshly built project configuration with nothing added, given to every project-level
		// helper except addConfigurationData.
		ProjectConfigurationElement emptyProviderProjectConfiguration= new ProjectConfigurationElement(null, "http://com.ibm.team.process", "project-configuration", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A project configuration is emitted when the consumer has one or the provider has a data
		// element to contribute. When only the provider qualifies, the merged container is built
		// from the freshly built element rather than from the provider's configuration.
		if (consumerProjectConfiguration != null || (providerProjectConfiguration != null && providerProjectConfiguration.getData() != null)) {
			ProjectConfigurationElement mergedProjectConfiguration= addProjectConfiguration(consumerProjectConfiguration, emptyProviderProjectConfiguration, mergedRoot);
			addProjectInitialization(consumerProjectConfiguration, mergedProjectConfiguration);
			addProjectPermissions(consumerProjectConfiguration, emptyProviderProjectConfiguration, mergedProjectConfiguration);
			addProjectBehavior(consumerProjectConfiguration, emptyProviderProjectConfiguration, mergedProjectConfiguration);
			// Only this call receives the real provider configuration, so configuration data and
			// deltas follow the full rules of addConfigurationData.
			addConfigurationData(consumerProjectConfiguration, providerProjectConfiguration, mergedProjectConfiguration);
		}		
		
		// The team section is compared against the team configuration of the freshly built root,
		// so team content comes from the consumer.
		TeamConfigurationElement emptyProviderTeamConfiguration= emptyProviderRoot.getTeamConfiguration();
		TeamConfigurationElement consumerTeamConfiguration= consumerRoot.getTeamConfiguration();
		if (emptyProviderTeamConfiguration != null || consumerTeamConfiguration != null) {
			TeamConfigurationElement mergedTeamConfiguration= addTeamConfiguration(consumerTeamConfiguration, emptyProviderTeamConfiguration, mergedRoot);
			addTeamPermissions(consumerTeamConfiguration, emptyProviderTeamConfiguration, mergedTeamConfiguration);
			addTeamBehavior(consumerTeamConfiguration, emptyProviderTeamConfiguration, mergedTeamConfiguration);
			addIterationTypes(consumerTeamConfiguration, emptyProviderTeamConfiguration, mergedTeamConfiguration);
			addDevelopmentLines(consumerTeamConfiguration, emptyProviderTeamConfiguration, mergedTeamConfiguration);
		}
		
		return new StringBuffer(mergedRoot.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * Merges timelines by id. A line on both sides becomes a new merged line with merged
	 * permissions and behavior and combined iterations. A line on one side only is moved over
	 * unchanged. Example: provider lines main and maint with consumer lines main and side give
	 * main (merged), maint (from the provider), then side (from the consumer).
	 */
	private void addDevelopmentLines(TeamConfigurationElement consumerTeamConfiguration, TeamConfigurationElement providerTeamConfiguration, TeamConfigurationElement mergedTeamConfiguration) {
		if (consumerTeamConfiguration == null && providerTeamConfiguration == null) {
			return;
		}
		
		// A missing team configuration counts as no lines, so the loops below need no null checks.
		DevelopmentLineConfiguration[] consumerDevLines= null;
		DevelopmentLineConfiguration[] providerDevLines= null;
		
		if (consumerTeamConfiguration != null) {
			consumerDevLines= consumerTeamConfiguration.getDevelopmentLineConfigurations();
		} else {
			consumerDevLines= new DevelopmentLineConfiguration[0];
		}
		if (providerTeamConfiguration != null) {
			providerDevLines= providerTeamConfiguration.getDevelopmentLineConfigurations();
		} else {
			providerDevLines= new DevelopmentLineConfiguration[0];
		}

		// Neither side has lines, so no timeline element is created.
		if (consumerDevLines.length == 0 && providerDevLines.length == 0) {
			return;
		}
		
		// Records every provider line id so the consumer pass at the end adds only lines the
		// provider lacks.
		ArrayList<String> addedDevelopmentLines= new ArrayList<String>();	
		for (DevelopmentLineConfiguration providerLine : providerDevLines) {
			String developmentLineId= providerLine.getId();
			addedDevelopmentLines.add(developmentLineId);
			// Matched on the id attribute; the first consumer line with that id is used.
			DevelopmentLineConfiguration consumerDevelopmentLine= (DevelopmentLineConfiguration) findElementWithId(developmentLineId, consumerDevLines);
			if (consumerDevelopmentLine != null) {
				// The merged line is a new timeline element built with the provider line's id and
				// appended before its permissions, behavior and iterations are filled in.
				DevelopmentLineConfiguration mergedDevelopmentLine= new DevelopmentLineConfiguration(mergedTeamConfiguration, NAMESPACE_URI, "timeline", developmentLineId); //$NON-NLS-1$
				mergedTeamConfiguration.addChildElement(mergedDevelopmentLine);
				
				PermissionsElement consumerPermissionsElement = consumerDevelopmentLine.getPermissions();
				PermissionsElement providerPermissionsElement = providerLine.getPermissions();
				addPermissions(consumerPermissionsElement, providerPermissionsElement, mergedDevelopmentLine);
				
				BehaviorElement consumerBehaviorElement = consumerDevelopmentLine.getBehavior();
				BehaviorElement providerBehaviorElement = providerLine.getBehavior();
				addBehavior(consumerBehaviorElement, providerBehaviorElement, mergedDevelopmentLine);
				
				// Provider iteration ids are recorded so that only consumer-only iterations are
				// appended afterwards.
				ArrayList<String> addedIterations= new ArrayList<String>(); 
				IIterationConfiguration[] providerIterations= providerLine.getIterations();
				for (IIterationConfiguration providerIteration : providerIterations) {
					String iterationId= providerIteration.getId();
					addedIterations.add(iterationId);		
					IterationConfiguration consumerIteration= consumerDevelopmentLine.getIterationConfiguration(iterationId);
					// An iteration missing from the consumer line is reparented whole, including
					// its contents.
					if (consumerIteration == null) {
						move((IterationConfiguration) providerIteration, mergedDevelopmentLine);
					} else {
						// An iteration present on both lines is rebuilt from only its merged
						// permissions and behavior.
						IterationConfiguration mergedIteration= new IterationConfiguration(mergedDevelopmentLine, NAMESPACE_URI, "iteration", iterationId); //$NON-NLS-1$
						mergedDevelopmentLine.addChildElement(mergedIteration);
						addPermissions(consumerIteration.getPermissions(), ((IterationConfiguration) providerIteration).getPermissions(), mergedIteration);
						addBehavior(consumerIteration.getBehavior(), ((IterationConfiguration) providerIteration).getBehavior(), mergedIteration);
					}					
				}

				// Consumer-only iterations are appended after all provider iterations of the line.
				IIterationConfiguration[] consumerIterations= consumerDevelopmentLine.getIterations();
				for (IIterationConfiguration consumerIteration : consumerIterations) {
					if (!addedIterations.contains(consumerIteration.getId())) {
						move((IterationConfiguration) consumerIteration, mergedDevelopmentLine);
					}
				}
			} else {
				// A provider line the consumer lacks is moved over unchanged.
				move(providerLine, mergedTeamConfiguration);
			}
		}
		
		// Consumer lines whose id the provider lacks are appended last.
		for (DevelopmentLineConfiguration consumerLine : consumerDevLines) {
			String developmentLineId= consumerLine.getId();
			if (!addedDevelopmentLines.contains(developmentLineId)) {
				move(consumerLine, mergedTeamConfiguration);
			}		
		}						
	}
	
	
	/**
	 * Linear search that returns the first element whose id attribute equals the given id, or
	 * null. The id must be non-null because equals is called on it. It serves development lines,
	 * iteration types and configuration data, and callers cast the result back to the array's
	 * element type.
	 */
	private AbstractElement findElementWithId(String id, AbstractElement[] toSearch) {
		for (AbstractElement abstractElement : toSearch) {
			if (id.equals(abstractElement.getAttribute("id"))) { //$NON-NLS-1$
				return abstractElement;
			}
		}
		return null;
	}


	/**
	 * Merges iteration types by id, following the same pattern as development lines. Example:
	 * provider types a and b with consumer types b and c give a (moved from the provider), b
	 * (rebuilt with merged permissions and behavior), then c (moved from the consumer).
	 */
	private void addIterationTypes(TeamConfigurationElement consumerTeamConfiguration, TeamConfigurationElement providerTeamConfiguration, TeamConfigurationElement mergedTeamConfiguration) {
		if (consumerTeamConfiguration == null && providerTeamConfiguration == null) {
			return;
		}
		
		// A missing team configuration counts as no iteration types.
		IterationTypeConfiguration[] consumerIterationTypes= null;
		IterationTypeConfiguration[] providerIterationTypes= null;
		
		if (consumerTeamConfiguration != null) {
			consumerIterationTypes= consumerTeamConfiguration.getIterationTypeConfigurations();
		} else {
			consumerIterationTypes= new IterationTypeConfiguration[0];
		}
		if (providerTeamConfiguration != null) {
			providerIterationTypes= providerTeamConfiguration.getIterationTypeConfigurations();
		} else {
			providerIterationTypes= new IterationTypeConfiguration[0];
		}

		if (consumerIterationTypes.length == 0 && providerIterationTypes.length == 0) {
			return;
		}
		
		ArrayList<String> addedIterationTypes= new ArrayList<String>();	
		for (IterationTypeConfiguration providerIterationType : providerIterationTypes) {
			String iterationTypeId= providerIterationType.getId();
			addedIterationTypes.add(iterationTypeId);
			IterationTypeConfiguration consumerIterationType= (IterationTypeConfiguration) findElementWithId(iterationTypeId, consumerIterationTypes);			
			// A provider iteration type the consumer lacks is moved over whole.
			if (consumerIterationType == null) {
				move(providerIterationType, mergedTeamConfiguration);
			} else {
				// For a type on both sides, a new iteration-type element holds only the merged
				// permissions and behavior.
				IterationTypeConfiguration mergedIterationType= new IterationTypeConfiguration(mergedTeamConfiguration, NAMESPACE_URI,	"iteration-type", iterationTypeId); //$NON-NLS-1$
				mergedTeamConfiguration.addChildElement(mergedIterationType);
				PermissionsElement consumerPermissionsElement = consumerIterationType.getPermissions();
				PermissionsElement providerPermissionsElement = providerIterationType.getPermissions();
				addPermissions(consumerPermissionsElement, providerPermissionsElement, mergedIterationType);
				BehaviorElement consumerBehaviorElement = consumerIterationType.getBehavior();
				BehaviorElement providerBehaviorElement = providerIterationType.getBehavior();
				addBehavior(consumerBehaviorElement, providerBehaviorElement, mergedIterationType);
			}
		}
		
		// Consumer-only iteration types are appended after all provider types.
		for (IterationTypeConfiguration consumerIterationType : consumerIterationTypes) {
			String iterationTypeId= consumerIterationType.getId();
			if (!addedIterationTypes.contains(iterationTypeId)) {
				move(consumerIterationType, mergedTeamConfiguration);
			}
		}
	}


	/**
	 * Unwraps the behavior elements of both project configurations, treating a missing
	 * configuration as having no behavior, and passes them to addBehavior under the merged
	 * configuration.
	 */
	private void addProjectBehavior(ProjectConfigurationElement consumerProjectConfiguration, ProjectConfigurationElement providerProjectConfiguration, ProjectConfigurationElement mergedProjectConfiguration) {
		BehaviorElement providerBehaviorElement= null;
		BehaviorElement consumerBehaviorElement= null;

		if (consumerProjectConfiguration == null && providerProjectConfiguration == null) {
			return;
		}
		
		if (consumerProjectConfiguration != null) {
			consumerBehaviorElement= consumerProjectConfiguration.getBehavior();	
		}
		if (providerProjectConfiguration != null) {
			providerBehaviorElement= providerProjectConfiguration.getBehavior();
		}
		
		addBehavior(consumerBehaviorElement, providerBehaviorElement, mergedProjectConfiguration);
	}

	
	/**
	 * Team counterpart of addProjectBehavior: a missing team configuration counts as having no
	 * behavior.
	 */
	private void addTeamBehavior(TeamConfigurationElement consumerTeamConfiguration, TeamConfigurationElement providerTeamConfiguration, TeamConfigurationElement mergedTeamConfiguration) {
		BehaviorElement providerBehaviorElement= null;
		BehaviorElement consumerBehaviorElement= null;
			
		if (consumerTeamConfiguration == null && providerTeamConfiguration == null) {
			return;
		}
		
		if (consumerTeamConfiguration != null) {
			consumerBehaviorElement= consumerTeamConfiguration.getBehavior();	
		}
		if (providerTeamConfiguration != null) {
			providerBehaviorElement= providerTeamConfiguration.getBehavior();
		}
		
		addBehavior(consumerBehaviorElement, providerBehaviorElement, mergedTeamConfiguration);
	}

	
	/*
	 * Merges two behavior elements with merged parent. Works for both, project and team
	 * behaviors provided that the applicable parent element exists in the merged model, 
	 * since the behavior elements only differ in the exact type of their parent.
	 */
	private void addBehavior(BehaviorElement consumerBehaviorElement, BehaviorElement providerBehaviorElement, AbstractElement mergedParent) {			
		// Neither side has behavior, so nothing is added.
		if (consumerBehaviorElement == null && providerBehaviorElement == null) {
			return;
		}
		
		// With one side missing, the other element is reparented whole, so neither a new behavior
		// element nor the event handler merge is needed.
		if (consumerBehaviorElement == null) {
			move(providerBehaviorElement, mergedParent);
			return;
		} else if (providerBehaviorElement == null) {
			move(consumerBehaviorElement, mergedParent);
			return;
		} 

		// Both sides exist: a new behavior element collects the roles first and the event handlers
		// after them.
		BehaviorElement mergedBehaviorElement= new BehaviorElement(mergedParent, NAMESPACE_URI, "behavior", null);	 //$NON-NLS-1$
		mergedParent.addChildElement(mergedBehaviorElement);
				
		// Ids of all provider roles, used after the loop to find consumer-only roles.
		ArrayList<String> addedPermissionRoles= new ArrayList<String>();	
		for (BehaviorRoleElement current : providerBehaviorElement.getRoleElements()) {
			String providerRoleId= current.getId();
			addedPermissionRoles.add(providerRoleId);
			BehaviorRoleElement consumerElement= consumerBehaviorElement.getRoleElement(providerRoleId);
			// A consumer role counts as an override only if it has operations. An empty consumer
			// role falls through to the else branch, where the provider role is used whole.
			if (consumerElement != null && consumerElement.getOperations().length != 0) {	
				BehaviorRoleElement mergedBehaviorRoleElement= new BehaviorRoleElement(mergedBehaviorElement, NAMESPACE_URI, "role", current.getId()); //$NON-NLS-1$
				mergedBehaviorElement.addChildElement(mergedBehaviorRoleElement);

				ArrayList<String> addedOperations= new ArrayList<String>();
				for (OperationBehaviorConfiguration currentProviderOperation : current.getOperations()) {	
					String providerOperationId= currentProviderOperation.getId();
					addedOperations.add(providerOperationId);					
					OperationBehaviorConfiguration consumerOperation= consumerElement.getOperation(providerOperationId);
					// For each operation the consumer's version wins unless the consumer lacks it
					// or the provider marks it final. Example: provider operations save (final)
					// and deliver, with consumer operations save, deliver and create, give save
					// from the provider and deliver from the consumer; create is then appended by
					// the loop below.
					if (consumerOperation != null && !currentProviderOperation.isFinal()) {
						move(consumerOperation, mergedBehaviorRoleElement);
					} else {
						move(currentProviderOperation, mergedBehaviorRoleElement);
					}
				}
				
				// Consumer operations the provider role does not define are appended after the
				// provider's.
				for (OperationBehaviorConfiguration currentConsumerOperation : consumerElement.getOperations()) {
					String consumerOperationId= currentConsumerOperation.getId();
					if (!addedOperations.contains(consumerOperationId)) {
						move(currentConsumerOperation, mergedBehaviorRoleElement);
					}
				}
			} else {
				// either role does not exist in consumer - or it has no operations -> use role from provider
				move(current, mergedBehaviorElement);
			}
		}

		// Consumer roles that the provider does not define are appended after all provider roles.
		for (BehaviorRoleElement currentConsumerElement : consumerBehaviorElement.getRoleElements()) {
			if (!addedPermissionRoles.contains(currentConsumerElement.getId())) {
				move(currentConsumerElement, mergedBehaviorElement);
			}
		}	
		
		// merge event handler configuration
		addEventHandlers(consumerBehaviorElement, providerBehaviorElement, mergedBehaviorElement);
	}

	/**
	 * Event configurations are chosen whole, not merged inside. For each provider event id, the
	 * consumer's configuration wins if it has at least one child element; otherwise the provider's
	 * is used. Consumer-only events are appended after that. This is called only when both
	 * behavior elements exist.
	 */
	private void addEventHandlers(BehaviorElement consumerBehaviorElement, BehaviorElement providerBehaviorElement, BehaviorElement mergedBehaviorElement) {
		ArrayList<String> addedEventHandlers= new ArrayList<String>();	

		for (ChangeEventConfiguration current : providerBehaviorElement.getChangeEventElements()) {
			String eventId= current.getId();
			addedEventHandlers.add(eventId);
			ChangeEventConfiguration consumerElement= consumerBehaviorElement.getChangeEventElement(eventId);
			if (consumerElement != null && consumerElement.getElements().length != 0) {	
				move(consumerElement, mergedBehaviorElement);
			} else {
				// either event does not exist in consumer - or it has no handler operations -> use config from provider
				move(current, mergedBehaviorElement);
			}
		}

		for (ChangeEventConfiguration currentConsumer : consumerBehaviorElement.getChangeEventElements()) {
			String currentEventId= currentConsumer.getId();
			if (!addedEventHandlers.contains(currentEventId)) {
				move(currentConsumer, mergedBehaviorElement);
			}
		}	
	}


	/**
	 * Merges the data sections, which hold configuration-data elements and configuration-data
	 * deltas. A missing configuration or data section counts as empty arrays. One id set is shared
	 * by four passes in turn: provider data, consumer data, provider deltas, consumer deltas. A
	 * later pass skips any id that an earlier pass already recorded.
	 */
	private void addConfigurationData(ProjectConfigurationElement consumerProjectConfiguration, ProjectConfigurationElement providerProjectConfiguration, ProjectConfigurationElement mergedProjectConfiguration) {
		DataElement providerData= null;
		DataElement consumerData= null;
		
		if (consumerProjectConfiguration != null) {
			consumerData= consumerProjectConfiguration.getData();
		}
		if (providerProjectConfiguration != null) {
			providerData= providerProjectConfiguration.getData();
		}	
		
		// Neither side has data, so no data element is added.
		if (providerData == null && consumerData == null) {
			return;
		}

		ConfigurationDataElement[] consumerConfigData;
		ConfigurationDataDeltaElement[] consumerDeltas;
		if (consumerData != null) {
			consumerConfigData= consumerData.getConfigurationData();
			consumerDeltas= consumerData.getConfigurationDataDeltas();
		} else {
			consumerConfigData= new ConfigurationDataElement[0];
			consumerDeltas= new ConfigurationDataDeltaElement[0];
		}
		
		ConfigurationDataElement[] providerConfigData;
		ConfigurationDataDeltaElement[] providerDeltas;
		if (providerData != null) {
			providerConfigData= providerData.getConfigurationData();
			providerDeltas= providerData.getConfigurationDataDeltas();
		} else {
			providerConfigData= new ConfigurationDataElement[0];
			providerDeltas= new ConfigurationDataDeltaElement[0];
		}
		
		// Without deltas a whole data element can be reused: the provider's if the consumer has no
		// configuration data, or else the consumer's if the provider has none. consumerData is
		// non-null in the second branch, because a null consumer with provider data takes the
		// first branch and both null returned earlier. When both sides have configuration data,
		// the element-by-element merge below runs.
		if (consumerDeltas.length == 0 && providerDeltas.length == 0) {
			// no need to merge if no deltas are present - just set applicable data element on merged root
			if (consumerConfigData.length == 0 && providerData != null) {
				move(providerData, mergedProjectConfiguration);
				return;
			} else if (providerConfigData.length == 0) {
				move(consumerData, mergedProjectConfiguration);
				return;
			}	
		}
		
		// A new data element collects the results of every pass.
		DataElement mergedDataElement= new DataElement(mergedProjectConfiguration, NAMESPACE_URI, "data", null);	 //$NON-NLS-1$
		mergedProjectConfiguration.addChildElement(mergedDataElement);		
		Set<String> addedConfigDataIds= new HashSet<String>();
		
		for (ConfigurationDataElement providerDataElement : providerConfigData) {
			String configDataId= providerDataElement.getId();

			addedConfigDataIds.add(configDataId);
			// Final provider data always wins, even when the consumer defines the same id or holds
			// a delta for it.
			if (providerDataElement.isFinal()) {
				move(providerDataElement, mergedDataElement);
			} else {
				// For non-final data, a full consumer element replaces the provider's. Failing
				// that, a consumer delta for the id is applied on top of the provider element
				// through ProcessDelta. Otherwise the provider element is kept.
				ConfigurationDataElement consumerDataElement= (ConfigurationDataElement) findElementWithId(configDataId, consumerConfigData);
				if (consumerDataElement != null) {
					move(consumerDataElement, mergedDataElement);
				} else {
					ConfigurationDataDeltaElement consumerDataDeltaElement= findConfigurationDataDelta(configDataId, consumerDeltas);
					if (consumerDataDeltaElement != null) {
						ProcessDelta processedDelta= new ProcessDelta(providerDataElement, consumerDataDeltaElement);
						ConfigurationDataElement result= processedDelta.getMergedConfigurationData();
						move(result, mergedDataElement);
					} else {
						move(providerDataElement, mergedDataElement);
					}
				}
			}
		}
		
		// Consumer data whose ids the provider lacks are appended. The id is recorded in every
		// case, so deltas aimed at it are skipped in the passes below.
		for (ConfigurationDataElement consumerConfigDataElement : consumerConfigData) {
			String consumerConfigId= consumerConfigDataElement.getId();
			
			if (!addedConfigDataIds.contains(consumerConfigId)) {
				move(consumerConfigDataElement, mergedDataElement);
			}	
			addedConfigDataIds.add(consumerConfigId);
		}
		
		// A provider delta whose target has no full element yet is realized by applying it to
		// nothing, and any consumer delta for the same id is then applied on top. Example: deltas
		// for X on both sides and no X data anywhere give one X element built from both deltas. If
		// the result has no children, nothing is emitted.
		for (ConfigurationDataDeltaElement providerDataDeltaElement : providerDeltas) {
			String configurationDataId= providerDataDeltaElement.getConfigurationDataId();

			if (!addedConfigDataIds.contains(configurationDataId)) {
				ProcessDelta processedDelta= new ProcessDelta(null, providerDataDeltaElement);
				ConfigurationDataElement result= processedDelta.getMergedConfigurationData();
				ConfigurationDataDeltaElement consumerDataDeltaElement= findConfigurationDataDelta(configurationDataId, consumerDeltas);
				if (consumerDataDeltaElement != null) {
					ProcessDelta consumerProcessDelta= new ProcessDelta(result, consumerDataDeltaElement);
					result= consumerProcessDelta.getMergedConfigurationData();
				}
				if (result.getChildElements().size() > 0) {
					move(result, mergedDataElement);
				}
			}
			// Recording the id here keeps the consumer-delta pass from applying the same consumer
			// delta a second time.
			addedConfigDataIds.add(configurationDataId);
		}		
		
		// Remaining consumer deltas, for ids no earlier pass handled, are realized from nothing
		// and kept only if they produce child elements.
		for (ConfigurationDataDeltaElement consumerDataDeltaElement : consumerDeltas) {
			String consumedId= consumerDataDeltaElement.getConfigurationDataId();

			if (!addedConfigDataIds.contains(consumedId)) {
				ProcessDelta processedDelta= new ProcessDelta(null, consumerDataDeltaElement);
				ConfigurationDataElement result= processedDelta.getMergedConfigurationData();
				if (result.getChildElements().size() > 0) {
					move(result, mergedDataElement);
				}
			}
		}				
	}
	

	/**
	 * Returns the first delta that targets the given configuration-data id, or null; the id must
	 * be non-null. It is only ever called with consumer deltas.
	 */
	private ConfigurationDataDeltaElement findConfigurationDataDelta(String configDataId, ConfigurationDataDeltaElement[] consumerDeltas) {
		for (ConfigurationDataDeltaElement configurationDataDeltaElement : consumerDeltas) {
			if (configDataId.equals(configurationDataDeltaElement.getConfigurationDataId())) {
				return configurationDataDeltaElement;
			}
		}
		return null;
	}


	/**
	 * Carries the consumer's initialization element into the merged configuration. With no
	 * consumer configuration or no initialization nothing is added, and the provider side is never
	 * read.
	 */
	private void addProjectInitialization(ProjectConfigurationElement consumerProjectConfiguration, ProjectConfigurationElement mergedProjectConfiguration) {
		if (consumerProjectConfiguration == null) {
			return;
		}
		
		InitializationElement initializationElement= consumerProjectConfiguration.getInitialization();
		if (initializationElement == null) {
			return;
		}

		move(initializationElement, mergedProjectConfiguration);
	}


	/**
	 * Unwraps the permissions of both project configurations, treating a missing configuration as
	 * having no permissions, and passes them to addPermissions.
	 */
	private void addProjectPermissions(ProjectConfigurationElement consumerProjectConfiguration, ProjectConfigurationElement providerProjectConfiguration, ProjectConfigurationElement mergedProjectConfiguration) {
		if (consumerProjectConfiguration == null && providerProjectConfiguration == null) {
			return;
		}

		PermissionsElement providerPermissionsElement= null;
		PermissionsElement consumerPermissionsElement= null;
		
		if (consumerProjectConfiguration != null) {
			consumerPermissionsElement= consumerProjectConfiguration.getPermissions();
		}
		if (providerProjectConfiguration != null) {
			providerPermissionsElement= providerProjectConfiguration.getPermissions();
		}
		
		addPermissions(consumerPermissionsElement, providerPermissionsElement, mergedProjectConfiguration);
	}

	
	/**
	 * Team counterpart of addProjectPermissions, with the same handling of missing configurations.
	 */
	private void addTeamPermissions(TeamConfigurationElement consumerTeamConfiguration, TeamConfigurationElement providerTeamConfiguration, TeamConfigurationElement mergedTeamConfiguration) {
		if (consumerTeamConfiguration == null && providerTeamConfiguration == null) {
			return;
		}
		
		PermissionsElement providerPermissionsElement= null;
		PermissionsElement consumerPermissionsElement= null;
		
		if (consumerTeamConfiguration != null) {
			consumerPermissionsElement= consumerTeamConfiguration.getPermissions();
		}
		if (providerTeamConfiguration != null) {
			providerPermissionsElement= providerTeamConfiguration.getPermissions();
		}
		
		addPermissions(consumerPermissionsElement, providerPermissionsElement, mergedTeamConfiguration);
	}


	/*
	 * Merges two permission elements with merged parent. Works for both, project and team
	 * permissions provided that the applicable parent element exists in the merged model,
	 * since the permission elements only differ in the exact type of their parent.
	 */
	private void addPermissions(PermissionsElement consumerPermissionsElement, PermissionsElement providerPermissionsElement, AbstractElement mergedParent) {
		// Neither side has permissions, so nothing is added.
		if (consumerPermissionsElement == null && providerPermissionsElement == null) {
			return;
		}
			
		// With one side missing, the other permissions element is reparented whole.
		if (consumerPermissionsElement == null) {
			move(providerPermissionsElement, mergedParent);
			return;
		} else if (providerPermissionsElement == null) {
			move(consumerPermissionsElement, mergedParent);
			return;
		} 

		PermissionsElement mergedPermissionsElement= new PermissionsElement(mergedParent, NAMESPACE_URI,	"permissions", null);	 //$NON-NLS-1$
		mergedParent.addChildElement(mergedPermissionsElement);
		
		// Ids of all provider roles, used after the loop to append only consumer-only roles.
		ArrayList<String> addedPermissionRoles= new ArrayList<String>();	
		for (PermissionsRoleElement current : providerPermissionsElement.getRoleElements()) {
			String providerRoleId= current.getId();
			addedPermissionRoles.add(providerRoleId);
			PermissionsRoleElement consumerElement= consumerPermissionsElement.getRoleElement(providerRoleId);
			// As in addBehavior, a consumer role without operations does not override, and the
			// provider role is used whole.
			if (consumerElement != null && consumerElement.getOperations().length != 0) {	
				PermissionsRoleElement mergedPermissionsRoleElement= new PermissionsRoleElement(mergedPermissionsElement, NAMESPACE_URI,"role", current.getId()); //$NON-NLS-1$
				mergedPermissionsElement.addChildElement(mergedPermissionsRoleElement);

				ArrayList<String> addedOperations= new ArrayList<String>();
				for (OperationPermissionsConfiguration currentProviderOperation : current.getOperations()) {	
					String providerOperationId= currentProviderOperation.getId();
					addedOperations.add(providerOperationId);					
					OperationPermissionsConfiguration consumerOperation= consumerElement.getOperation(providerOperationId);
					// The consumer operation wins unless the provider marks its operation final or
					// the consumer lacks it. Example: provider operations read and write (final)
					// with consumer operations read and write give read from the consumer and
					// write from the provider.
					if (consumerOperation != null && !currentProviderOperation.isFinal()) {
						move(consumerOperation, mergedPermissionsRoleElement);
					} else {
						move(currentProviderOperation, mergedPermissionsRoleElement);
					}
				}
				
				// Consumer operations the provider role does not define are appended after the
				// provider's.
				for (OperationPermissionsConfiguration currentConsumerOperation : consumerElement.getOperations()) {
					String consumerOperationId= currentConsumerOperation.getId();
					if (!addedOperations.contains(consumerOperationId)) {
						move(currentConsumerOperation, mergedPermissionsRoleElement);
					}
				}
			} else {
				// either role does not exist in consumer - or it has no operations-> use elements from provider 
				move(current, mergedPermissionsElement);
			}
		}

		// Consumer roles that the provider does not define are appended after all provider roles.
		for (PermissionsRoleElement currentConsumerElement : consumerPermissionsElement.getRoleElements()) {
			if (!addedPermissionRoles.contains(currentConsumerElement.getId())) {
				move(currentConsumerElement, mergedPermissionsElement);
			}
		}
	}


	/**
	 * Reparents an element into the merged tree, setting its parent link and then adding it as a
	 * child. The moved objects are the parsed source elements themselves, and the source models
	 * are local to each merge call.
	 */
	private void move(AbstractElement elementToMove, AbstractElement parent) {
		elementToMove.setParent(parent);
		parent.addChildElement(elementToMove);
	}


	/**
	 * Creates the merged project configuration with the namespace, name and attributes of the
	 * consumer's configuration when there is one, otherwise the provider's, and attaches it to the
	 * merged root. At least one argument must be non-null, which every caller checks first.
	 */
	private ProjectConfigurationElement addProjectConfiguration(ProjectConfigurationElement consumerProjectConfiguration, ProjectConfigurationElement providerProjectConfiguration, ProcessSpecificationElement mergedRoot) {
		ProjectConfigurationElement mergedProjectConfiguration;
		if (consumerProjectConfiguration != null) {
			mergedProjectConfiguration= new ProjectConfigurationElement(mergedRoot, consumerProjectConfiguration.getNamespaceURI(), consumerProjectConfiguration.getName(), null);
			initElement(mergedProjectConfiguration, consumerProjectConfiguration, mergedRoot);
		} else {
			mergedProjectConfiguration= new ProjectConfigurationElement(mergedRoot, providerProjectConfiguration.getNamespaceURI(), providerProjectConfiguration.getName(), null);
			initElement(mergedProjectConfiguration, providerProjectConfiguration, mergedRoot);
		}
		return mergedProjectConfiguration;
	}


	/**
	 * Team counterpart of addProjectConfiguration: the consumer's configuration is preferred, and
	 * at least one argument must be non-null.
	 */
	private TeamConfigurationElement addTeamConfiguration(TeamConfigurationElement consumerTeamConfiguration, TeamConfigurationElement providerTeamConfiguration, ProcessSpecificationElement mergedRoot) {
		TeamConfigurationElement mergedTeamConfiguration;
		if (consumerTeamConfiguration != null) {
			mergedTeamConfiguration= new TeamConfigurationElement(mergedRoot, consumerTeamConfiguration.getNamespaceURI(), consumerTeamConfiguration.getName(), null);
			initElement(mergedTeamConfiguration, consumerTeamConfiguration, mergedRoot);
		} else {
			mergedTeamConfiguration= new TeamConfigurationElement(mergedRoot, providerTeamConfiguration.getNamespaceURI(), providerTeamConfiguration.getName(), null);
			initElement(mergedTeamConfiguration, providerTeamConfiguration, mergedRoot);
		}
		return mergedTeamConfiguration;
	}


	/**
	 * Builds the merged role definitions. Every consumer role is recreated with its attributes in
	 * consumer order, then provider roles whose id the consumer lacks are appended; only
	 * attributes are copied, not child elements. Example: consumer roles dev and lead with
	 * provider roles lead and admin give dev, lead (consumer attributes), admin.
	 */
	private void addRoles(ProcessSpecificationElement consumerRoot, ProcessSpecificationElement providerRoot, ProcessSpecificationElement mergedRoot) {
		RoleDefinitions providerDefinitions= providerRoot.getRoleDefinitionsElement();
		RoleDefinitions consumerDefinitions= consumerRoot.getRoleDefinitionsElement();
		
		// Neither side defines roles, so no role definitions element is added.
		if (providerDefinitions == null && consumerDefinitions == null) {
			return;
		}			
		
		RoleDefinitions mergedDefinitions= createMergedRoleDefinitions(consumerDefinitions, providerDefinitions, mergedRoot);
		
		List<String> addedRoleIds= new ArrayList<String>();
		if (consumerDefinitions != null) {
			List<AbstractElement> consumerRoleDefinitions= consumerDefinitions.getChildElements();
			for (AbstractElement abstractElement : consumerRoleDefinitions) {
				// Children are cast to RoleDefinition, so the role definitions element is expected
				// to hold only those.
				addedRoleIds.add(((RoleDefinition) abstractElement).getId());
				RoleDefinition roleDefinition= new RoleDefinition(mergedDefinitions, abstractElement.getNamespaceURI(), abstractElement.getName(), null);
				copyAttributes(abstractElement, roleDefinition);
				mergedDefinitions.addChildElement(roleDefinition);		
			}
		}
		
		if (providerDefinitions != null) {
			List<AbstractElement> roles= providerDefinitions.getChildElements();
			for (AbstractElement abstractElement : roles) {
				String providerRoleId= ((RoleDefinition) abstractElement).getId();
				if (!addedRoleIds.contains(providerRoleId)) {
					RoleDefinition roleDefinition= new RoleDefinition(mergedDefinitions, abstractElement.getNamespaceURI(), abstractElement.getName(), null);
					copyAttributes(abstractElement, roleDefinition);
					mergedDefinitions.addChildElement(roleDefinition);
				}	
			}
		}
	}


	/**
	 * Creates the container with the namespace, name and attributes of the consumer's definitions
	 * when present, otherwise the provider's; addRoles ensures at least one is non-null. It is
	 * appended to the merged root before any role is added.
	 */
	private RoleDefinitions createMergedRoleDefinitions(RoleDefinitions consumerDefinitions, RoleDefinitions providerDefinitions, ProcessSpecificationElement mergedRoot) {
		RoleDefinitions mergedDefinitions;
		if (consumerDefinitions == null) {
			mergedDefinitions= new RoleDefinitions(mergedRoot, providerDefinitions.getNamespaceURI(), providerDefinitions.getName(), null);
			copyAttributes(providerDefinitions, mergedDefinitions);
		} else {
			mergedDefinitions= new RoleDefinitions(mergedRoot, consumerDefinitions.getNamespaceURI(), consumerDefinitions.getName(), null);
			copyAttributes(consumerDefinitions, mergedDefinitions);
		}
		mergedRoot.addChildElement(mergedDefinitions);
		return mergedDefinitions;
	}


	/**
	 * Writes each attribute of the source onto the target under the same name through
	 * modifyAttribute; target attributes with other names are not touched.
	 */
	private void copyAttributes(AbstractElement from, AbstractElement to) {
		for (String attributeName : from.getAttributeNames()) {
			to.modifyAttribute(attributeName, from.getAttribute(attributeName));
		}			
	}


	/**
	 * Parses XML into a specification model whose generator has the INCLUDE_XMLNS_ATTRIBUTE
	 * directive set. A null string returns a model that was never initialized. A parse error
	 * reported by initialize becomes an IllegalArgumentException carrying its message, not a
	 * TeamRepositoryException.
	 */
	private ProcessSpecificationModel getSpecificationModel(String xml) throws TeamRepositoryException {
		ProcessSpecificationModel model= new ProcessSpecificationModel() {
			@Override
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator= super.createModelGenerator();
				generator.setDirective(ElementBuilderDirectives.INCLUDE_XMLNS_ATTRIBUTE, ElementBuilderDirectives.INCLUDE_XMLNS_ATTRIBUTE);
				return generator;
			}
		};
		if (xml != null) {
			Exception exception = model.initialize(xml);
			if (exception != null) {
				throw new IllegalArgumentException(exception.getMessage());
			}
		}
		return model;
	}

	
	/**
	 * Streams the whole content into memory through the content service, then decodes the bytes
	 * with the content's own character encoding. An encoding Java does not support is rethrown
	 * wrapped in TeamRepositoryException.
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		((IContentService) fContext.getPeerService(IContentService.class)).retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	
	/**
	 * Copies the source attributes onto the new element and appends it to the parent; used for the
	 * project and team configuration containers.
	 */
	private void initElement(AbstractElement element, AbstractElement sourceElement, AbstractElement parent) {
		copyAttributes(sourceElement, element);
		parent.addChildElement(element);
	}
}
