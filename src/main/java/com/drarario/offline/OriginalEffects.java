package com.drarario.offline;

import android.graphics.Canvas;

import org.json.JSONObject;

/** Effect animations (.eff art) drawn centred on an actor's feet. */
final class OriginalEffects {
    final ResourceArt art;

    OriginalEffects(ResourceArt art) { this.art = art; }

    /**
     * Draws the effect's frame for the time (10 frames a second; a looping effect wraps, another
     * holds its last frame) scaled by height, centred on centerX with its bottom on feetY.
     * Returns the effect's frame count, or 0 where the effect is absent.
     */
    int draw(Canvas canvas, String effect, float time, float centerX, float feetY, float height, boolean loop) {
        JSONObject info = art.info(effect);
        if (info == null) return 0;
        int frames = Math.max(1, info.optInt("frames", 1)), frame = (int) (time * 10);
        frame = loop ? Math.floorMod(frame, frames) : Math.min(frame, frames - 1);
        if (!art.draw(canvas, effect, 0, frame, centerX - info.optInt("width") * height / 2f,
                feetY - info.optInt("height") * height, height)) return 0;
        return frames;
    }
}
