/*
 * Marks a rectangle of the desktop with four undecorated, always-on-top dialogs placed just
 * outside its edges, which the user drags to move or resize it. bounds holds the inner rectangle;
 * setBounds clamps it to the minimum size, repositions the borders and the optional centre and
 * control dialogs, and notifies the listener on change. One MouseHandler serves every window. A
 * press picks either a resize factor row from the border's hit zone or plain movement, and each
 * drag feeds the pointer delta through those factors back into setBounds. BorderPanel paints the
 * hit zones so the user can see them.
 */
package com.quanoria.uv.media.java.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Translucent borderless Swing windows that allow to resize and move around a
 * region of the screen it covers.
 * 
 */
public final class DesktopRegionSelection {

    /**
     * A callback interface to notify on dimension changes.
     */
    public static interface IListener {

        /**
         * Receives a copy of the new bounds, so changing it doesn't affect the selection.
         */
        void onChange(Rectangle newBounds);
    }

    // ========================================================================

    private final MouseHandler mouseHandler        = new MouseHandler();

    private Color              borderColor         = Color.RED;
    private int                borderSize          = 4;
    private Color              cornerColor         = Color.ORANGE;
    /**
     * Length of each end zone and half the length of the middle zone, in pixels, used by both hit
     * testing and painting.
     */
    private int                cornerSize          = 32;
    /**
     * setBounds and drag trimming keep the region at least this large.
     */
    private Dimension          minimumSize         = new Dimension(320, 240);
    private boolean            resizeable          = true;
    /**
     * Tracks border visibility so repeated setVisible calls with the same value do nothing.
     */
    private boolean            visible             = false;

    /**
     * Inner region, borders excluded; setBounds updates it in place.
     */
    private Rectangle          bounds              = new Rectangle(0, 0, 320,
                                                           240);

    /**
     * Order is top, right, bottom, left; the constructor and setBounds rely on these indices.
     */
    private BorderWindow[]     borders             = new BorderWindow[4];
    /**
     * Optional dialogs that follow the region: centre is kept in its middle, control just below
     * the bottom border.
     */
    private JDialog            centre              = null, control = null;

    private IListener          listener            = null;

    public DesktopRegionSelection() {
        this(null);
    }

    /**
     * Each border gets three cursors and three factor rows, one per hit zone (start, middle, end).
     * A row {x, y, width, height} multiplies the drag delta. For example, the top-left row {1, 1,
     * -1, -1} with a drag of (10, 5) moves x and y by 10 and 5 and shrinks width and height by the
     * same amounts, so the bottom-right corner stays put.
     */
    public DesktopRegionSelection(final JDialog owner) {
        // top
        borders[0] = new BorderWindow(owner, new int[] { Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR },
                new int[][] {
                        { 1, 1, -1, -1 },
                        { 0, 1, 0, -1 },
                        { 0, 1, 1, -1 } });

        // right
        borders[1] = new BorderWindow(owner, new int[] { Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR },
                new int[][] {
                        { 0, 1, 1, -1 },
                        { 0, 0, 1, 0 },
                        { 0, 0, 1, 1 } });

        // bottom
        borders[2] = new BorderWindow(owner, new int[] { Cursor.SW_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR },
                new int[][] {
                        { 1, 0, -1, 1 },
                        { 0, 0, 0, 1 },
                        { 0, 0, 1, 1 } });

        // left
        borders[3] = new BorderWindow(owner, new int[] { Cursor.NW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR },
                new int[][] {
                        { 1, 1, -1, -1 },
                        { 1, 0, -1, 0 },
                        { 1, 0, -1, 1 } });

        // setUndecorated has to happen before a dialog becomes displayable, and Window.setOpacity,
        // used by setOpacity, works only on undecorated windows.
        for (final JDialog border : borders) {
            border.addMouseListener(mouseHandler);
            border.addMouseMotionListener(mouseHandler);

            border.setAlwaysOnTop(true);
            border.setUndecorated(true);
        }
    }

    /**
     * Sets shape change listener.
     * 
     * @param listener
     *            listener
     */
    public void setListener(final IListener listener) {
        this.listener = listener;
    }

    public int getBorderSize() {
        return borderSize;
    }

    /**
     * Returns the live rectangle, not a copy; setBounds changes it in place.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public void setBorderColor(final Color newBorderColor) {
        // Applied to the content panes at once; the painted zones follow when the repaint posted
        // by refreshBorders runs.
        borderColor = newBorderColor;

        for (final BorderWindow border : borders) {
            border.getContentPane().setBackground(newBorderColor);
        }

        refreshBorders();
    }

    public void setBorderSize(final int newBorderSize) {
        // Takes effect at the next setBounds.
        borderSize = newBorderSize;
    }

    public void setCornerColor(final Color newCornerColor) {
        cornerColor = newCornerColor;
        refreshBorders();
    }

    public void setCornerSize(final int newCornerSize) {
        // Used from the next hit test and repaint on.
        cornerSize = newCornerSize;
    }

    /**
     * Width and height below the minimum are raised to it; x and y are kept as given.
     */
    public void setBounds(final int x, final int y, final int w, final int h) {
        // check size boundaries
        final int iw = (w < minimumSize.width) ? minimumSize.width : w,
                ih = (h < minimumSize.height) ? minimumSize.height : h;

        // For example, with border size 4 and region (100, 50, 320, 240), the borders are top (96,
        // 46, 328, 4), right (420, 46, 4, 248), bottom (96, 290, 328, 4) and left (96, 46, 4,
        // 248). They overlap at the corners and enclose the region.
        borders[0].setBounds(x - borderSize, y - borderSize, iw + 2 *
                borderSize, borderSize);
        borders[1].setBounds(x + iw, y - borderSize, borderSize,
                ih + 2 * borderSize);
        borders[2].setBounds(x - borderSize, y + ih, iw + 2 * borderSize,
                borderSize);
        borders[3].setBounds(x - borderSize, y - borderSize, borderSize, ih + 2
                *
                borderSize);

        if (centre != null) {
            final int centreW = centre.getWidth(), centreH = centre.getHeight();
            // Centre keeps its own size and is centred in the region.
            centre.setBounds(x + (iw - centreW) / 2, y + (ih - centreH) / 2,
                    centreW, centreH);
        }

        if (control != null) {
            final int controlW = control.getWidth(),
                    controlH = control.getHeight();
            // Control keeps its size, with its left edge flush with the left border's outer edge,
            // just below the bottom border.
            control.setBounds(x - borderSize, y + ih + borderSize, controlW,
                    controlH);
        }

        // Compared against the clamped sizes, so repeating a request for a size below the minimum
        // reports no change.
        boolean changed = bounds.x != x ||
                          bounds.y != y ||
                          bounds.width != iw ||
                          bounds.height != ih;

        bounds.x = x;
        bounds.y = y;
        bounds.width = iw;
        bounds.height = ih;

        if (listener != null && changed) {
            listener.onChange(new Rectangle(bounds));
        }
    }

    /**
     * Moves the mouse handler from the previous dialog to the new one; null detaches it. Dragging
     * the centre moves the region, since only border windows have resize zones.
     */
    public void setCentre(final JDialog centre) {
        if (this.centre != null) {
            this.centre.removeMouseListener(mouseHandler);
            this.centre.removeMouseMotionListener(mouseHandler);
        }

        this.centre = centre;

        if (centre == null) {
            return;
        }

        this.centre.addMouseListener(mouseHandler);
        this.centre.addMouseMotionListener(mouseHandler);

        final int w = this.centre.getWidth(), h = this.centre.getHeight();
        this.centre.setBounds(bounds.x + (bounds.width - w) / 2, bounds.y +
                (bounds.height - h) / 2, w, h);
    }

    /**
     * Same handling as setCentre, but the dialog is placed below the bottom border.
     */
    public void setControl(final JDialog control) {
        if (this.control != null) {
            this.control.removeMouseListener(mouseHandler);
            this.control.removeMouseMotionListener(mouseHandler);
        }

        this.control = control;

        if (this.control == null) {
            return;
        }

        this.control.addMouseListener(mouseHandler);
        this.control.addMouseMotionListener(mouseHandler);

        final int w = this.control.getWidth(), h = this.control.getHeight();
        this.control.setBounds(bounds.x - borderSize, bounds.y + bounds.height +
                borderSize, w, h);
    }

    /**
     * Sets border top left corner location.
     * 
     * @param x
     *            top left corner X
     * @param y
     *            top left corner Y
     */
    public void setLocation(final int x, final int y) {
        setBounds(x, y, bounds.width, bounds.height);
    }

    /**
     * Sets minimum region size.
     * 
     * @param width
     *            minimum width
     * @param height
     *            minimum height
     */
    public void setMinimumSize(final int width, final int height) {
        // Doesn't re-clamp the current bounds; it applies from the next setBounds or drag.
        this.minimumSize = new Dimension(width, height);
    }

    /**
     * Sets opacity.
     * 
     * @param opacity
     *            opacity level (0...1)
     */
    public void setOpacity(final float opacity) {
        // Only the borders change; the centre and control dialogs keep their opacity.
        for (final BorderWindow border : borders) {
            border.setOpacity(opacity);
        }
    }

    /**
     * Sets whether or not region is resizeable.
     * 
     * @param resizeable
     *            resizeable
     */
    public void setResizeable(final boolean resizeable) {
        // Affects hit testing at once and the painted zones after refreshBorders.
        this.resizeable = resizeable;
        refreshBorders();
    }

    /**
     * Sets region size.
     * 
     * @param width
     *            region width
     * @param height
     *            region height
     */
    public void setSize(final int width, final int height) {
        setBounds(bounds.x, bounds.y, width, height);
    }

    /**
     * Sets visibility flag.
     * 
     * @param visible
     *            visible
     */
    public void setVisible(final boolean visible) {
        // Only the border windows are shown or hidden, not the centre or control dialogs.
        if (this.visible == visible) {
            return;
        }

        this.visible = visible;

        for (final BorderWindow border : borders) {
            border.setVisible(visible);
        }
    }

    /**
     * Releases allocated resources.
     */
    public void dispose() {
        setVisible(false);

        for (int i = 0; i < borders.length; i += 1) {
            borders[i].dispose();
        }

        // After this the array is gone, so methods that touch the borders can no longer be used.
        borders = null;
    }

    // ========================================================================
    // Utilities

    private Point toScreenPoint(final MouseEvent event) {
        // Screen coordinates keep drag deltas consistent while the window under the pointer moves
        // with the region.
        return event.getLocationOnScreen();
    }

    private void refreshBorders() {
        // The repaint runs later on the event dispatch thread rather than in the caller.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                for (final BorderWindow border : borders) {
                    border.refresh();
                }
            }
        });
    }

    // ========================================================================

    final class MouseHandler extends MouseInputAdapter {

        /**
         * Move only: x and y follow the delta and the size stays the same.
         */
        private final int[] noResizeFactors = new int[] { 1, 1, 0, 0 };

        /**
         * Shared by all windows, so only one drag is tracked at a time.
         */
        private Point       lastPoint       = null;
        private int[]       factors         = null;
        private long        lastDragTime    = 0;

        public MouseHandler() {
        }

        @Override
        public void mousePressed(final MouseEvent event) {
            lastPoint = toScreenPoint(event);
            // Defaults to moving; a press inside a border's hit zone switches to that zone's
            // resize row.
            factors = noResizeFactors;

            final Component source = event.getComponent();

            if (source instanceof BorderWindow) {
                final int hitZone = hitZone(event);

                if (hitZone >= 0) {
                    factors = ((BorderWindow) source).resizeFactors[hitZone];
                }
            }
        }

        @Override
        public void mouseDragged(final MouseEvent event) {
            if (!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }

            final long time = System.currentTimeMillis();

            final long lastDragDelta = time - lastDragTime;

            // throttle resizes
            if (lastDragDelta >= 0 && lastDragDelta < 50) {
                return;
            }

            final Point point = toScreenPoint(event);

            // Relies on mousePressed having set lastPoint and factors.
            int dx = point.x - lastPoint.x, dy = point.y - lastPoint.y;

            if (dx == 0 && dy == 0) {
                return;
            }

            // trim dx and dy so that the resize remains within limits
            if (bounds.width + (factors[2] * dx) < minimumSize.width) {
                // Dropping the delta on an axis whose size would fall below the minimum also stops
                // that axis's x or y change, so the opposite edge doesn't slide while setBounds
                // clamps. For example, with width 330, minimum 320 and a left-edge drag of dx =
                // 15, the width would become 315, so dx becomes 0.
                dx = 0;
            }

            if (bounds.height + (factors[3] * dy) < minimumSize.height) {
                dy = 0;
            }

            setBounds(bounds.x + (factors[0] * dx), bounds.y + (factors[1] * dy),
                    bounds.width + (factors[2] * dx),
                    bounds.height + (factors[3] * dy));
            lastDragTime = time;
            lastPoint = point;
        }

        @Override
        public void mouseMoved(final MouseEvent event) {
            final Component source = event.getComponent();

            if (!(source instanceof BorderWindow)) {
                return;
            }

            final BorderWindow border = (BorderWindow) source;

            final int hitZone = hitZone(event);
            // Outside every zone, or when resizing is off, the move cursor is shown.
            border.setCursor(Cursor.getPredefinedCursor(hitZone < 0
                    ? Cursor.MOVE_CURSOR
                    : border.cursorTypes[hitZone]));
        }

        /**
         * Called only for BorderWindow sources. It measures along the window's long axis: 0 within
         * cornerSize of the start, 2 within cornerSize of the end, 1 within cornerSize of the
         * middle, and -1 (move) otherwise. For example, on a 328-wide top border with cornerSize
         * 32, x up to 32 gives 0, x from 296 gives 2, and x from 132 to 196 gives 1.
         */
        private int hitZone(final MouseEvent event) {
            if (!resizeable) {
                return -1;
            }

            final Point point = event.getPoint();
            final BorderWindow source = (BorderWindow) event.getComponent();
            final int sourceWidth = source.getWidth(),
                    sourceHeight = source.getHeight();

            final int eventPos = sourceWidth < sourceHeight
                    ? point.y
                    : point.x;
            final int borderLength = sourceWidth < sourceHeight
                    ? sourceHeight
                    : sourceWidth;

            if (eventPos <= cornerSize) {
                return 0;
            }

            if (eventPos >= borderLength - cornerSize) {
                return 2;
            }

            return Math.abs(borderLength / 2 - eventPos) <= cornerSize ? 1 : -1;
        }
    }

    // ========================================================================

    final class BorderWindow extends JDialog {

        private class BorderPanel extends JComponent {

            private static final long serialVersionUID = 8675538294236043959L;

            public BorderPanel() {
            }

            @Override
            public void paintComponent(final Graphics g) {
                super.paintComponent(g);

                final int w = getWidth(), h = getHeight();

                // When resizing is off the zones are painted in the border colour, so they don't
                // stand out; unpainted parts show the content pane background.
                g.setColor(resizeable
                        ? cornerColor
                        : borderColor);

                if (w < h) {
                    // vertical border: pieces stacked along its height
                    g.fillRect(0, 0, w, cornerSize);
                    // The middle piece spans 2 cornerSize centred on the midpoint, matching hit
                    // zone 1.
                    g.fillRect(0, h / 2 - cornerSize, w, 2 * cornerSize);
                    g.fillRect(0, h - cornerSize, w, cornerSize);
                } else {
                    // horizontal border: pieces placed along its width
                    g.fillRect(0, 0, cornerSize, h);
                    g.fillRect(w / 2 - cornerSize, 0, 2 * cornerSize, h);
                    g.fillRect(w - cornerSize, 0, cornerSize, h);
                }
            }
        }

        private static final long serialVersionUID = -8669478930261290642L;

        private final BorderPanel panel;

        /**
         * Indexed by hit zone 0 to 2, like the rows of resizeFactors.
         */
        public int[]              cursorTypes;

        public int[][]            resizeFactors;

        public BorderWindow(final JDialog owner, final int[] cursorTypes,
                final int[][] resizeFactors) {
            super(owner);
            getRootPane().putClientProperty( // no shadow on frame border
                    "Window.shadow", Boolean.FALSE);

            this.cursorTypes = cursorTypes;
            this.resizeFactors = resizeFactors;

            getContentPane().setBackground(borderColor);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(panel = new BorderPanel(), BorderLayout.CENTER);
        }

        public void refresh() {
            panel.repaint();
        }
    }

}
