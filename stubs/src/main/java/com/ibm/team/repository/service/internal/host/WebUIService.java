/*
 * Stand-in for the repository server's web UI front (host program that can't be had): the parts
 * of it that call the handlers the modules declare (ServerLauncher.getHandlers), served under
 * three aliases:
 * - GET /jazz/web/initialization-data: the web UI's start-up data, a JSON object of the data of
 *   each web UI initializer (webUIInitializer) under its id, asked within the request, so the
 *   request's headers (e.g. X-Referer, the page the web UI runs in) reach the initializers;
 * - GET /jazz/resource/itemOid/<namespace>.<type>/<item id>: a redirect to the item's web UI page,
 *   which the first web UI redirect service (webUIRedirect) that has one tells (404 when none has,
 *   and when no item of that type has that id);
 *   with Accept application/json, the item's label and icon URL from the label provider whose id
 *   is the namespace of the item's type (labelProvider);
 * - GET /jazz/feed: the newest 100 change events as an Atom feed; each entry starts with the
 *   event's title and is filled by the first change event renderer (changeEventRenderer) that
 *   renders it; an event that none renders is left out.
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractWebUIRedirectService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IWebUIInitializer;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedText;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUIService extends TeamRawService {

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String alias = request.getPathInfo().substring(1).split("/")[0];
        try {
            if ("web".equals(alias) && "initialization-data".equals(uri)) {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, Object> initializer : ServerLauncher.getHandlers("webUIInitializer").entrySet()) {
                    data.put(initializer.getKey(), ((IWebUIInitializer) initializer.getValue()).getInitializationData());
                }
                write(response, "application/json", data.toString());
            } else if ("resource".equals(alias)) {
                resource(Location.location(URI.create(uri)), request, response);
            } else if ("feed".equals(alias)) {
                write(response, "application/atom+xml", feed());
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IllegalArgumentException | ItemNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (TeamRepositoryException e) {
            http500return(request, response, e);
        }
    }

    private void resource(Location location, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
        if (getService(IRepositoryItemService.class).fetchItem(location.getItemHandle(), null).getItemType() != location.getItemType()) {
            throw new ItemNotFoundException(location.getItemHandle());
        }
        String accept = request.getHeader("Accept");
        if (accept != null && accept.contains("application/json")) {
            Object provider = ServerLauncher.getHandlers("labelProvider").get(location.getItemType().getNamespaceURI());
            if (provider == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No label provider");
                return;
            }
            JSONObject label = new JSONObject();
            label.put("label", ((AbstractServerLabelProvider) provider).getText(new ServerLabelProviderContext(request.getLocale()), location.getItemHandle()));
            URL icon = ((AbstractServerLabelProvider) provider).getImageUrl(location.getItemHandle());
            label.put("icon", icon == null ? null : icon.toString());
            write(response, "application/json", label.toString());
            return;
        }
        for (Object redirect : ServerLauncher.getHandlers("webUIRedirect").values()) {
            if (((AbstractWebUIRedirectService) redirect).hasWebUI(location)) {
                response.sendRedirect(((AbstractWebUIRedirectService) redirect).getWebUIURI(location));
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No web UI page");
    }

    private String feed() throws TeamRepositoryException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Changes</title>");
        for (Object event : getService(IChangeEventService.class).findByQuery(null, null, null, null, false, null, null, 100)) {
            Entry entry = new Entry(((IChangeEvent) event).getTitle());
            for (Object renderer : ServerLauncher.getHandlers("changeEventRenderer").values()) {
                if (((IChangeEventRenderer) renderer).renderFeedEntry(entry, entry, (IChangeEvent) event) != null) {
                    feed.append("<entry").append(entry.namespaces).append("><title>").append(entry.title.getText()).append("</title><updated>")
                            .append(((IChangeEvent) event).getTime().toInstant()).append("</updated><link href=\"").append(entry.link == null ? "" : entry.link.getHref())
                            .append("\"/><summary>").append(entry.summary == null ? "" : entry.summary.getText()).append("</summary>").append(entry.elements).append("</entry>");
                    break;
                }
            }
        }
        return feed.append("</feed>").toString();
    }

    private static void write(HttpServletResponse response, String contentType, String text) throws IOException {
        response.setContentType(contentType + ";charset=UTF-8");
        response.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A feed entry, and the factory of its texts (written as they are: a renderer escapes them) and links. */
    static class Entry implements IFeedEntry, IFeedFactory {
        final IFeedText title;
        IFeedText summary;
        IFeedLink link;
        final StringBuilder namespaces = new StringBuilder();
        final StringBuilder elements = new StringBuilder();

        Entry(String title) {
            this.title = createText(title, IFeedText.Type.TEXT);
        }

        public IFeedText getTitle() {
            return title;
        }

        public void setSummary(IFeedText summary) {
            this.summary = summary;
        }

        public void setLink(IFeedLink link) {
            this.link = link;
        }

        public void addNamespace(String prefix, String uri) {
            namespaces.append(" xmlns:").append(prefix).append("=\"").append(uri).append('"');
        }

        public void addTextElement(String qualifiedName, IFeedText text) {
            elements.append('<').append(qualifiedName).append('>').append(Objects.toString(text.getText(), "")).append("</").append(qualifiedName).append('>');
        }

        public IFeedText createText(String text, IFeedText.Type type) {
            return new IFeedText() {
                private String value = text;

                public String getText() {
                    return value;
                }

                public void setText(String text) {
                    value = text;
                }

                public Type getType() {
                    return type;
                }
            };
        }

        public IFeedLink createLink(String href) {
            return () -> href;
        }
    }
}
