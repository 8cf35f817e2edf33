/*
 * Stand-in for the repository's stored content (host program that can't be had): loads a store
 * file, a JSON array of items, into the in-memory item store, in the file's order, as the server's
 * administrator. Each item:
 *   {"label": "pa", "type": "<item interface with ITEM_TYPE>", "properties": {"name": "Alpha", ...}}
 * Each property goes through the item's setter (setX, or setIsX for booleans); "@label" stands for
 * the handle (or, for a UUID, the item id) of an item of the file, a list for an array or for
 * entries added with addX, an
 * object {"text": ..., "contentType": ...} for a content stored in the content service, an
 * object of named values for a map that the getter getX returns, and for another object that getX
 * returns, an object of calls on it, method name to the list of arguments (e.g. the team area
 * hierarchy of a project area: {"addRoot": ["@team", null]}); a number of milliseconds for a
 * Timestamp.
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreLoader {

    private final Map<String, IItem> labeled = new HashMap<String, IItem>();
    private final Map<String, IItem> saved = new HashMap<String, IItem>();

    public Map<String, IItem> load(String file) throws Exception {
        JSONArray items;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            items = JSONArray.parse(reader);
        }
        IItem[] made = new IItem[items.size()];
        for (int i = 0; i < made.length; i++) {
            JSONObject description = (JSONObject) items.get(i);
            made[i] = makeItem(description);
            if (description.get("label") != null) {
                labeled.put((String) description.get("label"), made[i]);
            }
        }
        TeamServiceContext.runAsAdmin(() -> {
            // The states are saved by the server's administrator, a user of the repository too.
            TeamServiceContext.getCurrent().getContributor();
            for (int i = 0; i < made.length; i++) {
                JSONObject description = (JSONObject) items.get(i);
                setProperties(made[i], description);
                IItem item = TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class).saveItem(made[i]);
                if (description.get("label") != null) {
                    saved.put((String) description.get("label"), item);
                }
            }
            return null;
        });
        return saved;
    }

    private IItem makeItem(JSONObject description) throws TeamRepositoryException {
        try {
            Class<?> type = Class.forName((String) description.get("type"));
            return ((IItemType) type.getField("ITEM_TYPE").get(null)).createItem();
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException("Cannot make item " + description + ": " + e);
        }
    }

    private void setProperties(IItem item, JSONObject description) throws TeamRepositoryException {
        try {
            JSONObject properties = (JSONObject) description.get("properties");
            if (properties != null) {
                for (Map.Entry<String, Object> property : properties.entrySet()) {
                    set(item, property.getKey(), property.getValue());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException("Cannot set the properties of " + description + ": " + e);
        }
    }

    private void set(IItem item, String name, Object value) throws ReflectiveOperationException, TeamRepositoryException {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (value instanceof JSONObject && ((JSONObject) value).get("text") == null) {
            Object target = item.getClass().getMethod("get" + suffix).invoke(item);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                if (target instanceof Map) {
                    cast(target).put(e.getKey(), value(Object.class, e.getValue()));
                } else {
                    call(target, e.getKey(), (List<?>) e.getValue());
                }
            }
            return;
        }
        for (Method method : item.getClass().getMethods()) {
            if (method.getParameterCount() == 1 && (method.getName().equals("set" + suffix) || method.getName().equals("setIs" + suffix))) {
                method.invoke(item, value(method.getParameterTypes()[0], value));
                return;
            }
        }
        for (Method method : item.getClass().getMethods()) {
            if (method.getParameterCount() == 1 && method.getName().equals("add" + suffix) && value instanceof List) {
                for (Object element : (List<?>) value) {
                    method.invoke(item, value(method.getParameterTypes()[0], element));
                }
                return;
            }
        }
        throw new NoSuchMethodException("No setter for " + name + " in " + item.getClass().getName());
    }

    private void call(Object target, String name, List<?> arguments) throws ReflectiveOperationException, TeamRepositoryException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.size()) {
                Object[] values = new Object[arguments.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(method.getParameterTypes()[i], arguments.get(i));
                }
                method.invoke(target, values);
                return;
            }
        }
        throw new NoSuchMethodException("No method " + name + " in " + target.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    private Object value(Class<?> type, Object value) throws TeamRepositoryException {
        if (value instanceof String && ((String) value).startsWith("@")) {
            IItem item = labeled.get(((String) value).substring(1));
            if (item == null) {
                throw new TeamRepositoryException("No item labeled " + value);
            }
            if (type == UUID.class) {
                return item.getItemId();
            }
            IItemHandle handle = item.getItemType().createItemHandle(item.getItemId(), null);
            return handle;
        }
        if (value instanceof JSONObject) {
            JSONObject content = (JSONObject) value;
            String contentType = content.get("contentType") == null ? "text/plain" : (String) content.get("contentType");
            return TeamServiceRegistry.INSTANCE.getService(IContentService.class).storeText(contentType, (String) content.get("text"), null);
        }
        if (value instanceof List && type.isArray()) {
            List<?> list = (List<?>) value;
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, value(type.getComponentType(), list.get(i)));
            }
            return array;
        }
        if ((type == long.class || type == Long.class) && value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (type == Timestamp.class && value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        return value;
    }
}
