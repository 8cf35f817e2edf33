/*
 * Builds a small control dialog that sits beside a separate capture window. The user captures the
 * screen, either at once or after a countdown, then draws shapes or text on the frozen image. The
 * result can be undone, copied to the clipboard, saved as JPG, BMP or PNG, or uploaded to a work
 * item. Each capture or reset calls close to tear both windows down, then open and create rebuild
 * them with the new image data, the previous capture-window bounds and the dialog location, so
 * every widget field is recreated on each cycle. Shared state on this object includes the chosen
 * format, timer amount, monitor and dialog bounds, a detached flag, and fResources, which collects
 * created images so dispose can free them. The dialog follows the capture window's moves and
 * resizes until the user moves it by hand. Settings are written to an XML file in the user's home
 * directory whenever dispose runs.
 */
package com.ibm.team.workitem.capture.internal;

import com.ibm.team.workitem.capture.internal.memento.IMemento;
import com.ibm.team.workitem.capture.internal.memento.XMLMemento;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Main Screen Capture dialog and functionality (capture, save, copy to clipboard, region and timer settings, colors)
 */
@SuppressWarnings("restriction")
public class ScreenCapture {
	/**
	 * Root element name of the XML memento built by saveSettings.
	 */
	private static final String MEMENTO_ROOT = "screencapture"; //$NON-NLS-1$

	/**
	 * Memento key under which the selected format string is written in saveSettings and read back
	 * in create.
	 */
	private static final String PREF_FORMAT = "FORMAT"; //$NON-NLS-1$
	/**
	 * Settings file name, resolved against the user.home system property for both loading and
	 * saving.
	 */
	private static final String SETTINGS_FILE = "rtc_capture_settings.xml"; //$NON-NLS-1$

	/**
	 * Pixel gap between the capture window and the dialog, applied on either side by moveShell and
	 * initializeBounds.
	 */
	private static final int GAP_TO_CAPTURE_WINDOW = 15;

	/**
	 * The format names serve as combo entries and, lowercased, as file extensions in doSave and
	 * saveToTemp.
	 */
	private static final String JPG = "JPG"; //$NON-NLS-1$
	private static final String BMP = "BMP"; //$NON-NLS-1$
	private static final String PNG = "PNG"; //$NON-NLS-1$

	/**
	 * Platform flags are computed once from SWT.getPlatform(): gtk counts as Linux, and carbon or
	 * cocoa count as Mac.
	 */
	private static boolean fgIsLinux = "gtk".equals(SWT.getPlatform()); //$NON-NLS-1$
	private static boolean fgIsMac = "carbon".equals(SWT.getPlatform()) || "cocoa".equals(SWT.getPlatform()); //$NON-NLS-1$ //$NON-NLS-2$
	private static boolean fgIsCocoa = "cocoa".equals(SWT.getPlatform()); //$NON-NLS-1$
	/**
	 * PNG support is assumed only when the running SWT version number exceeds 3303; otherwise PNG
	 * is left out of the combo and a PNG choice is downgraded to JPG.
	 */
	private static boolean fgHasPNGSupport = SWT.getVersion() > 3303;

	/**
	 * Capture window holding the screenshot, drawing tools and undo; a new instance is made on
	 * every create call.
	 */
	private ScreenCaptureWindow fCaptureWindow;

	private Shell fShell;
	private Clipboard fClipboard;
	private Button fSave;
	private Button fCopy;
	private Button fUndo;
	private Button fCapture;

	private ToolItem fDrawCircle;
	private ToolItem fDrawRectangle;
	private ToolItem fDrawPen;
	private ToolItem fDrawArrow;
	private ToolItem fDrawText;
	private ToolItem fColorButton;

	/**
	 * Client area of the monitor holding the dialog; moveShell compares against its width to
	 * decide whether the dialog fits to the right.
	 */
	private Rectangle fMonitorBounds;
	/**
	 * Dialog bounds snapshot taken right after initializeBounds; moveShell uses its width to place
	 * the dialog.
	 */
	private Rectangle fShellBounds;

	/**
	 * Becomes true once the dialog is moved by anything other than updateShellLocation, and from
	 * then on the dialog stops following the capture window. On Cocoa it starts true and nothing
	 * sets it back to false, so the dialog never auto-follows there.
	 */
	protected boolean fShellDetached = fgIsCocoa;
	/**
	 * Raised while updateShellLocation moves the dialog itself, so the dialog's move listener does
	 * not count that move as a user drag.
	 */
	protected boolean fBlockMoveEvent;

	/**
	 * Countdown in seconds before capturing; 0 captures immediately. It lives on this object, so
	 * it survives reopen, and the rebuilt spinner is initialised from it.
	 */
	private int fTimerAmount = 0;
	private Spinner fTimerSpinner;

	/**
	 * Current format (JPG, BMP or PNG). It gets a default in the constructor and may be
	 * overwritten from settings in create.
	 */
	private String fFormat;
	private Menu fColorMenu;
	private Combo fFormatCombo;
	/**
	 * Every image made through createImage or createColorImage is added here and disposed in
	 * dispose; the list is then cleared, so a reopen starts with an empty list.
	 */
	private List<Resource> fResources = new ArrayList<Resource>();
	/**
	 * These stay null when the work item bar is not built, and the first one also stays null when
	 * jnlp.prop8 is absent, which is why updateButtons null-checks them.
	 */
	private ToolItem fAttachToWorkItem;
	private ToolItem fAttachToNewWorkItem;
	private ToolItem fAttachToOtherWorkItem;

	/**
	 * Default initialization of the given capture dialog
	 */
	public ScreenCapture() {
		// initialize and adjust default settings
		fFormat = fgHasPNGSupport ? PNG : JPG;
	}

	/**
	 * Initializes the SWT controls of the shell
	 * 
	 * @param parent the parent composite
	 * @return the main control containing all other controls
	 */
	protected final Control createContents(Composite parent) {
		// Zero horizontal margin lets each section span the full dialog width.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Sections are stacked in this order: capture row, draw bar, action bar, and optionally
		// the work item bar, each divided by a horizontal separator.
		createButtons(container);

		Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		createDrawBar(container);

		sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		createActionBar(container);

		if (showWorkItemToolBar()) {
			sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
			sep.setLayoutData(new GridData(SWT.FILL, 1, true, false));

			createWorkItemBar(container);
		}

		// Starts in the uncaptured state; when called through reopen, updateButtons runs again
		// afterwards with the real capture state.
		updateButtons(false);
		return container;
	}

	/**
	 * (Re)activate or deactivate the dialog's widgets
	 * 
	 * @param imageCaptured indicating if an initial capture has been made
	 */
	protected void updateButtons(boolean imageCaptured) {
		// Drawing, color, format, save, copy and undo only make sense on a captured image, while
		// the timer may only be changed before a capture.
		fDrawCircle.setEnabled(imageCaptured);
		fDrawRectangle.setEnabled(imageCaptured);
		fDrawArrow.setEnabled(imageCaptured);
		fDrawText.setEnabled(imageCaptured);
		fDrawPen.setEnabled(imageCaptured);
		fColorButton.setEnabled(imageCaptured);
		fFormatCombo.setEnabled(imageCaptured);
		fSave.setEnabled(imageCaptured);
		fCopy.setEnabled(imageCaptured);
		fUndo.setEnabled(imageCaptured);
		// Once pressed, the capture toggle acts as a reset button, so its tooltip and selected
		// state follow the capture state.
		fCapture.setToolTipText(imageCaptured ? Messages.ScreenCapture_RESET : Messages.ScreenCapture_CAPTURE);
		fCapture.setSelection(imageCaptured);
		fTimerSpinner.setEnabled(!imageCaptured);

		if (fAttachToWorkItem != null) {
			fAttachToWorkItem.setEnabled(imageCaptured);
		}
		if (fAttachToNewWorkItem != null) {
			fAttachToNewWorkItem.setEnabled(imageCaptured);
		}
		if (fAttachToOtherWorkItem != null) {
			fAttachToOtherWorkItem.setEnabled(imageCaptured);
		}

		// Enter triggers Save after a capture and Capture before one, and focus moves to the same
		// button.
		fShell.setDefaultButton(imageCaptured ? fSave : fCapture);
		if (imageCaptured) {
			fSave.setFocus();
		} else {
			fCapture.setFocus();
		}
	}

	/**
	 * Creates the tool bar for the drawing tools and the color selection
	 * 
	 * @param parent the parent composite
	 * @return the tool bar control
	 */
	protected ToolBar createDrawBar(Composite parent) {
		// draw toolbar
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		((GridLayout) container.getLayout()).marginHeight = 0;
		container.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		final ToolBar bar = new ToolBar(container, SWT.FLAT);
		bar.setLayoutData(new GridData(SWT.CENTER, 1, true, false));

		// Each radio item passes a numeric drawing style to the capture window: pen 0, ellipse 1,
		// rectangle 2, arrow 3, text 4. The switch below must use the same mapping.
		fDrawPen = new ToolItem(bar, SWT.RADIO | SWT.FLAT);
		fDrawPen.setToolTipText(Messages.ScreenCapture_PENCIL);
		fDrawPen.setImage(createImage(parent.getDisplay(), "pen.gif")); //$NON-NLS-1$
		fDrawPen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fCaptureWindow.setDrawingStyle(0);
			}
		});

		fDrawArrow = new ToolItem(bar, SWT.RADIO | SWT.FLAT);
		fDrawArrow.setToolTipText(Messages.ScreenCapture_ARROW);
		fDrawArrow.setImage(createImage(parent.getDisplay(), "arrow_co.gif")); //$NON-NLS-1$
		fDrawArrow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fCaptureWindow.setDrawingStyle(3);
			}
		});

		fDrawCircle = new ToolItem(bar, SWT.RADIO | SWT.FLAT);
		fDrawCircle.setToolTipText(Messages.ScreenCapture_ELLIPSE);
		fDrawCircle.setImage(createImage(parent.getDisplay(), "oval.gif")); //$NON-NLS-1$
		fDrawCircle.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fCaptureWindow.setDrawingStyle(1);
			}
		});

		fDrawRectangle = new ToolItem(bar, SWT.RADIO | SWT.FLAT);
		fDrawRectangle.setToolTipText(Messages.ScreenCapture_RECTANGLE);
		fDrawRectangle.setImage(createImage(parent.getDisplay(), "rnd-rectngl.gif")); //$NON-NLS-1$
		fDrawRectangle.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fCaptureWindow.setDrawingStyle(2);
			}
		});

		fDrawText = new ToolItem(bar, SWT.RADIO | SWT.FLAT);
		fDrawText.setToolTipText(Messages.ScreenCapture_TEXT);
		fDrawText.setImage(createImage(parent.getDisplay(), "fieldtext_co.gif")); //$NON-NLS-1$
		fDrawText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fCaptureWindow.setDrawingStyle(4);
			}
		});

		// set current drawing style
		switch (fCaptureWindow.getDrawingStyle()) {
		// Restores the radio selection from the style the capture window reports; any value
		// outside 0 to 4 leaves no tool selected.
		case 0:
			fDrawPen.setSelection(true);
			break;
		case 1:
			fDrawCircle.setSelection(true);
			break;
		case 2:
			fDrawRectangle.setSelection(true);
			break;
		case 3:
			fDrawArrow.setSelection(true);
			break;
		case 4:
			fDrawText.setSelection(true);
			break;
		default:
			break;
		}

		// separator
		new ToolItem(bar, SWT.SEPARATOR);

		// The color button's swatch image is replaced on every pick; its dispose listener frees
		// the final swatch and the color menu.
		fColorButton = new ToolItem(bar, SWT.DROP_DOWN);
		fColorButton.setToolTipText(Messages.ScreenCapture_COLOR);
		fColorButton.setImage(createColorImage(fCaptureWindow.getDrawingColor()));
		fColorButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (fColorButton.getImage() != null) {
					fColorButton.getImage().dispose();
				}
				fColorMenu.dispose();
			}
		});

		// create color context menu
		fColorMenu = new Menu(bar);

		// colors and names are parallel arrays: index i gives an SWT system color constant and its
		// menu label, so both must keep the same length and order.
		final int[] colors = new int[] { SWT.COLOR_BLUE, SWT.COLOR_DARK_BLUE, SWT.COLOR_RED, SWT.COLOR_MAGENTA, SWT.COLOR_DARK_MAGENTA,
				SWT.COLOR_GREEN, SWT.COLOR_DARK_GREEN, SWT.COLOR_YELLOW, SWT.COLOR_DARK_YELLOW, SWT.COLOR_GRAY, SWT.COLOR_DARK_GRAY, SWT.COLOR_BLACK };

		String[] names = new String[] { Messages.ScreenCapture_BLUE, Messages.ScreenCapture_DARK_BLUE, Messages.ScreenCapture_RED, Messages.ScreenCapture_MAGENTA,
				Messages.ScreenCapture_DARK_MAGENTA, Messages.ScreenCapture_GREEN, Messages.ScreenCapture_DARK_GREEN, Messages.ScreenCapture_YELLOW,
				Messages.ScreenCapture_DARK_YELLOW, Messages.ScreenCapture_GRAY, Messages.ScreenCapture_DARK_GRAY, Messages.ScreenCapture_BLACK };

		for (int i = 0; i < colors.length; i++) {
			// Copied into a final local on each iteration so every menu item's listener keeps its
			// own color constant.
			final int j = colors[i];
			final MenuItem menuItem = new MenuItem(fColorMenu, SWT.PUSH);
			menuItem.setImage(createColorImage(j));
			menuItem.setText(names[i]);
			menuItem.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (menuItem.getImage() != null) {
						menuItem.getImage().dispose();
					}
				}
			});
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Swaps in a new swatch, disposes the old one, then passes the color constant
					// on to the capture window.
					Image oldImage = fColorButton.getImage();
					fColorButton.setImage(createColorImage(j));
					if (oldImage != null) {
						oldImage.dispose();
					}
					fCaptureWindow.setDrawingColor(j);
				}
			});
		}

		fColorButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Shows the menu just below the button by converting the button's bottom-left
				// corner from toolbar coordinates to display coordinates.
				Rectangle rect = fColorButton.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = bar.toDisplay(pt);
				fColorMenu.setLocation(pt.x, pt.y);
				fColorMenu.setVisible(true);
			}
		});

		return bar;
	}

	/**
	 * Builds a 16x16 swatch with a 2-bit, four-entry palette: index 0 is the fill color, index 1
	 * the dark gray border, and indexes 2 and 3 a filler RGB. Index 3 is marked transparent. The
	 * image is registered in fResources.
	 */
	private Image createColorImage(int colorValue) {
		Color borderColor = getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		Color color = getShell().getDisplay().getSystemColor(colorValue);
		RGB unused = new RGB(1, 1, 1);

		ImageData imageData = new ImageData(16, 16, 2, new PaletteData(new RGB[] { color.getRGB(), borderColor.getRGB(), unused, unused }));
		imageData.transparentPixel = 3;
		// Each byte holds four 2-bit pixels, so filling with -1 (binary 11111111) sets every pixel
		// to index 3. The whole image starts transparent before the square is painted.
		Arrays.fill(imageData.data, (byte) -1);

		Image image = new Image(getShell().getDisplay(), imageData);
		fResources.add(image);
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.setForeground(borderColor);
		// The fill covers pixels 3 to 12, and the outline with width 10 reaches pixel 13. This
		// leaves a transparent margin of 3 pixels at the top and left and 2 pixels at the bottom
		// and right.
		gc.fillRectangle(3, 3, 10, 10);
		gc.drawRectangle(3, 3, 10, 10);
		gc.dispose();

		return image;
	}

	/**
	 * Builds a three-column row holding the capture toggle, the timer label and the timer spinner.
	 */
	protected void createButtons(Composite parent) {
		// main button(s)
		Composite captureContainer = new Composite(parent, SWT.NONE);
		captureContainer.setLayout(new GridLayout(3, false));
		captureContainer.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fCapture = new Button(captureContainer, SWT.TOGGLE);
		fCapture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fCapture.setImage(createImage(parent.getDisplay(), "capture_small.gif")); //$NON-NLS-1$
		fCapture.setToolTipText(Messages.ScreenCapture_CAPTURE);
		fCapture.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The toggle's new state picks the action. Pressed starts a capture, delayed when
				// a timer is set; released discards the capture by reopening without an image.
				if (fCapture.getSelection()) {
					if (fTimerAmount > 0) {
						timedCapture();
					} else {
						capture(false);
					}
				} else {
					doReset();
				}
			}
		});

		Label timerLabel = new Label(captureContainer, SWT.NONE);
		timerLabel.setText(Messages.ScreenCapture_SET_TIMER);
		timerLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// timer spinner
		fTimerSpinner = new Spinner(captureContainer, SWT.BORDER);
		fTimerSpinner.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) fTimerSpinner.getLayoutData()).horizontalIndent = 5;
		// Only a minimum is set, so the spinner's own default maximum bounds the delay.
		fTimerSpinner.setMinimum(0);

		fTimerSpinner.setSelection(fTimerAmount);
		fTimerSpinner.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the field changes here; timedCapture reads it when capture is pressed.
				fTimerAmount = fTimerSpinner.getSelection();
			}
		});

		// add control decorator
		ControlDecoration controlDeco = new ControlDecoration(fTimerSpinner, SWT.LEFT | SWT.CENTER);
		// The info decoration appears only while the spinner has focus.
		controlDeco.setImage(createImage(parent.getDisplay(), "info_ovr.gif")); //$NON-NLS-1$
		controlDeco.setShowOnlyOnFocus(true);
		controlDeco.setDescriptionText(Messages.ScreenCapture_ENTER_TIME_DELAY);
	}

	protected void createActionBar(Composite parent) {
		final Composite buttonsContainer = new Composite(parent, SWT.NONE);
		// Three equal columns for undo, copy and save, followed by a format row below them.
		buttonsContainer.setLayout(new GridLayout(3, true));

		// On Mac the buttons sit with no horizontal spacing between them.
		if (fgIsMac) {
			((GridLayout) buttonsContainer.getLayout()).horizontalSpacing = 0;
		}

		buttonsContainer.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fUndo = new Button(buttonsContainer, SWT.PUSH);
		fUndo.setImage(createImage(parent.getDisplay(), "reset.gif")); //$NON-NLS-1$
		fUndo.setToolTipText(Messages.ScreenCapture_UNDO);
		fUndo.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fUndo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doUndo();
			}
		});

		fCopy = new Button(buttonsContainer, SWT.PUSH);
		fCopy.setImage(createImage(parent.getDisplay(), "copy.gif")); //$NON-NLS-1$
		fCopy.setToolTipText(Messages.ScreenCapture_COPY_TO_CLIPBOARD);
		fCopy.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fCopy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doCopy();
			}
		});

		fSave = new Button(buttonsContainer, SWT.PUSH);
		fSave.setImage(createImage(parent.getDisplay(), "save.gif")); //$NON-NLS-1$
		fSave.setToolTipText(Messages.ScreenCapture_SAVE);
		fSave.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSave();
			}
		});

		final GridLayout formatLayout = new GridLayout(2, false);
		formatLayout.marginHeight = 0;
		formatLayout.marginWidth = 0;
		Composite formatContainer = new Composite(buttonsContainer, SWT.NONE);
		formatContainer.setLayout(formatLayout);
		formatContainer.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		((GridData) formatContainer.getLayoutData()).horizontalSpan = 3;
		Label formatLabel = new Label(formatContainer, SWT.NONE);
		formatLabel.setText(Messages.ScreenCapture_FORMAT);
		formatLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));

		fFormatCombo = new Combo(formatContainer, SWT.READ_ONLY);
		fFormatCombo.setLayoutData(new GridData(SWT.FILL, 1, true, false));
		fFormatCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The item text becomes fFormat directly, so the combo entries must match the
				// format constants exactly.
				fFormat = fFormatCombo.getItem(fFormatCombo.getSelectionIndex());
			}
		});

		fFormatCombo.add(JPG);
		fFormatCombo.add(BMP);
		if (fgHasPNGSupport) {
			fFormatCombo.add(PNG);
		}

		// Selects the item matching fFormat; the indexes follow the add order above (JPG 0, BMP 1,
		// PNG 2). create has already turned PNG into JPG when PNG is unsupported.
		if (JPG.equals(fFormat)) {
			fFormatCombo.select(0);
		} else if (BMP.equals(fFormat)) {
			fFormatCombo.select(1);
		} else if (PNG.equals(fFormat) && fgHasPNGSupport) {
			fFormatCombo.select(2);
		}
	}

	private void doUndo() {
		fCaptureWindow.undo();
	}

	/**
	 * Rebuilds both windows without image data, keeping the dialog where it is, which returns
	 * everything to the uncaptured state.
	 */
	private void doReset() {
		reopen(null, fShell.getLocation(), false);
	}

	private void capture(boolean forceActive) {
		// The dialog's location is remembered and the dialog hidden before the capture window
		// produces the image; the rebuilt dialog reappears at that location.
		Point currentLocation = fShell.getLocation();
		fShell.setVisible(false);
		Image image = fCaptureWindow.capture();

		ImageData imageData = image.getImageData();
		reopen(imageData, currentLocation, forceActive);
	}

	private void reopen(final ImageData imageData, final Point location, final boolean forceActive) {
		// Capture bounds are read before close disposes the capture window, so the new one opens
		// with the same position and size. updateButtons runs last because open recreates every
		// widget.
		Rectangle captureBounds = fCaptureWindow.getShell().getBounds();
		close();
		open(imageData, captureBounds, location, forceActive);
		updateButtons(imageData != null);
	}

	private void timedCapture() {
		// Disabled for the countdown; the rebuild after capturing creates fresh controls.
		fCapture.setEnabled(false);
		fTimerSpinner.setEnabled(false);
		// Schedules one timer per second, and timer t fires after t seconds. With fTimerAmount 3,
		// the timers at 1s and 2s set the spinner to 2 and 1. The one at 3s (counter ==
		// fTimerAmount) restores 3 and calls capture(true).
		for (int t = fTimerAmount; t > 0; t--) {
			final int counter = t;
			fCapture.getDisplay().timerExec(counter * 1000, new Runnable() {
				public void run() {
					// Skips the tick once the capture button is disposed, for example after the
					// dialog was closed with Escape.
					if (fCapture.isDisposed()) {
						return;
					}
					if (counter == fTimerAmount) {
						fTimerSpinner.setSelection(fTimerAmount);
						capture(true);
					} else {
						fTimerSpinner.setSelection(fTimerAmount - counter);
					}
				}
			});
		}
	}

	private void doSave() {
		// The cropped image is disposed in finally, whether or not a file is chosen or the save
		// fails.
		Image capturedImage = fCaptureWindow.getCapturedImageCropped();
		try {
			FileDialog dialog = new FileDialog(fShell, SWT.SAVE);
			dialog.setOverwrite(true);
			// Proposes capture.<ext> filtered to the current format. The encoding actually written
			// is derived from the chosen file name's extension in saveCaptureToFile.
			dialog.setFileName("capture." + fFormat.toLowerCase()); //$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { "*." + fFormat.toLowerCase() }); //$NON-NLS-1$

			String file = dialog.open();
			if (file != null) {
				try {
					File f = new File(file);
					saveCaptureToFile(f, capturedImage);
					// A successful save resets to the uncaptured state; an IOException instead
					// shows its message or, when that is null, its toString().
					doReset();
				} catch (IOException e) {
					MessageBox box = new MessageBox(fShell, SWT.ICON_ERROR | SWT.OK);
					box.setText(Messages.ScreenCapture_ERROR);
					box.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
					box.open();
				}
			}
		} finally {
			capturedImage.dispose();
		}
	}

	private void doCopy() {
		// The clipboard is created on first use and again whenever a previous one was disposed.
		if (fClipboard == null || fClipboard.isDisposed()) {
			fClipboard = new Clipboard(Display.getDefault());
		}
		ImageTransfer imageTransfer = ImageTransfer.getInstance();
		Image capturedImg = fCaptureWindow.getCapturedImageCropped();
		// Only the ImageData is handed to the clipboard, so the cropped Image is disposed straight
		// after.
		fClipboard.setContents(new Object[] { capturedImg.getImageData() }, new Transfer[] { imageTransfer });
		capturedImg.dispose();
	}

	private void saveCaptureToFile(File file, Image capturedImage) throws IOException {
		// Encoding follows the lowercased extension. Anything unrecognised, such as "shot.gif", is
		// written as JPEG, and ".png" also becomes JPEG when PNG is unsupported.
		String name = file.getName().toLowerCase();

		int type = SWT.IMAGE_JPEG;
		if (name.endsWith(".bmp")) { //$NON-NLS-1$
			type = SWT.IMAGE_BMP;
		} else if (name.endsWith(".jpg")) { //$NON-NLS-1$
			type = SWT.IMAGE_JPEG;
		} else if (name.endsWith(".png")) { //$NON-NLS-1$
			type = SWT.IMAGE_PNG;
		}

		// fall back to JPEG when saving as PNG is not supported
		if (!fgHasPNGSupport && type == SWT.IMAGE_PNG) {
			type = SWT.IMAGE_JPEG;
		}

		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { capturedImage.getImageData() };

		// The stream is closed in finally, so it is released even when encoding throws.
		FileOutputStream os = new FileOutputStream(file);
		try {
			loader.save(os, type);
		} finally {
			os.close();
		}
	}

	public File saveToTemp() throws IOException {
		// Writes the cropped capture to a temp file with the current format's extension, marked
		// for deletion when the JVM exits. The upload path relies on this file.
		File file = File.createTempFile("capture", "." + fFormat.toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		Image capturedImage = fCaptureWindow.getCapturedImageCropped();
		try {
			saveCaptureToFile(file, capturedImage);
		} finally {
			capturedImage.dispose();
		}
		return file;
	}

	/**
	 * Opens the dialog window and the capture window
	 */
	protected void open() {
		// First open: no image, default capture bounds and no preset dialog location.
		open(null, null, null, false);
	}

	/**
	 * @param imageData the initial image
	 * @param captureBounds new bounds of the capture window
	 * @param location location of the dialog window
	 * @param forceActive flag if window should be activated after opening
	 */
	protected void open(ImageData imageData, Rectangle captureBounds, Point location, boolean forceActive) {
		create(imageData, captureBounds, location);
		fShell.open();
		// After a timed capture, forceActive brings the rebuilt dialog to the front; in every
		// other case focus goes to the capture window.
		if (imageData != null && forceActive) {
			fShell.forceActive();
		} else {
			fCaptureWindow.setFocus();
		}

		// Without a preset location the dialog is snapped beside the capture window, unless it is
		// detached.
		if (location == null) {
			updateShellLocation();
		}
	}

	/**
	 * Creates the elements of the screen capture window
	 */
	protected final void create() {
		create(null, null, null);
	}

	/**
	 * Creates the elements of the screen capture window
	 * 
	 * @param imageData the initial image
	 * @param captureBounds new bounds of the capture window
	 * @param location location of the dialog window
	 */
	@SuppressWarnings("restriction")
	protected final void create(ImageData imageData, Rectangle captureBounds, Point location) {
		// The on-top shell style is used only for the uncaptured dialog (imageData == null); a
		// dialog showing a capture gets the plain style.
		fShell = createShell(imageData == null);

		fMonitorBounds = fShell.getMonitor().getClientArea();

		// recreateHook re-registers the move/resize listener on the capture window's shell and
		// resyncs the dialog position and title.
		fCaptureWindow = new ScreenCaptureWindow(fShell) {
			@Override
			protected void recreateHook() {
				hookCaptureWindowListener();
				updateShellLocation();
				updateDimensionLabel();
			}
		};

		// Settings are read on every create. Because dispose saves fFormat before each close, a
		// reopen reads back the format chosen in the previous dialog; a null value falls back to
		// the default.
		IMemento settings = loadSettings();
		if (settings != null) {
			fFormat = settings.getString(PREF_FORMAT);
		}
		if (fFormat == null) {
			fFormat = fgHasPNGSupport ? PNG : JPG;
		}
		if (!fgHasPNGSupport && PNG.equals(fFormat)) {
			fFormat = JPG;
		}

		// The capture window must be initialised before createContents, because createDrawBar
		// reads its drawing style and color.
		fCaptureWindow.initialize(settings);
		createContents(fShell);

		fCaptureWindow.open(imageData, captureBounds);

		// Only on gtk and only for the uncaptured dialog: activating the capture window
		// un-maximizes the dialog.
		if (fgIsLinux && imageData == null) {
			// keep the dialog shell from being maximized when the capture window activates
			fCaptureWindow.getShell().addListener(SWT.Activate, new Listener() {
				public void handleEvent(Event event) {
					if (fShell != null && !fShell.isDisposed()) {
						fShell.setMaximized(false);
					}
				}
			});
		}

		// Bounds are applied before fShellBounds is snapshotted, so moveShell sees the final
		// dialog size.
		initializeBounds(location);

		fShellBounds = fShell.getBounds();
		updateDimensionLabel();

		hookCaptureWindowListener();

		// Added after initializeBounds, so the initial placement is not counted as a user move;
		// any later move outside updateShellLocation marks the dialog detached.
		fShell.addControlListener(new ControlAdapter() {
			public void controlMoved(ControlEvent e) {
				if (!fBlockMoveEvent) {
					fShellDetached = true;
				}
			}
		});
	}

	private void hookCaptureWindowListener() {
		// Keeps the dialog beside the capture window on move and resize, and keeps its title
		// showing the capture size on resize.
		fCaptureWindow.getShell().addControlListener(new ControlAdapter() {
			public void controlMoved(ControlEvent e) {
				updateShellLocation();
			}

			public void controlResized(ControlEvent e) {
				updateShellLocation();
				updateDimensionLabel();
			}
		});
	}

	private void updateShellLocation() {
		if (!fShellDetached) {
			// The flag brackets moveShell so the dialog's own move listener ignores this
			// programmatic move.
			fBlockMoveEvent = true;
			Rectangle capBounds = fCaptureWindow.getShell().getBounds();

			moveShell(capBounds);
			fBlockMoveEvent = false;
		}
	}

	/**
	 * @return the dialog shell
	 */
	public Shell getShell() {
		return fShell;
	}

	Shell getCaptureWindowShell() {
		return fCaptureWindow.getShell();
	}

	private void moveShell(Rectangle capBounds) {
		boolean placeLeft = false;
		// Goes left when going right would reach the monitor width. Otherwise it stays left only
		// if it is already left of the capture window and right of the monitor's left edge.
		// Example: capture at x=1500, width 300, dialog width 200, monitor width 1920.
		// 1500+300+200=2000 >= 1920, so the dialog moves to x=1500-200-15=1285, top-aligned.
		if (capBounds.x + capBounds.width + fShellBounds.width >= fMonitorBounds.width) {
			placeLeft = true;
		} else {
			placeLeft = fShell.getLocation().x < capBounds.x && fShell.getLocation().x > fMonitorBounds.x;
		}

		if (placeLeft) {
			fShell.setLocation(capBounds.x - fShellBounds.width - GAP_TO_CAPTURE_WINDOW, capBounds.y);
		} else {
			fShell.setLocation(capBounds.x + capBounds.width + GAP_TO_CAPTURE_WINDOW, capBounds.y);
		}
	}

	void updateDimensionLabel() {
		Point captureSize = fCaptureWindow.getCapturedSize();
		// The TOOL bit is set only for the on-top style chosen for the uncaptured dialog, so it
		// selects between the plain size title and the captured-size title.
		if ((fShell.getStyle() & SWT.TOOL) != 0) { // area modifyable
			fShell.setText(NLS.bind(Messages.ScreenCapture_PX_X_PX, captureSize.x, captureSize.y));
		} else {
			fShell.setText(NLS.bind(Messages.ScreenCapture_CAPTURE_PX_X_PX, captureSize.x, captureSize.y));
		}
	}

	/**
	 * Initializes the bounds of the dialog window
	 * 
	 * @param presetLocation location of the dialog window
	 */
	protected void initializeBounds(Point presetLocation) {
		// The size comes from the layout's preferred size. A preset location wins; otherwise the
		// dialog goes to the right of the capture window with the gap, top-aligned.
		Point size = getInitialSize();
		fShell.setSize(size);

		if (presetLocation != null) {
			fShell.setLocation(presetLocation);
		} else {
			Rectangle capBounds = fCaptureWindow.getShell().getBounds();
			fShell.setLocation(capBounds.x + capBounds.width + GAP_TO_CAPTURE_WINDOW, capBounds.y);
		}
	}

	/**
	 * @return the size of the dialog window
	 */
	protected Point getInitialSize() {
		// changed=true flushes cached layout data before measuring.
		Point computedSize = fShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		return computedSize;
	}

	/**
	 * Creates the shell container for the dialog window
	 * 
	 * @return the shell
	 */
	protected Shell createShell() {
		return createShell(true);
	}

	/**
	 * Creates the shell container for the dialog window
	 * 
	 * @param onTop indicating if the dialog window should be always on top
	 * @return the shell
	 */
	protected Shell createShell(boolean onTop) {
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// Zero margins; the shell is created on the default display with the style for the given
		// on-top choice.
		Shell shell = new Shell(Display.getDefault(), getShellStyle(onTop));

		shell.addHelpListener(new HelpListener() {
			public void helpRequested(HelpEvent e) {
				// A help request opens a web page through the system's default program.
				Program.launch("https://help.example/wiki/bin/view/Main/WorkItemScreenCaptureHelp"); //$NON-NLS-1$
			}
		});

		shell.setLayout(layout);

		// Four icon sizes let the platform choose; each image is registered in fResources through
		// createImage.
		Image[] images = new Image[4];
		images[0] = createImage(shell.getDisplay(), "rtc_logo_16.png"); //$NON-NLS-1$
		images[1] = createImage(shell.getDisplay(), "rtc_logo_32.png"); //$NON-NLS-1$
		images[2] = createImage(shell.getDisplay(), "rtc_logo_48.png"); //$NON-NLS-1$
		images[3] = createImage(shell.getDisplay(), "rtc_logo_64.png"); //$NON-NLS-1$

		shell.setImages(images);
		shell.setText(Messages.ScreenCapture_CAPTURE);
		// Disposing the shell, for example through its close button, runs dispose, which saves
		// settings and frees resources.
		shell.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});

		// For a captured dialog on Linux, activating the dialog un-maximizes the capture shell,
		// mirroring the listener added in create.
		if (!onTop && fgIsLinux) {
			shell.addListener(SWT.Activate, new Listener() {
				public void handleEvent(Event event) {
					Shell captureShell = fCaptureWindow.getShell();
					if (captureShell != null && !captureShell.isDisposed()) {
						captureShell.setMaximized(false);
					}
				}
			});
		}
		// Escape closes both windows.
		shell.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					close();
				}
			}
		});
		return shell;
	}

	/**
	 * Closes the capture shell and the dialog shell
	 */
	protected void close() {
		// dispose runs first while the capture window still exists. Closing the shell then fires
		// its dispose listener, so dispose runs a second time, by which point fResources is empty.
		dispose();
		fShell.close();
	}

	/**
	 * Disposes elements
	 */
	protected void dispose() {
		// Settings are saved before the capture window is disposed, so it can still write its own
		// values.
		saveSettings();

		fCaptureWindow.dispose();

		if (fClipboard != null) {
			fClipboard.dispose();
		}

		for (Resource resource : fResources) {
			resource.dispose();
		}
		fResources.clear();
	}

	/**
	 * The SWT shell style bits used to create the shell.
	 * 
	 * @return SWT style bits
	 */
	protected int getShellStyle() {
		return getShellStyle(true);
	}

	/**
	 * The SWT shell style bits used to create the shell.
	 * 
	 * @param onTop indicating if the dialog window should be always on top
	 * @return SWT style bits
	 */
	protected int getShellStyle(boolean onTop) {
		// With on top, gtk gets TOOL without ON_TOP; without on top, gtk adds MIN, and other
		// platforms use title and close only.
		if (fgIsLinux) {
			return onTop ? SWT.TOOL | SWT.TITLE | SWT.CLOSE : SWT.MIN | SWT.TITLE | SWT.CLOSE;
		}

		return onTop ? SWT.ON_TOP | SWT.TOOL | SWT.TITLE | SWT.CLOSE : SWT.TITLE | SWT.CLOSE;
	}

	private IMemento loadSettings() {
		FileReader reader = null;
		try {
			// Returns null when user.home is missing or absent on disk, when the settings file is
			// absent, or when reading or parsing throws; on failure the reader is closed.
			String homeDir = System.getProperty("user.home"); //$NON-NLS-1$
			if (homeDir == null || !new File(homeDir).exists()) {
				return null;
			}
			File settingsFile = new File(new File(homeDir), SETTINGS_FILE);
			if (!settingsFile.exists()) {
				return null;
			}
			reader = new FileReader(settingsFile);
			return XMLMemento.createReadRoot(reader);
		} catch (Exception e) {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException closeException) {
					// ignore
				}
			}
			return null;
		}
	}

	private void saveSettings() {
		// Builds a fresh memento and overwrites the settings file in the home directory. IO errors
		// are swallowed, so closing the dialog never fails because of settings.
		XMLMemento memento = XMLMemento.createWriteRoot(MEMENTO_ROOT);
		saveSettings(memento);

		String homeDir = System.getProperty("user.home"); //$NON-NLS-1$
		if (homeDir != null && new File(homeDir).exists()) {
			FileWriter writer = null;
			try {
				File settingsFile = new File(new File(homeDir), SETTINGS_FILE);
				if (!settingsFile.exists()) {
					settingsFile.createNewFile();
				}

				writer = new FileWriter(settingsFile);
				memento.save(writer);
			} catch (IOException e) {
				// ignore
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException closeException) {
						// ignore
					}
				}
			}
		}
	}

	private void saveSettings(IMemento memento) {
		// Format and the capture window's own settings share one memento.
		memento.putString(PREF_FORMAT, fFormat);
		fCaptureWindow.saveSettings(memento);
	}

	/**
	 * Launches the stand-alone capture dialog.
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		Display display = new Display();
		ScreenCapture capture = new ScreenCapture();
		capture.open();

		// getShell() is re-read on every iteration, so the loop follows the new shell that reopen
		// creates and ends only when no replacement follows.
		while (!capture.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Ends the JVM, including any daemon upload thread still running.
		System.exit(0);
	}

	private Image createImage(Display display, String path) {
		// Loads a class-relative resource image and registers it for disposal.
		Image img = new Image(display, getClass().getResourceAsStream(path));
		fResources.add(img);
		return img;
	}

	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	// WORKITEM COMPATIBILITY
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	private void createWorkItemBar(final Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		((GridLayout) container.getLayout()).marginHeight = 0;
		container.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.ScreenCapture_ATTACH_TO);

		final ToolBar bar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
		bar.setLayoutData(new GridData(SWT.FILL, 1, true, false));

		// The button for a specific work item appears only when jnlp.prop8 is set, and its decoded
		// value is shown in the button label.
		if (System.getProperty("jnlp.prop8") != null) { //$NON-NLS-1$
			final String id = Base64.getDecodedSystemProperty("jnlp.prop8"); //$NON-NLS-1$
			fAttachToWorkItem = new ToolItem(bar, SWT.PUSH);
			fAttachToWorkItem.setImage(createImage(parent.getDisplay(), "attach_obj.gif")); //$NON-NLS-1$
			fAttachToWorkItem.setText(NLS.bind(Messages.ScreenCapture_WORKITEM_ID, id));
			fAttachToWorkItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onAttachToWorkItem();
				}
			});
		}

		fAttachToNewWorkItem = new ToolItem(bar, SWT.PUSH);
		fAttachToNewWorkItem.setImage(createImage(parent.getDisplay(), "crtworkitem.gif")); //$NON-NLS-1$
		fAttachToNewWorkItem.setText(Messages.ScreenCapture_NEW_WORKITEM);
		fAttachToNewWorkItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each mode opens the remote dialog with its own fixed size and title.
				openRemoteItemDialog(Messages.ScreenCapture_CREATE_WORKITEM, new Point(700, 650), RemoteItemDialog.Mode.CREATE_WORKITEM);
			}
		});

		fAttachToOtherWorkItem = new ToolItem(bar, SWT.PUSH);
		fAttachToOtherWorkItem.setImage(createImage(parent.getDisplay(), "attach_obj.gif")); //$NON-NLS-1$
		fAttachToOtherWorkItem.setText(Messages.ScreenCapture_OTHER_WORKITEM);
		fAttachToOtherWorkItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openRemoteItemDialog(Messages.ScreenCapture_SELECT_WORKITEM, new Point(550, 480), RemoteItemDialog.Mode.PICK_WORKITEM);
			}
		});
	}

	private void openRemoteItemDialog(String title, Point size, RemoteItemDialog.Mode mode) {
		RemoteItemDialog dialog = new RemoteItemDialog(fShell, title, size, mode);
		// On OK, the selected location drives the upload; a null location or any exception is
		// reported in an error box.
		if (dialog.open() == SWT.OK) {
			try {
				String selectedWorkItemLocation = dialog.getSelectedWorkItemNamedLocation();
				if (selectedWorkItemLocation != null) {
					onAttachToWorkItem(selectedWorkItemLocation, mode);
				} else {
					showError(Messages.ScreenCapture_ERROR_REMOTE_ITEM_DIALOG);
				}
			} catch (Exception e) {
				showError(e);
			}
		}
	}

	private void onAttachToWorkItem() {
		try {
			// Uploads with no location and no mode; on success the windows close and no question
			// is asked.
			onAttachToWorkItem(null, null);
		} catch (IOException e) {
			showError(e);
		}
	}

	private void onAttachToWorkItem(final String workItemLocation, final RemoteItemDialog.Mode mode) throws IOException {
		// The temp file is written on the UI thread, every shell is disabled, and the upload runs
		// on a separate thread. Results come back to the UI thread through asyncExec. On success
		// shells are re-enabled, a null location closes the windows, and a non-null mode asks
		// whether to open the location. On failure asyncShowError re-enables the shells and shows
		// the message.
		final File capture = saveToTemp();
		setBusy(true);
		Thread uploadThread = new Thread() {
			@Override
			public void run() {
				try {
					CaptureUploader.doUpload(capture, workItemLocation);
				} catch (Exception e) {
					asyncShowError(e);
					return;
				}

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						setBusy(false);
						if (workItemLocation == null) {
							close();
						}

						if (mode != null) {
							MessageBox box = new MessageBox(fShell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
							if (mode == RemoteItemDialog.Mode.CREATE_WORKITEM) {
								box.setText(Messages.ScreenCapture_CREATE_WORKITEM);
							} else {
								box.setText(Messages.ScreenCapture_SELECT_WORKITEM);
							}
							box.setMessage(Messages.ScreenCapture_OPEN_WORKITEM_QUESTION);
							if (box.open() == SWT.YES) {
								Program.launch(workItemLocation);
							}
						}
					}
				});
			}
		};
		// Daemon, so a pending upload does not keep the JVM alive on its own.
		uploadThread.setDaemon(true);
		uploadThread.start();
	}

	private void setBusy(boolean busy) {
		// Applies to every shell on the default display, the capture window included; a null
		// cursor restores the default one.
		Shell[] shells = Display.getDefault().getShells();
		for (Shell shell : shells) {
			shell.setCursor(busy ? shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
			shell.setEnabled(!busy);
		}
	}

	private void asyncShowError(final Exception e) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				setBusy(false);
				showError(e.getMessage());
			}
		});
	}

	private void showError(Exception e) {
		// The exception message may be null and is passed on unchanged into the error text.
		showError(e.getMessage());
	}

	private void showError(String error) {
		MessageBox box = new MessageBox(fShell, SWT.ICON_ERROR | SWT.OK);
		box.setText(Messages.ScreenCapture_ERROR);
		box.setMessage(NLS.bind(Messages.ScreenCapture_ERROR_ATTACHING_CAPTURE, error));
		box.open();
	}

	private boolean showWorkItemToolBar() {
		// The work item bar is shown only when jnlp.prop1, jnlp.prop3 and jnlp.prop4 are all set.
		if (System.getProperty("jnlp.prop1") != null && System.getProperty("jnlp.prop3") != null && System.getProperty("jnlp.prop4") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;
	}
}
