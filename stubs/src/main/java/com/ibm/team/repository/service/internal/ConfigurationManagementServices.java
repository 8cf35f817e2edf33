/*
 * Stand-ins for the repository server's configuration management switches and its friend
 * application registry (host code that can't be had).
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationManagementServices {

    /** The server setting with this application's id. */
    public static final String APPLICATION_ID = "com.ibm.team.repository.application.id";

    /** The server setting that activates configuration management. */
    public static final String CM_ACTIVATED = "com.ibm.team.repository.vvc.activated";

    /** This server's id from its settings; a registered application is this one or a friend. */
    public static class ApplicationContextService implements IApplicationContextService {
        public String getApplicationId() {
            return System.getProperty(APPLICATION_ID);
        }

        public boolean isRegisteredApplication(String applicationId) {
            if (applicationId == null) {
                return false;
            }
            if (applicationId.equals(getApplicationId())) {
                return true;
            }
            FriendsConfig friends = FriendsConfig.getFriendsConfig();
            return friends != null && friends.getFriendById(applicationId) != null;
        }
    }

    public static class ActivationService implements IConfigurationManagementActivationService {
        public boolean isActivated() {
            return Boolean.getBoolean(CM_ACTIVATED);
        }
    }

    /** The project areas configuration management was enabled for. */
    public static class InternalConfigurationManagementService implements IInternalConfigurationManagementService {
        private final Set<UUID> enabled = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

        public void enableConfigurationManagementForProjectArea(IItemHandle projectArea) {
            enabled.add(projectArea.getItemId());
        }

        public boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectArea) {
            return enabled.contains(projectArea.getItemId());
        }
    }

    /** Configurations bound to a process area's security context, and the streams of each area. */
    public static class LocalConfigurationManagementService implements ILocalConfigurationManagementService {
        private final Map<String, UUID> securityContexts = new ConcurrentHashMap<String, UUID>();

        public UUID getActiveSecurityContext(String configurationUri) {
            return securityContexts.get(configurationUri);
        }

        public void setSecurityContext(String configurationUri, UUID processAreaId) {
            securityContexts.put(configurationUri, processAreaId);
        }

        /** The configurations bound to the process area. */
        public Collection<String> findStreamsForProcessArea(UUID processAreaId, UUID contextId) {
            List<String> streams = new ArrayList<String>();
            for (Map.Entry<String, UUID> e : securityContexts.entrySet()) {
                if (e.getValue().equals(processAreaId)) {
                    streams.add(e.getKey());
                }
            }
            return streams;
        }
    }
}
