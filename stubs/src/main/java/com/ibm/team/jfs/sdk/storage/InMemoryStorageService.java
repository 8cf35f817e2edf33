/*
 * Stand-in for the repository server's storage and index services (host code that can't be had):
 * storage areas and their resources kept in memory; a deleted resource stays, archived. The index
 * lists the live resources of each area as of its last reindex.
 */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.indexing.IIndexingService;
import com.ibm.team.jfs.sdk.indexing.ReindexRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InMemoryStorageService implements IStorageService, IIndexingService {

    private static class Stored {
        byte[] content = new byte[0];
        String contentType;
        String characterEncoding;
        String contextUri;
        boolean archived;
    }

    /** area name -> (resource name -> stored); the area's own entry is under the key "". */
    private final Map<String, Map<String, Stored>> areas = new LinkedHashMap<String, Map<String, Stored>>();
    private final Map<String, List<String>> index = new LinkedHashMap<String, List<String>>();

    private class Resource implements IStorageArea {
        final String area;
        final String name;
        InputStream content;
        long length = -1;
        String contentType;
        String characterEncoding;
        String contextUri;

        Resource(String area, String name) {
            this.area = area;
            this.name = name;
        }

        public String getStorageAreaName() {
            return area;
        }

        public String getName() {
            return name;
        }

        public InputStream getContent() {
            return content;
        }

        public void setContent(InputStream content) {
            this.content = content;
        }

        public long getContentLength() {
            return length;
        }

        public void setContentLength(long length) {
            this.length = length;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getCharacterEncoding() {
            return characterEncoding;
        }

        public void setCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
        }

        public String getContextUri() {
            return contextUri;
        }

        public void setContextUri(String contextUri) {
            this.contextUri = contextUri;
        }
    }

    public IStorageArea newStorageArea(String name) {
        return new Resource(null, name);
    }

    public IResource newResource(String storageAreaName, String name) {
        return new Resource(storageAreaName, name);
    }

    public synchronized void saveResource(IResource resource, StorageOptions options) throws JfsException {
        String area = resource.getStorageAreaName() == null ? resource.getName() : resource.getStorageAreaName();
        String key = resource.getStorageAreaName() == null ? "" : resource.getName();
        if (!key.isEmpty() && !areas.containsKey(area)) {
            throw new ResourceNotFoundException("No storage area " + area);
        }
        Stored s = new Stored();
        if (resource.getContent() != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                resource.getContent().transferTo(out);
                s.content = out.toByteArray();
            } catch (IOException e) {
                throw new JfsException("Cannot read the content of " + resource.getName(), e);
            }
        }
        s.contentType = resource.getContentType();
        s.characterEncoding = resource.getCharacterEncoding();
        s.contextUri = resource.getContextUri();
        areas.computeIfAbsent(area, a -> new LinkedHashMap<String, Stored>()).put(key, s);
        ((Resource) resource).content = new ByteArrayInputStream(s.content);
    }

    public void save(IResource resource) throws JfsException {
        saveResource(resource, StorageOptions.DEFAULT);
    }

    public synchronized IResource fetchResource(String storageAreaName, String name, StorageOptions options) throws JfsException {
        String area = storageAreaName == null ? name : storageAreaName;
        Map<String, Stored> resources = areas.get(area);
        Stored s = resources == null ? null : resources.get(storageAreaName == null ? "" : name);
        if (s == null) {
            throw new ResourceNotFoundException("No resource " + area + "/" + (storageAreaName == null ? "" : name));
        }
        if (s.archived && !options.isIncludeArchived()) {
            throw new ResourceGoneException("Resource " + area + "/" + name + " was deleted");
        }
        Resource r = new Resource(storageAreaName, name);
        r.content = new ByteArrayInputStream(s.content);
        r.length = s.content.length;
        r.contentType = s.contentType;
        r.characterEncoding = s.characterEncoding;
        r.contextUri = s.contextUri;
        return r;
    }

    public IResource fetch(String storageAreaName, String name) throws JfsException {
        return fetchResource(storageAreaName, name, StorageOptions.DEFAULT);
    }

    public synchronized void delete(IResource resource) throws JfsException {
        Map<String, Stored> resources = areas.get(resource.getStorageAreaName() == null ? resource.getName() : resource.getStorageAreaName());
        Stored s = resources == null ? null : resources.get(resource.getStorageAreaName() == null ? "" : resource.getName());
        if (s == null) {
            throw new ResourceNotFoundException("No resource " + resource.getName());
        }
        s.archived = true;
    }

    private static boolean accepts(ResourceFilter filter, Stored s) {
        return s.archived ? filter.isArchivedResourceIncluded() : filter.isLiveResourceIncluded();
    }

    public synchronized void findStorageAreas(ResourceFilter filter, IResourceCollector collector) {
        for (Map.Entry<String, Map<String, Stored>> e : areas.entrySet()) {
            Stored self = e.getValue().get("");
            if (self != null && accepts(filter, self) && !collector.acceptResource(e.getKey())) {
                return;
            }
        }
    }

    public synchronized void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException {
        Map<String, Stored> resources = areas.get(storageAreaName);
        if (resources == null) {
            throw new ResourceNotFoundException("No storage area " + storageAreaName);
        }
        for (Map.Entry<String, Stored> e : resources.entrySet()) {
            if (!e.getKey().isEmpty() && accepts(filter, e.getValue()) && !collector.acceptResource(e.getKey())) {
                return;
            }
        }
    }

    public synchronized void reindex(ReindexRequest request) throws JfsException {
        for (String area : request.getStorageAreas()) {
            final List<String> live = new ArrayList<String>();
            findResources(area, new ResourceFilter(), name -> live.add(name));
            index.put(area, live);
        }
    }
}
