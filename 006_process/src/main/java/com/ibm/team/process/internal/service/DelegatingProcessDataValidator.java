/*
 * Runs process data validation in two stages: the built-in DefaultProcessDataValidator first, then
 * every validator contributed through the processDataValidators extension point. Contributed
 * validators are created once per instance on first use and shared by all three entry points. When
 * the process.disableValidation system property is set, all checks are skipped. Failures from the
 * built-in stage propagate unchanged. A contributed validator can stop the operation only with a
 * TeamRepositoryException; anything else it throws is logged and the next validator runs.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.AbstractProcessDataValidator;
import com.ibm.team.process.service.IProcessDataValidator;
import com.ibm.team.process.service.IServerProcessContext;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class DelegatingProcessDataValidator {

	private IServerProcessContext fContext;
	/**
	 * Null until getValidators first loads the contributed validators; reused after that for this
	 * instance's lifetime.
	 */
	private List<IProcessDataValidator> fValidators;
	
	public DelegatingProcessDataValidator(IServerProcessContext context)
	{
		fContext = context;
	}
	
	/**
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessCustomization(com.ibm.team.process.common.IProcessArea,
	 *      com.ibm.team.process.common.IProcessArea)
	 */
	public void validateProcessCustomization(IProcessArea previousArea, IProcessArea newArea, IRole[] roles) throws ProcessDataValidationException,
			TeamRepositoryException {
	    // Only the property's presence is tested, so any value turns validation off.
	    if (System.getProperty("process.disableValidation") != null)
	      return;
		// The built-in check runs outside the try block, so its exceptions reach the caller and
		// the contributed validators are not consulted.
		new DefaultProcessDataValidator(fContext).validateProcessCustomization(previousArea, newArea, roles);
		for (Iterator<IProcessDataValidator> iterator = getValidators().iterator(); iterator.hasNext(); ) {
			IProcessDataValidator validator = iterator.next();
			try {
			  validator.validateProcessCustomization(previousArea, newArea, roles);
			}
			catch (TeamRepositoryException e) {
			  // Repository failures abort the loop; other exceptions, such as runtime errors in a
			  // contributed validator, are logged so the remaining validators still run.
			  throw e;
			}
			catch (Exception e) {
			  ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("DelegatingProcessDataValidator.1"), e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessData(com.ibm.team.process.common.IProjectArea,
	 *      com.ibm.team.process.common.IProjectArea)
	 */
	public void validateProcessData(IProjectArea previousArea, IProjectArea newArea, IRole[] roles) throws ProcessDataValidationException,
			TeamRepositoryException {
	    if (System.getProperty("process.disableValidation") != null)
	      return;
		new DefaultProcessDataValidator(fContext).validateProcessData(previousArea, newArea,roles);
		for (Iterator<IProcessDataValidator> iterator = getValidators().iterator(); iterator.hasNext(); ) {
			IProcessDataValidator validator = iterator.next();
			try {
			  validator.validateProcessData(previousArea, newArea,roles);
			}
			catch (TeamRepositoryException e) {
			  throw e;
			}
			catch (Exception e) {
			  ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("DelegatingProcessDataValidator.3"), e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	

	/**
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessDefinition(com.ibm.team.process.common.IProcessDefinition,
	 *      com.ibm.team.process.common.IProcessDefinition)
	 */
	public void validateProcessDefinition(IProcessDefinition previousDefinition, IProcessDefinition newDefinition, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
	    if (System.getProperty("process.disableValidation") != null)
	      return;
		new DefaultProcessDataValidator(fContext).validateProcessDefinition(previousDefinition, newDefinition);
		for (Iterator<IProcessDataValidator> iterator = getValidators().iterator(); iterator.hasNext(); ) {
			IProcessDataValidator validator = iterator.next();
			try {
			  validator.validateProcessDefinition(previousDefinition, newDefinition);
			}
			catch (LicenseNotGrantedException e) {
			  // With ignoreLicenseValidation set, a license refusal from one contributed validator
			  // is skipped and the loop moves on; otherwise it is rethrown to the caller.
			  if (ignoreLicenseValidation)
			    continue;
			  throw e;
			}
			catch (TeamRepositoryException e) {
			  throw e;
			}
			catch (Exception e) {
			  ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("DelegatingProcessDataValidator.5"), e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private List<IProcessDataValidator> getValidators() {
		// Loaded lazily, so the extension registry is not read when the disable property
		// short-circuits validation.
		if (fValidators == null)
			fValidators = loadValidators();
		return fValidators;
	}
	
	private List<IProcessDataValidator> loadValidators() {
		List<IProcessDataValidator> validators = new ArrayList<IProcessDataValidator>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint("com.ibm.team.process.service", "processDataValidators"); //$NON-NLS-1$ //$NON-NLS-2$
		IConfigurationElement[] configElements = point.getConfigurationElements();
		for (int i = 0; i < configElements.length; i++) {
			IConfigurationElement configurationElement = configElements[i];
			// Only elements named validator are used. Each is created from its class attribute and
			// initialized with this context before being added. If creation fails, the error is
			// logged and that element is skipped.
			if ("validator".equals(configurationElement.getName())) //$NON-NLS-1$
				try {
					AbstractProcessDataValidator validator = (AbstractProcessDataValidator) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
					validator.initialize(fContext);
					validators.add(validator);
				} catch (CoreException e) {
				  ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("DelegatingProcessDataValidator.9"), e)); //$NON-NLS-1$ //$NON-NLS-2$
				}
		}
		return validators;
	}
}
