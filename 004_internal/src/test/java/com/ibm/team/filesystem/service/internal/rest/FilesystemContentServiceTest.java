/*
 * Posts a multipart form holding a text file to the content service. It checks that the reply
 * carries the hash, length and delimiter count of the content after its CRLF delimiters become LF.
 * It then commits a file that points at that stored hash with platform delimiters and downloads it
 * twice: with platformLineDelimiter=crlf the LF delimiters come back as CRLF, and without it the
 * stored bytes come back unchanged. Requests and responses are JDK proxies that answer a few
 * methods and return null for every other call; responses write into one shared buffer.
 */
package com.ibm.team.filesystem.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.service.internal.FileContentService;
import com.ibm.team.filesystem.service.internal.IServerSideFileContentService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.ScmService;
import com.ibm.team.scm.service.internal.rest.ScmRestService;

/** Upload and download of file contents, as the raw service gets them from the server. */
class FilesystemContentServiceTest {

    /**
     * Receives every byte written to any response built by response(), across calls, so the test
     * resets it before each download.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final Map<String, Object> sent = new HashMap<>();

    /**
     * Returns a proxy whose output stream appends to body and whose setStatus and sendError store
     * their first argument in sent. Every other method returns null, so calling a method with a
     * primitive return type, such as isCommitted, would throw NullPointerException.
     */
    private HttpServletResponse response() {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            // Always ready and never calls a write listener, so the stream only supports blocking
            // writes.
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "getOutputStream":
                return out;
            case "setStatus":
            case "sendError":
                sent.put("status", a[0]);
                return null;
            default:
                return null;
            }
        });
    }

    /**
     * Builds a request whose body is content, read one byte at a time. getParameter answers from
     * parameters, getQueryString returns query, getContentType returns contentType, and anything
     * else returns null.
     */
    private static HttpServletRequest request(String contentType, byte[] content, Map<String, String> parameters, String query) {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            // Finished once every byte is read, since available() of a ByteArrayInputStream is the
            // count of bytes left.
            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // The method is static, so the proxy uses the test class's loader rather than getClass().
        return (HttpServletRequest) Proxy.newProxyInstance(FilesystemContentServiceTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getContentType":
                        return contentType;
                    case "getInputStream":
                        return stream;
                    case "getParameter":
                        return parameters.get(a[0]);
                    case "getQueryString":
                        return query;
                    default:
                        return null;
                    }
                });
    }

    @Test
    void uploadStoresConvertedContentAndDownloadConvertsPlatformTextOnRequest() throws Exception {
        RepositoryItemService store = new RepositoryItemService();
        TeamServiceRegistry.INSTANCE.register(IRepositoryItemService.class, store);
        ScmService scm = new ScmService();
        // One ScmService serves all four SCM interfaces, so the upload, the commit and the
        // downloads share its stored content.
        for (Class<?> c : new Class<?>[] { IScmService.class, IScmItemService.class, IScmFsService.class, IServerSideVersionedContentService.class }) {
            TeamServiceRegistry.INSTANCE.register(c, scm);
        }
        TeamServiceRegistry.INSTANCE.register(IServerSideFileContentService.class, new FileContentService());
        TeamServiceRegistry.INSTANCE.register(IScmRestService2.class, new ScmRestService());
        FilesystemContentService service = new FilesystemContentService();

        // Two parts under boundary B: the file-line-delimiter field with value 1, and the file
        // text. The CRLF before --B-- belongs to the boundary, so the file body is the 6 bytes
        // a\r\nb\r\n.
        String form = "--B\r\nContent-Disposition: form-data; name=\"file-line-delimiter\"\r\n\r\n1\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\na\r\nb\r\n\r\n--B--\r\n";
        service.perform_POST("x", request("multipart/form-data; boundary=B", form.getBytes(StandardCharsets.UTF_8), new HashMap<>(), null), response());
        String reply = body.toString("UTF-8");
        // The upload is expected to store a\nb\n, which is 4 bytes with 2 delimiters instead of
        // the 6 bytes sent. The reply escapes quotes as &quot;, so the checks match that form.
        ContentHash stored = ContentHash.valueOf(new ByteArrayInputStream("a\nb\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(reply.contains("contentHash:&quot;" + stored + "&quot;"), reply);
        assertTrue(reply.contains("contentLength:&quot;4&quot;,lineDelimiterCount:&quot;2&quot;"), reply);

        IComponent component = scm.createComponent("comp", null, null, null);
        IWorkspace ws = scm.createWorkspace(null, "ws", "", null, null, null, null, null, null).getWorkspace();
        scm.updateComponents(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(component, false) }, false, null, null, null);
        IFolder root = scm.configurationRootFolder(ServiceConfigurationProvider.FACTORY.create(ws, component), null, null, null);
        // The file record reuses the uploaded hash and describes it as 4 UTF-8 bytes with 2
        // platform line delimiters. Nothing is stored again, so the download reads what the POST
        // stored.
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName("a.txt");
        file.setParent(root);
        FileContent content = new FileContent();
        content.setHash(stored);
        content.setSize(4);
        content.setCharacterEncoding("UTF-8");
        content.setLineDelimiter(FileLineDelimiter.LINE_DELIMITER_PLATFORM);
        content.setLineDelimiterCount(2);
        file.setContent(content);
        IChangeSetHandle cs = (IChangeSetHandle) scm.createChangeSet(ws, component, "c", true, null, null, null).getItem();
        ICommitParameter commit = ICommitParameter.FACTORY.create(cs);
        commit.addItemToSave(file);
        scm.batchCommit(ws, new ICommitParameter[] { commit }, null, null, null);

        body.reset();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("path", "a.txt");
        // The GET path is the workspace UUID followed by the component UUID, and the path
        // parameter names the file under the component root.
        String uri = ws.getItemId().getUuidValue() + "/" + component.getItemId().getUuidValue();
        // With platformLineDelimiter=crlf, each LF of a platform-delimited file is sent as CRLF:
        // a\nb\n becomes a\r\nb\r\n, 6 bytes.
        service.perform_GET(uri, request(null, new byte[0], parameters, "path=a.txt&platformLineDelimiter=crlf"), response());
        assertEquals("a\r\nb\r\n", body.toString("UTF-8"));
        body.reset();
        // Without the option, the stored LF bytes are sent unchanged.
        service.perform_GET(uri, request(null, new byte[0], parameters, "path=a.txt"), response());
        assertEquals("a\nb\n", body.toString("UTF-8"));
    }
}
