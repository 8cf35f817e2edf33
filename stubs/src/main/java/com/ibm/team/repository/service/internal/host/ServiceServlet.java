/*
 * Stand-in for the repository server's HTTP front (host program that can't be had): each request
 * runs as the signed-in user. /service/<name>/<path> and /<alias>/<path> go to the service served
 * there: a raw service gets perform_<METHOD>(path, request, response); a service of an interface
 * of parameter-wrapper methods gets the call <method><Path>(parameters) (GET getX, POST postX,
 * ...), its parameters filled from the request's, or <method><Path>() for a call that takes none,
 * and its result written as JSON (an item or handle as its item id, a handle of one state as
 * {itemId, stateId}). Under /service/<interface> a method of that interface comes before an
 * overload of another interface's.
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Principal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> endpoints;
    private final String userId;
    private final Set<String> roles;

    public ServiceServlet(Map<String, Object> endpoints, String userId, Set<String> roles) {
        this.endpoints = endpoints;
        this.userId = userId;
        this.roles = roles;
    }

    @Override
    protected void service(HttpServletRequest httpRequest, HttpServletResponse response) throws IOException {
        // The request of the signed-in user.
        HttpServletRequest request = new HttpServletRequestWrapper(httpRequest) {
            @Override
            public Principal getUserPrincipal() {
                return () -> userId;
            }

            @Override
            public String getRemoteUser() {
                return userId;
            }
        };
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String[] segments = path.split("/", 3);
        String name = segments[0];
        String rest = segments.length > 1 ? path.substring(name.length() + 1) : "";
        if ("service".equals(name) && segments.length > 1) {
            name = "service/" + segments[1];
            rest = segments.length > 2 ? segments[2] : "";
        }
        Object service = endpoints.get(name);
        if (service == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No service at /" + name);
            return;
        }
        TeamServiceContext.setCurrent(new TeamServiceContext(userId, roles, request));
        try {
            if (service instanceof TeamRawService) {
                perform((TeamRawService) service, request.getMethod(), rest, request, response);
            } else {
                call(service, servedInterface(name, service), request.getMethod(), rest, request, response);
            }
        } finally {
            TeamServiceContext.setCurrent(null);
        }
    }

    private void perform(TeamRawService service, String method, String rest, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        switch (method) {
        case "GET":
            service.perform_GET(rest, request, response);
            break;
        case "POST":
            service.perform_POST(rest, request, response);
            break;
        case "PUT":
            service.perform_PUT(rest, request, response);
            break;
        case "DELETE":
            service.perform_DELETE(rest, request, response);
            break;
        case "HEAD":
            service.perform_HEAD(rest, request, response);
            break;
        default:
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /** The interface of a /service/<interface> path that the service provides, else null. */
    private static Class<?> servedInterface(String name, Object service) {
        try {
            Class<?> named = Class.forName(name.substring(name.indexOf('/') + 1));
            return named.isInterface() && named.isInstance(service) ? named : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void call(Object service, Class<?> served, String httpMethod, String rest, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String methodName = httpMethod.toLowerCase() + (rest.isEmpty() ? "" : Character.toUpperCase(rest.charAt(0)) + rest.substring(1));
        Method method = null;
        for (Class<?> serviceInterface : served != null ? new Class<?>[] { served } : service.getClass().getInterfaces()) {
            for (Method m : serviceInterface.getMethods()) {
                // a call without parameters whose result is written (not a service object)
                if (m.getName().equals(methodName) && (m.getParameterCount() == 1
                        && IParameterWrapper.class.isAssignableFrom(m.getParameterTypes()[0])
                        || m.getParameterCount() == 0 && !m.getReturnType().isInterface())
                        && (method == null || method.getDeclaringClass() != served)) {
                    method = m;
                }
            }
        }
        if (method == null) {
            // a service that answers every request itself: service(method, path, request, response)
            try {
                Method handler = service.getClass().getMethod("service", String.class, String.class, HttpServletRequest.class,
                        HttpServletResponse.class);
                handler.invoke(service, httpMethod, rest, request, response);
                return;
            } catch (NoSuchMethodException e) {
                // none: the request names no method of the service
            } catch (ReflectiveOperationException e) {
                writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getCause() != null ? e.getCause() : e);
                return;
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No method " + methodName);
            return;
        }
        Object result;
        try {
            Object parameters = method.getParameterCount() == 0 ? null : method.getParameterTypes()[0].getDeclaredConstructor().newInstance();
            for (Field field : parameters == null ? new Field[0] : parameters.getClass().getFields()) {
                String[] values = request.getParameterValues(field.getName());
                if (values != null) {
                    field.set(parameters, convert(field.getType(), values));
                }
            }
            result = parameters == null ? method.invoke(service) : method.invoke(service, parameters);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            int status = cause instanceof ItemNotFoundException ? HttpServletResponse.SC_NOT_FOUND
                    : cause instanceof PermissionDeniedException ? HttpServletResponse.SC_FORBIDDEN
                    : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                getServletContext().log(request.getRequestURI(), cause);
            }
            writeError(response, status, cause);
            return;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, e);
            return;
        }
        String json;
        if (result instanceof String) {
            JSONArray quoted = new JSONArray();
            quoted.add(result);
            json = quoted.toString().substring(1, quoted.toString().length() - 1);
        } else {
            json = String.valueOf(toJson(result));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.getBytes("UTF-8"));
    }

    private static void writeError(HttpServletResponse response, int status, Throwable t) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        JSONObject error = new JSONObject();
        error.put("exception", t.getClass().getName());
        error.put("message", t.getMessage());
        response.getOutputStream().write(error.toString().getBytes("UTF-8"));
    }

    private static Object convert(Class<?> type, String[] values) {
        String value = values[0];
        if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                Array.set(array, i, convert(type.getComponentType(), new String[] { values[i] }));
            }
            return array;
        }
        if (type == String.class) {
            return value;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        throw new IllegalArgumentException("Parameter of type " + type.getName());
    }

    /** A result as JSON: values as they are, arrays and collections as arrays, other objects by their fields. */
    static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum || value instanceof UUID || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof IItemHandle && !(value instanceof IItem) && ((IItemHandle) value).getStateId() != null) {
            // a handle of one state of an item
            JSONObject handle = new JSONObject();
            handle.put("itemId", ((IItemHandle) value).getItemId().getUuidValue());
            handle.put("stateId", ((IItemHandle) value).getStateId().getUuidValue());
            return handle;
        }
        if (value instanceof IItemHandle) {
            return ((IItemHandle) value).getItemId().getUuidValue();
        }
        if (value instanceof Date) {
            return Long.valueOf(((Date) value).getTime());
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(toJson(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.add(toJson(element));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return object;
        }
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !object.containsKey(field.getName())) {
                    try {
                        field.setAccessible(true);
                        object.put(field.getName(), toJson(field.get(value)));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        object.put(field.getName(), String.valueOf(e));
                    }
                }
            }
        }
        return object;
    }
}
