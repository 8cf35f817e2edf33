/*
 * Stand-in for the SCM server's CompactRenderer (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.oslc.compactrenderer;

import java.io.IOException;
import java.io.Writer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;

/** Writes the short HTML views of SCM items that other tools show in place of a link: the item's type and name. */
public class CompactRenderer {

    /** The media type of a compact rendering request. */
    public static final String COMPACT_RENDERING_TYPE = "application/x-jazz-compact-rendering"; //$NON-NLS-1$

    private final IScmService scmService;

    public CompactRenderer(IScmService scmService) {
        this.scmService = scmService;
    }

    public IScmService getScmService() {
        return scmService;
    }

    public static boolean isContentTypeJazzCompactRendering(HttpServletRequest request) {
        String accept = request.getHeader("Accept"); //$NON-NLS-1$
        return accept != null && accept.contains(COMPACT_RENDERING_TYPE);
    }

    /** A preview is asked for with the "_preview" query parameter on a workspace, component or change set. */
    public static boolean isCompactPreview(Location location, IItemType itemType) {
        String query = location.toAbsoluteUri().getQuery();
        return query != null && query.contains("_preview") //$NON-NLS-1$
                && (itemType == IWorkspace.ITEM_TYPE || itemType == IComponent.ITEM_TYPE || itemType == IChangeSet.ITEM_TYPE);
    }

    public void serialize(HttpServletRequest request, HttpServletResponse response, Location location, IItem item, AbstractService service)
            throws IOException {
        write(response, location, item, false);
    }

    public void serializeCompactPreview(HttpServletRequest request, HttpServletResponse response, Location location, IItem item,
            AbstractService service) throws IOException {
        write(response, location, item, true);
    }

    private static void write(HttpServletResponse response, Location location, IItem item, boolean preview) throws IOException {
        response.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
        Writer w = response.getWriter();
        String name = item instanceof IWorkspace ? ((IWorkspace) item).getName()
                : item instanceof IComponent ? ((IComponent) item).getName()
                : item instanceof IChangeSet ? ((IChangeSet) item).getComment() : item.getItemId().getUuidValue();
        w.write("<div class=\"" + (preview ? "preview" : "compact") + "\"><a href=\"" + escape(location.toAbsoluteUri().toString()) + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                + escape(item.getItemType().getName()) + ": " + escape(name) + "</a></div>"); //$NON-NLS-1$ //$NON-NLS-2$
        w.flush();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
    }
}
