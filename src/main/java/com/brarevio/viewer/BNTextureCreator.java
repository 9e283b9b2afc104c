/*
 * Draws a filled or outlined circle, or an anti-aliased ring, into a square ARGB_8888 bitmap and
 * returns its pixels as a byte array of width*width*4 bytes.
 */
package com.brarevio.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BNTextureCreator {
    static public byte[] createCycle(int width, int r, int g, int b, int a, boolean isFill) {
        Bitmap texBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texBitmap);
        Paint paint = new Paint();
        if (isFill)
            paint.setStyle(Paint.Style.FILL);
        else
            paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(a, r, g, b);
        float radius = width / 2.0f;
        // The circle is centred and touches all four edges. The stroke style keeps the default
        // stroke width of 0, which Android draws as a hairline.
        canvas.drawCircle(radius, radius, radius, paint);

        ByteBuffer buffer = ByteBuffer.allocate(width * width * 4);
        texBitmap.copyPixelsToBuffer(buffer);
        byte[] texData = new byte[width * width * 4];
        ((Buffer) buffer).position(0);
        buffer.get(texData, 0, texData.length);
        return texData;
    }

    static public byte[] createArc(int width, float arcWidth, int r, int g, int b, int a) {
        Bitmap texBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texBitmap);
        Paint paint = new Paint();

        // arcWidth is a fraction of the half width. For width 64 and arcWidth 0.5: paintW is 16,
        // padding is 8 and radius is 32 - 8 = 24, so the rect spans 8 to 56. The stroke, centred
        // on the path, covers 0 to 16 and 48 to 64 and fits exactly.
        float paintW = width * arcWidth / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paintW);
        paint.setARGB(a, r, g, b);
        paint.setAntiAlias(true);

        float paddingW = paintW / 2;
        // width / 2 is integer division; for example, a width of 65 gives 32.
        float radius = width / 2 - paddingW;
        RectF rF = new RectF();
        rF.left = paddingW;
        rF.top = paddingW;
        rF.bottom = paddingW + radius * 2;
        rF.right = paddingW + radius * 2;

        // A 360-degree sweep with useCenter false draws a full ring, with no wedge lines.
        canvas.drawArc(rF, 0.0f, 360.0f, false, paint);

        ByteBuffer buffer = ByteBuffer.allocate(width * width * 4);
        texBitmap.copyPixelsToBuffer(buffer);
        byte[] texData = new byte[width * width * 4];
        ((Buffer) buffer).position(0);
        buffer.get(texData, 0, texData.length);
        return texData;
    }
}
