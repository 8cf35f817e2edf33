/*
 * Stand-in for the repository server's configuration management switch (host code that can't be had).
 */
package com.ibm.team.repository.service.vvc;

public interface IConfigurationManagementActivationService {

    boolean isActivated();
}
