/*
 * Serves file content over HTTP. GET looks up a file item by id or path, with an optional state,
 * and streams its stored bytes as an attachment, rewriting line endings when a platform-delimited
 * file is requested with a specific delimiter. POST parses a multipart/form-data upload part by
 * part. It collects small fields for delimiter, encoding, content type and predecessor until it
 * reaches the part holding the content. It then verifies or transcodes that content into a hashing
 * temporary buffer, stores it, and answers with a padded HTML page listing hash, length and
 * delimiter data. The helpers getString, getLineDelimiter and getPredecessorHint share a
 * one-element boolean array with perform_POST, which tells it that an error response was already
 * sent.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.LineDelimiterVerifier;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.filesystem.service.internal.BoundaryInputStream;
import com.ibm.team.filesystem.service.internal.FileContentService;
import com.ibm.team.filesystem.service.internal.IServerSideFileContentService;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HttpUtil;
import com.ibm.team.scm.service.internal.HttpUtil.Parameter;
import com.ibm.team.scm.service.internal.HttpUtil.ParsedHeader;
import com.ibm.team.scm.service.internal.content.ContentHttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rest service for Filesystem content.
 */
public class FilesystemContentService extends TeamRawService implements IFilesystemContentService {
	/**
	 * Query parameter read by requestedLineDelimiter; its single value selects the delimiter a
	 * download is converted to.
	 */
	private static final String PLATFORM_LINE_DELIMITER = "platformLineDelimiter"; //$NON-NLS-1$

	public static final String ITEM_OID_SLASH = "itemOid/"; //$NON-NLS-1$

	public static final String SLASH = "/"; //$NON-NLS-1$

	/**
	 * Header names used both to set download response headers and to look up the headers of each
	 * multipart section.
	 */
	private static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$

	private static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$

	private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

	private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding"; //$NON-NLS-1$

	/**
	 * The only request media type POST accepts, compared after lowercasing.
	 */
	private static final String MULTIPART_FORM_DATA = "multipart/form-data"; //$NON-NLS-1$

	private static final String FORM_DATA = "form-data"; //$NON-NLS-1$

	private static final String BOUNDARY_PARAMETER = "boundary"; //$NON-NLS-1$

	private static final String CHARSET_PARAMETER = "charset"; //$NON-NLS-1$

	private static final String ATTACHMENT_CONTENT_DISPOSITION = "attachment"; //$NON-NLS-1$

	private static final String NAME = "name"; //$NON-NLS-1$

	/**
	 * Field names matched against the name parameter of each section's Content-Disposition;
	 * sections named file or file-content end field parsing and are read as the content.
	 */
	private static final String CONTENT_FIELD_NAME = "file"; //$NON-NLS-1$

	private static final String LINEDELIMITER_FIELD_NAME = "file-line-delimiter"; //$NON-NLS-1$

	/**
	 * A section with this name marks an inline post: its body is treated as UTF-8 text and stored
	 * in the declared encoding, or in UTF-8 if none was sent.
	 */
	private static final String FILE_CONTENT = "file-content"; //$NON-NLS-1$

	private static final String PREDECESSORHINT_FIELD_NAME = "predecessor"; //$NON-NLS-1$

	private static final String FILE_ENCODING = "file-encoding"; //$NON-NLS-1$

	private static final String FILE_CONTENT_TYPE = "file-content-type"; //$NON-NLS-1$

	/**
	 * The only Content-Transfer-Encoding values accepted for the file section; each means the body
	 * bytes are used as they arrive, so no decoding step exists.
	 */
	private static final String SEVENBIT_ENCODING = "7bit"; //$NON-NLS-1$
	private static final String EIGHTBIT_ENCODING = "8bit"; //$NON-NLS-1$
	private static final String BINARY_ENCODING = "binary"; //$NON-NLS-1$
	/**
	 * Fallback charset for a text/plain content section when neither a file-encoding field nor a
	 * charset parameter supplied one.
	 */
	private static final String ASCII_CHARSET = "US-ASCII"; //$NON-NLS-1$
	private static final String TEXT_PLAIN_TYPE = "text/plain"; //$NON-NLS-1$
	private static final String TEXT_HTML_TYPE = "text/html"; //$NON-NLS-1$
	/**
	 * Byte pieces of the page built by sendResponse, written in order: prefix, escaped text,
	 * pre-pad suffix, padding spaces, post-pad suffix.
	 */
	private static final byte[] RESPONSE_PREFIX;
	private static final byte[] RESPONSE_PRE_PAD_SUFFIX;
	private static final byte[] RESPONSE_POST_PAD_SUFFIX;
	static {
		try {
			// Every Java platform must support UTF-8, so the catch only satisfies the checked
			// exception and keeps the final fields definitely assigned.
			RESPONSE_PREFIX = "<html><body><textarea>".getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			RESPONSE_PRE_PAD_SUFFIX = "</textarea></body>".getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			RESPONSE_POST_PAD_SUFFIX = "</html>".getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * sendResponse pads every page with spaces until it reaches at least this many bytes.
	 */
	private static final int MIN_RESPONSE_SIZE = 512; // minimum size of an html response
	/**
	 * Chunk size for both copy loops, and the size estimate handed to the temporary upload buffer.
	 */
	protected static final int BUFFER_SIZE = 32 * 1024;

	/**
	 * Handles a download whose URI is {workspace}/{component}[/...] and whose query carries itemId
	 * or path, plus optional stateId, iframe and platformLineDelimiter. The item is resolved, and
	 * the response gets an octet-stream type, a length and an attachment disposition. The body is
	 * then streamed, converted or raw. Deleted or forbidden content is reported as a padded HTML
	 * page when iframe is set, and as a plain error otherwise.
	 */
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The first slash splits workspace from component; text after a second slash is ignored,
		// so 'ws/comp/a.txt' gives workspace 'ws' and component 'comp'.
		int idx = uri.indexOf('/');
		if (idx == -1) {
			ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "missing path of the form: {workspaceItemId}/{componentItemId}[/{fileName}]"); //$NON-NLS-1$
			return;
		}
		// With no second slash the component id runs to the end of the URI, so 'ws/comp' also
		// gives component 'comp'.
		int idx2 = uri.indexOf('/', idx + 1);
		if (idx2 == -1) {
			idx2 = uri.length();
		}
		String workspaceItemId = uri.substring(0, idx);
		String componentItemId = uri.substring(idx + 1, idx2);
		// itemId, path and stateId come from the decoded request parameters, while the delimiter
		// choice is parsed from the raw query string in requestedLineDelimiter.
		String itemId = request.getParameter("itemId"); //$NON-NLS-1$
		String path = request.getParameter("path"); //$NON-NLS-1$
		String stateId = request.getParameter("stateId"); //$NON-NLS-1$
		// Presence alone selects the iframe error style; any value, even an empty one, counts.
		boolean isIframe = request.getParameter("iframe") != null; //$NON-NLS-1$
		if (path == null && itemId == null) {
			ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "missing query arg: path={path} or itemId={fileItemId}"); //$NON-NLS-1$
			return;
		}
		// A '-' in either URI position means that id was not supplied.
		boolean noWorkspaceGiven = workspaceItemId.equals("-"); //$NON-NLS-1$
		boolean noComponentGiven = componentItemId.equals("-"); //$NON-NLS-1$
		IVersionable versionable = null;
		// Without a workspace the item can only be found as an exact item state, so path lookups
		// and requests lacking stateId are rejected here.
		if (noWorkspaceGiven) {
			if (path != null) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "when path is not null, you must specify workspaceItemId"); //$NON-NLS-1$
				return;
			}
			if (stateId == null) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "when stateId is null, you must specify workspaceItemId"); //$NON-NLS-1$
				return;
			} else if (noComponentGiven && itemId != null && stateId != null) {
				// No workspace, we can access by item+state.  Access via scm item service
				IScmItemService scmItemSvc = (IScmItemService) getService(IScmItemService.class);
				// A handle naming both item and state lets fetchState return that version
				// directly, with no workspace involved.
				IFileItemHandle itemStateHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
				try {
					versionable = scmItemSvc.fetchState(itemStateHandle, null);
				}
				catch (TeamRepositoryException tre) {
					getLog().error(Messages.getString("FilesystemContentService.ERROR"), tre); //$NON-NLS-1$
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, tre.getMessage());
					return;
				}
			}
		}
		// When a component is given or itemId is absent, versionable is still null here and the
		// lookup below runs with '-' as the workspace id.
		try {
			IScmRestService2 srs2 = getScmRestService2();
			// itemId takes precedence over path when both are present; stateId may be null and is
			// passed through as is.
			if (versionable == null) {
				versionable = (itemId != null) ? srs2.getVersionableById(workspaceItemId, componentItemId, IFileItem.ITEM_TYPE,
						itemId, stateId) : srs2.getVersionableByPath(workspaceItemId, componentItemId, path);
			}
			// Only file items have content to download; any other type gets a 500 whose message
			// names the type as namespace.name.
			if (!(versionable instanceof IFileItem)) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, NLS.bind(Messages
						.getString("FilesystemContentService.0"), getTypeName(versionable.getItemType()))); //$NON-NLS-1$
				return;
			}
			IFileContent content = ((IFileItem) versionable).getContent();

			// The body is always declared as raw bytes; no charset is advertised even when line
			// endings are rewritten.
			response.setContentType("application/octet-stream"); //$NON-NLS-1$

			// See if we should convert the line delimiter
			FileLineDelimiter requestedLineDelimiter = requestedLineDelimiter(request);
			// The cast to the internal FileContent exposes the stored line delimiter and the
			// converted-length estimate used below.
			FileContent fileContent = (FileContent) content;

			// Conversion applies only to platform-delimited content when a concrete delimiter
			// other than the store's own is asked for; otherwise the stored bytes go out
			// unchanged.
			boolean doLineDelimiterConversion = determineWhetherToDoLineDelimiterConversion(fileContent.getLineDelimiter(),
					requestedLineDelimiter);

			// The announced length is the estimated converted length when converting, otherwise
			// the raw stored length; both the servlet length and an explicit header string come
			// from this value.
			long contentLength = (doLineDelimiterConversion) ? fileContent.getEstimatedConvertedLength(requestedLineDelimiter) : content
					.getRawLength();

			response.setContentLength((int) contentLength);
			response.setHeader(CONTENT_LENGTH, Long.toString(contentLength));
			StringBuilder disposition = new StringBuilder(ATTACHMENT_CONTENT_DISPOSITION);
			// Extended filename parameter form: charset UTF-8, empty language tag, then the
			// percent-encoded name.
			disposition.append("; filename*=UTF-8''");
			//Need to manually encode the file name as Java encode convert space to plus "+".
			String name = URLEncoder.encode(versionable.getName(), "UTF-8");
			// E.g. 'my file.txt' encodes to 'my+file.txt' and becomes 'my%20file.txt'; a literal
			// plus in the name was already encoded as %2B, so this replacement leaves it alone.
			name = name.replace("+", "%20");
			disposition.append(name);
			response.setHeader(CONTENT_DISPOSITION, disposition.toString());

			if (doLineDelimiterConversion) {
				// Captured as final locals so the anonymous receiver can use them;
				// requestedLineDelimiter is never reassigned, so it can be captured as well.
				final String encoding = content.getCharacterEncoding();
				final OutputStream out = response.getOutputStream();
				getContentService().fetchContentWithReceiverTrusted(versionable, content.getHash(),
						new IServerSideVersionedContentService.IVersionedContentReceiver() {

							// The supplied length is ignored because conversion changes the size;
							// chunks are copied until the converted stream reports end of stream.
							public void receiveContent(long ignoredLength, InputStream in) throws TeamRepositoryException {

								try {
									// Decodes the stored bytes with the file's own encoding and
									// rewrites line endings to the requested delimiter without
									// checking them; ReaderToInputStream re-encodes the text in
									// that same encoding.
									LineDelimiterVerifier s = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(in, encoding,
											requestedLineDelimiter);
									InputStream convertedInputStream = new ReaderToInputStream(s, encoding);
									byte[] bytes = new byte[BUFFER_SIZE];
									int numbytes = convertedInputStream.read(bytes);
									while (numbytes != -1) {
										out.write(bytes, 0, numbytes);
										numbytes = convertedInputStream.read(bytes);
									}
								}
								catch (IOException e) {
									// Wrapping lets write failures leave through the receiver's
									// exception type and reach the TeamRepositoryException handler
									// below.
									throw new TeamRepositoryException(e);
								}
							}
						});
			} else {
				// Without conversion the stored bytes are written straight to the response stream.
				getContentService().fetchContentTrusted(versionable, content.getHash(), response.getOutputStream());
			}
		}
		catch (VersionedContentDeleted deleted) {
			// reset clears the attachment headers and length already set, so the padded HTML page
			// replaces the download for the iframe.
			if (isIframe) {
				response.reset();
				sendResponse(HttpServletResponse.SC_GONE, "File Download Response:error:\"" + Messages.getString("FilesystemContentService.6") + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_GONE, Messages.getString("FilesystemContentService.6"));
			}
		}
		catch (VersionablePermissionDeniedException e) {
			if (isIframe) {
				response.reset();
				sendResponse(HttpServletResponse.SC_FORBIDDEN, "File Download Response:error:\"" + Messages.getString("FilesystemContentService.7") + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_FORBIDDEN, Messages.getString("FilesystemContentService.7"));
			}
		}
		catch (TeamRepositoryException e) {
			// Any other repository failure is logged and mapped to an HTTP status derived from the
			// exception.
			getLog().error(Messages.getString("FilesystemContentService.ERROR"), e); //$NON-NLS-1$
			ContentHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(e), e.getMessage());
		}
	}

	/**
	 * Returns true only when the stored delimiter is PLATFORM and the request names a delimiter
	 * that is not null, NONE, PLATFORM, or the delimiter the store uses for platform content. E.g.
	 * stored PLATFORM with a null request gives false, and stored LF with any request gives false.
	 */
	public static boolean determineWhetherToDoLineDelimiterConversion(FileLineDelimiter contentLineDelimiter,
			FileLineDelimiter requestedLineDelimiter) {
		boolean result = FileLineDelimiter.LINE_DELIMITER_PLATFORM.equals(contentLineDelimiter) &&
				requestedLineDelimiter != null &&
				!FileLineDelimiter.LINE_DELIMITER_NONE.equals(requestedLineDelimiter) &&
				!FileLineDelimiter.LINE_DELIMITER_PLATFORM.equals(requestedLineDelimiter) &&
				!FileContentService.getLineDelimiterForStore(FileLineDelimiter.LINE_DELIMITER_PLATFORM).equals(requestedLineDelimiter);
		return result;
	}

	/**
	 * Returns null when the parameter is absent. A repeated parameter such as
	 * ?platformLineDelimiter=a&platformLineDelimiter=b throws IllegalArgumentException, which
	 * propagates out of perform_GET because its catch blocks handle only repository exceptions.
	 */
	private FileLineDelimiter requestedLineDelimiter(HttpServletRequest request) {
		FileLineDelimiter result = null;

		// get the query string
		String query = request.getQueryString();

		Map<String, String[]> queryMap = LocationUtil.parseQueryParameters(query);
		if (queryMap.containsKey(PLATFORM_LINE_DELIMITER)) {
			String[] values = queryMap.get(PLATFORM_LINE_DELIMITER);
			if (values.length != 1) {
				throw new IllegalArgumentException("bad " + PLATFORM_LINE_DELIMITER + " specifier(s)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String value = values[0];
			result = FileLineDelimiter.fromQuery(value);

		}
		return result;
	}

	/**
	 * Handles an upload in three phases. It first validates the request Content-Type and boundary.
	 * It then walks sections, collecting optional fields until the content section. Finally it
	 * streams the content through delimiter verification or transcoding into a hashing buffer,
	 * stores it, and replies with the metadata. Each validation failure sends its own error and
	 * returns at once, so at most one response is written.
	 */
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

		// A minimal multipart/form-data parser: the form fields are read
		// section by section until the part holding the file content is found.
		BoundaryInputStream in = null;
		{

			// Check the content type
			String contentType = request.getContentType();
			// A request without any Content-Type is rejected before parsing.
			if (contentType == null) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Must set a " + CONTENT_TYPE); //$NON-NLS-1$
				return;
			}
			ArrayList<ParsedHeader> parsed = new ArrayList<ParsedHeader>();
			try {
				HttpUtil.parseHeader(contentType, parsed);
			}
			catch (IllegalArgumentException e) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Badly formed " + CONTENT_TYPE + " header"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			// More than one parsed value in the request Content-Type is refused; exactly one media
			// type must remain.
			if (parsed.size() != 1) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Can only accept a single " + CONTENT_TYPE + " header"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			HttpUtil.ParsedHeader ph = parsed.get(0);
			// Compared after lowercasing, so 'Multipart/Form-Data' is accepted.
			if (!ph.name.toLowerCase(Locale.ENGLISH).equals(MULTIPART_FORM_DATA)) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Can only accept " + MULTIPART_FORM_DATA + " content type"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			// Get the boundary
			parsed = null;
			// The boundary must appear exactly once among the media type parameters; its key is
			// matched case-insensitively.
			String boundary = null;
			for (Iterator<Parameter> it = ph.params.iterator(); it.hasNext();) {
				Parameter p = it.next();
				if (p.key.toLowerCase(Locale.ENGLISH).equals(BOUNDARY_PARAMETER)) {
					if (boundary != null) {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple " + BOUNDARY_PARAMETER + " parameters specified"); //$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
					boundary = p.value;
				}
			}
			if (boundary == null) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Boundary parameter must be specified"); //$NON-NLS-1$
				return;
			}
			// 70 characters is the longest boundary the MIME multipart grammar allows.
			if (boundary.length() > 70) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Boundary parameter too long"); //$NON-NLS-1$
				return;
			}
			in = new BoundaryInputStream(boundary, request.getInputStream());
		}

		// Get the field values, stopping when we get the content
		FileLineDelimiter ld = null;
		// Values gathered from sections before the content section; null means not sent, and each
		// may be sent at most once.
		String encoding = null;
		boolean isInline = false;
		String contentType = null;
		ContentHash predecessorHint = null;
		// One-element flag the helper methods set after sending an error response, so this method
		// only has to return.
		boolean[] errorOccured = new boolean[1];
		{
			// Each pass reads one section's headers; a null result means the body ended before any
			// content section appeared.
			while (true) {
				BoundaryInputStream.MimeHeaders h = in.getNextSectionHeaders();
				if (h == null) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Couldn't find the content field"); //$NON-NLS-1$
					return;
				}

				// Check the disposition
				List<String> dispH = h.getHeaders(CONTENT_DISPOSITION);
				// Exactly one Content-Disposition header per section is required.
				if (dispH.size() != 1) {
					if (dispH.isEmpty()) {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "No " + CONTENT_DISPOSITION + " header in body"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple " + CONTENT_DISPOSITION + " headers in body"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return;
				}
				ArrayList<ParsedHeader> dispL = new ArrayList<ParsedHeader>();
				try {
					HttpUtil.parseHeader(dispH.get(0), dispL);
				}
				catch (IllegalArgumentException e) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Badly formed " + CONTENT_DISPOSITION + " header"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				if (dispL.size() != 1) {
					if (dispL.isEmpty()) {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_DISPOSITION + " header missing value"); //$NON-NLS-1$
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_DISPOSITION + " header contains multiple values"); //$NON-NLS-1$
					}
					return;
				}
				ParsedHeader disp = dispL.get(0);
				// Only form-data dispositions are accepted: 'form-data; name="file"' passes, while
				// 'attachment' is rejected.
				if (!disp.name.toLowerCase(Locale.ENGLISH).equals(FORM_DATA)) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_DISPOSITION + " must be " + FORM_DATA); //$NON-NLS-1$
					return;
				}
				// The field name comes from the single name parameter; a second name parameter is
				// an error.
				String name = null;
				for (Iterator<Parameter> it = disp.params.iterator(); it.hasNext();) {
					Parameter param = it.next();
					if (param.key.toLowerCase(Locale.ENGLISH).equals(NAME)) {
						if (name == null) {
							name = param.value;
						} else {
							ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple " + NAME + " parameters in " + CONTENT_DISPOSITION + " header"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							return;
						}
					}
				}
				if (name == null) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "No " + NAME + " parameter in " + CONTENT_DISPOSITION + " header"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return;
				}

				// Dispatch on the field name. file-content and file leave the loop with the stream
				// positioned at the section body. The smaller fields read their body through the
				// helpers, and sections with any other name fall through to the next pass.
				if (name.equals(FILE_CONTENT)) {
					// signals that we're doing an inline post
					isInline = true;
					// Inline posts skip the transfer-encoding and Content-Type checks that the
					// file section gets; their encoding defaults later.
					break;
				} else if (name.equals(LINEDELIMITER_FIELD_NAME)) {
					if (ld == null) {
						// An empty field returns null without setting the flag, which leaves ld
						// unset.
						ld = getLineDelimiter(response, in, errorOccured);
						if (errorOccured[0]) {
							return;
						}
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple line delimiters specified"); //$NON-NLS-1$
						return;
					}
				} else if (name.equals(FILE_ENCODING)) {
					if (encoding == null) {
						encoding = getString(response, in, errorOccured, "File encoding"); //$NON-NLS-1$
						if (errorOccured[0]) {
							return;
						}
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple file encodings specified"); //$NON-NLS-1$
						return;
					}
				} else if (name.equals(FILE_CONTENT_TYPE)) {
					if (contentType == null) {
						contentType = getString(response, in, errorOccured, "File content type"); //$NON-NLS-1$
						if (errorOccured[0]) {
							return;
						}
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple file content types specified"); //$NON-NLS-1$
						return;
					}
				} else if (name.equals(PREDECESSORHINT_FIELD_NAME)) {
					if (predecessorHint == null) {
						// getPredecessorHint returns null only after sending an error, so a null
						// result alone means stop.
						predecessorHint = getPredecessorHint(response, in, errorOccured);
						if (predecessorHint == null) {
							return;
						}
					} else {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple predecessors specified"); //$NON-NLS-1$
						return;
					}
				} else if (name.equals(CONTENT_FIELD_NAME)) {
					// Check the content transfer encoding.
					List<String> cteH = h.getHeaders(CONTENT_TRANSFER_ENCODING);
					// At most one Content-Transfer-Encoding header is allowed; when it is absent
					// the body is taken as is.
					if (cteH.size() > 1) {
						ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple " + CONTENT_TRANSFER_ENCODING //$NON-NLS-1$
								+ " headers in body"); //$NON-NLS-1$
						return;
					} else if (cteH.size() == 1) {
						ArrayList<ParsedHeader> cteL = new ArrayList<ParsedHeader>();
						try {
							HttpUtil.parseHeader(cteH.get(0), cteL);
						}
						catch (IllegalArgumentException e) {
							ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Badly formed " + CONTENT_TRANSFER_ENCODING + " header"); //$NON-NLS-1$ //$NON-NLS-2$
							return;
						}
						if (cteL.size() != 1) {
							if (cteL.isEmpty()) {
								ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_TRANSFER_ENCODING
										+ " header missing value"); //$NON-NLS-1$
							} else {
								ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_TRANSFER_ENCODING
										+ " header contains multiple values"); //$NON-NLS-1$
							}
							return;
						}
						String cte = cteL.get(0).name.toLowerCase(Locale.ENGLISH);
						// These three values all mean the bytes are not transfer-encoded, so no
						// decoding is needed.
						if (cte.equals(SEVENBIT_ENCODING) || cte.equals(EIGHTBIT_ENCODING) || cte.equals(BINARY_ENCODING)) {
							// All of these are acceptable
						} else {
							ContentHttpUtil.sendError(response, HttpServletResponse.SC_NOT_IMPLEMENTED,
									"Cannot handle the given " + CONTENT_TRANSFER_ENCODING); //$NON-NLS-1$
							return;
						}
					}

					// See if the content encoding or type were sent before this
					// section.
					if (encoding == null || contentType == null) {
						// Values sent earlier as fields win over this section's own Content-Type
						// header, which only fills values still null.
						List<String> ctL = h.getHeaders(CONTENT_TYPE);
						switch (ctL.size()) {
						// No Content-Type header: the type defaults to text/plain, and a
						// text/plain section without an encoding defaults to US-ASCII. A
						// field-supplied type other than text/plain leaves the encoding null.
						case 0:
							if (contentType == null) {
								contentType = TEXT_PLAIN_TYPE;
							}
							if ((encoding == null) && contentType.toLowerCase(Locale.ENGLISH).equals(TEXT_PLAIN_TYPE)) {
								encoding = ASCII_CHARSET;
							}
							break;
						case 1:
							// A single header supplies the media type and, through a charset
							// parameter that may appear only once, the encoding.
							ArrayList<ParsedHeader> ctH = new ArrayList<ParsedHeader>();
							try {
								HttpUtil.parseHeader(ctL.get(0), ctH);
							}
							catch (IllegalArgumentException e) {
								ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Badly formed " + CONTENT_TYPE + " header"); //$NON-NLS-1$ //$NON-NLS-2$
								return;
							}
							if (ctH.size() != 1) {
								if (ctH.isEmpty()) {
									ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE + " header missing value"); //$NON-NLS-1$
								} else {
									ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE
											+ " header contains multiple values"); //$NON-NLS-1$
								}
								return;
							}
							ParsedHeader ctph = ctH.get(0);
							if (contentType == null) {
								contentType = ctph.name;
							}

							// See if they specified the encoding
							if (encoding == null) {
								for (Iterator<Parameter> it = ctph.params.iterator(); it.hasNext();) {
									Parameter p = it.next();
									if (p.key.toLowerCase(Locale.ENGLISH).equals(CHARSET_PARAMETER)) {
										if (encoding == null) {
											encoding = p.value;
										} else {
											ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Multiple " + CHARSET_PARAMETER + " parameters in " + CONTENT_TYPE + " header"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
											return;
										}
									}
								}
								// E.g. 'text/plain' without charset yields US-ASCII, while
								// 'application/octet-stream' without charset leaves the encoding
								// null; that is accepted only when the delimiter is NONE.
								if ((encoding == null) && contentType.toLowerCase(Locale.ENGLISH).equals(TEXT_PLAIN_TYPE)) {
									encoding = ASCII_CHARSET;
								}
							}
							break;
						default:
							// Two or more Content-Type headers on the content section are
							// rejected.
							ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE + " header contains multiple values"); //$NON-NLS-1$
							return;
						}
					}

					// At this point, we have found the content, break to
					// processing
					break;
				}
			}
		}
		// Default line delimiter to none
		if (ld == null) {
			// Without a delimiter field the content is hashed and stored byte for byte, with no
			// line handling.
			ld = FileLineDelimiter.LINE_DELIMITER_NONE;
		}
		// Keeps the delimiter as requested, because ld may be rewritten from PLATFORM to LF below
		// while the response reports this original value.
		final FileLineDelimiter realLd = ld;

		// Now we have the content.
		String respStr;
		long length;
		// Stays 0 when no delimiter converter runs.
		long ldCount = 0;
		ContentHash hash;

		// Content is buffered because the hash and length must be known before storeContent is
		// called; the finally block disposes the buffer on every exit from the try.
		TemporaryOutputStream tmpOut = TemporaryOutputStream.getEstimatedSizeTemporaryOutputStream(BUFFER_SIZE);

		String targetEncoding;
		try {
			// Every byte written through out is counted and digested, giving the hash and size
			// passed to storeContent.
			DigestComputingOutputStream out = ContentHash.getDigestComputingOutputStream(tmpOut);

			// Process the file contents

			LineDelimiterVerifier s = null;
			String newEncoding;
			// Inline text is read as UTF-8 and written out in the declared encoding, or in UTF-8
			// if none was given; a file section is read and kept in its declared encoding.
			if (isInline) {
				// inline content is always UTF-8
				targetEncoding = (encoding == null) ? "UTF-8" : encoding; //$NON-NLS-1$
				newEncoding = "UTF-8"; //$NON-NLS-1$
			} else {
				targetEncoding = encoding;
				newEncoding = targetEncoding;
			}
			InputStream toRead = in;
			// Checking line endings requires decoding characters, so an encoding is mandatory
			// here; delimiters are enum constants, so reference comparison is enough.
			if (ld != FileLineDelimiter.LINE_DELIMITER_NONE) {
				if (newEncoding == null) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Must specify encoding if line delimiter is not none"); //$NON-NLS-1$
					return;
				}

				// Content declared with the platform delimiter goes through the LF converter and
				// is stored with LF as its delimiter.
				if (ld == FileLineDelimiter.LINE_DELIMITER_PLATFORM) {
					ld = FileLineDelimiter.LINE_DELIMITER_LF;
				}

				try {
					if (ld == FileLineDelimiter.LINE_DELIMITER_CR) {
						s = new VerifyConvertToCRInputStream(in, newEncoding);

					} else if (ld == FileLineDelimiter.LINE_DELIMITER_LF) {
						s = new VerifyConvertToLFInputStream(in, newEncoding);

					} else if (ld == FileLineDelimiter.LINE_DELIMITER_CRLF) {
						s = new VerifyConvertToCRLFInputStream(in, newEncoding);

					} else {
						throw new IllegalStateException();
					}
					// The converter decodes in newEncoding and ReaderToInputStream re-encodes in
					// targetEncoding; the two differ only for inline posts with a declared
					// encoding.
					toRead = new ReaderToInputStream(s, targetEncoding);
				}
				catch (IllegalCharsetNameException e) {
					// Encoding problems are reported as padded HTML pages carrying a localized
					// message and the name of the offending field, unlike the plain errors sent
					// while parsing.
					sendResponse(HttpServletResponse.SC_BAD_REQUEST, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.1") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return;
				}
				catch (UnsupportedEncodingException e) {
					sendResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.2") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return;
				}
				catch (UnsupportedCharsetException e) {
					sendResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.2") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return;
				}
			} else if (targetEncoding != newEncoding) {
				// Check the transcode by setting up transcoding readers
				// (verifying readers)
				try {
					// With no delimiter handling, only an inline post with a declared encoding
					// gets here, because otherwise both names are the same String. The form text
					// is then decoded strictly as UTF-8 and re-encoded in the declared charset; if
					// the two names denote the same charset, the stream is copied unchanged.
					Charset c1 = Charset.forName(targetEncoding);
					Charset c2 = Charset.forName(newEncoding);
					if (!c1.equals(c2)) {
						// REPORT makes bad input throw MalformedInputException or
						// UnmappableCharacterException inside the copy loop instead of being
						// silently replaced.
						toRead = new ReaderToInputStream(new InputStreamReader(toRead, c2.newDecoder().onMalformedInput(
								CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)), c1.name());
					}
				}
				catch (IllegalCharsetNameException e) {
					sendResponse(HttpServletResponse.SC_BAD_REQUEST, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.1") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return;
				}
				catch (UnsupportedCharsetException e) {
					sendResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.2") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return;
				}
			}

			try {
				// Decoding and delimiter errors from the wrappers surface during these reads,
				// before anything is stored.
				byte[] buf = new byte[BUFFER_SIZE];
				int read = toRead.read(buf);
				while (read != -1) {
					out.write(buf, 0, read);
					read = toRead.read(buf);
				}

				out.close();
			}
			catch (MalformedInputException e) {
				// Inline forms will only happen with UTF-8 encodings. So if the
				// UTF-8 encoding is
				// invalid catch it and return.
				if (isInline) {
					ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Form content not UTF-8 encoded"); //$NON-NLS-1$
					return;
				}
				sendResponse(HttpServletResponse.SC_BAD_REQUEST, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.3") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return;
			}
			catch (UnmappableCharacterException e) {
				// A decoded character that cannot be represented in the target encoding ends the
				// upload with a 400 page.
				sendResponse(HttpServletResponse.SC_BAD_REQUEST, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.4") + "\",argument:\"" + FILE_ENCODING + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return;
			}
			catch (ContentLineDelimiterError e) {
				// Raised through the delimiter converter during the reads, and reported against
				// the file-line-delimiter field.
				sendResponse(HttpServletResponse.SC_BAD_REQUEST, "File Upload Response:error:\"" + Messages.getString("FilesystemContentService.5") + "\",argument:\"" + LINEDELIMITER_FIELD_NAME + "\"", response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return;
			}

			// Hash and length describe the bytes after any conversion, which are exactly the bytes
			// handed to storage.
			hash = ContentHash.valueOf(out.getFinalDigest());
			length = out.getContentSize();
			// s is always set on this path, since every non-NONE delimiter either assigned a
			// converter above or returned.
			if (ld != FileLineDelimiter.LINE_DELIMITER_NONE) {
				ldCount = s.getLineDelimiterCount();
			}

			// Store the content
			((IServerSideFileContentService) getService(IServerSideFileContentService.class)).storeContent(hash, length,
					predecessorHint, targetEncoding, ld, ldCount, tmpOut.getInputStream(null));
		}
		catch (TeamRepositoryException e) {
			// Storage failures are serialized in the repository's error format rather than as an
			// HTML page.
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
			return;
		}
		finally {
			// Runs on every exit from the try, including the early returns for encoding and
			// delimiter errors.
			tmpOut.dispose();
		}

		// Construct response
		respStr = "File Upload Response:contentHash:\"" + hash.toString() + "\"," + "contentLength:\"" + length + "\"," + "lineDelimiterCount:\"" + ldCount + "\"," + "contentType:\"" + contentType + "\"," + "encoding:\"" + ((targetEncoding == null) ? "" : targetEncoding) + "\"," + "lineDelimiter:\"" + realLd.ordinal() + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
		sendResponse(HttpServletResponse.SC_OK, respStr, response);
	}

	/**
	 * Reads the predecessor section as text and parses it with ContentHash.valueOf; an empty, too
	 * long or unparsable value sends a 400 and yields null.
	 */
	private ContentHash getPredecessorHint(HttpServletResponse response, InputStream in, boolean[] errorOccured) throws IOException {
		String val = getString(response, in, errorOccured, "Predecessor hint"); //$NON-NLS-1$
		if (errorOccured[0]) {
			return null;
		}
		// An empty section body comes back from getString as null without setting the flag.
		if (val == null) {
			ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid predecessor hint field too long"); //$NON-NLS-1$
			return null;
		}
		try {
			return ContentHash.valueOf(val);
		}
		catch (IllegalArgumentException e) {
			ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid predecessor hint field"); //$NON-NLS-1$
			return null;
		}
	}

	// Service to get a string value given the input stream. Build into separate
	// function
	// so we don't have to repeat the code multiple times. Assuming the string
	// values
	// are short
	private String getString(HttpServletResponse response, InputStream in, boolean[] errorOccured, String fieldName)
			throws IOException {

		// Reads at most 511 characters: filling all 512 slots counts as too long. E.g. a
		// 3-character value returns once the next read hits end of stream, and an empty body
		// returns null.
		char[] buf = new char[512];
		int read = 0;
		// Strict UTF-8 decoding makes invalid bytes throw MalformedInputException out of this
		// method. The reader is never closed, which would close the shared stream passed in as in.
		Reader rd = new InputStreamReader(in, Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT));
		do {
			int r = rd.read(buf, read, buf.length - read);
			if (r == -1) {
				if (read == 0) {
					return null;
				}
				return new String(buf, 0, read);
			}
			read += r;
		} while (read != buf.length);

		ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, fieldName + " field too long"); //$NON-NLS-1$
		// Marks that the error response has already been sent, so the caller returns without
		// writing another.
		errorOccured[0] = true;
		return null;
	}

	// Service to return a line delimiter
	private FileLineDelimiter getLineDelimiter(HttpServletResponse response, InputStream in, boolean[] errorOccured) throws IOException {
		// The field is a decimal number mapped through FileLineDelimiter.getLineDelimiter;
		// non-numeric text raises NumberFormatException, a subclass of IllegalArgumentException,
		// and is handled by the catch below.
		String val = getString(response, in, errorOccured, "Line delimiter"); //$NON-NLS-1$
		if (errorOccured[0]) {
			return null;
		}

		// An empty field returns null with no error, so the caller treats the delimiter as not
		// sent.
		if (val == null) {
			return null;
		}
		try {
			FileLineDelimiter result = FileLineDelimiter.getLineDelimiter(Integer.parseInt(val));
			// A number with no matching delimiter yields null and is reported as an invalid field.
			if (result == null) {
				ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid line delimiter field"); //$NON-NLS-1$
				errorOccured[0] = true;
			}
			return result;
		}
		catch (IllegalArgumentException e) {
			ContentHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid line delimiter field"); //$NON-NLS-1$
			errorOccured[0] = true;
			return null;
		}
	}

	/**
	 * Joins the namespace URI and type name with a dot, as used in the wrong-type error message.
	 */
	private static String getTypeName(IItemType type) {
		return type.getNamespaceURI() + "." + type.getName(); //$NON-NLS-1$
	}

	/**
	 * Each call looks the service up again; nothing is cached in this class.
	 */
	private IScmRestService2 getScmRestService2() {
		return (IScmRestService2) getService(IScmRestService2.class);
	}

	private IServerSideVersionedContentService getContentService() {
		return (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
	}

	/**
	 * Writes text as an HTML page, escaped inside a textarea and padded with spaces to at least
	 * 512 bytes; the declared content length includes the padding. Used for upload results, upload
	 * encoding errors and iframe download errors.
	 */
	private static void sendResponse(int code, String text, HttpServletResponse response) throws IOException {
		// status code
		response.setStatus(code);

		// set the content type and encoding
		response.setContentType("text/html"); //$NON-NLS-1$
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		// Escape the text so it can be embedded in the html page
		byte[] textBytes = XMLString.createFromPlainText(text).getXMLText().getBytes("UTF-8"); //$NON-NLS-1$

		// Pad the response up to a minimum size
		int len = RESPONSE_PREFIX.length + textBytes.length + RESPONSE_PRE_PAD_SUFFIX.length + RESPONSE_POST_PAD_SUFFIX.length;
		int paddedLen = Math.max(MIN_RESPONSE_SIZE, len);
		response.setContentLength(paddedLen);

		OutputStream out = response.getOutputStream();
		out.write(RESPONSE_PREFIX);
		out.write(textBytes);
		out.write(RESPONSE_PRE_PAD_SUFFIX);
		// Counts down the padding; when len already meets or exceeds the minimum, paddedLen - len
		// is 0 and nothing is written.
		for (int i = paddedLen - len; i != 0; --i) {
			out.write(' ');
		}
		out.write(RESPONSE_POST_PAD_SUFFIX);
	}
}
