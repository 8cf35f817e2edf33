/*
 * Static helpers for migration code: paged repository queries that return either item handles or
 * complete working copies, stream-to-string and DOM-to-string conversion, a URI prefix test, a
 * UUID lookup in a handle list, and JFS storage-area listing and reindexing. Both query helpers
 * follow the same pattern. They build a query from the given model, apply the filter if there is
 * one, and then read 512-item pages until the last page has no successor. No state is shared; each
 * method works only on its arguments.
 */
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.indexing.IIndexingService;
import com.ibm.team.jfs.sdk.indexing.ReindexRequest;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class MigrationUtils {
	
	/**
	 * Collects the handles of every matching item across all pages, so a null filter returns every
	 * item of the model. With 1200 matches, the first page holds 512 handles and two fetchPage
	 * calls add 512 and 176 more.
	 */
	public static List fetchAllItemHandles(
			IQueryService queryService, 
			IItemQueryModel model, 
			IPredicate filterPredicate)
					throws TeamRepositoryException {
		List handles = new ArrayList();
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		if (filterPredicate != null) {
			query.filter(filterPredicate);
		}
		IItemQueryPage page = queryService.queryItems(query,
				IQueryService.EMPTY_PARAMETERS, 512);
		// A result size of zero returns the empty list without ever asking for a further page.
		if (page.getResultSize() > 0) {
			handles.addAll(page.getItemHandles());
			while (page.hasNext()) {
				// Each request continues from the previous page's token and next start position.
				// The variable is then replaced, so only the newest page stays reachable.
				page = (IItemQueryPage) queryService
						.fetchPage(page.getToken(),
								page.getNextStartPosition(),
								512);
				handles.addAll(page.getItemHandles());
			}
		}
		return handles;
	} 

	/**
	 * A null encoding falls back to UTF-8. The method reads the stream to its end and decodes the
	 * bytes in one step. An unknown encoding name and read failures are both rethrown wrapped in
	 * TeamRepositoryException. Closing the stream is left to the caller.
	 */
	public static String getStringFromInputStream(InputStream inputStream, String encoding) throws TeamRepositoryException {
		try {
			String encodingStr;
			if (encoding != null) {
				encodingStr = encoding;
			} else {
				encodingStr = "UTF-8";
			}
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			int b;
			while ((b = inputStream.read()) > -1) {
				byteStream.write(b);
			}
			// Decoding the whole buffer at once keeps multi-byte characters whole, which decoding
			// byte by byte could not do.
			String contentString = new String(byteStream.toByteArray(),
					encodingStr);
			return contentString;
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	/**
	 * Serializes the DOM through an identity Transformer with indentation on. Because the output
	 * goes to a StringWriter, the UTF-8 setting only affects the encoding named in the XML
	 * declaration.
	 */
	public static String xmlDocToString(Document xmlDoc) throws TransformerException {
		Source source = new DOMSource(xmlDoc);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(source, result);
		return stringWriter.getBuffer().toString();
	}

	/**
	 * True when publicUri begins with this server's public URI root; a plain string prefix test
	 * with no URI parsing.
	 */
	public static boolean isThisServerUrl(IServerDescriptionService serverDescriptionService, String publicUri) {
		return publicUri.startsWith(serverDescriptionService.getPublicUriRoot());
	}

	/**
	 * Null for either argument gives false. Every list element must be an IItemHandle, or the cast
	 * throws. The scan stops at the first handle whose UUID string equals uuidValue.
	 */
	public static boolean isIncludedInList(String uuidValue, List list) {
		if (uuidValue == null || list == null) {
			return false;
		}
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			IItemHandle handle = (IItemHandle) iter.next();
			if (uuidValue.equals(handle.getItemId().getUuidValue())) {
				return true;
			}
		}
		return false;
	}

	public static Document constructDocument(String xmlAsString)
			throws TeamRepositoryException {
		return XMLUtil.constructDocument(xmlAsString);
	}

	/**
	 * Lists the resource names in one storage area, including both live and archived resources.
	 * The local collector accepts every resource it is offered and returns its own list directly.
	 */
	public static ArrayList<String> getAllResourcesInStorageArea(IStorageService storageService, String storageAreaNameString) throws JfsException {
		
		ResourceFilter resourcefilter = new ResourceFilter();
		resourcefilter.setLiveResourceIncluded(true);			
		resourcefilter.setArchivedResourceIncluded(true);		
		
	    class ResourceCollector implements IResourceCollector
	    {
	        private ArrayList<String> resources = new ArrayList<String>();
	        
	        public boolean acceptResource(String resource)
	        {
	            resources.add(resource);
	            return true;
	        }
	        
	        public ArrayList<String> getResources()
	        {
	            return resources;
	        }
	        
	    }

	    ResourceCollector resourceCollector = new ResourceCollector();
	    storageService.findResources(storageAreaNameString, resourcefilter, resourceCollector);
	    return resourceCollector.getResources();
	}

	/**
	 * Uses the same paging as fetchAllItemHandles, but each page's handles are loaded as complete
	 * items through one fetch iterator per page. The list holds working copies, so callers can
	 * change and save them.
	 */
	public static List fetchAllWorkingCopies(IQueryService queryService, 
			IRepositoryItemService itemService, 
			IItemQueryModel model, 
			IPredicate filterPredicate)
			throws TeamRepositoryException {
		List items = new ArrayList();
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		if (filterPredicate != null) {
			query.filter(filterPredicate);
		}
		IItemQueryPage page = queryService.queryItems(query,
				IQueryService.EMPTY_PARAMETERS, 512);
		if (page.getResultSize() > 0) {
			List handles = page.getItemHandles();
			IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE
					.createFetchItemsIterator(itemService, (IItemHandle[]) handles
							.toArray(new IItemHandle[handles.size()]),
							IRepositoryItemService.COMPLETE);
			while (itemIterator.hasNext()) {
				// Adds the working copy rather than the fetched item, so ProcessMigrationService
				// can set fields on it and pass it to saveItem.
				items.add(itemIterator.next().getWorkingCopy());
			}
			while (page.hasNext()) {
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(),
						page.getNextStartPosition(),
						512);
				handles = page.getItemHandles();
				itemIterator = ItemServiceIteratorFactory.INSTANCE
						.createFetchItemsIterator(itemService, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (itemIterator.hasNext()) {
					items.add(itemIterator.next().getWorkingCopy());
				}
			}
		}
		return items;
	}

	/**
	 * Wraps the single storage-area name in a one-element list and sends it in one reindex
	 * request.
	 */
	public static void reindexStorageArea(IIndexingService indexingService, String storageAreaNameString) throws JfsException {
		List<String> storageAreasToReindex = new ArrayList<String>();
		storageAreasToReindex.add(storageAreaNameString);
		ReindexRequest reindexRequest = new ReindexRequest();
		reindexRequest.setIndexScope(1);
		reindexRequest.setStorageAreas(storageAreasToReindex);
		indexingService.reindex(reindexRequest);
		}

}
