package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.process.internal.service.web.ProcessDefinitionFileService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Task to cleanup imported process definition zip files from the server's storage area.
 * Uploads are tracked in a distributed map as "id|time" entries separated by "#".
 */
@AwareOfApplicationMigrationMode
public class ProcessDefinitionImportStorageAreaCleanupTask extends AbstractAutoScheduledTask{	

	
	/** The cleanup task ID */
	private final String TASK_ID = "ProcessDefinitionImportStorageAreaCleanupTask";

	/** 
	 * The delay; seconds in a minute * minutes in an hour * six hours
	 *   = 6 hours
	 */
	private final long FIXED_DELAY =  60 * 60 * 6;

	private IDistributedOperationService fDistributedService;
	/**
	 * Shared by all instances through the static methods; it stays null until activate has run, so
	 * put, remove and getCaches fail before then.
	 */
	private static IDistributedOperationService.IDistributedMap<String, String> fUploadMap = null;
	private static final String fgUploadKey = "uploadKey";
	private static final String ID_TIME_SEPARATOR = "|";
	private static final String UPLOAD_SEPARATOR = "#";
	private static final String STORAGE_AREA_NAME = ProcessDefinitionFileService.class.getName();

	
	@Override
	protected void activate() {
		super.activate();
		fDistributedService = (IDistributedOperationService) getService(IDistributedOperationService.class);
		
		try {
				// The map is keyed by this class name, so every node using this task sees the same
				// map; the entry under fgUploadKey holds a string like "a1|1000#b2|2000".
				fUploadMap = fDistributedService.getStringKeyedMap(getClass().getName(), new StringValueSerializer());
		} catch (TeamRepositoryException e) {
			// Without the map the static put and remove cannot work, so a failure here stops
			// activation instead of being logged.
			throw new RuntimeException(e);
		}
		
	}

	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	public long getFixedDelay() {
		
		long delay = 0;
		String prop = System.getProperty("com.ibm.team.process.processdefinitioncleanuptask.delay");
		if(prop != null){
			try{
				// The system property wins and is used as is, even zero or negative; only text
				// that does not parse falls through to the configured delay.
				delay = Integer.parseInt(prop);
				return delay;
			}
			catch(NumberFormatException ignore) {
				//Use the default
			}
		}
		// The delay is in seconds; runTask multiplies it by 1000 to compare against millisecond
		// times.
		delay = super.getFixedDelay();
		if (delay <= 0) {
			// no usable delay configured, reset to default
			delay = FIXED_DELAY;
		}
		return delay;
	}
	
	/**
	 * In order to push import file using storage service, we need to push upload ID and 
	 * time into a distributed map to do clean-up job.
	 */
	public static void put(String uploadId, long uploadTime) throws Throwable{
		// This is a get followed by a conditional replace. If another node changes the value in
		// between, putIfAbsent or replace does nothing, and this upload is not recorded.
		String oldValue = fUploadMap.get(fgUploadKey);
		if(oldValue == null){
			fUploadMap.putIfAbsent(fgUploadKey, 
					new StringBuilder(String.valueOf(uploadId)).append(ID_TIME_SEPARATOR).append(uploadTime).toString());
		}else {
			String newValue = null;
			// A blank value is what remove leaves once the last upload is gone, so the new entry
			// is written without a leading "#".
			if(oldValue.trim().length() <= 0){
				newValue = new StringBuilder(String.valueOf(uploadId)).append(ID_TIME_SEPARATOR).append(uploadTime).toString();
				fUploadMap.replace(fgUploadKey, oldValue, newValue);
			}else{
				newValue = new StringBuilder(oldValue).append(UPLOAD_SEPARATOR).append(uploadId).append(ID_TIME_SEPARATOR).append(uploadTime).toString();
				fUploadMap.replace(fgUploadKey, oldValue, newValue);
			}
		}
	}
	
	/**
	 * In order to push import file using storage service, we need to remove upload ID and 
	 * time from a distributed map after do clean-up job.
	 */
	public static void remove(String uploadId) throws Throwable{
		String oldValue = fUploadMap.get(fgUploadKey);
		if(oldValue == null)
			return;
		// The list is parsed from the map again, so an entry added after the get above but before
		// this read still goes into newValue. The replace then fails, because oldValue no longer
		// matches.
		List<Cache> caches = getCaches();
		if(caches == null)
			return;
		String newValue = ""; 
		for(Cache c: caches){
			// Every entry with this ID is dropped, duplicates included; the remaining entries keep
			// their order.
			if(!c.uploadId.equals(uploadId)){
				if(newValue.length() <= 0){
					newValue = new StringBuilder(newValue).append(c.uploadId).append(ID_TIME_SEPARATOR).append(c.uploadTime).toString();
				}else{
					newValue = new StringBuilder(newValue).append(UPLOAD_SEPARATOR).append(c.uploadId).append(ID_TIME_SEPARATOR).append(c.uploadTime).toString();
				}
			}
		}
		if(newValue.length() > 0){
			fUploadMap.replace(fgUploadKey, oldValue, newValue);
		} else{
			// An empty string is written rather than removing the key, so put later takes the
			// blank-value path.
			fUploadMap.replace(fgUploadKey, oldValue, "");
		}
	}
	
	private static List<Cache> getCaches() throws Throwable {
		List<Cache> caches = new ArrayList<Cache>();
		
			String result = fUploadMap.get(fgUploadKey);

			if(result == null || (result.trim().length() <=0))
				return null;
			// Splitting "a1|1000#b2|2000" gives "a1|1000" and "b2|2000".
			String[] group = result.split(UPLOAD_SEPARATOR);
			for(int i = 0; i < group.length; i++){
				// "|" is a regex metacharacter, so it is wrapped in a character class. An ID that
				// contains "|" or "#" would break the parsing, and a missing time throws an
				// ArrayIndexOutOfBoundsException.
				String[] m = group[i].split("[" + ID_TIME_SEPARATOR + "]");
				Cache cache = new Cache();
				cache.uploadId = m[0];
				// A time that is not numeric throws NumberFormatException. runTask turns that into
				// a TeamRepositoryException and skips the whole run.
				cache.uploadTime = Long.parseLong(m[1]);
				caches.add(cache);
			}
			return caches;

	}

	/**
	 * Deletes the stored uploads that are older than the fixed delay.
	 * 
	 * @throws TeamRepositoryException 
	 */
	protected void runTask() throws TeamRepositoryException {
		List<Cache> caches = null;
		try{
			caches = getCaches();
			if(caches == null || caches.size() <= 0)
				return;
		}
		catch(Throwable t){
			throw new TeamRepositoryException(t);
		}
		final ITimeService timeService = (ITimeService) getService(ITimeService.class);
		final long currentTime = timeService.getCurrentTimeMillis();
		
		// Uploads older than the delay are expired. For example, with the 21600 s default, an
		// upload made at t ms is deleted once currentTime is greater than t + 21,600,000.
		final long delay = getFixedDelay();
		for (final Cache c : caches) {
			// Each entry runs in its own SafeRunner, and handleException is empty, so a failure on
			// one upload does not stop the others and is not reported.
			SafeRunner.run(new ISafeRunnable() {

				public void handleException(Throwable exception) {
				}

				public void run() throws Exception {
					if (c.uploadTime + delay * 1000 < currentTime) {
						// The stored resource is deleted before its map entry. If remove fails,
						// the entry stays and the delete is simply retried on a later run.
						deleteResource(c.uploadId);
						try {
		            		ProcessDefinitionImportStorageAreaCleanupTask.remove(c.uploadId);
		            	} catch (Throwable ignore) {
		            		// do nothing
		            	}
					}
				}
			});
		}
	}
	
	/**
	 * The resource is looked up by upload ID in the storage area named after
	 * ProcessDefinitionFileService. A missing resource is a no-op, and storage errors are ignored.
	 */
	public void deleteResource(String resourceId) {
		IStorageService storageService = (IStorageService) getService(IStorageService.class);
		try
		{
			IResource resource = storageService.fetch(STORAGE_AREA_NAME, resourceId);
			if (resource != null)
			{
				storageService.delete(resource);
			}
		}
		catch (JfsException e)
		{
			// ignore the exception of failing to clean up the storage
		}
	}
}
