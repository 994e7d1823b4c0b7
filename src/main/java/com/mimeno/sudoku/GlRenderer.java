/*
 * Draws the sudoku board with OpenGL ES 1.x in a GLSurfaceView that renders only when asked.
 * refreshFrame posts drawRunnable to a Handler. drawRunnable fills the back FrameState from the
 * controller and puzzle under lockFront, marks it dirty and requests a render. On the GL thread,
 * onDrawFrame swaps back and front under the same lock and draws only from front. While
 * controller.tick() returns true, drawRunnable schedules another refresh about 16 ms later, which
 * drives animation; ConfigChooser picks the EGL config by exact channel, depth and stencil sizes
 * with fallbacks.
 */
package com.mimeno.sudoku;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import app.gfx.GlUtil;
import app.gfx.Log;
import app.gfx.StringUtils;

class GlRenderer implements GameActivity.BoardView
{
    private GameActivity activity;
    private GameActivity.BoardController controller;
    private Handler handler;
    Context context;
    /**
     * width and height are written by onSurfaceChanged on the GL thread and read from other
     * threads through getWidth and getHeight, hence volatile.
     */
    private volatile int width;
    private volatile int height;
    /**
     * Set from setBackgroundTheme; onDrawFrame reloads the background when it differs from
     * lastImageIndex, and -1 means no background is loaded.
     */
    private volatile int imageIndex;


    private BoardSurfaceView glView;
    private BoardRenderer renderer;

    /**
     * Set by drawRunnable and cleared by refreshFrame, so extra posts of drawRunnable after one
     * refresh sync and render only once.
     */
    private volatile boolean renderQueued;

    GlRenderer(Activity context, GameActivity activity, GameActivity.BoardController controller)
    {
        // -1 stops loadBackground from loading anything until setBackgroundTheme gives an index.
        imageIndex = -1;
        renderQueued = false;

        Log.log("create openGL render");

        this.context = context;
        this.activity = activity;
        this.controller = controller;
        // The Handler binds to the looper of the constructing thread, so drawRunnable and
        // requestRunnable run there, not on the GL thread.
        this.handler = new Handler();
        this.glView = new BoardSurfaceView(context);
        this.renderer = new BoardRenderer();

        // The config chooser must be set before setRenderer, and setRenderMode only works after
        // setRenderer, so this order is required; false tries 8-bit configs before RGB565.
        glView.setEGLConfigChooser(new ConfigChooser(false));

        glView.setRenderer(renderer);
        // Frames are drawn only after requestRender, which drawRunnable issues after each sync.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }


    private Runnable drawRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // renderer is null after releaseView, so posts still queued at that point do nothing.
            if (renderer == null)
                return;

            if (renderQueued) // already handled since the last refresh request. do not render again.
                return;
            renderQueued = true;


            boolean needUpdateCellState = false;

            synchronized (renderer.lockFront) // not drawing... we can update back buffer and then swap
            {
                // The return value comes from controller.tick(). True means another frame is
                // needed.
                needUpdateCellState = renderer.back.syncFromActivity();
                // signal renderer to swap buffers. Set under the lock, so a swap of the previous
                // sync cannot clear it after this back buffer was filled.
                renderer.dirty = true;
            }


            // Set after the first sync, so onDrawFrame only clears the screen until a back buffer
            // has been filled.
            renderer.ready = true;

            // request openGL render (actual rendering will be called by glThread)
            glView.requestRender();

            // Posting requestRunnable instead of drawRunnable goes through refreshFrame, which
            // clears renderQueued so the next sync is not skipped.
            if (needUpdateCellState)
                handler.postDelayed(requestRunnable, 16);//request animation frame ~60fps
        }
    };

    private Runnable requestRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshFrame();
        }
    };

    /**
     * Safe to call from any thread with a Handler post; onSurfaceChanged calls it from the GL
     * thread.
     */
    @Override
    public void refreshFrame()
    {
        renderQueued = false;
        handler.post(drawRunnable);
    }




    /**
     * Recycles the pending bitmap and drops the renderer; drawRunnable, onDrawFrame and onResume
     * test for null and stop working afterwards.
     */
    @Override
    public void releaseView()
    {
        Log.log("release openGL render");

        BoardRenderer renderer = this.renderer;
        if (renderer != null)
        {
            renderer.releaseBitmap();
            this.renderer = null;
        }
    }

    @Override
    public void pauseAnimation()
    {
        // A zero cachedSize makes updateFontSizes reload every font on the next frame.
        renderer.invalidateSize();
    }

    @Override
    public void startAnimation()
    {
    }

    @Override
    public void setBackgroundTheme(int index)
    {
        // The GL thread sees the new index on the next frame and reloads the background texture
        // then.
        imageIndex = index;
        refreshFrame();
    }


    @Override
    public void invalidateBoard()
    {
        refreshFrame();
    }


    @Override
    public void onAttached()
    {

    }

    @Override
    public View getView()
    {
        return glView;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public void onPause()
    {
        glView.onPause();
    }


    @Override
    public void onResume()
    {
        // After releaseView there is no renderer to resume.
        if (renderer != null)
            glView.onResume();
    }


    /**
     * Passes every touch event to the controller; its return value tells Android whether the event
     * was consumed.
     */
    private class BoardSurfaceView extends GLSurfaceView
    {
        public BoardSurfaceView(Context context)
        {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return controller.onTouch(event);
        }
    }


    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        /**
         * With every size set to 0 as a minimum, eglChooseConfig puts no limit on the sizes; exact
         * sizes are matched later in findMatching.
         */
        protected int[] configSpec =
                {
                        EGL10.EGL_RED_SIZE, 0, //any
                        EGL10.EGL_GREEN_SIZE, 0, //any
                        EGL10.EGL_BLUE_SIZE, 0, //any
                        EGL10.EGL_ALPHA_SIZE, 0, //any
                        EGL10.EGL_DEPTH_SIZE, 0, //any
                        EGL10.EGL_STENCIL_SIZE, 0, //any
                        EGL10.EGL_NONE
                };

        /**
         * One-element output array reused by every eglGetConfigAttrib call.
         */
        int[] attribBuffer = new int[1];
        boolean preferFallback;

        ConfigChooser(boolean preferFallback)
        {
            this.preferFallback = preferFallback;
        }

        /**
         * Returns defaultValue when the attribute query fails.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, attribBuffer))
            {
                return attribBuffer[0];
            }
            return defaultValue;
        }

        /**
         * Concatenates the sizes without separators: 8,8,8,8 with depth 16 and stencil 0 gives
         * "8888-160".
         */
        private String describeConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

            return String.format(Locale.US, "%d%d%d%d-%d%d", r, g, b, a, d, s);
        }

        /**
         * Tries RGB565 with no depth or stencil, then depth 16 with no stencil, then any depth and
         * stencil; alpha must be 0 in each case, and null means none matched.
         */
        private EGLConfig chooseRgb565(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            EGLConfig best = findMatching(5, 6, 5, 0, 0, 0, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(5, 6, 5, 0, 16, 0, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(5, 6, 5, 0, -1, -1, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            return null;
        }

        /**
         * Returns the first config, in array order, whose red, green, blue and alpha sizes are
         * exactly equal and whose depth and stencil are equal or wildcarded by -1. Depth and
         * stencil are read first so non-matching configs skip the colour queries.
         */
        private EGLConfig findMatching(int r, int g, int b, int a, int d, int s, EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            for (EGLConfig config : configs)
            {
                int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                if ((depth == d || d == -1) && (stencil == s || s == -1)) // depth/stencil must match unless -1 (any)
                {
                    int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                    if (red == r && green == g && blue == b && alpha == a)
                    {
                        Log.log("egl_conf: " + red + " " + green + " " + blue + " " + alpha + " " + depth + " " + stencil);
                        return config;
                    }
                }
            }
            return null;
        }

        /**
         * Order of preference: RGB565 first when preferFallback is set, then 888 without depth or
         * stencil, 8888 without them, 8888 with depth 16, 888 and 8888 with any depth and stencil,
         * then RGB565 if not tried yet.
         */
        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            if (preferFallback)
            {
                EGLConfig rgb565 = chooseRgb565(egl, display, configs);
                if (rgb565 != null)
                {
                    return rgb565;
                }
            }

            EGLConfig best = findMatching(8, 8, 8, 0, 0, 0, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(8, 8, 8, 8, 0, 0, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(8, 8, 8, 8, 16, 0, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(8, 8, 8, 0, -1, -1, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            best = findMatching(8, 8, 8, 8, -1, -1, egl, display, configs);
            if (best != null)
            {
                return best;
            }

            if (!preferFallback)
            {
                EGLConfig rgb565 = chooseRgb565(egl, display, configs);
                if (rgb565 != null)
                {
                    return rgb565;
                }
            }

            // configs has at least one element, because chooseConfig throws when the count is
            // zero.
            UApp.instance.logException(new Exception("configChooser_fallback_to_first: " + describeConfig(egl, display, configs[0])), false);
            return configs[0];
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            // Standard two-pass EGL query: the first call with a null array only reports how many
            // configs match, and the second fills an array of that size.
            int[] num_configurations = new int[1];

            if (!egl.eglChooseConfig(display, configSpec, null, 0, num_configurations))
            {
                UApp.instance.logException(new IllegalArgumentException("eglChooseConfig failed"), false);
                throw new IllegalArgumentException("eglChooseConfig failed");
            }

            int numConfigurations = num_configurations[0];


            // Each failure is logged without crashing and then thrown as IllegalArgumentException,
            // which stops surface creation.
            if (numConfigurations <= 0)
            {
                UApp.instance.logException(new IllegalArgumentException("No configs match configSpec"), false);
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configurations = new EGLConfig[numConfigurations];

            if (!egl.eglChooseConfig(display, configSpec, configurations, numConfigurations, num_configurations))
            {
                UApp.instance.logException(new IllegalArgumentException("eglChooseConfig#2 failed"), false);
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            EGLConfig config = selectConfig(egl, display, configurations);
            if (config == null)
            {
                UApp.instance.logException(new IllegalArgumentException("No config chosen"), false);
                throw new IllegalArgumentException("No config chosen");
            }
            return config;
        }
    }


    /**
     * Runs on the GL thread; every draw reads only front, which drawRunnable never writes while it
     * is front.
     */
    private class BoardRenderer implements GLSurfaceView.Renderer
    {
        /**
         * ready is false until the first sync after surface creation; dirty is true while back
         * holds newer data than front.
         */
        private volatile boolean ready;
        private volatile boolean dirty;

        /**
         * Pixel origin and cell size used by setCellRect and setCellRectAt; updateLayout sets them
         * from front at the start of every frame.
         */
        private float originX;
        private float originY;
        private float cellWidth;
        private float cellHeight;
        private float minCell;
        /**
         * Font size last loaded into the large and medium fonts; 0 forces a reload.
         */
        private float cachedSize;

        private Object lockFront = new Object(); // front and back/busy model updates sync lock
        private Object lockBack = new Object(); // guards release of pendingBitmap
        private GlUtil.GlSprite backgroundSprite = new GlUtil.GlSprite();
        private GlUtil.GlSprite boardSprite = new GlUtil.GlSprite();
        private GlUtil.TextureHolder labelA = new GlUtil.TextureHolder();
        private GlUtil.TextureHolder labelB = new GlUtil.TextureHolder();
        private GlUtil.TextureHolder labelC = new GlUtil.TextureHolder();
        private GlUtil.GlText fontLarge = new GlUtil.GlText();
        private GlUtil.GlText fontMedium = new GlUtil.GlText();
        private GlUtil.GlText fontSmall = new GlUtil.GlText();
        private GlUtil.GlText fontTitle = new GlUtil.GlText();
        private Bitmap pendingBitmap;
        /**
         * Index of the background currently in backgroundSprite; -1 means none has been loaded.
         */
        private int lastImageIndex = -1;


        /**
         * Snapshot of controller state for one frame.
         */
        private class FrameState
        {
            /**
             * Copies of the puzzle cells, reallocated only when the cell count changes and
             * otherwise overwritten in place on each sync.
             */
            private Sudoku.Cell[] cells;
            private boolean showMarks;
            private int viewWidth;
            private int viewHeight;
            private int scrollX;
            private int scrollY;
            private float cellSizeX;
            private float cellSizeY;
            private float focusX;
            private float focusY;
            private float baseZoom;
            private boolean hasLastCell;
            /**
             * These Pos objects are reused and mutated rather than replaced, so front and back
             * never share them.
             */
            private StringUtils.Pos hoverCell = new StringUtils.Pos();
            private StringUtils.Pos anchorCell = new StringUtils.Pos();
            private StringUtils.Pos lastCell = new StringUtils.Pos();

            private boolean syncFromActivity()
            {
                // tick runs before anything is copied, so the snapshot holds the state after this
                // tick, and its result tells the caller whether to schedule another frame.
                boolean result = controller.tick();

                if (cells == null || cells.length != activity.puzzle.cells.length)
                {
                    // allocate the array with fresh Cell objects
                    cells = new Sudoku.Cell[activity.puzzle.cells.length];
                    for (int i = 0; i < cells.length; i++)
                    {
                        cells[i] = new Sudoku.Cell();
                    }
                }

                for (int i = 0; i < cells.length; i++)
                {
                    cells[i].copyFrom(activity.puzzle.cells[i]);
                }

                showMarks = activity.highlightSame;
                viewWidth = controller.viewWidth;
                viewHeight = controller.viewHeight;
                scrollX = controller.scrollX;
                scrollY = controller.scrollY;
                cellSizeX = controller.cellWidth;
                cellSizeY = controller.cellHeight;
                focusX = controller.focusX;
                focusY = controller.focusY;
                baseZoom = controller.baseZoom;

                // When the controller cell is null, hoverCell and anchorCell keep their previous
                // positions. lastCell is only valid while hasLastCell is true.
                if (controller.hoverCell != null)
                {
                    hoverCell.col = controller.hoverCell.col;
                    hoverCell.row = controller.hoverCell.row;
                }
                if (controller.anchorCell != null)
                {
                    anchorCell.col = controller.anchorCell.col;
                    anchorCell.row = controller.anchorCell.row;
                }

                hasLastCell = (controller.lastCell != null);
                if (hasLastCell)
                {
                    lastCell.col = controller.lastCell.col;
                    lastCell.row = controller.lastCell.row;
                }
                return result;
            }

            /**
             * Row-major with 9 columns: column 4, row 2 gives index 2 * 9 + 4 = 22; col and row
             * are expected in 0..8.
             */
            Sudoku.Cell cellAt(int col, int row)
            {
                return cells[row * 9 + col];
            }
        }

        /**
         * drawRunnable fills back and onDrawFrame draws front; the two objects swap under
         * lockFront, so the old front becomes the next back.
         */
        volatile FrameState front = new FrameState();
        volatile FrameState back = new FrameState();

        /**
         * Scratch rectangle written by setCellRect and setCellRectAt and read by the draw call
         * that follows; tmpRect is a copy of it.
         */
        private RectF cellRect = new RectF();
        private RectF tmpRect = new RectF();
        private float density;


        BoardRenderer()
        {
            // The title font uses 25 times the density.
            density = activity.density;
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // releaseView can set renderer to null while the GL thread is still drawing frames.
            if (renderer == null)
                return;

            if (!ready)
            {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                return;
            }

            // dirty is tested without the lock; the swap itself holds lockFront so drawRunnable
            // cannot be filling back at the same time.
            if (dirty)
            {
                synchronized (lockFront)
                {
                    FrameState swap = back;
                    back = front;
                    front = swap;
                    dirty = false;
                }
            }

            // Nothing is drawn until the controller reports a positive view size.
            if (front.viewWidth <= 0 || front.viewHeight <= 0)
                return;


            updateLayout();


            // Picks up a theme change made by setBackgroundTheme since the last frame.
            if (lastImageIndex != imageIndex)
                loadBackground(gl, true);


            gl.glViewport(0, 0, width, height);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            // Pixel projection with the origin at the top left and y growing downward, matching
            // view coordinates.
            GLU.gluOrtho2D(gl, 0, width, height, 0);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glColor4f(1, 1, 1, 1);
            gl.glDisable(GL10.GL_BLEND);


            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);



            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


            // Drawn before the scroll translation, so it covers the whole viewport. It gets 1 +
            // baseZoom*0.1 and the scroll scaled by 0.05: a scroll of 200 passes 10.
            backgroundSprite.drawTexture(gl, 0, 0, width, height, (1f + front.baseZoom * 0.1f), false, 0, front.scrollX * 0.05f, front.scrollY * 0.05f);

            // Everything after this is drawn in board pixels shifted by the scroll offset.
            gl.glTranslatef(-front.scrollX, -front.scrollY, 0);
            // Covers the 9x9 grid plus a quarter cell on each side: with 40 px cells, from -10 to
            // 370.
            setCellRect(-0.25f, -0.25f, 9 + 0.25f, 9 + 0.25f);
            boardSprite.drawTextureRect(gl, cellRect, front.baseZoom);

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            GlUtil.drawRectOutline(gl, cellRect, front.cellSizeX * 0.025f, 0x80404040);


            // range of cells visible in the current scroll window
            float gridOffsetX = front.scrollX;
            float gridOffsetY = front.scrollY;

            // Worked example: scrollX 100, cellSizeX 40 and viewWidth 200 give startCol 2 and
            // endCol 300 / 40 + 1 = 8, then endCol is clamped to 0..9.
            int startCol = Math.max(0, (int) (gridOffsetX / front.cellSizeX));
            int startRow = Math.max(0, (int) (gridOffsetY / front.cellSizeY));

            int endCol = (int) ((gridOffsetX + front.viewWidth) / front.cellSizeX) + 1;
            int endRow = (int) ((gridOffsetY + front.viewHeight) / front.cellSizeY) + 1;


            endCol = Math.max(0, Math.min(9, endCol));
            endRow = Math.max(0, Math.min(9, endRow));

            // focusX moves the first column right by whole cells but never past endCol: focusX 80
            // with 40 px cells turns startCol 2 into 4.
            startCol = Math.min(endCol, startCol + (int) (front.focusX / front.cellSizeX));
            startCol = Math.max(0, startCol);

            startRow = Math.min(endRow, startRow + (int) (front.focusY / front.cellSizeY));
            startRow = Math.max(0, startRow);

            // tint every other 3x3 box (multiplicative blend)
            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
            // ii counts the boxes 0..8 in row-major order, so the even ones, the four corners and
            // the centre, are tinted; DST_COLOR with ZERO multiplies the pixels already drawn by
            // the fill colour.
            for (int r = 0, ii = 0; r < 3; r++)
            {
                for (int c = 0; c < 3; c++, ii++)
                {
                    if (ii % 2 != 0)
                        continue;
                    setCellRect(3f * c, 3f * r, 3f * (c + 1), 3f * (r + 1));
                    GlUtil.fillRect(gl, cellRect, 0xFFF8F0C0);
                }
            }

            // Restores normal alpha blending for the grid lines and text.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            drawBorderPair(gl, startCol, endCol, startRow, endRow, true, true, false, false, false, false, -1, -1, -1, -1, false, false);


            // The outer edge is not drawn by drawBorderPair; this rounded frame around the full
            // 0..9 grid covers it.
            setCellRect(0, 0, 9, 9);

            GlUtil.drawRoundRect(gl, cellRect, front.cellSizeX * 0.2f, front.cellSizeX * 0.14f, 0xFF181818);

            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Fonts are reloaded here only when the cell size has changed enough.
            updateFontSizes(gl);

            // Only cells inside the visible range are drawn.
            for (int r = startRow; r < endRow; r++)
            {
                for (int c = startCol; c < endCol; c += 1)
                {
                    Sudoku.Cell cell = front.cellAt(c, r);
                    drawCell(gl, cell, c, r);
                }
            }

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


            // Frames the last cell when the controller reported one at sync time.
            if (front.hasLastCell)
            {
                setCellRectAt(front.lastCell.col, front.lastCell.row);
                tmpRect.set(cellRect);
                GlUtil.drawRoundRect(gl, tmpRect, front.cellSizeX * 0.2f, front.cellSizeX * 0.1f, 0xFFFF4060);
            }


            // Ends the frame with texture, blending and every client state switched off.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisable(GL10.GL_BLEND);
        }

        /**
         * Horizontal lines are placed at rows and span the column range, vertical lines the
         * reverse; rulesAll drives the thick thirds of the horizontal set and v3rd those of the
         * vertical set.
         */
        private void drawBorderPair(GL10 gl, int startCol, int endCol, int startRow, int endRow, boolean rulesAll, boolean v3rd, boolean vStartAll, boolean vEndAll, boolean hStartAll, boolean hEndAll, int v3rdStart, int v3rdEnd, int h3rdStart, int h3rdEnd, boolean clientSize, boolean clientSizeV)
        {
            drawLineSet(gl, true, startRow, endRow, startCol, endCol, rulesAll, hStartAll, hEndAll, h3rdStart, h3rdEnd, clientSizeV);
            drawLineSet(gl, false, startCol, endCol, startRow, endRow, v3rd, vStartAll, vEndAll, v3rdStart, v3rdEnd, clientSize);
        }

        /**
         * s runs from start, plus one unless bStart, up to end, plus one when bEnd, exclusive;
         * each line is a zero-height or zero-width cell rectangle from other0 to other1.
         */
        private void drawLineSet(GL10 gl, boolean horizontal, int start, int end, int other0, int other1, boolean rulesAll, boolean bStart, boolean bEnd, int third0, int third1, boolean clientSize)
        {
            if (!bStart)
                start++;
            if (bEnd)
                end++;

            float lineWidth;

            for (int s = start; s < end; s++)
            {
                if (horizontal)
                    setCellRect(other0, s, other1, s);
                else
                    setCellRect(s, other0, s, other1);


                // A line is thick when s is one of the two extra indices, or when rulesAll is set
                // and s is a multiple of 3.
                boolean isThird = s == third0 || s == third1 || (rulesAll && s % 3 == 0);
                if (clientSize)
                    lineWidth = (isThird ? 0.1f * (horizontal ? cellHeight : cellWidth) : 0.05f * (horizontal ? cellHeight : cellWidth));
                else
                    lineWidth = (isThird ? 0.1f * front.cellSizeX : 0.05f * front.cellSizeX);


                float left = cellRect.left;
                // 0.1 * 0.49 of a cell is just under half the thick line width, so the first
                // horizontal line reaches over the corner of the thick vertical one.
                if (clientSize && horizontal && s == 0)
                    left -= (cellWidth * 0.1f * 0.49f); // fill sharp corner gap


                GlUtil.drawLine(gl, left, cellRect.top, cellRect.right, cellRect.bottom, lineWidth, 0xFF181818);
            }
        }

        // cross-fades from the previous cell content to the current one
        private void drawCell(GL10 gl, Sudoku.Cell cell, int col, int row)
        {
            // Previous content is drawn with alpha and current content with 255 - alpha, so the
            // two cross-fade.
            boolean drawPrev = true;
            boolean drawNext = true;
            int strikeMask = 0;

            int alpha;

            switch (cell.state)
            {
                // A finished cell shows its value fully opaque, with no fade and no striking.
                case DONE:
                    drawDigit(gl, cell.value, cell.hint, cell, col, row, 255, 0);
                    return;

                // Pulses the previous content: progress 0 gives alpha 0, 0.4 gives cos(pi) = -1
                // and alpha 255, and 0.8 gives alpha 0 again.
                case HINT:
                    alpha = (int) (255 * (0.5 - Math.cos(Math.PI * cell.progress * 5 / 2) * 0.5));
                    alpha = StringUtils.clamp(alpha, 0, 255);
                    break;

                // Only the current content is drawn, at 255 - 128 = 127.
                case LOCKED:
                    alpha = 128;
                    drawPrev = false;
                    break;

                default:
                    // progress counts down from 0.3: 0.3 gives 255 (previous content fully shown),
                    // 0.15 gives 127, and at 0 the current value is fully shown.
                    alpha = (int) (255 * cell.progress / 0.3f);
                    alpha = StringUtils.clamp(alpha, 0, 255);

                    // When both old and new content are mark sets, only one is drawn and
                    // strikeMask holds the differing bits: value 5 against previous 7 gives
                    // strikeMask 2 and draws only the previous set.
                    boolean prevMulti = Sudoku.Cell.isMultiMask(cell.previousValue) || cell.previousHint;
                    boolean nextMulti = Sudoku.Cell.isMultiMask(cell.value) || cell.hint;
                    if (prevMulti && nextMulti)
                    {
                        strikeMask = cell.value ^ cell.previousValue;
                        drawPrev = cell.value <= cell.previousValue;
                        drawNext = cell.value > cell.previousValue;
                    }
                    break;
            }

            if (drawPrev)
                drawDigit(gl, cell.previousValue, cell.previousHint, cell, col, row, alpha, strikeMask);

            if (drawNext)
                drawDigit(gl, cell.value, cell.hint, cell, col, row, 255 - alpha, strikeMask);
        }

        /**
         * Returns early for alpha 0 or an empty mask; a single non-hint digit is drawn large and
         * centred, anything else as small marks in a 3x3 grid.
         */
        private void drawDigit(GL10 gl, int mask, boolean hint, Sudoku.Cell cell, int col, int row, int alpha, int strikeMask)
        {
            if (alpha == 0 || Sudoku.Cell.isEmptyMask(mask))
                return;

            setCellRectAt(col, row);


            if (!hint && Sudoku.Cell.isSingleDigit(mask))
            {
                int color;
                // Highlight colours apply only while showMarks, copied from
                // activity.highlightSame, is on.
                if (front.showMarks && cell.highlighted)
                    color = 0xFFA00000;
                else if (front.showMarks && cell.peerHighlighted)
                    color = 0xFF007000;
                else
                    color = 0xFF181818;
                // Replaces the alpha byte: alpha 128 on 0xFF181818 gives 0x80181818.
                color = (color & 0x00FFFFFF) | (alpha << 24);


                // Fixed cells use fontLarge and entered digits fontMedium.
                GlUtil.GlText font = cell.fixed ? fontLarge : fontMedium;

                float lx = cellRect.left + 0.5f * cellWidth;
                float ly = cellRect.top + 0.5f * cellHeight;

                // The drawn digit is the bit index plus one.
                font.drawText(gl, Sudoku.Cell.bitIndex(mask) + 1, lx, ly, 0, 0, color);
            }
            else
            {
                int color = (alpha << 24) | 0x00181818;

                // The marks fill 90% of the cell with a 5% margin: with 60 px cells a slot is 18
                // px, so mark 0 is centred 9 + 3 = 12 px from the left edge.
                float lw = cellWidth * 0.9f / 3f;
                float lh = cellHeight * 0.9f / 3f;

                for (int i = 0, r = 0; r < 3; r++)
                {
                    for (int c = 0; c < 3; i++, c++)
                    {
                        if (Sudoku.Cell.hasBit(mask, i))
                        {
                            int lineColor = color;
                            // Marks outside strikeMask get full opacity; only those inside it
                            // follow alpha.
                            if (strikeMask != 0 && !Sudoku.Cell.hasBit(strikeMask, i))
                                lineColor = 0xFF000000 | color;

                            float lx = cellRect.left + (c + 0.5f) * lw + cellWidth * 0.05f;
                            float ly = cellRect.top + (r + 0.5f) * lh + cellHeight * 0.05f;
                            fontSmall.drawText(gl, i + 1, lx, ly, 0, 0, lineColor);
                        }
                    }
                }
            }
        }

        private void loadBackground(GL10 gl, boolean updateIndex)
        {
            // -1 means no theme was set, so the previous texture stays in place.
            if (imageIndex == -1)
                return;

            lastImageIndex = imageIndex;
            // The index wraps by the number of backgrounds: 7 with 5 backgrounds selects entry 2.
            String name = GameActivity.BACKGROUNDS[lastImageIndex % GameActivity.BACKGROUNDS.length];
            Bitmap bitmap = UApp.loadBitmapOrDefault("img/" + name, 1);
            backgroundSprite.loadBitmap(gl, bitmap, updateIndex);
            // The bitmap is recycled as soon as loadBitmap returns, so the sprite must not keep
            // using it.
            bitmap.recycle();
        }

        private void releaseBitmap()
        {
            // Held under lockBack so the recycle and the null check cannot interleave with other
            // users of pendingBitmap.
            synchronized (lockBack)
            {
                if (pendingBitmap != null)
                {
                    pendingBitmap.recycle();
                    pendingBitmap = null;
                }
            }
        }

        private void updateLayout()
        {
            // The origin is 0 because the scroll offset is applied by glTranslatef in onDrawFrame.
            setLayout(0, 0, front.cellSizeX, front.cellSizeY);
        }

        /**
         * Converts grid units to pixels: with 40 px cells, (0, 0, 9, 9) becomes 0..360 on both
         * axes.
         */
        private void setCellRect(float left, float top, float right, float bottom)
        {
            cellRect.left = left * cellWidth + originX;
            cellRect.top = top * cellHeight + originY;
            cellRect.right = right * cellWidth + originX;
            cellRect.bottom = bottom * cellHeight + originY;
        }

        /**
         * One cell's rectangle: column 2, row 1 with 40 px cells gives left 80, top 40, right 120,
         * bottom 80.
         */
        private void setCellRectAt(int col, int row)
        {
            cellRect.left = col * cellWidth + originX;
            cellRect.top = row * cellHeight + originY;
            cellRect.right = cellRect.left + cellWidth;
            cellRect.bottom = cellRect.top + cellHeight;
        }

        private void setLayout(float originX, float originY, float cellWidth, float cellHeight)
        {
            this.originX = originX;
            this.originY = originY;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
        }

        public void invalidateSize()
        {
            cachedSize = 0.0f;
        }


        /**
         * A new GL context has no textures, so fonts are invalidated, cachedSize is zeroed and the
         * background and board textures are loaded again; ready and dirty are reset so nothing is
         * drawn until the next sync.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            Log.log("onSurfaceCreated");

            GlUtil.initCapabilities(gl);

            dirty = false;
            ready = false;


            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            gl.glDisable(GL10.GL_CULL_FACE);

            labelA.reset();
            labelB.reset();
            labelC.reset();
            fontLarge.invalidate();
            fontMedium.invalidate();
            fontSmall.invalidate();
            cachedSize = 0.0f;

            fontTitle.invalidate();
            fontTitle.loadFont(gl, 25 * density, Typeface.DEFAULT_BOLD, false, true);

            loadBackground(gl, false);
            boardSprite.loadResource(gl, context, R.drawable.board, false);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h)
        {
            Log.log("onSurfaceChanged");

            // These sizes set the viewport and projection, and the background sprite is stretched
            // over them.
            width = w;
            height = h;
            // A new frame is requested only for a surface with a positive size.
            if (w > 0 && h > 0)
            {
                refreshFrame();
            }
        }

        public void updateFontSizes(GL10 gl)
        {
            // scale the font size to fit text large & nice in cell field
            // use minCell as a primary absolute text height reference field

            float min = Math.min(cellWidth, cellHeight);
            // The main font height is 80% of the smaller cell side, at least 1 px.
            minCell = min * 0.8f;
            if (minCell < 1)
                minCell = 1;

            // Reloads only on the first call or when the size moved by 1.1 px or more: from 32, a
            // new size of 32.8 keeps the fonts and 33.2 reloads them.
            if (cachedSize == 0.0f || Math.abs(minCell - cachedSize) >= 1.1f)
            {
                cachedSize = minCell;

                fontLarge.loadFont(gl, cachedSize, activity.titleFont, false, true);
                fontMedium.loadFont(gl, cachedSize, activity.numberFont, false, true);
                // The mark font is 29% of the smaller cell side: 40 px cells give 11.6.
                fontSmall.loadFont(gl, min * 0.29f, activity.titleFont, false, true);
            }
        }
    }
}
