package com.MeltaRa.BarcodeScanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

/**
 * SurfaceView for the camera preview. It can draw a shaded viewfinder overlay with a border and a
 * red scan line across its middle.
 */
public class VideoPreview
        extends SurfaceView {

    // This paint will be used to draw the overlay that shades the non-barcode/QR code area
    private Paint overlayPaint;

    // This paint will be used to draw the cutout that will indicate where the barcode/QR code should
    // be alined.
    private Paint borderPaint;

    // This paint will be used to draws the barcode/QR code scanning line in the center of the viewfinder.
    private Paint linePaint;

    // This rect will represent the borders of the cutout indicating where the barcode/QR code should be alined.
    private Rect viewfinderRect;

    // These rectangles represent the non-barcode/QR code area.
    private Rect topRect, rightRect, leftRect, bottomRect;

    // This rect defines the barcode/QR code scanning line.
    private Rect lineRect;

    // Whether the VideoPreview should draw the overlay that was mentioned above
    private boolean showOverlay;

    // Whether overlay drawing objects are initiated.
    private boolean drawingObjectsInitiated = false;


    /*---------------------------------------------------------------------------
      Constructors.
    ---------------------------------------------------------------------------*/
    public VideoPreview(Context context, boolean showOverlay) {
        super(context);
        setShowOverlay(showOverlay);
    }


    /*---------------------------------------------------------------------------
      Private helper methods.
     ---------------------------------------------------------------------------*/
    private void initDrawingObjects() {
        // Instantiate paints for the overlay objects
        overlayPaint = new Paint();
        // Alpha 0x96 is 150 of 255, about 59% opaque, so the preview shows through the shading.
        overlayPaint.setColor(Color.rgb(0x38, 0x84, 0xd4));
        overlayPaint.setAlpha(0x96);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);

        // Instantiate the four rects used to make up the visual object area
        rightRect = new Rect();
        leftRect = new Rect();
        topRect = new Rect();
        bottomRect = new Rect();

        viewfinderRect = new Rect();

        // Instantiate line specific drawing objects
        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setAlpha(0xb4);
        lineRect = new Rect();

        drawingObjectsInitiated = true;
    }


    /*---------------------------------------------------------------------------
      Overridden SurfaceView methods.
     ---------------------------------------------------------------------------*/
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing objects exist only after showOverlay was first set true. Both checks are needed
        // because showOverlay can be turned off and on again.
        if (showOverlay && drawingObjectsInitiated) {
            // The width and height of the clip, used to figure out the non-center are
            int width = getWidth();
            int height = getHeight();

            int marginWidth, marginHeight;

            // A square view takes the portrait branch.
            if (width > height) {    // landscape mode

                // The width and height of the non-center area, which will then be shaded
                marginWidth = (int) (width / 4);
                // Landscape example, 1280x720: marginWidth 320, marginHeight (int)(720/3.5) = 205,
                // viewfinder 320..960 by 205..515.
                marginHeight = (int) (height / 3.5);
            } else {                // portrait mode

                marginWidth = (int) (width / 6);
                // Portrait makes a centered box two thirds of the width on each side. Example,
                // 720x1280: marginWidth 120, marginHeight 640 - 240 = 400, viewfinder 120..600 by
                // 400..880, i.e. 480x480.
                marginHeight = height / 2 - width / 3;
            }

            // calculate the positions where the shaded overlay will be drawn
            int leftEdge = marginWidth;
            int topEdge = marginHeight;
            int rightEdge = width - marginWidth;
            int bottomEdge = height - marginHeight;


            /* calculate the non-center rectangles that will be filled with the overlay color*/
            rightRect.set(0, 0, leftEdge, height);
            leftRect.set(rightEdge, 0, width, height);
            topRect.set(leftEdge, 0, rightEdge, topEdge);
            bottomRect.set(leftEdge, bottomEdge, rightEdge, height);

            // calculate the rectangle that will be used visually indicate where the bracode/QR code
            // should be aligned
            viewfinderRect.set(leftEdge, topEdge, rightEdge, bottomEdge);

            // Draw the rectangles onto the canvas
            canvas.drawRect(rightRect, overlayPaint);
            canvas.drawRect(leftRect, overlayPaint);
            canvas.drawRect(topRect, overlayPaint);
            canvas.drawRect(bottomRect, overlayPaint);


            // draw the cutout rectangle
            canvas.drawRect(viewfinderRect, borderPaint);

            // draw the barcode/QR code scanning line
            int midHeight = height / 2;
            // One pixel tall at half height, inset 7 px from each side of the viewfinder.
            lineRect.set(leftEdge + 7, midHeight, rightEdge - 7, midHeight + 1);
            canvas.drawRect(lineRect, linePaint);
        }
    }


    /*---------------------------------------------------------------------------
      Accessors.
     ---------------------------------------------------------------------------*/
    public void setShowOverlay(boolean showOverlay) {
        // Turning the overlay off keeps the drawing objects, so turning it on again does not
        // rebuild them.
        this.showOverlay = showOverlay;

        // If this is an overlay viewfinder, and the drawing objects hadn't been initiated before
        // (showOverlay is being set to true for the first time), then initiate the drawing objects.
        if (this.showOverlay && !drawingObjectsInitiated) {
            initDrawingObjects();
        }
    }
}
