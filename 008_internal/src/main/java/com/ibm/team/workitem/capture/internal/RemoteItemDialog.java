package com.ibm.team.workitem.capture.internal;

import com.ibm.team.workitem.capture.internal.json.JSONArray;
import com.ibm.team.workitem.capture.internal.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing the web work item picker or creation dialog in an embedded browser
 */
public class RemoteItemDialog {
	
	static final String WI_PICKER_DIALOG= "_ajax-modules/com.ibm.team.workitem.WIPicker"; //$NON-NLS-1$
	static final String WI_CREATOR_DIALOG= "_ajax-modules/com.ibm.team.workitem.WICreationDialog"; //$NON-NLS-1$
	static final String WI_PROJECT_AREA_PARAM= "?projectAreaId="; //$NON-NLS-1$
	static final String DC_TITLE_PARAM= "&dc%3Aname="; //$NON-NLS-1$
	static final String DC_DESCRIPTION_PARAM= "&dc%3Adescription="; //$NON-NLS-1$
	
	private static final String RDF_RESOURCE= "rdf:resource"; //$NON-NLS-1$
	private static final String OSLC_RESULTS= "oslc:results"; //$NON-NLS-1$
	/**
	 * Fragment appended last to every page URL, after any query parameters.
	 */
	private static final String OSLC_POST_MESSAGE_1_0= "#oslc-core-postMessage-1.0"; //$NON-NLS-1$
	/**
	 * Prefix the injected script puts on every posted message, so the listener can tell these
	 * messages apart from other status or title text.
	 */
	private static final String PROTOCOL= "comBrowser://"; //$NON-NLS-1$
	private static final String OSLC_RESPONSE_MESSAGE= "oslc-response:"; //$NON-NLS-1$
	
	private final String fTitle;
	private final Point fSize;
	private final Mode fMode;
	private final Shell fParent;
	
	private String fWorkItemLocation;
	private Shell fBrowserShell;
	
	enum Mode {
		PICK_WORKITEM, CREATE_WORKITEM,
	}
	
	/**
	 * Stays CANCEL unless performMessagePosted reads exactly one result; closing with Escape or
	 * the window frame leaves it unchanged.
	 */
	private int fReturnCode= SWT.CANCEL;
	/**
	 * Set when a posted response cannot be parsed; rethrown by getSelectedWorkItemNamedLocation.
	 */
	private IOException fException;
	
	RemoteItemDialog(Shell parent, String title, Point size, Mode mode) {
		this.fParent= parent;
		this.fTitle= title;
		this.fSize= size;
		this.fMode= mode;
	}
	
	int open() {
		create();
		fBrowserShell.open();
		
		Point size= fBrowserShell.getSize();
		Rectangle monitorArea= fBrowserShell.getMonitor().getClientArea();
		// Centres the shell on its monitor's client area: with area x 0 and width 1920 and a shell
		// 800 wide, locX is 960 - 400 + 0 = 560.
		int locX= (monitorArea.width / 2) - (size.x / 2) + monitorArea.x;
		int locY= (monitorArea.height / 2) - (size.y / 2) + monitorArea.y;
				
		fBrowserShell.setLocation(locX, locY);

		runEventLoop(fBrowserShell);
		
		return fReturnCode;
	}
	
	private void create() {
	    
		String repoUrl = Base64.getDecodedSystemProperty(CaptureUploader.PROPERTY_REPOSITORY_URL);
		String projectAreaId= Base64.getDecodedSystemProperty(CaptureUploader.PROPERTY_PROJECT_ID);
		String dcTitle= Base64.getDecodedSystemProperty(CaptureUploader.PROPERTY_DC_TITLE);
		String dcDescription= Base64.getDecodedSystemProperty(CaptureUploader.PROPERTY_DC_DESCRIPTION);
		String cookies = Base64.getDecodedSystemProperty(CaptureUploader.PROPERTY_COOKIES_ID);
		
		// Repository URL, project area and cookies are all required; if any of them is null, no
		// shell or browser is built.
		if (repoUrl == null || projectAreaId == null || cookies  == null) {
		    return;
		}
		
		if (!repoUrl.endsWith("/")) { //$NON-NLS-1$
		    repoUrl = repoUrl + "/"; //$NON-NLS-1$
		}
		
		String url;
		if (fMode == Mode.PICK_WORKITEM) {
			url= repoUrl + WI_PICKER_DIALOG + WI_PROJECT_AREA_PARAM + projectAreaId + OSLC_POST_MESSAGE_1_0;
		} else {
			url = repoUrl + WI_CREATOR_DIALOG + WI_PROJECT_AREA_PARAM + projectAreaId;
			
		    // Title and description are appended only when non-empty, and they are inserted as
		    // given without further encoding.
		    if (dcTitle != null && dcTitle.length() != 0) {
		        url += DC_TITLE_PARAM + dcTitle;
		    }
		    if (dcDescription != null && dcDescription.length() != 0) {
		        url += DC_DESCRIPTION_PARAM + dcDescription;
		    }
			url+= OSLC_POST_MESSAGE_1_0;
		}
		
		final String requestURL= url;
		fBrowserShell= new Shell(fParent, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		fBrowserShell.setText(fTitle);
		fBrowserShell.setImages(fParent.getImages());
		fBrowserShell.setLayout(new FillLayout());
		
		// computeTrim turns the requested content size into the outer shell size, so the browser
		// area itself gets fSize.
		Rectangle trim= fBrowserShell.computeTrim(0, 0, fSize.x, fSize.y);
		fBrowserShell.setSize(trim.width, trim.height);
		
		final Browser browser = new Browser(fBrowserShell, SWT.NONE);
		browser.addKeyListener(
                new KeyAdapter() { 
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Character 27 is Escape; closing this way leaves the return code at
                        // CANCEL.
                        if (e.character == 27) {
                            fBrowserShell.close();
                    } } });
		final class Listener implements StatusTextListener, TitleListener {
			private String fLastMessage= null;
			
			@Override
			public void changed(TitleEvent event) {
				try {
					// Read the last posted message, so that a repeated message is still seen
					String result = (String) browser.evaluate("return window.oslcResult;"); //$NON-NLS-1$
					if (result != null) {
						textChanged(result);
					}
				} catch (Exception e) {
					// ignore, the status text listener may still deliver the message
				}
			}

			@Override
			public void changed(StatusTextEvent event) {
				textChanged(event.text);
			}
			
			private void textChanged(String text) {
				// Only a change from the last text seen is handled, so the same string arriving
				// through both the status and the title listener is processed once.
				if (!text.equals(fLastMessage)) {
					if (text.startsWith(PROTOCOL)) {
						performMessagePosted(text.substring(PROTOCOL.length()));
					}
				}
				fLastMessage= text;
			}
		}
		
		final Listener listener= new Listener();
		browser.addStatusTextListener(listener);
		browser.addTitleListener(listener);
		
		browser.addLocationListener(
			new LocationListener() {
				@Override
				public void changing(LocationEvent event) {
				}

				@Override
				public void changed(LocationEvent event) {
					// Scripts are injected only once the browser reaches the requested page;
					// isEqualURL fills in a missing default port, so a reported location with an
					// explicit port still matches.
					if (isEqualURL(event.location, requestURL)) {
						browser.execute("document.getElementsByTagName('body')[0].style.overflow='hidden'"); //$NON-NLS-1$
						
						// Route posted messages back to Java through the status text; as a
						// browser may keep window.status without reporting it (WebKitGTK), also
						// store the message in window.oslcResult and signal it through the title.
						browser.execute("window.postMessage= function(e) { " + //$NON-NLS-1$
								"var r= '" + PROTOCOL + "' + e; " + //$NON-NLS-1$ //$NON-NLS-2$
								"window.status= r; " + //$NON-NLS-1$
								"{ " + //$NON-NLS-1$
									"window.oslcResult= r; " + //$NON-NLS-1$
									"window.document.title= r; " + //$NON-NLS-1$
								"} " + //$NON-NLS-1$
							"}"); //$NON-NLS-1$
						browser.execute("window.addEventListener('message', " + //$NON-NLS-1$
							"function(e) { " + //$NON-NLS-1$
								"var r= '" + PROTOCOL + "' + e.data; " + //$NON-NLS-1$ //$NON-NLS-2$
								"window.status= r; " + //$NON-NLS-1$
								"{ " + //$NON-NLS-1$
									"window.oslcResult= r; " + //$NON-NLS-1$
									"window.document.title= r; " + //$NON-NLS-1$
								"} " + //$NON-NLS-1$
							"})");	 //$NON-NLS-1$
					}
				}
			});
		
		// The cookie string is split at each "; ", so a=1; b=2 becomes a=1 and b=2; each cookie is
		// set for the repository URL before the page is loaded.
		String[] cookieValues= cookies.split(Pattern.quote("; ")); //$NON-NLS-1$
		for (String cookieValue : cookieValues) {
			Browser.setCookie(cookieValue, repoUrl);
		}

		browser.setUrl(requestURL);
	}
	
	private void performMessagePosted(String text) {
		// Parses the JSON after oslc-response:, and a result array of exactly one object whose
		// rdf:resource is R sets the location to R and the code to OK. An array of zero or several
		// entries changes neither.
		if (text.startsWith(OSLC_RESPONSE_MESSAGE)) {
			try {
				JSONObject response= JSONObject.parse(new StringReader(text.substring(OSLC_RESPONSE_MESSAGE.length())));
				if (response.containsKey(OSLC_RESULTS)) {
					Object results= response.get(OSLC_RESULTS);
					if (results instanceof JSONArray) {
						JSONArray resultObj= (JSONArray) results;
						if (resultObj.size() == 1) {
							JSONObject wiObj= (JSONObject) resultObj.get(0);
							if (wiObj.containsKey(RDF_RESOURCE)) {
								fWorkItemLocation= (String) wiObj.get(RDF_RESOURCE);
							}
							fReturnCode= SWT.OK;
						}
					}
				}
				// The shell is closed asynchronously for any response that parses, whatever its
				// results; after a parse failure the exception is kept and the shell is not closed
				// here.
				fBrowserShell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						fBrowserShell.close();
					} } );
			} catch (IOException ex) {
				fException= ex;
			}
		}
	}
	
	String getSelectedWorkItemNamedLocation() throws IOException {
		if (fException != null) {
			throw fException;
		}
		return fWorkItemLocation;
	}
	
	private void runEventLoop(Shell loopShell) {
		Display display;
		if (loopShell == null) {
			display = Display.getCurrent();
		} else {
			display = loopShell.getDisplay();
		}
		// Dispatches events until the shell is disposed; any Throwable from dispatching is
		// discarded and the loop continues.
		while (loopShell != null && !loopShell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Throwable e) {
			}
		}
		display.update();
	}
	
	private static URI getURI(String uriString) throws URISyntaxException {
		URI uri= new URI(uriString);
		// A URI without a port gets 443 for https and 80 for any other scheme, so an https address
		// with no port equals the same address with port 443.
		if (uri.getPort() == -1) {
			int port= "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; //$NON-NLS-1$
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(), uri.getFragment());
		} else {
			return uri;
		}
	}
	
	private static boolean isEqualURL(String url1, String url2) {
		if (url1.equals(url2)) {
			return true;
		} else {
			try {
				return getURI(url1).equals(getURI(url2));
			} catch (URISyntaxException e) {
				return false;
			}
		}
	}
}
