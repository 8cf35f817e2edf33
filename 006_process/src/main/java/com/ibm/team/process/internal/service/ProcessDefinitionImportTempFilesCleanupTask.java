/*
 * Keeps an in-memory record of uploads, mapping each upload id to its upload time, and on every
 * scheduled run deletes the temporary files of uploads older than the fixed delay. put and remove
 * change the record under its lock, and runTask works on a snapshot from getCaches. For each
 * expired upload, runTask deletes the extracted directory and the zip file in the content
 * service's temporary directory, then drops the entry.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AwareOfApplicationMigrationMode
public class ProcessDefinitionImportTempFilesCleanupTask extends
		AbstractAutoScheduledTask{

	/** The cleanup task ID */
	private final String TASK_ID = "ProcessDefinitionImportTempFilesCleanupTask";
	/**
	 * Both the extracted directory and its zip are named this prefix plus the upload id, with
	 * ZIP_SUFFIX added for the zip.
	 */
	private static final String TEMP_UPLOAD = "com.ibm.team.process.upload-";
	private static final String ZIP_SUFFIX = ".zip";
	
	/** 
	 * The delay; seconds in a minute * minutes in an hour * six hours
	 *   = 6 hours
	 */
	private final long FIXED_DELAY =  60 * 60 * 6;

	/**
	 * Static, so every instance shares it; all access synchronizes on the map itself, and its
	 * values are millisecond times compared with the time service's clock.
	 */
	private static final Map<String,Long> fgUploadId2UpLoadTimeMap = new HashMap<String,Long>();
	
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	public long getFixedDelay() {
		long delay = 0;
		// A parseable property is returned as it is, without the non-positive check applied to the
		// inherited value below; the unit is seconds, since runTask multiplies by 1000.
		String prop = System.getProperty("com.ibm.team.process.processdefinitioncleanuptask.delay");
		if(prop != null){
			try{
				delay = Integer.parseInt(prop);
				return delay;
			}
			catch(NumberFormatException ignore) {
				// use the default
			}
		}
		delay = super.getFixedDelay();
		if (delay <= 0) {
			// no usable delay configured, reset to default
			delay = FIXED_DELAY;
		}
		return delay;
	}

	protected void runTask() throws TeamRepositoryException {
		final ITimeService timeService = (ITimeService) getService(ITimeService.class);
		final long currentTime = timeService.getCurrentTimeMillis();
		List<Cache> caches = getCaches();
		if(caches == null || caches.size() <= 0)
			return;
		final long delay = getFixedDelay();
		for (final Cache c : caches) {
				// Example: an upload at 1,000,000 ms with the default 21,600 s delay is kept until
				// the clock passes 22,600,000 ms; an entry exactly on that boundary is still kept.
				if (c.uploadTime + delay * 1000 >= currentTime) {
					// keep the task
				} else {
					deleteFromContentServiceTemporaryDirectoryPath(c.uploadId);
					remove(c.uploadId);
				}
		}
	}
	
	private List<Cache> getCaches(){
		List<Cache> caches = null;
		// The copy is made under the lock so runTask can iterate it while calling remove; it
		// returns null, not an empty list, when nothing is tracked.
		synchronized(fgUploadId2UpLoadTimeMap){
			if(fgUploadId2UpLoadTimeMap.size() <= 0)
				return caches;
			caches = new ArrayList<ProcessDefinitionImportTempFilesCleanupTask.Cache>();
			for(Map.Entry<String, Long> e: fgUploadId2UpLoadTimeMap.entrySet()){
				Cache c = new Cache();
				c.uploadId = e.getKey();
				c.uploadTime = e.getValue();
				caches.add(c);
			}
			return caches;
		}
		
	}
	
	public static void put(String uploadId, long uploadTime){
		synchronized(fgUploadId2UpLoadTimeMap){
			fgUploadId2UpLoadTimeMap.put(uploadId, uploadTime);
		}
	}
	
	public static void remove(String uploadId){
		synchronized(fgUploadId2UpLoadTimeMap){
			if(fgUploadId2UpLoadTimeMap.size() <= 0)
				return;
			fgUploadId2UpLoadTimeMap.remove(uploadId);
		}
	}
	private class Cache {
		public String uploadId;
		public long uploadTime;
	}

	/**
	 * Depth-first, so each directory is emptied before File.delete is called on it; that call does
	 * not remove a non-empty directory.
	 */
	private void delete(File file){
		if(file.isDirectory()){
			File[] files = file.listFiles();
			for(int i = 0; i < files.length; i++)
				delete(files[i]);
		}
		file.delete();
	}

	private void deleteFromContentServiceTemporaryDirectoryPath(String uploadId) {
		IContentService contentService = (IContentService)getService(IContentService.class);
		String temp = contentService.getTemporaryDirectoryPath();
		File tempFile =new File(temp,new StringBuilder(TEMP_UPLOAD).append(uploadId).toString());
		// The directory and the zip are checked separately, so either one is removed even when the
		// other is absent.
		if(tempFile.exists() && tempFile.isDirectory())
			delete(tempFile);
		File zipFile =new File(temp,new StringBuilder(TEMP_UPLOAD).append(uploadId).append(ZIP_SUFFIX).toString());
		if(zipFile.exists())
			zipFile.delete();
	}
}
