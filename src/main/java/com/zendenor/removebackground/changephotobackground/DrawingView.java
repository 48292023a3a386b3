/*
 * Edits a private mutable copy of the imported image in place, while a second immutable copy
 * serves as the source that restore paints back. onTouchEvent moves each point up by the offset
 * and routes it by MODE: erase and restore draw brush strokes, auto flood-fills once per touch,
 * and lasso builds a path that enableInsideCut later clears. Before each change, an immutable
 * snapshot goes onto undoList and redoList is emptied; undo and redo swap snapshots between the
 * two lists. The host learns of touches, finished actions and undo and redo counts through the two
 * listeners. setImageBitmap must run before any drawing or editing, and editing also needs
 * enableTouchClear(true) and a non-zero mode.
 */
package com.zendenor.removebackground.changephotobackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The editing surface of EraserActivity, as large as the image. Modes: 0 zoom (no editing), 1
 * erase, 2 auto, 3 lasso, 4 restore. Every tool works at a point offset pixels above the finger.
 */
public class DrawingView extends View {

    /**
     * Callbacks that let the host react to touches, for example by updating its controls.
     */
    public interface ActionListener {
        /** 5 when a lasso path is closed, otherwise the mode of the finished action. */
        void onActionCompleted(int mode);

        /** 0 when a touch starts, 1 when it ends. */
        void onAction(int action);
    }

    public interface UndoRedoListener {
        void enableUndo(boolean enabled, int steps);

        void enableRedo(boolean enabled, int steps);
    }

    /**
     * image is what onDraw shows and imageCanvas writes into; original never changes after import.
     */
    private Bitmap image, original;
    private Canvas imageCanvas;
    private int MODE = 0;
    private boolean touchClear = false;
    private boolean touching = false;
    /**
     * radius and offset are in screen pixels and become image pixels when divided by scale;
     * threshold is a per-channel limit from 0 to 255.
     */
    private int radius = 20, offset = 0, threshold = 30;
    private float scale = 1f;
    /**
     * The last touch point in image coordinates, already offset; it starts the next stroke segment
     * and centres the brush circle.
     */
    private float lastX, lastY;
    /**
     * autoBase is the snapshot taken just before the last auto touch, so it is the same object as
     * the newest undo entry; any later change sets it to null.
     */
    private Bitmap autoBase;
    private int autoX, autoY;
    private final Path lassoPath = new Path();
    private boolean lassoClosed = false;
    /**
     * Each entry is a full-size ARGB copy of the image, so memory use grows with every editing
     * step.
     */
    private final ArrayList<Bitmap> undoList = new ArrayList<>();
    private final ArrayList<Bitmap> redoList = new ArrayList<>();
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ActionListener actionListener;
    private UndoRedoListener undoRedoListener;

    public DrawingView(Context context) {
        super(context);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        guidePaint.setColor(Color.RED);
    }

    /** Keeps its own copies: the working image and the original that restore paints back. */
    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        imageCanvas = new Canvas(image);
        // onMeasure sizes the view from the image, so a new image needs a new layout pass.
        requestLayout();
    }

    public void setMODE(int mode) {
        MODE = mode;
    }

    public void enableTouchClear(boolean enable) {
        touchClear = enable;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** Radius and offset are divided by the zoom scale, so they keep their size on screen. */
    public void updateOnScale(float scale) {
        this.scale = scale;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before an image is set, the view measures like a plain View.
        if (image == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(image.getWidth(), image.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        canvas.drawBitmap(image, 0, 0, null);
        if (MODE == 3) {
            canvas.drawPath(lassoPath, guidePaint);
        } else if (touching && (MODE == 1 || MODE == 4)) {
            // If radius is 20 and scale is 2, the circle is 10 image pixels, which is still 20
            // screen pixels after the zoom.
            canvas.drawCircle(lastX, lastY, radius / scale, guidePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means this view gets no more events from that gesture,
        // so they can reach the zoomable parent instead.
        if (!touchClear || image == null || MODE == 0) {
            return false;
        }
        float x = event.getX();
        // With offset 75, a finger at y 95 acts at y 20 when scale is 1, and at y 57.5 when scale
        // is 2.
        float y = event.getY() - offset / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                notifyAction(0);
                if (MODE == 3) {
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                    lassoClosed = false;
                } else {
                    // The snapshot is taken before any pixel changes, so undo returns to the state
                    // before this touch.
                    saveUndo();
                    if (MODE == 2) {
                        // saveUndo has just set autoBase to null; here it is set to the snapshot
                        // so updateThreshHold can replay this fill.
                        autoBase = undoList.get(undoList.size() - 1);
                        autoX = (int) x;
                        autoY = (int) y;
                        clearSimilar(autoX, autoY);
                    } else {
                        // A stroke from the point to itself, so a tap with no movement still
                        // clears or restores a round spot.
                        stroke(x, y, x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (MODE == 3) {
                    lassoPath.lineTo(x, y);
                } else if (MODE != 2) {
                    stroke(lastX, lastY, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                notifyAction(1);
                if (MODE == 3) {
                    // Closing the path joins the last point to the first; lassoClosed then lets
                    // enableInsideCut act.
                    lassoPath.close();
                    lassoClosed = true;
                    if (actionListener != null) {
                        // 5 tells the host that the lasso is closed and ready to cut, which is
                        // distinct from a finished edit in mode 3.
                        actionListener.onActionCompleted(5);
                    }
                } else if (actionListener != null) {
                    actionListener.onActionCompleted(MODE);
                }
                break;
        }
        // Stored after every event, so the next move draws on from this point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Erase clears under the brush; restore paints the original's pixels back there. */
    private void stroke(float fromX, float fromY, float toX, float toY) {
        // The width is the brush diameter in image pixels, so it keeps the same size on screen at
        // any zoom.
        brushPaint.setStrokeWidth(2 * radius / scale);
        if (MODE == 4) {
            // The shader reads original at the same coordinates, and SRC copies its pixels, alpha
            // included, onto the stroke area.
            brushPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else {
            brushPaint.setShader(null);
            // CLEAR makes the stroke area fully transparent, whatever the paint's colour.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        Path path = new Path();
        path.moveTo(fromX, fromY);
        path.lineTo(toX, toY);
        imageCanvas.drawPath(path, brushPaint);
    }

    /**
     * Clears the pixels connected to (x, y) whose every channel is within the threshold of the
     * touched pixel's.
     */
    private void clearSimilar(int x, int y) {
        int w = image.getWidth(), h = image.getHeight();
        // A point that the offset pushes off the image, for example at a negative y, fills
        // nothing.
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        // The fill uses an explicit stack rather than recursion; each index is marked when it is
        // pushed, so it is pushed at most once and w*h slots always suffice.
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // Every pixel is compared with this starting colour, not with its neighbour, so a slow
        // gradient stops where it drifts past the threshold.
        int target = pixels[y * w + x];
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int top = 0;
        stack[top++] = y * w + x;
        seen[y * w + x] = true;
        while (top > 0) {
            int p = stack[--top];
            // A pixel is cleared only when it is popped, and isNear reads only unseen pixels, so
            // no comparison ever sees a cleared value.
            pixels[p] = Color.TRANSPARENT;
            int px = p % w, py = p / w;
            // Four-way neighbours; -1 marks a side that lies past the image edge.
            int[] next = {px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n] && isNear(pixels[n], target)) {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        image.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private boolean isNear(int color, int target) {
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha; with threshold 30, grey 235
        // against white 255 differs by 20 and passes, while blue against white differs by 255 in
        // red and fails.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((color >>> shift) & 0xff) - ((target >>> shift) & 0xff)) > threshold) {
                return false;
            }
        }
        return true;
    }

    /** Applies the current threshold again to the last auto touch, from the image before it. */
    public void updateThreshHold() {
        if (autoBase == null) {
            return;
        }
        // Clearing first matters because drawBitmap blends over existing pixels, so transparent
        // areas of the snapshot would not otherwise come back. No new undo entry is made.
        imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        imageCanvas.drawBitmap(autoBase, 0, 0, null);
        clearSimilar(autoX, autoY);
        invalidate();
    }

    /** Clears what is inside the closed lasso path, or what is outside it. */
    public void enableInsideCut(boolean inside) {
        // Acts only on a path closed by a finished lasso touch.
        if (!lassoClosed) {
            return;
        }
        saveUndo();
        // WINDING fills the area the path encloses, and INVERSE_WINDING fills everything outside
        // it.
        lassoPath.setFillType(inside ? Path.FillType.WINDING : Path.FillType.INVERSE_WINDING);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        imageCanvas.drawPath(lassoPath, paint);
        // The path is used up, so the next cut needs a new lasso.
        lassoPath.reset();
        lassoClosed = false;
        invalidate();
    }

    private void saveUndo() {
        undoList.add(image.copy(Bitmap.Config.ARGB_8888, false));
        // A new change starts a new branch of history, so redo steps are dropped.
        redoList.clear();
        autoBase = null;
        notifyUndoRedo();
    }

    public void undoChange() {
        swap(undoList, redoList);
    }

    public void redoChange() {
        swap(redoList, undoList);
    }

    /** Puts the newest image of from back in place, keeping the current one in to. */
    private void swap(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty()) {
            return;
        }
        // After two erases undo holds 2 and redo holds 0; one undo leaves 1 and 1.
        to.add(image.copy(Bitmap.Config.ARGB_8888, false));
        // The image is cleared before drawing, for the same blending reason as in
        // updateThreshHold.
        imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        imageCanvas.drawBitmap(from.remove(from.size() - 1), 0, 0, null);
        // The restored image no longer matches the auto snapshot, so threshold changes stop
        // reapplying.
        autoBase = null;
        notifyUndoRedo();
        invalidate();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.enableUndo(!undoList.isEmpty(), undoList.size());
            undoRedoListener.enableRedo(!redoList.isEmpty(), redoList.size());
        }
    }

    private void notifyAction(int action) {
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }

    /** A copy of the edited image at the imported size. */
    public Bitmap getFinalBitmap() {
        // A mutable copy, so changes the caller makes do not reach the view.
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
