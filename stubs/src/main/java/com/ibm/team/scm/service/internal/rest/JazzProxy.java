/*
 * Stand-in for the SCM server's JazzProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;

/** A resource found for an SCM URL path: the item it shows, the resource it was reached through, and its properties. */
public abstract class JazzProxy implements IJazzProxy {

    private final ScmParserState finalState;
    private final IItem item;
    private final JazzProxy context;
    private RequestType requestType = RequestType.PROPERTIES;

    protected JazzProxy(ScmUrlPathParserStateTransitionMap.ScmParserStateKind kind, IItem item, JazzProxy context) {
        this.finalState = new ScmParserState(kind);
        this.item = item;
        this.context = context;
    }

    public ScmParserState getFinalState() {
        return finalState;
    }

    public IItem getItem() {
        return item;
    }

    public JazzProxy getContext() {
        return context;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    /** The properties every resource of this kind has: by default the item's id and type. */
    protected void addOwnProperties(PropertyResult result) {
        if (item != null) {
            addResult(result, PropertyName.JAZZ_SCM_ITEM_ID, item.getItemId().getUuidValue());
            addResult(result, PropertyName.JAZZ_SCM_ITEM_TYPE, item.getItemType().getNamespaceURI() + '.' + item.getItemType().getName());
        }
    }

    /** The requested properties, from the helper first and else this resource's own; the default set when none is requested. */
    public PropertyResult getProperties(PropertyRequest request, IScmRestService2.ProxyPropertyHelper helper) throws TeamRepositoryException {
        PropertyResult own = new PropertyResult();
        addOwnProperties(own);
        own.put(PropertyName.RDF_RESOURCE.getName(), helper.getUrlString(this));
        if (request == null || request.getRequested().isEmpty()) {
            PropertyResult result = helper.getDefaultProperties(this, request);
            own.forEach(result::putIfAbsent);
            return result;
        }
        PropertyResult result = new PropertyResult();
        for (String name : request.getRequested()) {
            Object value = helper.getThisProperty(this, PropertyName.lookup(name), request);
            result.put(name, value != null ? value : own.get(name));
        }
        return result;
    }

    public PropertyResult getOslcScmProperties(String queryString, IScmRestService2.ProxyPropertyHelper helper) throws TeamRepositoryException {
        PropertyRequest request = new PropertyRequest((PropertyRequest) null);
        if (queryString != null) {
            for (String pair : queryString.split("&")) { //$NON-NLS-1$
                if (pair.startsWith("properties=")) { //$NON-NLS-1$
                    for (String name : pair.substring("properties=".length()).split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
                        if (!name.isEmpty()) {
                            request.addRequest(name);
                        }
                    }
                }
            }
        }
        return getProperties(request, helper);
    }

    public static void addResult(PropertyResult result, PropertyName name, Object value) {
        result.put(name.getName(), value);
    }

    /** Sorts the results by the value of the field: numbers by value, the rest as text in the locale's order; nulls last. */
    public static void sortByField(List<PropertyResult> results, PropertyName field, Boolean descending, Locale locale) {
        Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        Comparator<PropertyResult> order = (a, b) -> {
            Object x = a.get(field.getName());
            Object y = b.get(field.getName());
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            if (x instanceof Number && y instanceof Number) {
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            return collator.compare(String.valueOf(x), String.valueOf(y));
        };
        results.sort(Boolean.TRUE.equals(descending) ? order.reversed() : order);
    }
}
