package com.ibm.team.process.service.command;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * ListInvalidApplicationKeysCommand finds existing Project Areas which have 
 * an owningApplicationKey which is not among the configured friends.
 *
 */
public class ListInvalidApplicationKeysCommand extends LocalRepositoryCommand {

	/**
	 * Exit codes returned by execute(); 0 means the listing ran, whether or not invalid keys were
	 * found.
	 */
	public final static int RC_SERVER_IS_RUNNING = 1;
	public final static int RC_DATABASE_DOES_NOT_EXIST = 2;
	public final static int RC_FAILED_TO_LOGIN = 3;
	public final static int RC_COMPONENT_VERSION_MISMATCH = 4;
	
	/**
	 * Find Project Areas with invalid friend IDs
	 * 
	 */
	@Override
	protected int execute() throws Exception {
		try {
			// The registry is started before any check so the outer finally can always stop it,
			// even on an early return.
			TeamServiceRegistry.INSTANCE.start(new String[0]);
			boolean isServerRunning = isServerRunning();
			if (isServerRunning)
				return RC_SERVER_IS_RUNNING;

			boolean databaseExists = databaseExists();
			if(!databaseExists){
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			}
				
			boolean loggedIn = false;
			// Logout runs only when login succeeded, after the query has run in the session.
			try {
				loggedIn = login();
				if (!loggedIn)
					return RC_FAILED_TO_LOGIN;

				// Reached only when the server is stopped, the database exists and login worked.
				return listInvalidApplicationKeys();
			} finally {
				if (loggedIn)
					logout();
			}
			
		} finally {
			TeamServiceRegistry.INSTANCE.stop();
		}
	}

	private int listInvalidApplicationKeys(){
		// Stays null when no friends configuration exists; that case skips the query and logs a
		// message instead.
		List<IFriend> friends = null;
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig != null)
			friends = friendsConfig.getFriends(true);
		
		// create a query model and add properties into the SELECT clause for later reference in order to retrieve results
		BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		
		// Columns are selected in this order, so rows are read by index: 0 is the application key,
		// 1 the name, 2 archived.
		IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);			
		query = (IDataQuery)query.select(queryModel.owningApplicationKey());
		query = (IDataQuery)query.select(queryModel.name());
		query = (IDataQuery)query.select(queryModel.archived());
		
		Map invalidIdProjectAreasMap;
		// create a parameterized query from the query model
		if (friends!=null && friends.size() > 0){
			
			// One string placeholder per friend; friendIds supplies the values in the same order
			// at query time.
			IStringInputArg[] inputArgs = new IStringInputArg[friends.size()];
			String[] friendIds = new String[friends.size()];

			for (int i=0; i<friends.size(); i++) {
				IFriend friend = friends.get(i);
				friendIds[i] = friend.getId();
				inputArgs[i] = query.newStringArg();
			}

			IPredicate filterInFriendIds = queryModel.owningApplicationKey()._in(inputArgs);

			// Keeps only project areas whose key is not any configured friend ID.
			query.filter(filterInFriendIds._not());
			
			invalidIdProjectAreasMap = queryForInvalidIds(query, friendIds);
			return logInvalidApplicationKeys(invalidIdProjectAreasMap);
		} else if (friends != null && friends.size() <= 0) {
			// With an empty friend list no filter is added, so every project area's key is
			// reported as invalid.
			invalidIdProjectAreasMap = queryForInvalidIds(query, new Object[0]);
			return logInvalidApplicationKeys(invalidIdProjectAreasMap);
		}
		logInfo(Messages.getString("ListInvalidApplicationKeysCommandMessages.2")); //$NON-NLS-1$
		return 0;
	}
		
	// Return a map of invalid application keys with a list of the Project Areas where the app key is used
	private Map queryForInvalidIds(IDataQuery query, Object[] parameters){
		Map invalidIdProjectAreasMap = new HashMap();
		try {
			IQueryService queryService = (IQueryService)getService(IQueryService.class);
			// run the parameterized query and fetch first  page
			IDataQueryPage dataQueryPage = queryService.queryData(query, parameters, 512);
			// A first page with no results skips paging and yields an empty map.
			if(dataQueryPage.getResultSize() > 0){
				// fetch / process pages until there are no more results
				while (dataQueryPage != null) {
					int size = dataQueryPage.getSize();
					// get the results for each row on the page, process them
					for (int i=0; i< size; i++) {
						// Rows sharing a key are grouped; a null key is also a valid HashMap key.
						String appKey = dataQueryPage.getRow(i).getString(0);
						String projectName = dataQueryPage.getRow(i).getString(1);
						if(invalidIdProjectAreasMap.containsKey(appKey)){
							List projectAreas = (List)invalidIdProjectAreasMap.get(appKey);
							projectAreas.add(projectName);
						} else {
							List projectAreas = new ArrayList();
							projectAreas.add(projectName);
							invalidIdProjectAreasMap.put(appKey, projectAreas);
						}
					}
					// check for more results
					if (dataQueryPage.hasNext()) {
						// Pages are fetched 512 rows at a time until hasNext() is false.
						dataQueryPage = (IDataQueryPage)queryService.fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
					} else {
						dataQueryPage = null;
					}
				}
			}
		} catch (TeamRepositoryException e) {
			// On a repository error the rows gathered so far are still returned, so a partial list
			// may be logged.
			logError(Messages.getString("ListInvalidApplicationKeysCommandMessages.3")); //$NON-NLS-1$
		}
		return invalidIdProjectAreasMap;

	}

	// For each invalid app key, log a formated message about that app key and project areas using it
	private int logInvalidApplicationKeys(Map invalidIdProjectAreasMap){
		
		List<String> invalidIds = new ArrayList<String>(invalidIdProjectAreasMap.keySet());
		
		if (invalidIds.size() > 0) {
			StringBuffer logOut = new StringBuffer();
			for(int index = 0; index < invalidIds.size(); index++) {
				List<String> projectNames = (List) invalidIdProjectAreasMap.get(invalidIds.get(index));
				StringBuffer projectAreas = new StringBuffer();
				// limit display to 10 project areas
				int extraProjectAreas = 0;
				for(int jindex = 0; jindex < projectNames.size(); jindex++){
					// Shows at most 10 names per key; with 13 names, 10 are listed and
					// extraProjectAreas is 3.
					if(jindex > 9) {
						extraProjectAreas = projectNames.size() - 10;
						break;
					}
					projectAreas.append(projectNames.get(jindex)).append(", ");
				}
				// trim the last ", " off of the string buffer
				int trimTo = projectAreas.lastIndexOf(", ");
				// Removes the trailing separator; the list is never empty here, since each map
				// entry holds at least one name.
				projectAreas.delete(trimTo, trimTo + 2);
				// Message arguments: {0} key, {1} comma-separated names, {2} count of names not
				// shown.
				logOut.append(NLS.bind(Messages.getString("ListInvalidApplicationKeysCommandMessages.0"), new Object [] { invalidIds.get(index), projectAreas.toString(), extraProjectAreas })).append('\n');
			}
			logInfo(logOut.toString());
			return 0;
		}
		logInfo(Messages.getString("ListInvalidApplicationKeysCommandMessages.1")); //$NON-NLS-1$
		return 0;
	}
}
