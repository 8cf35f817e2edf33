/*
 * Stand-in for the SCM server's AdvisorDataMarshaller (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes an advisor's problem data into an XML element: its description and the public fields of its data object. */
public class AdvisorDataMarshaller {

    private AdvisorDataMarshaller() {
    }

    public static class AdvisorData {
        private final String description;
        private final Object data;

        public AdvisorData(String description, Object data) {
            this.description = description;
            this.data = data;
        }

        public String getDescription() {
            return description;
        }

        public Object getData() {
            return data;
        }
    }

    public static class MarshallerException extends Exception {
        private static final long serialVersionUID = 1L;

        public MarshallerException(Throwable cause) {
            super(cause);
        }
    }

    /** Appends an "advisorData" element (repository, description, data type) with one "field" element per public field. */
    public static void marshallInto(AdvisorData data, Document doc, Element container, UUID repositoryRoot) throws MarshallerException {
        Element e = doc.createElement("advisorData"); //$NON-NLS-1$
        e.setAttribute("repository", repositoryRoot == null ? "" : repositoryRoot.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
        e.setAttribute("description", data.getDescription()); //$NON-NLS-1$
        Object value = data.getData();
        if (value != null) {
            e.setAttribute("type", value.getClass().getName()); //$NON-NLS-1$
            writeFields(doc, e, value);
        }
        container.appendChild(e);
    }

    private static void writeFields(Document doc, Element parent, Object value) throws MarshallerException {
        for (Field f : value.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(value);
                if (v instanceof Iterable) {
                    for (Object element : (Iterable<?>) v) {
                        Element child = doc.createElement("field"); //$NON-NLS-1$
                        child.setAttribute("name", f.getName()); //$NON-NLS-1$
                        writeFields(doc, child, element);
                        parent.appendChild(child);
                    }
                } else if (v != null) {
                    Element child = doc.createElement("field"); //$NON-NLS-1$
                    child.setAttribute("name", f.getName()); //$NON-NLS-1$
                    child.setAttribute("value", v instanceof IItemHandle ? ((IItemHandle) v).getItemId().getUuidValue() : String.valueOf(v)); //$NON-NLS-1$
                    parent.appendChild(child);
                }
            } catch (IllegalAccessException ex) {
                throw new MarshallerException(ex);
            }
        }
    }
}
