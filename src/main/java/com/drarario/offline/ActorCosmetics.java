/*
 * Keeps per-scene cosmetic effects for the first actor of a Battle: a fading trail of footprint
 * marks laid while it moves, and a one-off entrance animation. update must run every frame with
 * the current battle to age and prune the marks and advance the entrance clock. draw then queues
 * depth-sorted SceneDraw entries. Those entries render through the static draw helper, which
 * resolves worn art, turns a direction into an image index and restores the shared paint alpha
 * afterwards.
 */
package com.drarario.offline;

import android.graphics.Canvas;

import java.util.ArrayList;

import org.json.JSONObject;

final class ActorCosmetics {

    final ArrayList<Trace> traces = new ArrayList<>();
    Battle scene;
    float sinceTrace;
    float entranceTime;

    void update(Battle source, float seconds) {
        // A new Battle instance resets the trail and the entrance clock, so marks from an earlier
        // scene never carry over.
        if (scene != source) {
            scene = source;
            traces.clear();
            sinceTrace = 0F;
            entranceTime = 0F;
        }
        entranceTime += seconds;
        for (Trace trace : traces) {
            trace.age += seconds;
        }
        traces.removeIf(trace -> trace.age > 0.9F);
        Battle.Actor player = source.actors[0];
        sinceTrace += seconds;
        // Marks are spaced by time, one per 0.12 s of movement, and each lives 0.9 s, so roughly
        // eight are alive at once while walking.
        if (player.alive && player.moving > 0F && sinceTrace >= 0.12F) {
            traces.add(new Trace(player));
            sinceTrace = 0F;
        }
    }

    void draw(Canvas canvas, CharacterArt art, float originX, float originY, float cell,
              ArrayList<GameActivity.SceneDraw> draws) {
        if (scene == null) return;
        float scale = cell / 40F;
        for (Trace trace : traces) {
            // Alpha fades linearly from 190 to 0 over the mark's lifetime; e.g. age 0.45 gives
            // round(0.5 * 190) = 95.
            int alpha = Math.max(0, Math.round((1F - trace.age / 0.9F) * 190F));
            // The tiny y offsets keep trail marks sorted just before the entrance effect (0.0015)
            // on the same row.
            draws.add(new GameActivity.SceneDraw(trace.y + 0.0001F, () -> {
                draw(canvas, art, "footprint", "walk", trace.direction, (int) (trace.age * 8F),
                        originX + (trace.x + 0.5F) * cell, originY + (trace.y + 1F) * cell, scale, alpha);
                draw(canvas, art, "huanying", "stand", trace.direction, (int) (trace.age * 8F),
                        originX + (trace.x + 0.5F) * cell, originY + (trace.y + 1F) * cell, scale, alpha);
            }));
        }
        Battle.Actor player = scene.actors[0];
        String enter = art.worn("enter", "stand");
        JSONObject enterInfo = art.art.info(enter);
        // The entrance plays for its frame count at 6 frames per second, e.g. 12 frames last 2 s.
        // It is skipped when the art has no metadata.
        if (player.alive && enterInfo != null && entranceTime < enterInfo.optInt("frames", 1) / 6F) {
            draws.add(new GameActivity.SceneDraw(player.y + 0.0015F, () ->
                    draw(canvas, art, "enter", "stand", player.direction, (int) (entranceTime * 6F),
                            originX + (player.x + 0.5F) * cell, originY + (player.y + 1F) * cell, scale, 255)));
        }
    }

    /**
     * Returns false without drawing when the worn path has no metadata; otherwise it returns the
     * art draw result.
     */
    static boolean draw(Canvas canvas, CharacterArt art, String slot, String action, int direction,
                        int tick, float centerX, float bottomY, float scale, int alpha) {
        String path = art.worn(slot, action);
        JSONObject meta = art.art.info(path);
        if (meta == null) return false;
        int oldAlpha = art.art.paint.getAlpha();
        art.art.paint.setAlpha(alpha);
        try {
            // floorMod keeps negative directions in 0..3 before the fixed table maps the direction
            // to an image index.
            int image = new int[]{3, 1, 2, 0}[Math.floorMod(direction, 4)];
            // Shifts by the metadata box so the frame's horizontal centre lands on centerX and its
            // bottom edge on bottomY, all scaled.
            return art.art.draw(canvas, path, image, tick, centerX - (meta.optInt("x")
                    + meta.optInt("width") / 2F) * scale, bottomY - (meta.optInt("y")
                    + meta.optInt("height")) * scale, scale);
        } finally {
            // Restoring the old alpha in finally keeps the fade from leaking into later draws,
            // even if drawing throws.
            art.art.paint.setAlpha(oldAlpha);
        }
    }

    static final class Trace {
        final float x;
        final float y;
        final int direction;
        float age;

        Trace(Battle.Actor actor) {
            x = actor.x;
            y = actor.y;
            direction = actor.direction;
        }
    }
}
