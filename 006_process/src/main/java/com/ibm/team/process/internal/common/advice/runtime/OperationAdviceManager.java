package com.ibm.team.process.internal.common.advice.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IParticipantDeclaration;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.advice.runtime.IOperationAdviceManager;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Runs operations the way their process configures them. An advised operation is refused when its
 * actions are not permitted; then its preconditions (advisors) run, and any error they report stops
 * it; in "advise and run" mode the operation runs, then its follow-up actions (participants), whose
 * errors cancel it as well. The report of an operation run inside a process runnable is nested in
 * the runnable's report.
 */
public class OperationAdviceManager implements IOperationAdviceManager {

	/** Advise only: check permissions and run the preconditions. */
	public static final int MODE_ADVISE = 0;

	/** Advise, then run the operation and its follow-up actions. */
	public static final int MODE_ADVISE_AND_RUN = 1;

	/** The action that stands for every action of an operation. */
	public static final String ANY_ACTION = "any"; //$NON-NLS-1$

	private static final ThreadLocal<Deque<OperationReport>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

	private final OperationRegistry fOperationRegistry;
	private final IDynamicActionProviderRegistry fDynamicActionProviderRegistry;
	private final IOperationParticipantRegistry fParticipantRegistry;
	private final IOperationAdvisorRegistry fAdvisorRegistry;
	private final int fSite;

	/** @param site where the manager runs (0: on the server) */
	public OperationAdviceManager(OperationRegistry operationRegistry, IDynamicActionProviderRegistry dynamicActionProviderRegistry,
			IOperationParticipantRegistry participantRegistry, IOperationAdvisorRegistry advisorRegistry, int site) {
		fOperationRegistry = operationRegistry;
		fDynamicActionProviderRegistry = dynamicActionProviderRegistry;
		fParticipantRegistry = participantRegistry;
		fAdvisorRegistry = advisorRegistry;
		fSite = site;
	}

	public IOperationAdvisorRegistry getAdvisorRegistry() {
		return fAdvisorRegistry;
	}

	public IOperationParticipantRegistry getParticipantRegistry() {
		return fParticipantRegistry;
	}

	public IDynamicActionProviderRegistry getDynamicActionProviderRegistry() {
		return fDynamicActionProviderRegistry;
	}

	public int getSite() {
		return fSite;
	}

	/** Runs the work; the reports of the operations it advises are nested in the returned report. */
	public IOperationReport execute(ProcessRunnable runnable, String siteId, IProgressMonitor monitor) throws TeamRepositoryException {
		OperationReport report = new OperationReport();
		report.setName(siteId);
		report.setIdentifier(siteId);
		report.setMode(MODE_ADVISE_AND_RUN);
		report.setStartTime(System.currentTimeMillis());
		Deque<OperationReport> running = RUNNING.get();
		OperationReport parent = running.peek();
		running.push(report);
		try {
			IOperationReport result = runnable.run(monitor);
			// the report of an operation advised in the runnable is nested already
			if (result != null && !Arrays.asList(report.getNestedReports()).contains(result)) {
				report.addNestedReport(result);
			}
			report.setWasRun(true);
			report.setComplete(true);
		} finally {
			running.pop();
			if (parent != null) {
				parent.addNestedReport(report);
			}
		}
		return report;
	}

	/**
	 * Advises an operation (and in MODE_ADVISE_AND_RUN runs it).
	 *
	 * @param deniedActions the actions of the operation its user may not perform
	 * @param behavior the operation's behavior, or null when the process configures none
	 * @throws TeamOperationCanceledException in MODE_ADVISE_AND_RUN when the operation is refused or
	 *             an advisor or participant reports an error
	 */
	public OperationReport advise(AdvisableOperation operation, int mode, Collection<String> deniedActions, OperationBehaviorConfiguration behavior,
			IAdvisorDeclaration[] advisors, IParticipantDeclaration[] participants, IOperationConfigurationInfo configurationInfo, IProgressMonitor monitor)
			throws TeamRepositoryException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		final OperationReport report = new OperationReport();
		report.setOperation(operation);
		report.setIdentifier(operation.getOperationIdentifier());
		report.setName(fOperationRegistry.getOperationName(operation.getOperationIdentifier()));
		report.setMode(mode);
		report.setStartTime(System.currentTimeMillis());
		report.setOperationConfigurationInfo(configurationInfo);
		try {
			if (!deniedActions.isEmpty()) {
				report.addInfos(new IReportInfo[] { error("com.ibm.team.process.permissionDenied", //$NON-NLS-1$
						"Permission denied", //$NON-NLS-1$
						NLS.bind("You may not perform the actions {0} of the operation \"{1}\"", deniedActions, report.getName())) }); //$NON-NLS-1$
				return finish(report, mode);
			}
			IAdvisorInfoCollector collector = createCollector(report);
			for (IAdvisorDeclaration declaration : advisors) {
				runAdvisor(operation, declaration, collector, report, monitor);
			}
			if (report.getSeverity() == IReportInfo.ERROR || mode != MODE_ADVISE_AND_RUN) {
				return finish(report, mode);
			}
			IOperationReport operationReport = operation.run(behavior, monitor);
			if (operationReport != null) {
				report.addNestedReport(operationReport);
			}
			report.setWasRun(true);
			for (IParticipantDeclaration declaration : participants) {
				runParticipant(operation, declaration, collector, report, monitor);
			}
			return finish(report, mode);
		} finally {
			OperationReport parent = RUNNING.get().peek();
			if (parent != null) {
				parent.addNestedReport(report);
			}
		}
	}

	private OperationReport finish(OperationReport report, int mode) throws TeamOperationCanceledException {
		report.setComplete(true);
		if (mode == MODE_ADVISE_AND_RUN && report.getSeverity() == IReportInfo.ERROR) {
			throw new TeamOperationCanceledException(NLS.bind("The operation \"{0}\" was stopped", report.getName()), report); //$NON-NLS-1$
		}
		return report;
	}

	private void runAdvisor(AdvisableOperation operation, IAdvisorDeclaration declaration, IAdvisorInfoCollector collector, OperationReport report,
			IProgressMonitor monitor) {
		IConfigurationElement extension = fAdvisorRegistry.getAdvisorExtension(declaration.getIdentifier());
		if (extension == null) {
			missing(declaration.getIdentifier(), declaration.isOptional(), report);
			return;
		}
		try {
			IOperationAdvisor advisor = fAdvisorRegistry.createAdvisor(extension);
			advisor.run(operation, declaration.getConfigurationElement(), collector, monitor);
		} catch (Exception e) {
			collector.addInfo(collector.createExceptionInfo(NLS.bind("The precondition \"{0}\" failed", declaration.getName()), e)); //$NON-NLS-1$
		}
	}

	private void runParticipant(AdvisableOperation operation, IParticipantDeclaration declaration, IAdvisorInfoCollector collector, OperationReport report,
			IProgressMonitor monitor) {
		IConfigurationElement extension = fParticipantRegistry.getParticipantExtension(declaration.getIdentifier());
		if (extension == null) {
			missing(declaration.getIdentifier(), declaration.isOptional(), report);
			return;
		}
		try {
			IOperationParticipant participant = fParticipantRegistry.createParticipant(extension);
			participant.run(operation, declaration.getConfigurationElement(), collector, monitor);
		} catch (Exception e) {
			collector.addInfo(collector.createExceptionInfo(NLS.bind("The follow-up action \"{0}\" failed", declaration.getName()), e)); //$NON-NLS-1$
		}
	}

	/** A required precondition or follow-up action that is not installed is an error; an optional one is skipped. */
	private static void missing(String id, boolean optional, OperationReport report) {
		if (!optional) {
			report.addInfos(new IReportInfo[] { error(id, "Not installed", //$NON-NLS-1$
					NLS.bind("The required precondition or follow-up action \"{0}\" is not installed", id)) }); //$NON-NLS-1$
		}
	}

	private static ReportInfo error(String identifier, String summary, String description) {
		ReportInfo info = new ReportInfo();
		info.setIdentifier(identifier);
		info.setSeverity(IReportInfo.ERROR);
		info.setSummary(summary);
		info.setDescription(description);
		return info;
	}

	private static IAdvisorInfoCollector createCollector(final OperationReport report) {
		return new IAdvisorInfoCollector() {
			public IAdvisorInfo createProblemInfo(String summary, String description, String type) {
				return error(type, summary, description);
			}

			public IReportInfo createExceptionInfo(String summary, Throwable throwable) {
				return error(throwable.getClass().getName(), summary, String.valueOf(throwable.getMessage()));
			}

			public void addInfo(IReportInfo info) {
				report.addInfos(new IReportInfo[] { info });
			}
		};
	}

	/**
	 * The actions of a list a permissions configuration permits. An action path ("modify/name") is
	 * permitted by the action elements along it: one without child actions permits all below it.
	 * A configuration without actions, or with the "any" action, permits every action.
	 */
	public static Collection<String> getPermittedActions(List<String> actions, OperationPermissionsConfiguration configuration) {
		Collection<String> permitted = new LinkedHashSet<String>();
		PermissionActionElement[] granted = configuration.getActions();
		for (String action : actions) {
			if (granted.length == 0 || configuration.getAction(ANY_ACTION) != null || permits(granted, action.split("/"), 0)) { //$NON-NLS-1$
				permitted.add(action);
			}
		}
		return permitted;
	}

	private static boolean permits(PermissionActionElement[] granted, String[] segments, int index) {
		for (PermissionActionElement element : granted) {
			if (segments[index].equals(element.getId())) {
				PermissionActionElement[] children = element.getChildren();
				if (children.length == 0 || element.getAction(ANY_ACTION) != null) {
					return true;
				}
				return index < segments.length - 1 && permits(children, segments, index + 1);
			}
		}
		return false;
	}

	/** The actions of a list that none of the configurations permits. */
	public static List<String> getDeniedActions(String[] actions, OperationPermissionsConfiguration[] configurations) {
		List<String> denied = new ArrayList<String>();
		for (String action : actions) {
			denied.add(action);
		}
		for (OperationPermissionsConfiguration configuration : configurations) {
			denied.removeAll(getPermittedActions(new ArrayList<String>(denied), configuration));
		}
		return denied;
	}
}
