/*
 * Routes a canvas's paint events to the abstract doPaint. When the canvas style asks for no
 * background and the platform does not double buffer it, drawing goes into an off-screen image
 * first. The constructor registers the paint listener and, in buffered mode only, a dispose
 * listener that frees the image held in fBuffer.
 */
package com.ibm.team.workitem.capture.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Convenience to paint a canvas, through an off-screen buffer when the canvas
 * has no background and is not double buffered by the platform
 */
public abstract class DoubleBufferPainter {
    
    /**
     * Off-screen image reused across paints; recreated when the canvas size changes and disposed
     * together with the canvas.
     */
    private Image fBuffer;
    
    public DoubleBufferPainter(final Canvas canvas) {
        int style= canvas.getStyle();
        // Decided once from the style at construction: SWT.NO_BACKGROUND alone buffers, while
        // NO_BACKGROUND together with DOUBLE_BUFFERED paints directly.
        final boolean useDoubleBuffer= (style & SWT.NO_BACKGROUND) != 0 && (style & SWT.DOUBLE_BUFFERED) == 0;
        
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                if (useDoubleBuffer) {
                    doubleBufferPaint(canvas, event);
                } else {
                    doPaint(event);
                }
            }
        });
        if (useDoubleBuffer) {
            canvas.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    if (fBuffer != null) {
                        fBuffer.dispose();
                        fBuffer= null;
                    }
                }
            });
        }
    }
    
    public abstract void doPaint(PaintEvent event);
    
    private void doubleBufferPaint(Canvas canvas, PaintEvent event) {
        GC eventGC= event.gc;
        
        Point size= canvas.getSize();
        // A canvas of 1 pixel or less in either direction is not painted at all.
        if (size.x <= 1 || size.y <= 1) {
            return;
        }
        
        
        if (fBuffer != null) {
            Rectangle r= fBuffer.getBounds();
            if (r.width != size.x || r.height != size.y) {
                fBuffer.dispose();
                fBuffer= null;
            }
        }
        if (fBuffer == null) {
            fBuffer= new Image(canvas.getDisplay(), size.x, size.y);
        }
        
        // doPaint receives the event with gc swapped to a GC on the buffer, so subclasses draw the
        // same way in both modes; background, foreground and font are carried over first. The
        // buffer GC is disposed before the image is copied onto the original GC at 0,0.
        GC gc= new GC(fBuffer);
        try {
            canvas.drawBackground(gc, 0, 0, size.x, size.y);
            gc.setForeground(event.gc.getForeground());
            gc.setFont(event.gc.getFont());
            
            event.gc= gc;
            doPaint(event);
        } finally {
            gc.dispose();
        }
        eventGC.drawImage(fBuffer, 0, 0);
    }
}
