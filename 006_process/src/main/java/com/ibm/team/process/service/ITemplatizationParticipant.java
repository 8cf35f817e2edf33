package com.ibm.team.process.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * This interface is used to provide custom logic to be executed when
 * templates are applied or exported.
 * 
 * Clients extend the <code>com.ibm.team.process.serverTemplatizationParticipant</code> extension point to hook into the project area template export and create operations.
 */

public interface ITemplatizationParticipant {
  /**
   * Return an array of bytes to be saved in the template
   *
   * @return data in byte form to be saved in the template or an empty array if none.
   * @throws <code>TeamRepositoryException</code> if the operation failed.
   * @param processAreaHandle to determine the ProjectArea it operates on.
   */
  public byte[] getDataToBeSavedInTemplate(
    IProjectAreaHandle processAreaHandle) throws TeamRepositoryException;

  /**
	 * Apply the data that was saved in the template onto the project area picking out the
	 * data that is relevant to the client. This method is called on create by a project template
	 * which has data for this participant and also during an import operation such as when implementing
	 * the Restore client side operation by applying the data form a standard version only.
   *
   * @param data byte form that was saved during the getDataToBeSavedInTemplate(). May be 
   *        <code>null</code> if participant did not provide data in the template
   * @param processAreaHandle to determine the ProjectArea it operates on.
   * @throws <code>TeamRepositoryException</code> if the operation failed.
   */
  public void restoreDataFromTemplate(
    IProjectAreaHandle processAreaHandle,
    byte[] data) throws TeamRepositoryException;
	
}
