package com.drarario.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/** Skinned controls drawn from the shared button and dialog art. */
final class OriginalUi {
    static final String BUTTON = "object/ui/common/btn_normal.img";

    /** A button skin stretched to the box with its label centred on it. */
    static void button(ResourceArt art, Canvas canvas, float x, float y, float w, float h, String label, Paint paint) {
        stretch(art, canvas, BUTTON, x, y, w, h, 8);
        paint.setColor(0xff123a52);
        paint.setTextSize(Math.min(h * 0.52f, 17));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, x + w / 2f, y + h / 2f + paint.getTextSize() * 0.36f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Stretches the image to the box as nine pieces: the corners keep their size (border source
     * pixels, at most half the box), the edges stretch along one axis and the centre along both.
     */
    static void stretch(ResourceArt art, Canvas canvas, String path, float x, float y, float w, float h, int border) {
        Bitmap bitmap = art.image(art.info(path));
        if (bitmap == null) return;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int sx = Math.min(border, bw / 2), sy = Math.min(border, bh / 2);
        float dx = Math.min(sx, w / 2f), dy = Math.min(sy, h / 2f);
        int[] sourceX = {0, sx, bw - sx, bw}, sourceY = {0, sy, bh - sy, bh};
        float[] targetX = {x, x + dx, x + w - dx, x + w}, targetY = {y, y + dy, y + h - dy, y + h};
        Rect source = new Rect();
        RectF target = new RectF();
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            source.set(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1]);
            target.set(targetX[column], targetY[row], targetX[column + 1], targetY[row + 1]);
            if (!source.isEmpty() && target.width() > 0 && target.height() > 0) canvas.drawBitmap(bitmap, source, target, art.paint);
        }
    }
}
