/*
 * Holds the localized texts for the screen capture UI and for CaptureUploader errors as public
 * static fields, one per key. The fields are assigned nowhere in this class; the static block
 * passes BUNDLE_NAME and this class to NLS.initializeMessages when the class is first loaded, and
 * the fields depend on that call for their text.
 */
package com.ibm.team.workitem.capture.internal;

public class Messages extends NLS {
	/**
	 * Base name of the resource bundle handed to NLS.initializeMessages.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.capture.internal.messages"; //$NON-NLS-1$
	public static String ScreenCapture_ARROW;
	public static String ScreenCapture_BLACK;
	public static String ScreenCapture_BLUE;
	public static String ScreenCapture_CAPTURE;
	public static String ScreenCapture_RESET;
	public static String ScreenCapture_CAPTURE_PX_X_PX;
	public static String ScreenCapture_COLOR;
	public static String ScreenCapture_COPY_TO_CLIPBOARD;
	public static String ScreenCapture_DARK_BLUE;
	public static String ScreenCapture_DARK_GRAY;
	public static String ScreenCapture_DARK_GREEN;
	public static String ScreenCapture_DARK_MAGENTA;
	public static String ScreenCapture_DARK_YELLOW;
	public static String ScreenCapture_ELLIPSE;
	public static String ScreenCapture_FORMAT;
	public static String ScreenCapture_GRAY;
	public static String ScreenCapture_GREEN;
	public static String ScreenCapture_MAGENTA;
	public static String ScreenCapture_PENCIL;
	public static String ScreenCapture_PX_X_PX;
	public static String ScreenCapture_RECTANGLE;
	public static String ScreenCapture_RED;
	public static String ScreenCapture_SAVE;
	public static String ScreenCapture_UNDO;
	public static String ScreenCapture_TEXT;
	public static String ScreenCapture_YELLOW;
	public static String ScreenCapture_ATTACH_TO;
	public static String ScreenCapture_NEW_WORKITEM;
	public static String ScreenCapture_OTHER_WORKITEM;
	public static String ScreenCapture_WORKITEM_ID;
	public static String ScreenCapture_ERROR;
	public static String ScreenCapture_ERROR_ATTACHING_CAPTURE;
	public static String ScreenCapture_CREATE_WORKITEM;
	public static String ScreenCapture_SELECT_WORKITEM;
	public static String ScreenCapture_OPEN_WORKITEM_QUESTION;
	public static String ScreenCapture_ERROR_REMOTE_ITEM_DIALOG;
	public static String ScreenCapture_SET_TIMER;		
	public static String ScreenCapture_ENTER_TIME_DELAY;

	/**
	 * Texts of the IOExceptions that CaptureUploader.doUpload throws: a failed form login, and a
	 * missing repository URL, work item, credentials or project area.
	 */
	public static String CaptureUploader_AUTH_FAILED;
	public static String CaptureUploader_MISSING_REPO;
	
	public static String CaptureUploader_MISSING_WI;
	public static String CaptureUploader_MISSING_AUTH;
	public static String CaptureUploader_MISSING_PA;
	
	
		
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
	
	
	
	
	
}
