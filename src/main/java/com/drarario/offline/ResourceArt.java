package com.drarario.offline;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The art store. Each art path, a sprite (.img) or an effect (.eff), is one PNG in the assets at
 * "art/" + path + ".png". The shipped art is placeholder art: one image and one frame, drawn for
 * every facing and frame, placed at its top-left corner.
 */
final class ResourceArt {
    final AssetManager assets;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** Absent paths are kept as null, so each missing file is looked up once. */
    final HashMap<String, JSONObject> infos = new HashMap<>();
    final LruCache<String, Bitmap> bitmaps = new LruCache<>(256);
    final RectF box = new RectF();

    ResourceArt(AssetManager assets) { this.assets = assets; }

    /** Returns frames, x, y, width, height and empty for the path, or null where the art is absent. */
    JSONObject info(String path) {
        if (path == null || path.isEmpty()) return null;
        if (infos.containsKey(path)) return infos.get(path);
        JSONObject info = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = assets.open("art/" + path + ".png")) {
            BitmapFactory.decodeStream(in, null, bounds);
            info = new JSONObject().put("file", "art/" + path + ".png").put("frames", 1).put("x", 0).put("y", 0)
                    .put("width", bounds.outWidth).put("height", bounds.outHeight).put("empty", bounds.outWidth <= 0);
        } catch (Exception absent) {
            info = null;
        }
        infos.put(path, info);
        return info;
    }

    boolean exists(String path) { return info(path) != null; }

    Bitmap image(JSONObject info) {
        if (info == null || info.optBoolean("empty")) return null;
        String file = info.optString("file");
        Bitmap bitmap = bitmaps.get(file);
        if (bitmap != null) return bitmap;
        try (InputStream in = assets.open(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception unreadable) {
            return null;
        }
        if (bitmap != null) bitmaps.put(file, bitmap);
        return bitmap;
    }

    /** Draws the art with its top-left offset at (x, y) times scale; false where it is absent. */
    boolean draw(Canvas canvas, String path, int image, int frame, float x, float y, float scale) {
        JSONObject info = info(path);
        Bitmap bitmap = image(info);
        if (bitmap == null) return false;
        float left = x + info.optInt("x") * scale, top = y + info.optInt("y") * scale;
        box.set(left, top, left + info.optInt("width") * scale, top + info.optInt("height") * scale);
        canvas.drawBitmap(bitmap, null, box, paint);
        return true;
    }

    /** Draws the art as large as fits in the box, keeping its proportions, centred. */
    void fit(Canvas canvas, String path, float x, float y, float w, float h, int frame) {
        JSONObject info = info(path);
        if (info == null || info.optInt("width") <= 0 || info.optInt("height") <= 0) return;
        float scale = Math.min(w / info.optInt("width"), h / info.optInt("height"));
        draw(canvas, path, 0, frame, x + (w - info.optInt("width") * scale) / 2f,
                y + (h - info.optInt("height") * scale) / 2f, scale);
    }
}
