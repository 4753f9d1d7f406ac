/*
 * Shows one SWT Image in a canvas scrolled by hand. origin holds the image's draw offset, and it
 * is always the negated scrollbar selection. The scroll listeners shift the drawn pixels and
 * update origin. The resize listener re-clamps the scrollbars, and the paint listener draws the
 * image at origin and fills any uncovered margin. The view owns the image it shows and disposes it
 * when the image is replaced or the view closes.
 */
package com.cyleto.understand.plugin.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.part.ViewPart;

/**
 * View for showing a rendered image in a scrollable canvas.
 */

public class ImageViewer extends ViewPart {
	private Canvas canvas;
	private Image img;
	private Point origin = new Point(0, 0);

	public static final String ID = "com.cyleto.understand.plugin.views.imageViewer"; //$NON-NLS-1$
	
	public Display getDisplay() {
		return canvas.getDisplay();
	}
	
	/**
	 * Needs the canvas, so call it only after createPartControl. Any previous image is disposed
	 * and the view takes ownership of the new one. For an 800-wide image in a 300-wide client, the
	 * horizontal bar gets max 800, thumb 300 and page step 300.
	 */
	public void setImage(Image img, String viewName) {
		if (this.img != null && !this.img.isDisposed()) {
			this.img.dispose();
			this.img = null;
		}
		
		this.img = img;
		
		origin.y = origin.x = 0;

		Rectangle rect = this.img.getBounds();
		Rectangle client = canvas.getClientArea();
		final ScrollBar hBar = canvas.getHorizontalBar();
		hBar.setValues(0, 0, rect.width, Math.min(rect.width, client.width), 10, Math.min(rect.width, client.width));
		final ScrollBar vBar = canvas.getVerticalBar();
		vBar.setValues(0, 0, rect.height, Math.min(rect.height, client.height), 10, Math.min(rect.height, client.height));
		canvas.redraw();
		
		setPartName(viewName);
	}
	
	public void createPartControl(Composite parent) {
		canvas = new Canvas(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.V_SCROLL | SWT.H_SCROLL);
		
		// Placeholder image so the listeners have bounds to read before setImage is called.
		img = new Image (canvas.getDisplay(), 150, 200);
		final ScrollBar hBar = canvas.getHorizontalBar ();
		hBar.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				int hSelection = hBar.getSelection ();
				// The scroll distance is new offset minus old. For example, with origin.x 0 and
				// selection 100, destX is -100, which moves the contents left 100 pixels.
				int destX = -hSelection - origin.x;
				Rectangle rect = img.getBounds ();
				canvas.scroll (destX, 0, 0, 0, rect.width, rect.height, false);
				origin.x = -hSelection;
			}
		});
		
		final ScrollBar vBar = canvas.getVerticalBar ();
		vBar.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				int vSelection = vBar.getSelection ();
				int destY = -vSelection - origin.y;
				Rectangle rect = img.getBounds ();
				canvas.scroll (0, destY, 0, 0, rect.width, rect.height, false);
				origin.y = -vSelection;
			}
		});

		canvas.addListener (SWT.Resize,  new Listener () {
			public void handleEvent (Event e) {
				Rectangle rect = img.getBounds();
				Rectangle client = canvas.getClientArea();

				hBar.setMaximum (rect.width);
				vBar.setMaximum (rect.height);
				hBar.setThumb (Math.min (rect.width, client.width));
				vBar.setThumb (Math.min (rect.height, client.height));
				
				int hPage = rect.width - client.width;
				int vPage = rect.height - client.height;
				int hSelection = hBar.getSelection();
				int vSelection = vBar.getSelection();

				// If the grown window pushes the selection past the last page, origin follows the
				// clamped selection; an image that fits fully resets it to 0.
				if (hSelection >= hPage) {
					if (hPage <= 0) hSelection = 0;
					origin.x = -hSelection;
				}
				
				if (vSelection >= vPage) {
					if (vPage <= 0) vSelection = 0;
					origin.y = -vSelection;
				}

				canvas.redraw ();
			}
		});
		
		canvas.addListener (SWT.Paint, new Listener () {
			public void handleEvent (Event e) {
				GC gc = e.gc;
				gc.drawImage (img, origin.x, origin.y);
					
				Rectangle rect = img.getBounds();
				Rectangle client = canvas.getClientArea();

				// The margins are measured from the image size, not from origin, and are filled
				// with the GC's background color.
				int marginWidth = client.width - rect.width;
				if (marginWidth > 0) {
					gc.fillRectangle(rect.width, 0, marginWidth, client.height);
				}
				
				int marginHeight = client.height - rect.height;
				if (marginHeight > 0) {
					gc.fillRectangle(0, rect.height, client.width, marginHeight);
				}
			}
		});
		
	}

	public void setFocus() {
		canvas.setFocus();
	}

	public void dispose() {
		img.dispose();
		canvas.dispose();
		super.dispose();
	}
}
