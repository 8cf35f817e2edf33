package com.ibm.team.process.internal.service.web;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Interface for REST services for retrieving XML process configuration data
 * from project areas, focused on client "web application" requirements.
 * 
 * <p>
 * Services are accessed using HTTP "GET"
 * 
 * <ul>
 * <li> <code>&lt;serverURI&gt;</code>/oslc/types/&lt;projectArea&gt;/processData?type=XXX </li>
 * 
 * </ul>
 * 
 * 
 * <p><b>Parameters:</b></p>
 * <li><b>projectArea</b> - the full name of the project area containing the requested information</li>
 * <li><b>type</b> - type of data being requested</li>
 *  
 *  
 *  <p>Supported type values are:</p>
 *  
 *  <li><b>checklist</b> - returns process related answers available at project area</li>
 *  <li><b>reports</b>   - returns reports available at project area</li>
 *  <li><b>stamps</b>    - returns stamps available at project area</li>
 *  <li><b>templates</b> - returns templates available at project area</li>
 *  <li><b>calendar</b>  - returns doman specific dynamic calendar data</li>
 *  <li><b>users</b>     - returns users and groups that participate in the work flow</li>
 * 
 * <p>Note, that this service is typically accessed in non-authenticated form.  This implies
 * that all data does not contain secure information and data is only returned if the project area
 * has matched data available allowing unauthenticated access.</p>
 */
public interface IProcessDefinitionFileService extends ITeamRestService {

}
