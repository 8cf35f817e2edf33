/*
 * All resources live in one storage area named after the ProcessDefinitionFileService class.
 * Constructing a client makes sure that area exists before any resource call, using a static flag
 * so that in practice this happens once per loaded class. Each call then addresses the area by
 * that name and wraps storage exceptions in TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.http.entity.StringEntity;

/**
 * JFS client used to interact with the storage service. This class wraps a storage service client
 * and provide a set of client operation used to upload, download, get, delete resources.
 * All the operation done with this client is associated to one Storage Area that will be 
 * maintained in this client.
 */
public class ProcessDefinitionFileServiceJFSClient {

	private static final String CONTENT_TYPE_BINARY_BYTES = "application/octet-stream"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_APP_RDF = "application/rdf+xml"; //$NON-NLS-1$

	private static final String STORAGE_AREA_NAME = ProcessDefinitionFileService.class.getName();

	/**
	 * Shared by all instances and set only after the area has been found or created, so later
	 * constructors skip the storage call.
	 */
	private static boolean isStorageAreaInitialized = false;

	private IStorageService fStorageService = null;

	/**
	 * Template filled by MessageFormat: {0} becomes the area name and {1} becomes the index mode.
	 */
	private static final String SERVICE_SA_RESOURCE_CONTENT = 
		  "<StorageArea xmlns=\"http://galbenia.net/xmlns/foundation/1.0/\"\n"		 //$NON-NLS-1$
		+ "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" 	 //$NON-NLS-1$
		+ "    xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" 	 	 //$NON-NLS-1$
		+ "    rdf:about=\"\">\n"				 //$NON-NLS-1$
		+ "  <rdfs:label>{0}</rdfs:label>\n"	 //$NON-NLS-1$
		+ "  <indexMode>{1}</indexMode>\n"		 //$NON-NLS-1$
		+ "</StorageArea>";					 //$NON-NLS-1$

	public ProcessDefinitionFileServiceJFSClient(IStorageService storageService) throws TeamRepositoryException {
		fStorageService = storageService;

		initStorageArea();
	}

	/**
	 * The stream is closed in the finally block whether or not the save succeeds, so the caller
	 * hands over ownership of it; an IOException on close is ignored.
	 */
	public void createResource(String resourceId, InputStream in, long inputLength) throws TeamRepositoryException {
		try {
			IResource resource = fStorageService.newResource(STORAGE_AREA_NAME, resourceId);
			resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
			resource.setContent(in);
			resource.setContentType(CONTENT_TYPE_BINARY_BYTES);
			resource.setContentLength(inputLength);
			resource.setCharacterEncoding(""); //$NON-NLS-1$
			fStorageService.saveResource(resource, StorageOptions.DEFAULT);
		} catch (JfsException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void createStorageArea() throws TeamRepositoryException {
		try {
			// Returns early when the area already exists, so repeated calls cost only one fetch.
			if (existStorageArea()) {
				return;
			}

			String resourceContent = MessageFormat.format(SERVICE_SA_RESOURCE_CONTENT, STORAGE_AREA_NAME, "public"); //$NON-NLS-1$
			StringEntity entity = new StringEntity(resourceContent, "UTF-8"); //$NON-NLS-1$

			IStorageArea storageArea = fStorageService.newStorageArea(STORAGE_AREA_NAME);
			storageArea.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
			storageArea.setContent(entity.getContent());
			storageArea.setContentType(CONTENT_TYPE_APP_RDF);
			storageArea.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			fStorageService.saveResource(storageArea, StorageOptions.DEFAULT);
		} catch (JfsException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private boolean existStorageArea() throws TeamRepositoryException {
		try {
			// A null area with the area name as the id fetches the storage area itself. Not found
			// and gone both count as absent, while any other storage error is rethrown wrapped.
			fStorageService.fetchResource(null, STORAGE_AREA_NAME, StorageOptions.DEFAULT);
			return true;
		} catch (ResourceNotFoundException e) {
			return false;
		} catch (ResourceGoneException e) {
			return false;
		} catch (JfsException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public IResource getResource(String resourceId) throws TeamRepositoryException {
		try {
			IResource resource = fStorageService.fetchResource(STORAGE_AREA_NAME, resourceId, StorageOptions.DEFAULT);
			return resource;
		} catch (JfsException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void deleteResource(String resourceId) throws TeamRepositoryException {
		try {
			// The check runs inside the try but throws IllegalArgumentException, which is not a
			// JfsException, so it reaches the caller unwrapped. For example, the id "a/b" is
			// rejected before any fetch.
			if (resourceId.contains("\n") || resourceId.contains("\r") || resourceId.contains("\\") || resourceId.contains("/")) { //$NON-NLS-1$ 
				throw new IllegalArgumentException("The resourceId cannot contain slashes, new lines or carriage returns."); //$NON-NLS-1$
			}
			// The resource is fetched first, and that instance is what gets passed to delete.
			IResource resource = fStorageService.fetchResource(STORAGE_AREA_NAME, resourceId, StorageOptions.DEFAULT);
			fStorageService.delete(resource);
		} catch (JfsException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private void initStorageArea() throws TeamRepositoryException {
		// The flag is read without the lock, so two threads may both enter the block. Because
		// createStorageArea checks for the area first, the second thread only repeats that
		// existence check.
		if (!isStorageAreaInitialized) {

			synchronized (ProcessDefinitionFileServiceJFSClient.class) {
				// may have been already initialized concurrently
				createStorageArea();
				isStorageAreaInitialized = true;
			}
		}
	}	
}
