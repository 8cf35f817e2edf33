package com.ibm.team.workitem.capture.internal;

import com.ibm.team.workitem.capture.internal.memento.IMemento;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The capture region window. Before a capture it marks the screen area to capture and can be
 * moved and resized; after a capture it shows the captured image, on which the user draws with the
 * current drawing style and color. Shrinking the window crops the capture.
 */
public class ScreenCaptureWindow {

	/** Drawing styles, as the capture dialog selects them. */
	static final int PEN = 0;
	/**
	 * These numbers are written to the settings file, so changing one changes the meaning of
	 * stored settings.
	 */
	static final int ELLIPSE = 1;
	static final int RECTANGLE = 2;
	static final int ARROW = 3;
	static final int TEXT = 4;

	/**
	 * Attribute names in the settings file; the test writes and reads these names directly.
	 */
	private static final String PREF_DRAWING_STYLE = "DRAWING_STYLE"; //$NON-NLS-1$
	private static final String PREF_DRAWING_COLOR = "DRAWING_COLOR"; //$NON-NLS-1$
	private static final String PREF_X = "X"; //$NON-NLS-1$
	private static final String PREF_Y = "Y"; //$NON-NLS-1$
	private static final String PREF_WIDTH = "WIDTH"; //$NON-NLS-1$
	private static final String PREF_HEIGHT = "HEIGHT"; //$NON-NLS-1$

	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 300;
	/**
	 * Also sets the inset of the region frame in paintRegion.
	 */
	private static final int LINE_WIDTH = 2;
	private static final int ARROW_HEAD = 12;
	/** Time given to the windows below the region to repaint before the screen is read. */
	private static final long REPAINT_DELAY = 300;

	private final Shell fParent;
	private Shell fShell;
	private Canvas fCanvas;
	private Image fImage;
	private Text fTextEditor;

	private int fDrawingStyle = PEN;
	/**
	 * An SWT.COLOR_* constant looked up with getSystemColor, so no Color is created or disposed
	 * here.
	 */
	private int fDrawingColor = SWT.COLOR_RED;
	/**
	 * Kept after the shell is disposed, so saveSettings and the next createShell still have it.
	 */
	private Rectangle fBounds;

	private final List<Drawing> fDrawings = new ArrayList<Drawing>();
	private Drawing fCurrent;

	/**
	 * @param parent the capture dialog's shell
	 */
	public ScreenCaptureWindow(Shell parent) {
		fParent = parent;
	}

	/**
	 * Called after the window has created its shell anew (the old shell, with its listeners, is
	 * gone).
	 */
	protected void recreateHook() {
	}

	/**
	 * Reads the drawing style, color and window bounds of the last session.
	 * 
	 * @param settings the stored settings, or null for the defaults
	 */
	public void initialize(IMemento settings) {
		if (settings == null) {
			return;
		}
		Integer style = settings.getInteger(PREF_DRAWING_STYLE);
		if (style != null) {
			fDrawingStyle = style.intValue();
		}
		Integer color = settings.getInteger(PREF_DRAWING_COLOR);
		if (color != null) {
			fDrawingColor = color.intValue();
		}
		Integer x = settings.getInteger(PREF_X);
		Integer y = settings.getInteger(PREF_Y);
		Integer width = settings.getInteger(PREF_WIDTH);
		Integer height = settings.getInteger(PREF_HEIGHT);
		if (x != null && y != null && width != null && height != null) {
			fBounds = new Rectangle(x.intValue(), y.intValue(), width.intValue(), height.intValue());
		}
	}

	/**
	 * Writes the drawing style, color and the last window bounds (also after the window is gone).
	 */
	public void saveSettings(IMemento memento) {
		memento.putInteger(PREF_DRAWING_STYLE, fDrawingStyle);
		memento.putInteger(PREF_DRAWING_COLOR, fDrawingColor);
		if (fBounds != null) {
			memento.putInteger(PREF_X, fBounds.x);
			memento.putInteger(PREF_Y, fBounds.y);
			memento.putInteger(PREF_WIDTH, fBounds.width);
			memento.putInteger(PREF_HEIGHT, fBounds.height);
		}
	}

	/**
	 * Opens the window.
	 * 
	 * @param imageData the captured image to show and draw on, or null to mark a region to capture
	 * @param bounds the window bounds, or null for those of the last session
	 */
	public void open(ImageData imageData, Rectangle bounds) {
		if (imageData != null) {
			// The image belongs to this window and is disposed in capture or dispose.
			fImage = new Image(fParent.getDisplay(), imageData);
		}
		if (bounds != null) {
			fBounds = bounds;
		}
		createShell();
		fShell.open();
	}

	private void createShell() {
		Display display = fParent.getDisplay();
		fShell = new Shell(display, SWT.SHELL_TRIM);
		fShell.setText(fParent.getText());
		fShell.setImages(fParent.getImages());
		fShell.setLayout(new FillLayout());
		if (fImage == null) {
			// Lets the screen show through where the platform composites windows.
			fShell.setAlpha(160);
		}

		// With SWT.NO_BACKGROUND, SWT does not clear the canvas before a paint, so every paint
		// must cover the whole area.
		fCanvas = new Canvas(fShell, SWT.NO_BACKGROUND);
		new DoubleBufferPainter(fCanvas) {
			@Override
			public void doPaint(PaintEvent event) {
				if (fImage == null) {
					paintRegion(event.gc);
				} else {
					paintCapture(event.gc);
					// The shape being dragged is not in fDrawings until the mouse is released, so
					// it is painted on its own.
					if (fCurrent != null) {
						fCurrent.paint(event.gc);
					}
				}
			}
		};
		// Only a capture takes drawings; the region window is just moved and resized.
		if (fImage != null) {
			hookDrawing();
		}

		Rectangle bounds = fBounds;
		if (bounds == null) {
			Rectangle area = fParent.getMonitor().getClientArea();
			// The trim turns the default client size into the shell's outer size; e.g. a 1920x1080
			// area with a 416x339 trim puts the shell at 501,370.
			Rectangle trim = fShell.computeTrim(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			// left of the centre, leaving room for the dialog on its right
			bounds = new Rectangle(area.x + (area.width - trim.width) / 3, area.y + (area.height - trim.height) / 2, trim.width, trim.height);
		}
		if (fImage != null) {
			// The window shows the whole capture at first.
			Rectangle imageBounds = fImage.getBounds();
			Rectangle trim = fShell.computeTrim(0, 0, imageBounds.width, imageBounds.height);
			// Keeps the location but sizes the client area to the image.
			bounds = new Rectangle(bounds.x, bounds.y, trim.width, trim.height);
		}
		fShell.setBounds(bounds);
		fShell.layout(true);
		// Reads back the bounds the window system applied, which can differ from those requested.
		fBounds = fShell.getBounds();

		fShell.addControlListener(new ControlAdapter() {
			@Override
			public void controlMoved(ControlEvent e) {
				fBounds = fShell.getBounds();
			}

			@Override
			public void controlResized(ControlEvent e) {
				fBounds = fShell.getBounds();
			}
		});
		// Closing the region window ends the capture dialog too.
		fShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// This shell is not closed on its own; the dialog is closed instead.
				event.doit = false;
				if (!fParent.isDisposed()) {
					fParent.close();
				}
			}
		});
	}

	private void hookDrawing() {
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseDown:
					// Only the first mouse button draws.
					if (event.button != 1) {
						return;
					}
					// Text being typed is finished before a new shape or text field starts.
					commitText();
					if (fDrawingStyle == TEXT) {
						openTextEditor(event.x, event.y);
					} else {
						fCurrent = new Drawing(fDrawingStyle, fDrawingColor, event.x, event.y);
					}
					break;
				case SWT.MouseMove:
					// Moves without a press, or in the text style, do nothing because fCurrent is
					// null.
					if (fCurrent != null) {
						fCurrent.moveTo(event.x, event.y);
						fCanvas.redraw();
					}
					break;
				case SWT.MouseUp:
					if (fCurrent != null) {
						// The release point is added too, so a click without a move still gives a
						// start and an end point.
						fCurrent.moveTo(event.x, event.y);
						fDrawings.add(fCurrent);
						fCurrent = null;
						fCanvas.redraw();
					}
					break;
				default:
					break;
				}
			}
		};
		fCanvas.addListener(SWT.MouseDown, listener);
		fCanvas.addListener(SWT.MouseMove, listener);
		fCanvas.addListener(SWT.MouseUp, listener);
	}

	private void openTextEditor(int x, int y) {
		fTextEditor = new Text(fCanvas, SWT.SINGLE);
		fTextEditor.setForeground(fCanvas.getDisplay().getSystemColor(fDrawingColor));
		// Reaches to the right edge but is at least 50 pixels wide; the height is one line of
		// text.
		fTextEditor.setBounds(x, y, Math.max(50, fCanvas.getSize().x - x), fTextEditor.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				if (event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_ESCAPE) {
					// Escape drops the text without a drawing, and stopping the traversal keeps
					// Escape from closing the window.
					event.doit = false;
					fTextEditor.dispose();
					fTextEditor = null;
				} else if (event.type == SWT.DefaultSelection || event.type == SWT.FocusOut) {
					// Enter and leaving the field both commit the text.
					commitText();
				}
			}
		};
		fTextEditor.addListener(SWT.DefaultSelection, listener);
		fTextEditor.addListener(SWT.FocusOut, listener);
		fTextEditor.addListener(SWT.Traverse, listener);
		fTextEditor.setFocus();
	}

	/**
	 * Turns the text being typed into a drawing.
	 */
	private void commitText() {
		if (fTextEditor == null || fTextEditor.isDisposed()) {
			return;
		}
		// The field is cleared before dispose, because disposing a focused field can send
		// FocusOut, which calls this method again and then returns early.
		Text editor = fTextEditor;
		fTextEditor = null;
		Point location = editor.getLocation();
		String text = editor.getText();
		editor.dispose();
		// Empty text adds no drawing.
		if (text.length() > 0) {
			Drawing drawing = new Drawing(TEXT, fDrawingColor, location.x, location.y);
			drawing.fText = text;
			fDrawings.add(drawing);
			fCanvas.redraw();
		}
	}

	private void paintRegion(GC gc) {
		Point size = fCanvas.getSize();
		gc.setForeground(gc.getDevice().getSystemColor(fDrawingColor));
		gc.setLineWidth(LINE_WIDTH);
		gc.setLineStyle(SWT.LINE_DASH);
		// A 2-pixel line is centred on its path, so starting at 1 with the size minus 2 keeps it
		// inside; e.g. a 400x300 canvas gets a frame from 1,1 to 399,299.
		gc.drawRectangle(1, 1, size.x - LINE_WIDTH, size.y - LINE_WIDTH);
	}

	private void paintCapture(GC gc) {
		// Drawn at full size; the canvas, or the smaller target image in getCapturedImageCropped,
		// cuts off the rest.
		gc.drawImage(fImage, 0, 0);
		for (Drawing drawing : fDrawings) {
			drawing.paint(gc);
		}
	}

	public Shell getShell() {
		return fShell;
	}

	public void setFocus() {
		fShell.forceActive();
		fCanvas.setFocus();
	}

	/**
	 * Reads the screen under the region. The window is removed from the screen for that and created
	 * anew, hidden, at the same bounds, showing the capture.
	 * 
	 * @return the captured image, owned by this window
	 */
	public Image capture() {
		Display display = fShell.getDisplay();
		// Origin and size are read before the shell and its canvas are disposed.
		Point origin = fCanvas.toDisplay(0, 0);
		Point size = fCanvas.getSize();

		fBounds = fShell.getBounds();
		// Disposed rather than hidden, so the window is not part of the copied screen.
		fShell.dispose();
		long end = System.currentTimeMillis() + REPAINT_DELAY;
		// Events are dispatched so the uncovered windows repaint; the short sleep between empty
		// rounds avoids a busy loop.
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag and stops waiting early.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		display.update();

		// At least 1x1, since SWT refuses an image with a zero dimension.
		Image image = new Image(display, Math.max(1, size.x), Math.max(1, size.y));
		// A GC on the display reads from the screen, so copyArea takes display coordinates.
		GC gc = new GC(display);
		try {
			gc.copyArea(image, origin.x, origin.y);
		} finally {
			gc.dispose();
		}
		// The previous capture is freed only after the new one is taken.
		if (fImage != null) {
			fImage.dispose();
		}
		fImage = image;
		// Drawings belong to the old capture and are dropped with it.
		fDrawings.clear();

		createShell();
		// Listeners added to the old shell are gone, so the hook lets a subclass add them again.
		recreateHook();
		return image;
	}

	/**
	 * @return the size of the region, or after a capture the size of the capture that is shown
	 */
	public Point getCapturedSize() {
		Rectangle area = fShell.getClientArea();
		if (fImage == null) {
			return new Point(area.width, area.height);
		}
		Rectangle imageBounds = fImage.getBounds();
		// Each dimension is the smaller of window and image; e.g. a 400x300 capture in a window
		// shrunk to 250x300 gives 250x300.
		return new Point(Math.min(area.width, imageBounds.width), Math.min(area.height, imageBounds.height));
	}

	/**
	 * @return a new image, owned by the caller, of the shown part of the capture with the drawings
	 */
	public Image getCapturedImageCropped() {
		// Text still being typed becomes part of the image.
		commitText();
		Point size = getCapturedSize();
		Image image = new Image(fShell.getDisplay(), Math.max(1, size.x), Math.max(1, size.y));
		GC gc = new GC(image);
		try {
			// Whatever lies outside the smaller target image is clipped, which crops the capture.
			paintCapture(gc);
		} finally {
			gc.dispose();
		}
		return image;
	}

	/**
	 * Removes the last drawing.
	 */
	public void undo() {
		// Committing first makes pending text the drawing that gets removed.
		commitText();
		if (!fDrawings.isEmpty()) {
			fDrawings.remove(fDrawings.size() - 1);
			fCanvas.redraw();
		}
	}

	public int getDrawingStyle() {
		return fDrawingStyle;
	}

	public void setDrawingStyle(int style) {
		commitText();
		fDrawingStyle = style;
	}

	/**
	 * @return the drawing color, an SWT.COLOR_* constant
	 */
	public int getDrawingColor() {
		return fDrawingColor;
	}

	public void setDrawingColor(int color) {
		fDrawingColor = color;
		// An open text field takes the new color at once.
		if (fTextEditor != null && !fTextEditor.isDisposed()) {
			fTextEditor.setForeground(fTextEditor.getDisplay().getSystemColor(color));
		}
		// Before a capture only the frame shows the color; finished drawings keep the color they
		// were made with.
		if (fImage == null && fCanvas != null && !fCanvas.isDisposed()) {
			fCanvas.redraw();
		}
	}

	public void dispose() {
		if (fShell != null && !fShell.isDisposed()) {
			// Bounds are kept so saveSettings can still write them after the window is gone.
			fBounds = fShell.getBounds();
			fShell.dispose();
		}
		if (fImage != null) {
			fImage.dispose();
			fImage = null;
		}
	}

	/**
	 * One shape drawn on the capture.
	 */
	private static final class Drawing {
		final int fStyle;
		final int fColor;
		final List<Point> fPoints = new ArrayList<Point>();
		String fText;

		Drawing(int style, int color, int x, int y) {
			fStyle = style;
			fColor = color;
			fPoints.add(new Point(x, y));
		}

		void moveTo(int x, int y) {
			// The pen keeps every point; other shapes keep the start and only the latest point.
			if (fStyle == PEN || fPoints.size() < 2) {
				fPoints.add(new Point(x, y));
			} else {
				fPoints.set(1, new Point(x, y));
			}
		}

		void paint(GC gc) {
			gc.setForeground(gc.getDevice().getSystemColor(fColor));
			gc.setLineWidth(LINE_WIDTH);
			gc.setLineStyle(SWT.LINE_SOLID);
			Point start = fPoints.get(0);
			Point end = fPoints.get(fPoints.size() - 1);
			// A normalized box, so dragging up or left gives the same shape; e.g. start 100,80 and
			// end 40,20 give x 40, y 20, width 60, height 60.
			int x = Math.min(start.x, end.x);
			int y = Math.min(start.y, end.y);
			int width = Math.abs(end.x - start.x);
			int height = Math.abs(end.y - start.y);
			switch (fStyle) {
			case PEN:
				int[] polyline = new int[fPoints.size() * 2];
				for (int i = 0; i < fPoints.size(); i++) {
					polyline[2 * i] = fPoints.get(i).x;
					polyline[2 * i + 1] = fPoints.get(i).y;
				}
				gc.drawPolyline(polyline);
				break;
			case ELLIPSE:
				gc.drawOval(x, y, width, height);
				break;
			case RECTANGLE:
				gc.drawRoundRectangle(x, y, width, height, 8, 8);
				break;
			case ARROW:
				gc.drawLine(start.x, start.y, end.x, end.y);
				// Two head lines of ARROW_HEAD pixels point back from the end, 30 degrees either
				// side; for a shaft pointing right they end at end.x-10, end.y-6 and end.x-10,
				// end.y+6.
				double angle = Math.atan2(end.y - start.y, end.x - start.x);
				for (double side : new double[] { Math.PI / 6, -Math.PI / 6 }) {
					gc.drawLine(end.x, end.y, (int) Math.round(end.x - ARROW_HEAD * Math.cos(angle + side)),
							(int) Math.round(end.y - ARROW_HEAD * Math.sin(angle + side)));
				}
				break;
			case TEXT:
				// Transparent background, so the capture shows around the letters.
				gc.drawText(fText, start.x, start.y, true);
				break;
			default:
				break;
			}
		}
	}
}
