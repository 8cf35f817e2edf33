/*
 * Widens a set of changed project areas so that it also holds every project area whose process
 * comes from a changed process provider. addProcessConsumerHandles first picks the process
 * providers out of its input, and it returns the input unchanged when there are none. Otherwise it
 * seeds a set with the input and adds the results of a repository query for project areas whose
 * provider is one of those picked. The query results are read page by page with 512 handles per
 * page. The method can throw TeamRepositoryException from the query service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import java.util.ArrayList;

public abstract class AbstractProjectAreaChangeListenerTask extends AbstractPostOutermostTransactionTask {

    protected IProjectAreaHandle[] addProcessConsumerHandles(IProjectAreaHandle[] items) throws TeamRepositoryException {
        // Only entries that are full ProjectArea instances flagged as process providers count;
        // bare handles are never treated as providers.
        final IProjectAreaHandle[] processProviders = collectProcessProviders(items);
        if (processProviders.length > 0) {
            // The input handles go in first so they stay in the result next to the consumers found
            // by the query.
            final ItemHandleAwareHashSet affectedProjects = new ItemHandleAwareHashSet();
            for (IProjectAreaHandle project : items) {
                affectedProjects.add(project);
            }

            collectProjectAreasUsingProcessProvider(processProviders, affectedProjects);

            // The returned order follows the set's iteration, not the input order.
            return (IProjectAreaHandle[]) affectedProjects.toArray(new IProjectAreaHandle[affectedProjects.size()]);
        }

        return items;
    }

    private IProjectAreaHandle[] collectProcessProviders(IProjectAreaHandle[] items) {
        final ArrayList<IProjectAreaHandle> projects = new ArrayList<IProjectAreaHandle>();
        for (IProjectAreaHandle item : items) {
            if (item instanceof ProjectArea && ((ProjectArea)item).isProcessProvider()) {
                projects.add(item);
            }
        }

        return projects.toArray(new IProjectAreaHandle[projects.size()]);
    }

    private void collectProjectAreasUsingProcessProvider(IProjectAreaHandle[] processProviderHandles, ItemHandleAwareHashSet affectedProjectAreas) throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        final IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
        // One handle placeholder per provider; queryItems binds the processProviderHandles array
        // to these placeholders in order.
        final IItemHandleInputArg[] inputArgs = new IItemHandleInputArg[processProviderHandles.length];
        for (int i=0;i<inputArgs.length;i++) {
            inputArgs[i] = itemQuery.newItemHandleArg();
        }
        itemQuery.filter(model.internalProcessProvider()._in(inputArgs));
        // Asks the query not to return the same project area twice, even when it matches more than
        // one provider.
        itemQuery.distinct();

        final IQueryService queryService = getService(IQueryService.class);
        // The first page holds at most 512 handles.
        IItemQueryPage queryPage = queryService.queryItems(itemQuery, processProviderHandles, 512);
        // An empty result adds nothing and skips paging.
        if (queryPage.getResultSize() > 0) {
            affectedProjectAreas.addAll(queryPage.getItemHandles());
            while (queryPage.hasNext()) {
                // Each later page is fetched with the previous page's token and next start
                // position, until hasNext is false.
                queryPage = (IItemQueryPage) getService(IQueryService.class).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), 512);
                affectedProjectAreas.addAll(queryPage.getItemHandles());
            }
        }

    }

}
