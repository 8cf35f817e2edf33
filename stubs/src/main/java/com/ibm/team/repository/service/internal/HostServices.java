/*
 * Stand-in for the repository server's start-up (host code that can't be had): makes the host's
 * own services and registers each under the interfaces it serves.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.ImplicitKeyService;
import com.ibm.team.jfs.sdk.indexing.IIndexingService;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.InMemoryStorageService;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

public class HostServices {

    public static void registerAll(TeamServiceRegistry registry) {
        RepositoryItemService store = new RepositoryItemService();
        registry.register(IRepositoryItemService.class, store);
        registry.register(IRepositoryItemCrudService.class, store);
        QueryService queries = new QueryService(store);
        registry.register(IQueryService.class, queries);
        registry.register(IServerQueryService.class, queries);
        registry.register(IContentService.class, new ContentService(System.getProperty("java.io.tmpdir")));
        registry.register(ILicenseService.class, new LicenseService());
        registry.register(ITransactionService.class, new TransactionService(store));
        registry.register(ITimeService.class, new BasicServices.TimeService());
        registry.register(IPermissionService.class, new BasicServices.PermissionService());
        IServerDescriptionService server = new BasicServices.ServerDescriptionService();
        registry.register(IServerDescriptionService.class, server);
        registry.register(IContributorService.class, new ContributorService(store, server));
        ContextManagerService contexts = new ContextManagerService();
        registry.register(IContextManagerService.class, contexts);
        registry.register(IInternalContextManagerService.class, contexts);
        registry.register(IChangeEventService.class, new ChangeEventService(store));
        registry.register(IDistributedOperationService.class, new BasicServices.DistributedOperationService());
        registry.register(ICounterService.class, new BasicServices.CounterService());
        registry.register(IJPIMappingService.class, new BasicServices.JPIMappingService());
        registry.register(IGlobalServerRenameProgressService.class, new BasicServices.GlobalServerRenameProgressService());
        registry.register(IAuthenticatingClientService.class, new AuthenticatingClientService());
        registry.register(IMailerService.class, new MailerService());
        registry.register(IApplicationContextService.class, new ConfigurationManagementServices.ApplicationContextService());
        registry.register(IConfigurationManagementActivationService.class, new ConfigurationManagementServices.ActivationService());
        registry.register(IInternalConfigurationManagementService.class, new ConfigurationManagementServices.InternalConfigurationManagementService());
        registry.register(ILocalConfigurationManagementService.class, new ConfigurationManagementServices.LocalConfigurationManagementService());
        registry.register(ILicenseAdminService.class, new LicenseAdminService());
        registry.register(IOAuthImplicitKeyService.class, new ImplicitKeyService());
        InMemoryStorageService storage = new InMemoryStorageService();
        registry.register(IStorageService.class, storage);
        registry.register(IIndexingService.class, storage);
    }
}
