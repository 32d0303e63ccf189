/*
 * Lets the user mark cells of a grid laid over other content as hidden or clear, and keeps the
 * choice as one byte per cell in privacyMask, where 48 means clear and 49 means hidden. Taps flip
 * a cell and drags hide the cells passed over; each change is painted as a dark or faint rectangle
 * into an offscreen mask bitmap, which onDraw copies to the screen. That bitmap is created on the
 * first draw and rebuilt on each later resize, and every rebuild repaints all cells from
 * privacyMask. The mask can also be read and written as a byte array or as an int bit field, and
 * filled by column weight.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class DrawView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private final String tag = DrawView.class.getSimpleName();
    private float cellHeight;
    private float cellWidth;
    /**
     * Grid starts at 5 by 5 until setGridSize changes it.
     */
    private int columns = 5;
    private int rows = 5;
    private Paint bitmapPaint;
    /**
     * True until the first onDraw, which creates the mask bitmap at the canvas size.
     */
    private boolean bitmapPending;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private GestureDetector gestureDetector;
    /**
     * Cell painted most recently, updated by every rectangle draw, including full refreshes; drag
     * handling compares against it.
     */
    private int lastCellY;
    private int lastCellX;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Paint rectPaint;
    /**
     * Row-major, one byte per cell: index = row * columns + column.
     */
    private byte[] privacyMask;

    public DrawView(Context context) {
        super(context);
        this.bitmapPaint = new Paint();
        this.rectPaint = new Paint();
        this.maskCanvas = null;
        this.maskBitmap = null;
        this.bitmapPending = true;
        this.lastCellX = -1;
        this.lastCellY = -1;
        this.privacyMask = new byte[columns * rows];
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bitmapPaint = new Paint();
        this.rectPaint = new Paint();
        this.maskCanvas = null;
        this.maskBitmap = null;
        this.bitmapPending = true;
        this.lastCellX = -1;
        this.lastCellY = -1;
        this.privacyMask = new byte[columns * rows];
        init(context);
    }

    //init Layout
    public void init(Context context) {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setLongClickable(false);
        this.setOnTouchListener(this);

        this.gestureDetector = new GestureDetector(context, this);
        // Long press is turned off so a slow press or drag still reaches onScroll and
        // onSingleTapUp.
        this.gestureDetector.setIsLongpressEnabled(false);

        // Sets every cell to clear before any drawing happens.
        this.resetMask();
    }


    /** Resets the privacy mask, no bits set **/
    public void reset() {
        this.resetMask();
        this.refreshAllCells();
        this.invalidate();
    }

    /**
     * Bit i set makes cell i clear and bit i unset makes it hidden; with 0b101, cells 0 and 2 are
     * clear and the rest are hidden. Only the array changes, so a redraw needs refreshAllCells and
     * invalidate.
     */
    public void setMaskOfInverse(int maskData) {
        this.resetMask();
        for (int i = 0; i < this.privacyMask.length; i++) {
            int maskBitSet = 1 << i;
            byte cell = ((maskBitSet & maskData) != 0) ? (byte) (48) : (byte) (49);
            setMaskValue(i, cell);
        }
    }

    public void fillLeft() {
        // Columns whose left edge falls within the left three fifths of the width are hidden, and
        // the others cleared.
        this.fillRows(3, 5, true);
        this.invalidate();
    }

    public void fillRight() {
        this.fillRows(3, 5, false);
        this.invalidate();
    }


    //Returns the privacy mask as a bit-field, with 1 and 0's inverted, compared to data array
    public int getMaskOfInverse() {
        int maskOfInverse = 0;
        int i = 0;
        for (i = 0; i < this.privacyMask.length; i++) {
            // Only cells holding 48 set a bit; any other byte, including a zero from a fresh
            // setGridSize array, leaves it 0.
            if (this.getMaskValue(i) == 48) {
                maskOfInverse |= 1 << i;
            }
        }
        return maskOfInverse;
    }

    public void setPrivacyMask(byte[] recevMask) {
        // A mismatched length is logged and the current mask is left as it was; nothing is redrawn
        // either way.
        if(recevMask.length == this.privacyMask.length) {
            System.arraycopy(recevMask,0,this.privacyMask,0,this.privacyMask.length);
        } else {
            Log.e(tag,"setMask, recevMask arrays length not match. "+recevMask.length);
        }
    }

    public byte[] getPrivacyMask() {
        // Returns the internal array itself, so writes to it change the mask without any redraw.
        return this.privacyMask;
    }

    /** Resets the privacy mask, no bits set **/
    private void resetMask() {
        Arrays.fill(this.privacyMask,(byte)48);
    }

    //Redraws the grid cells, according to the grid data array
    public void refreshAllCells() {
        int y = 0;
        int x = 0;
        for (y = 0; y < this.rows; y++) {
            for (x = 0; x < this.columns; x++) {
                this.refreshCell(x, y);
            }
        }
    }

    private void refreshCell(int cellX, int cellY) {

        // Bytes other than 48 and 49 draw nothing, so that cell's old pixels stay in the bitmap.
        if (this.getCell(cellX, cellY) == 49) {
            this.drawHiddenCell(cellX, cellY);
        } else if (this.getCell(cellX, cellY) == 48) {
            this.drawClearCell(cellX, cellY);
        }
    }

    public void setGridSize(int cellXCount, int cellYCount) {
        this.columns = cellXCount;
        this.rows = cellYCount;
        // The new array holds zeros, not 48; cell sizes are recomputed only in onSizeChanged.
        this.privacyMask = new byte[this.columns * this.rows];//numbre of elements.not a number of Bit
    }

    //Fill weighted rows, hiding the cells on the chosen side and clearing the others
    public void fillRows(int numerator, int denominator, boolean fillLeft )
    {
        Log.d(tag, "Fill rows, weight "+ numerator +"/"+denominator+", fill of the "+(fillLeft ? "Left ":"Right"));
        // With viewWidth 500, 5 columns and 3/5, fillWidth is 300; columns 0 to 2 (left edges 0,
        // 100, 200) lie on the left side and 3 and 4 on the right.
        float fillWidth = this.viewWidth * (float) ((float) numerator / denominator);//80*(60/100)
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                if((int) (col * cellWidth ) < (int) (fillWidth)) {
                    if(fillLeft) {
                        this.setCell(col, row, (byte) 49);
                    } else {
                        this.setCell(col, row, (byte) 48);
                    }
                } else {
                    if(fillLeft) {
                        this.setCell(col, row, (byte) 48);
                    } else {
                        this.setCell(col, row, (byte) 49);
                    }
                }
                // Each cell is repainted as it is set, so the bitmap matches without a separate
                // refresh.
                this.refreshCell(col, row);
            }
        }
    }

    private byte getCell(int cellX, int cellY) {
        byte retVal = 48;
        // Out-of-range coordinates read as clear (48) and never index the array.
        if (cellX >= 0 && cellX < this.columns && cellY >= 0 && cellY < this.rows) {
            retVal = this.getMaskValue(cellY * this.columns + cellX);
        }
        return retVal;
    }

    private void setCell(int cellX, int cellY, byte cell) {
        if (cellX >= 0 && cellX < this.columns && cellY >= 0 && cellY < this.rows) {
            this.setMaskValue(cellY * this.columns + cellX, cell);
        }
    }


    //********Process the Gesture
    private boolean handleCellTouch(float eventPositionX, float eventPositionY) {
        int xPos = 0;
        int yPos = 0;

        // Cell sizes stay 0 until onSizeChanged runs, and dividing by them would be meaningless.
        if (cellWidth <= 0 || cellHeight <= 0) {
            Log.e(tag, "calcGridPosition, mGrid width or height <= 0");
            return false;
        }

        xPos = (int) ((eventPositionX) / cellWidth);
        yPos = (int) ((eventPositionY) / cellHeight);
        // Paints when the finger enters a new column within the grid, or a new row where the cell
        // is still clear; dragging only hides and never clears.
        if (
                ((this.lastCellX != xPos) && (xPos < this.columns)) ||
                        ((this.lastCellY != yPos) && (yPos < this.rows) && (this.getCell(xPos, yPos) == 48))
                ) {

            // The mask is marked hidden only if the rectangle was actually drawn, so a missing
            // bitmap leaves privacyMask unchanged.
            if (this.drawHiddenCell(xPos, yPos)) {
                this.setCell(xPos, yPos, (byte) 49);
            }

            this.invalidate();
        }


        return true;
    }


    private boolean toggleCell(float x, float y) {
        boolean retVal = false;
        int xPos = 0;
        int yPos = 0;

        xPos = (int) (x / cellWidth);
        yPos = (int) (y / cellHeight);

        // Flips the cell; as in dragging, the byte changes only after a successful draw, keeping
        // mask and bitmap in step.
        if (this.getCell(xPos, yPos) == 48) {
            retVal = this.drawHiddenCell(xPos, yPos);
            if (retVal) {
                this.setCell(xPos, yPos, (byte) 49);
            }

        } else {
            retVal = this.drawClearCell(xPos, yPos);
            if (retVal) {
                this.setCell(xPos, yPos, (byte) 48);
            }
        }

        if (retVal) {
            this.invalidate();
        }
        return retVal;
    }

    private boolean drawCellWithPaint(int xPos, int yPos, int gridColor, int alpha) {
        boolean retVal = false;

        this.rectPaint.setColor(gridColor);
        // Alpha 210 for hidden and 30 for clear cells decides how much of the content under the
        // view shows through.
        this.rectPaint.setAlpha(alpha);//Allows to get the underneath layer partially
        // SRC replaces the mask pixels instead of blending, so repainting a cell switches its
        // shade rather than stacking alpha.
        this.rectPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
        retVal = this.drawRectangle(xPos, yPos);

        return retVal;
    }

    private boolean drawHiddenCell(int xPos, int yPos) {
        return this.drawCellWithPaint(xPos, yPos, 0xff000000, 210);
    }
    private boolean drawClearCell(int xPos, int yPos) {
        return this.drawCellWithPaint(xPos, yPos, 0xff000000, 30);
    }

    private boolean drawRectangle(int xPos, int yPos) {
        boolean retVal = false;
        if ((this.maskCanvas != null) && (this.rectPaint != null)) {

            this.lastCellX = xPos;
            this.lastCellY = yPos;
            int xStart = (int) ((xPos) * cellWidth);
            // The rectangle stops one pixel short of the next cell, leaving thin seams where the
            // base layer shows as grid lines.
            int xEnd = (int) (xStart + cellWidth - 1);
            int yStart = (int) ((yPos) * cellHeight);
            int yEnd = (int) (yStart + cellHeight - 1);
            this.maskCanvas.drawRect(xStart,
                    yStart,
                    xEnd,
                    yEnd,
                    this.rectPaint);
            retVal = true;
        } else {
            Log.e(tag, "drawRectangle, null point exception, cv or drawPaint are null");
        }
        return retVal;
    }



    //***********View calls the functions below automatically. For example, ressive/change/ activity

    //Handle the View size change
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        // The int division comes first, so a width of 503 with 5 columns gives cells 100 wide and
        // leaves the last 3 pixels outside the grid.
        this.cellWidth = this.viewWidth / this.columns;   //w / 5   20
        this.cellHeight = this.viewHeight / this.rows;  //h / 5;  20

        // Before the first draw, creation waits for onDraw; after it, each resize rebuilds the
        // bitmap and repaints all cells from privacyMask.
        if(!this.bitmapPending) {
            this.createMask(w, h);
            this.invalidate();
        }

        Log.i(tag,"onSizeChanged, w:"+w+" h:"+h +" grid w:"+cellWidth+" h:"+cellHeight);
    }

    private void createMask(int width, int height) {
        //ARGB_8888: Each pixel is stored as a single translucency (alpha) channel and three color channels RGB, complete A R G B32
        this.maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//Create a new bitmap, offscreen.It's equal as canvas
        this.maskCanvas = new Canvas();
        this.maskCanvas.setBitmap(this.maskBitmap);
        this.rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.rectPaint.setColor(0xff000000);
        // A faint full-size base layer; it shows only in the seams between cells.
        this.rectPaint.setAlpha(15);
        //Draw rectangle is a base
        this.maskCanvas.drawRect(0, 0, width, height, this.rectPaint);
        this.rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        //redraw each cell
        this.refreshAllCells();
        Log.d(tag, "createBmpMask, w:"+this.maskBitmap.getWidth()+" h:"+this.maskBitmap.getHeight());
    }

    @Override
    public void onDraw(android.graphics.Canvas c) {
        // The bitmap must exist before it is drawn below, so the first frame creates it from the
        // canvas size.
        if(this.bitmapPending) {
            this.bitmapPending = false;
            this.createMask(c.getWidth(), c.getHeight());
        }
        //Draw canvas(include cells cover) just like a seal-covered.Canvas replaces view
        c.drawBitmap(this.maskBitmap, 0, 0, this.bitmapPaint);
        super.onDraw(c);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(android.view.MotionEvent e) {
        return this.toggleCell(e.getX(), e.getY());
    }


    //Hands the touch events to the gesture detector
    @Override
    public boolean onTouch(View view, android.view.MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Every touch is consumed so that the gesture detector sees the full down, move and up
        // sequence.
        return true;
    }

    //Dragging over cells hides them
    @Override
    public boolean onScroll(android.view.MotionEvent e1,
                            android.view.MotionEvent e2, float distX, float distY) {
        return this.handleCellTouch(e2.getX(), e2.getY());
    }


    private byte getMaskValue(int offset) {
        // Out-of-range offsets return -1, which matches neither cell value.
        byte retVal = -1;
        if(offset >= 0 && offset < this.privacyMask.length) {
            retVal = this.privacyMask[offset];
        }
        return retVal;
    }

    private void setMaskValue(int offset, byte bitVal) {
        if(offset >= 0 && offset < this.privacyMask.length) {
            this.privacyMask[offset] = bitVal;
        }
    }

}
