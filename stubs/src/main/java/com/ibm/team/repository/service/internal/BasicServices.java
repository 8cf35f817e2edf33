/*
 * Stand-ins for small services of the repository server (host code that can't be had): the
 * clock, role checks, the server's description from its settings, cluster maps and counters of
 * a single node, permanent references of renamed servers, the server-rename state.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BasicServices {

    /** The server setting with the public URL. */
    public static final String PUBLIC_URL = "com.ibm.team.repository.server.webapp.url";

    /** The server setting that makes this server the team server. */
    public static final String IS_JTS = "com.ibm.team.repository.server.jts";

    public static class TimeService implements ITimeService {
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }

        public Timestamp getCurrentTimestamp() {
            return new Timestamp(getCurrentTimeMillis());
        }
    }

    public static class PermissionService implements IPermissionService {
        public void assertPermission(String role) throws PermissionDeniedException {
            assertPermissionWithMessage(role, "The user is not in the role " + role);
        }

        public void assertPermissionWithMessage(String role, String message) throws PermissionDeniedException {
            if (!TeamServiceContext.getCurrent().isUserInRole(role)) {
                throw new PermissionDeniedException(message);
            }
        }
    }

    public static class ServerDescriptionService implements IServerDescriptionService {
        public String getPublicUriRoot() {
            String url = System.getProperty(PUBLIC_URL, "http://localhost:9443/jazz/");
            return url.endsWith("/") ? url : url + "/";
        }

        public boolean isThisJazzTeamServer() {
            return Boolean.getBoolean(IS_JTS);
        }
    }

    public static class DistributedOperationService implements IDistributedOperationService {
        private final Map<String, IDistributedMap<String, ?>> maps = new ConcurrentHashMap<String, IDistributedMap<String, ?>>();

        /** The values are kept in their serialized form, as a cluster would hold them. */
        static class LocalMap<V> implements IDistributedMap<String, V> {
            private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();
            private final IValueSerializer<V> serializer;

            LocalMap(IValueSerializer<V> serializer) {
                this.serializer = serializer;
            }

            private V value(String text) {
                return text == null ? null : serializer.deserialize(text);
            }

            public V get(String key) {
                return value(values.get(key));
            }

            public V put(String key, V value) {
                return value(values.put(key, serializer.serialize(value)));
            }

            public V putIfAbsent(String key, V value) {
                return value(values.putIfAbsent(key, serializer.serialize(value)));
            }

            /** An old value of null stands for an absent key. */
            public boolean replace(String key, V oldValue, V newValue) {
                if (oldValue == null) {
                    return values.putIfAbsent(key, serializer.serialize(newValue)) == null;
                }
                return values.replace(key, serializer.serialize(oldValue), serializer.serialize(newValue));
            }

            public V remove(String key) {
                return value(values.remove(key));
            }

            public Map<String, V> snapshot() {
                Map<String, V> copy = new java.util.LinkedHashMap<String, V>();
                for (Map.Entry<String, String> e : values.entrySet()) {
                    copy.put(e.getKey(), value(e.getValue()));
                }
                return copy;
            }

            public void clear() {
                values.clear();
            }
        }

        @SuppressWarnings("unchecked")
        public <V> IDistributedMap<String, V> getStringKeyedMap(String name, IValueSerializer<V> serializer) {
            return (IDistributedMap<String, V>) maps.computeIfAbsent(name, n -> new LocalMap<V>(serializer));
        }
    }

    public static class CounterService implements ICounterService {
        static class Counter implements IRangeCounter {
            final AtomicLong count = new AtomicLong();
            final AtomicLong total = new AtomicLong();

            public long getCount() {
                return count.get();
            }

            public long getTotal() {
                return total.get();
            }
        }

        private final Map<String, Counter> counters = new ConcurrentHashMap<String, Counter>();

        public IRangeCounter createRangeCounter(String group, String name, String facet) {
            return counters.computeIfAbsent(group + "/" + name + "/" + facet, k -> new Counter());
        }

        public void updateCounter(IRangeCounter counter, long value) {
            ((Counter) counter).count.incrementAndGet();
            ((Counter) counter).total.addAndGet(value);
        }
    }

    /**
     * The server renames set with the server setting com.ibm.team.repository.server.rename
     * ("<old URL>=<new URL>" pairs separated by commas): URLs under the old or the new root of a
     * rename stand for one permanent reference "jpi:<n>/...", which reads as the new root. Any other
     * text maps to itself.
     */
    public static class JPIMappingService implements IJPIMappingService {
        public static final String RENAME = "com.ibm.team.repository.server.rename";

        /** Each reference root and the old and new URL roots it stands for. */
        private final Map<String, String[]> roots = new LinkedHashMap<String, String[]>();

        public JPIMappingService() {
            for (Map.Entry<String, String> rename : renames(System.getProperty(RENAME, "")).entrySet()) {
                roots.put("jpi:" + roots.size() + "/", new String[] { rename.getKey(), rename.getValue() });
            }
        }

        /** The old and new URLs of "<old URL>=<new URL>" pairs separated by commas. */
        public static Map<String, String> renames(String pairs) {
            Map<String, String> renames = new LinkedHashMap<String, String>();
            for (String pair : pairs.split(",")) {
                if (pair.indexOf('=') > 0) {
                    renames.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
                }
            }
            return renames;
        }

        public boolean hasMappings() {
            return !roots.isEmpty();
        }

        public String jpiToUrl(String jpi) {
            for (Map.Entry<String, String[]> root : roots.entrySet()) {
                if (jpi.startsWith(root.getKey())) {
                    return root.getValue()[1] + jpi.substring(root.getKey().length());
                }
            }
            return jpi;
        }

        public String urlToJpi(String url) {
            for (Map.Entry<String, String[]> root : roots.entrySet()) {
                for (String urlRoot : root.getValue()) {
                    if (url.startsWith(urlRoot)) {
                        return root.getKey() + url.substring(urlRoot.length());
                    }
                }
            }
            return url;
        }
    }

    /** A rename runs between start and end of the host's rename command. */
    public static class GlobalServerRenameProgressService implements IGlobalServerRenameProgressService {
        private volatile boolean inProgress;

        public void setInProgress(boolean inProgress) {
            this.inProgress = inProgress;
        }

        public boolean isApplicationRenameInProgress() throws TeamRepositoryException {
            return inProgress;
        }
    }
}
