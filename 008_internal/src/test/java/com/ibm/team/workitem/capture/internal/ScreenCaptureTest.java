/*
 * Tests the capture window end to end through its SWT widgets on a live display, and tests its
 * upload path against a local WorkItemServer. Each test opens ScreenCapture and fires selection
 * and mouse events straight at widgets found by tooltip or type. It then checks saved images, the
 * clipboard, the settings file or the server's upload folder. One Display is shared by the whole
 * class, while every test gets a fresh temp directory used as home and upload root. Helpers pump
 * the event loop with runUntil, because most effects appear only after events are dispatched.
 */
package com.ibm.team.workitem.capture.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.team.workitem.server.WorkItemServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the capture program's widgets under an X server (Xvfb in .ci/run), against the work-item
 * server stand-in.
 */
class ScreenCaptureTest {

	/**
	 * Session value that startServer both hands to the server and sends as the cookie, so uploads
	 * are accepted unless a test sets up a mismatch.
	 */
	private static final String COOKIE = "s3cret";
	/**
	 * Project name given to the server; uploads land in a subfolder of this name under uploads.
	 */
	private static final String PROJECT = "_PA1";

	/**
	 * Created once for the class; null when the assumption below skips the tests, which is why
	 * disposeDisplay checks it.
	 */
	private static Display display;
	private static String savedHome;

	/**
	 * Fresh per test, so settings files, uploads and saved captures never leak between tests.
	 */
	@TempDir
	Path tmp;

	private ScreenCapture capture;
	private WorkItemServer server;

	/**
	 * If DISPLAY is unset the assumption skips every test in the class before any widget exists,
	 * and user.home is recorded only after that so it can be restored later.
	 */
	@BeforeAll
	static void createDisplay() {
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X server (DISPLAY)");
		display = new Display();
		savedHome = System.getProperty("user.home");
	}

	@AfterAll
	static void disposeDisplay() {
		if (display != null) {
			display.dispose();
			System.setProperty("user.home", savedHome);
		}
	}

	/**
	 * Closes the capture first so it can write its settings, then disposes any leftover shells
	 * such as dialogs. It clears jnlp.prop1 to jnlp.prop8 so a later test never sees another
	 * test's server URL or cookie.
	 */
	@AfterEach
	void closeAll() {
		if (capture != null && !capture.getShell().isDisposed()) {
			capture.close();
		}
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
		if (server != null) {
			server.stop();
		}
		for (int i = 1; i <= 8; i++) {
			System.clearProperty("jnlp.prop" + i);
		}
	}

	/**
	 * The stored file selects BMP, style 3 and position (50,60). The test expects style 3 to show
	 * as the arrow tool, and a chosen rectangle to be written back as style 2.
	 */
	@Test
	void startsWithTheStoredSettingsAndWritesThemBackOnClose() throws Exception {
		File settings = home().resolve("rtc_capture_settings.xml").toFile();
		Files.writeString(settings.toPath(), "<screencapture FORMAT=\"BMP\" DRAWING_STYLE=\"3\" DRAWING_COLOR=\"" + SWT.COLOR_BLUE
				+ "\" X=\"50\" Y=\"60\" WIDTH=\"300\" HEIGHT=\"200\"/>");

		capture = open();
		assertTrue(capture.getShell().isVisible());
		assertTrue(capture.getCaptureWindowShell().isVisible());
		assertEquals(new Point(50, 60), capture.getCaptureWindowShell().getLocation());
		assertEquals("BMP", find(capture.getShell(), Combo.class).get(0).getText());
		assertTrue(toolItem(Messages.ScreenCapture_ARROW).getSelection());
		assertFalse(toolItem(Messages.ScreenCapture_PENCIL).getSelection());

		select(toolItem(Messages.ScreenCapture_RECTANGLE));
		capture.close();
		String written = Files.readString(settings.toPath());
		assertTrue(written.contains("FORMAT=\"BMP\""), written);
		assertTrue(written.contains("DRAWING_STYLE=\"2\""), written);
		assertTrue(written.contains("DRAWING_COLOR=\"" + SWT.COLOR_BLUE + "\""), written);
		assertTrue(written.contains("X=\"50\""), written);
	}

	/**
	 * A one-second timer must delay the capture: it is not captured right after the toggle and at
	 * least 1000 ms have passed once it is.
	 */
	@Test
	void capturesAfterTheTimerDrawsWithEachToolAndColorAndUndoes() throws Exception {
		home();
		capture = open();
		Spinner timer = find(capture.getShell(), Spinner.class).get(0);
		timer.setSelection(1);
		timer.notifyListeners(SWT.Selection, new Event());
		long start = System.currentTimeMillis();
		toggleCapture();
		assertFalse(isCaptured(), "waits for the timer");
		runUntil(this::isCaptured, 5000);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertFalse(find(capture.getShell(), Spinner.class).get(0).getEnabled());

		// Twelve colors cycle through five tools with i % 5, so drawing 9 uses TEXT, 10 PENCIL and
		// 11 ARROW.
		String[] tools = { Messages.ScreenCapture_PENCIL, Messages.ScreenCapture_ARROW, Messages.ScreenCapture_ELLIPSE,
				Messages.ScreenCapture_RECTANGLE, Messages.ScreenCapture_TEXT };
		ImageData before = saved();
		MenuItem[] colors = colorMenu().getItems();
		assertEquals(12, colors.length);
		RGB[] rgbs = new RGB[colors.length];
		for (int i = 0; i < colors.length; i++) {
			ImageData swatch = colors[i].getImage().getImageData();
			// The expected color is read from pixel (6,6) of each menu swatch image rather than
			// from a fixed table.
			rgbs[i] = swatch.palette.getRGB(swatch.getPixel(6, 6));
			colors[i].notifyListeners(SWT.Selection, new Event());
			select(toolItem(tools[i % tools.length]));
			// Lays the drawings out in a 4-column grid of 80x40 boxes; for example i = 9 gives x =
			// 10 + 1*90 = 100 and y = 10 + 2*60 = 130.
			draw(10 + (i % 4) * 90, 10 + (i / 4) * 60, 80, 40);
		}
		ImageData image = saved();
		for (int i = 0; i < colors.length; i++) {
			assertTrue(hasColor(image, 10 + (i % 4) * 90, 10 + (i / 4) * 60, 80, 40, rgbs[i]), "drawing " + i + " in " + rgbs[i]);
		}

		Button undo = button(Messages.ScreenCapture_UNDO);
		// Two undos remove drawings 11 and 10, so the box of drawing 10 at (190,130) must match
		// the image from before any drawing, while drawing 9 at (100,130) must remain.
		undo.notifyListeners(SWT.Selection, new Event());
		undo.notifyListeners(SWT.Selection, new Event());
		image = saved();
		assertTrue(sameArea(before, image, 10 + 2 * 90, 10 + 2 * 60, 80, 40), "undone");
		assertTrue(hasColor(image, 10 + 90, 10 + 2 * 60, 80, 40, rgbs[9]), "kept");
	}

	/**
	 * Each format is checked by the file extension saveToTemp picks and by comparing the file's
	 * first bytes with the signature paired with it here.
	 */
	@Test
	void savesInTheFormatOfTheExtensionAndCopiesToTheClipboard() throws Exception {
		home();
		capture = open();
		toggleCapture();
		Combo format = find(capture.getShell(), Combo.class).get(0);
		String[][] magic = { { "JPG", "\u00ff\u00d8" }, { "BMP", "BM" }, { "PNG", "\u0089PNG" } };
		for (String[] expected : magic) {
			format.select(format.indexOf(expected[0]));
			format.notifyListeners(SWT.Selection, new Event());
			File file = capture.saveToTemp();
			assertTrue(file.getName().endsWith("." + expected[0].toLowerCase()));
			byte[] head = Files.readAllBytes(file.toPath());
			// ISO-8859-1 maps each byte to one char unchanged, so bytes above 127 compare equal to
			// the listed chars.
			assertEquals(expected[1], new String(head, 0, expected[1].length(), StandardCharsets.ISO_8859_1), expected[0]);
		}

		button(Messages.ScreenCapture_COPY_TO_CLIPBOARD).notifyListeners(SWT.Selection, new Event());
		Clipboard clipboard = new Clipboard(display);
		try {
			ImageData copied = (ImageData) clipboard.getContents(ImageTransfer.getInstance());
			assertNotNull(copied);
			Point size = capturedSize();
			// The clipboard image must have the same size as the capture canvas.
			assertEquals(size, new Point(copied.width, copied.height));
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * The toolbar item for the start work item is found by its label, formed by binding "7" into
	 * the message. Clicking it is expected to upload and then dispose the window within 10 s,
	 * leaving one PNG named 7-<number>.
	 */
	@Test
	void attachesTheCaptureToTheStartWorkItem() throws Exception {
		home();
		startServer(COOKIE, "7");
		capture = open();
		toggleCapture();
		Point size = capturedSize();
		toolItem(NLS.bind(Messages.ScreenCapture_WORKITEM_ID, "7")).notifyListeners(SWT.Selection, new Event());
		runUntil(() -> capture.getShell().isDisposed(), 10000);

		File[] uploads = tmp.resolve("uploads").resolve(PROJECT).toFile().listFiles();
		assertEquals(1, uploads.length);
		assertTrue(uploads[0].getName().matches("7-\\d+\\.png"), uploads[0].getName());
		ImageData uploaded = new ImageData(uploads[0].getPath());
		assertEquals(size, new Point(uploaded.width, uploaded.height));
	}

	/**
	 * Three refusals in turn: a cookie the server does not expect, a matching cookie for item 8
	 * that was never added (404), and no cookie at all. The check at the end expects none of them
	 * to create the upload folder.
	 */
	@Test
	void refusedUploadReportsTheServersAnswer() throws Exception {
		startServer("another-session", "7");
		File file = Files.write(tmp.resolve("capture.png"), new byte[] { 1, 2, 3 }).toFile();
		IOException refused = assertThrows(IOException.class, () -> CaptureUploader.doUpload(file, null));
		assertEquals(Messages.CaptureUploader_AUTH_FAILED, refused.getMessage());

		setProperty("jnlp.prop4", WorkItemServer.SESSION_COOKIE + "=another-session");
		setProperty("jnlp.prop2", "8");
		IOException notFound = assertThrows(IOException.class, () -> CaptureUploader.doUpload(file, null));
		assertEquals("Not Found (404)", notFound.getMessage());

		System.clearProperty("jnlp.prop4");
		IOException noCookie = assertThrows(IOException.class, () -> CaptureUploader.doUpload(file, null));
		assertEquals(Messages.CaptureUploader_MISSING_AUTH, noCookie.getMessage());
		assertFalse(tmp.resolve("uploads").toFile().exists());
	}

	/**
	 * Runs the picker dialog with a real browser page and clicks the element for item 9. It
	 * expects a named location URL for that item, and two uploads to it named 9-… and then
	 * 9-2.jpg.
	 */
	@Test
	void attachesToTheItemPickedInTheRemoteItemDialog() throws Exception {
		startServer(COOKIE, "7", "9");
		Shell parent = new Shell(display);
		RemoteItemDialog dialog = new RemoteItemDialog(parent, Messages.ScreenCapture_SELECT_WORKITEM, new Point(500, 400),
				RemoteItemDialog.Mode.PICK_WORKITEM);
		pickInBrowser("wi-9");
		assertEquals(SWT.OK, dialog.open());
		String location = dialog.getSelectedWorkItemNamedLocation();
		assertEquals(server.getRepositoryUrl() + "resource/itemName/com.ibm.team.workitem.WorkItem/9", location);

		File file = Files.write(tmp.resolve("capture.png"), new byte[] { 1, 2, 3 }).toFile();
		CaptureUploader.doUpload(file, location);
		File[] uploads = tmp.resolve("uploads").resolve(PROJECT).toFile().listFiles();
		assertEquals(1, uploads.length);
		assertTrue(uploads[0].getName().startsWith("9-"), uploads[0].getName());
		CaptureUploader.doUpload(Files.write(tmp.resolve("capture.jpg"), new byte[] { 4, 5 }).toFile(), location);
		assertTrue(tmp.resolve("uploads").resolve(PROJECT).resolve("9-2.jpg").toFile().isFile());
	}

	// --- helpers ---

	private Path home() throws IOException {
		// Pointing user.home at the temp directory makes the capture read and write its settings
		// file there instead of in the real home.
		Path home = Files.createDirectories(tmp.resolve("home"));
		System.setProperty("user.home", home.toString());
		return home;
	}

	/**
	 * Port 0 lets the server choose a free port; the URL it reports then goes into the properties.
	 * The first item id goes into both jnlp.prop2 and jnlp.prop8, the project into jnlp.prop3 and
	 * the cookie header value into jnlp.prop4.
	 */
	private void startServer(String session, String... items) throws IOException {
		server = new WorkItemServer("/ccm/", PROJECT, session, tmp.resolve("uploads").toFile());
		for (String item : items) {
			server.addWorkItem(item, "Work item " + item);
		}
		server.start(0);
		setProperty("jnlp.prop1", server.getRepositoryUrl());
		setProperty("jnlp.prop2", items[0]);
		setProperty("jnlp.prop3", PROJECT);
		setProperty("jnlp.prop4", WorkItemServer.SESSION_COOKIE + "=" + COOKIE);
		setProperty("jnlp.prop8", items[0]);
	}

	private static void setProperty(String name, String value) {
		// Property values are stored Base64-encoded from UTF-8, the same way startServer and the
		// refusal test set them.
		System.setProperty(name, java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
	}

	private ScreenCapture open() {
		ScreenCapture result = new ScreenCapture();
		result.open();
		// Pumps events for 200 ms with a condition that never holds, so both shells are laid out
		// and visible before assertions.
		runUntil(() -> false, 200);
		return result;
	}

	private void toggleCapture() {
		Button button = button(Messages.ScreenCapture_CAPTURE);
		// Setting the selection before notifying matters, since a programmatic event does not
		// toggle the button itself.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** After a capture, the dialog is reopened with the capture, and the toggle offers a reset. */
	private boolean isCaptured() {
		return !find(capture.getShell(), Button.class).stream().filter(b -> Messages.ScreenCapture_RESET.equals(b.getToolTipText())).toList().isEmpty();
	}

	private Point capturedSize() {
		// Relies on the canvas being the first child of the capture window shell; its size equals
		// the captured image's size.
		Canvas canvas = (Canvas) capture.getCaptureWindowShell().getChildren()[0];
		return canvas.getSize();
	}

	private void draw(int x, int y, int width, int height) {
		Canvas canvas = (Canvas) capture.getCaptureWindowShell().getChildren()[0];
		mouse(canvas, SWT.MouseDown, x, y);
		// With the text tool, a mouse-down opens a Text editor on the canvas; typing and pressing
		// DefaultSelection commits it instead of dragging.
		Control[] editors = canvas.getChildren();
		if (editors.length > 0) {
			Text text = (Text) editors[0];
			text.setText("WWW");
			text.notifyListeners(SWT.DefaultSelection, new Event());
			return;
		}
		// Passes through an interior point before the corner so freehand tools such as the pencil
		// leave a stroke across the box.
		mouse(canvas, SWT.MouseMove, x + width / 2, y + height / 3);
		mouse(canvas, SWT.MouseMove, x + width, y + height);
		mouse(canvas, SWT.MouseUp, x + width, y + height);
	}

	private static void mouse(Canvas canvas, int type, int x, int y) {
		Event event = new Event();
		// Button 1 is set because the canvas listeners are fed synthetic events with no real mouse
		// state.
		event.button = 1;
		event.x = x;
		event.y = y;
		canvas.notifyListeners(type, event);
	}

	/**
	 * Forces PNG before saving, so it reads back losslessly and pixel comparisons are exact.
	 */
	private ImageData saved() throws IOException {
		Combo format = find(capture.getShell(), Combo.class).get(0);
		format.select(format.indexOf("PNG"));
		format.notifyListeners(SWT.Selection, new Event());
		return new ImageData(capture.saveToTemp().getPath());
	}

	private static boolean hasColor(ImageData image, int x, int y, int width, int height, RGB rgb) {
		// Bounds are inclusive of x + width and y + height, and also clipped to the image, so
		// boxes near the edge do not read past it.
		for (int i = x; i <= x + width && i < image.width; i++) {
			for (int j = y; j <= y + height && j < image.height; j++) {
				if (image.palette.getRGB(image.getPixel(i, j)).equals(rgb)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean sameArea(ImageData a, ImageData b, int x, int y, int width, int height) {
		for (int i = x; i <= x + width && i < a.width; i++) {
			for (int j = y; j <= y + height && j < a.height; j++) {
				// Compares through each palette, so two images with different pixel encodings
				// still match by RGB.
				if (!a.palette.getRGB(a.getPixel(i, j)).equals(b.palette.getRGB(b.getPixel(i, j)))) {
					return false;
				}
			}
		}
		return true;
	}

	private Menu colorMenu() throws ReflectiveOperationException {
		// The color menu is read by reflection because find walks only controls and toolbar items,
		// never menus.
		Field field = ScreenCapture.class.getDeclaredField("fColorMenu");
		field.setAccessible(true);
		return (Menu) field.get(capture);
	}

	/**
	 * Clicks the item in the picker page once the dialog has replaced the page's postMessage (it does
	 * so in a location listener that this timer may run inside of); a dialog that does not close by
	 * itself is cancelled.
	 */
	private void pickInBrowser(String buttonId) {
		// A fallback closes any browser shell after 15 s so dialog.open returns even if the click
		// never happens. Both timers are queued before open, because open runs its own event loop.
		display.timerExec(15000, () -> {
			for (Shell shell : display.getShells()) {
				if (!find(shell, Browser.class).isEmpty()) {
					shell.close();
				}
			}
		});
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					for (Browser browser : find(shell, Browser.class)) {
						// Clicking is held back until the page is loaded, the element exists and
						// postMessage is no longer native code.
						Object found = browser.evaluate("return document.readyState == 'complete' && document.getElementById('" + buttonId + "') != null"
								+ " && String(window.postMessage).indexOf('[native code]') < 0;");
						if (Boolean.TRUE.equals(found)) {
							browser.execute("document.getElementById('" + buttonId + "').click();");
							return;
						}
					}
				}
				// Retries every 200 ms until the page is ready; it stops when the click is made.
				display.timerExec(200, this);
			}
		});
	}

	private Button button(String toolTip) {
		// orElseThrow fails the test at once when no button has that tooltip.
		return find(capture.getShell(), Button.class).stream().filter(b -> toolTip.equals(b.getToolTipText())).findFirst().orElseThrow();
	}

	private ToolItem toolItem(String toolTipOrText) {
		return find(capture.getShell(), ToolItem.class).stream()
				.filter(i -> toolTipOrText.equals(i.getToolTipText()) || toolTipOrText.equals(i.getText())).findFirst().orElseThrow();
	}

	private static void select(ToolItem item) {
		// Emulates a radio group, since notifying listeners does not change selections: only
		// radio-style items of the same toolbar are cleared, and the target is set.
		for (ToolItem other : item.getParent().getItems()) {
			if ((other.getStyle() & SWT.RADIO) != 0) {
				other.setSelection(other == item);
			}
		}
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static <T extends Widget> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		// ToolItems are widgets but not controls, so they are not children of the toolbar and are
		// added here explicitly.
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				if (type.isInstance(item)) {
					found.add(type.cast(item));
				}
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * Returns silently on timeout, so callers assert afterwards. It sleeps 10 ms only when no
	 * event was pending and returns early if interrupted.
	 */
	private static void runUntil(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
