package com.drarario.offline;

import android.graphics.Canvas;

import org.json.JSONArray;
import org.json.JSONObject;

// All actor composition is data-driven from the role-parts table and equipped items.
final class CharacterArt {
    final OriginalEffects effects; final ResourceArt art;
    final OfflineSystems data; final JSONObject roles; float time;

    /**
     * Throws when the role-parts table cannot be read or parsed, so no instance exists without it.
     */
    CharacterArt(ResourceArt art, OfflineSystems data) throws Exception {
        this.art = art; this.data = data;
        roles = new JSONObject(OfflineSystems.read(art.assets, "systems/role-parts.json"));
        effects = new OriginalEffects(art);
    }

    // Resolves the equipped item's image for the action, falling back to its stand image.
    String worn(String slot, String action) {
        Integer id = data.equipment.get(slot);
        JSONObject item = id == null ? null : data.items.get(id);
        if (item == null) return "";
        // Tries the action image first, then the stand image, else "". For slot "cap", resource_id
        // 12 and action "walk", this is object/cap/cap12_walk.img, then
        // object/cap/cap12_stand.img.
        String path = "object/" + slot + "/" + slot + item.optInt("resource_id") + "_" + action + ".img";
        if (!art.exists(path)) path = "object/" + slot + "/" + slot + item.optInt("resource_id") + "_stand.img";
        return art.exists(path) ? path : "";
    }

    // Draws the background and frame slots around the standing pose.
    void portrait(Canvas c, int role, int frame, float centerX, float feetY, float height) {
        String bg = worn("bg", "stand"), frameImage = worn("frame", "stand");
        // The background is a square of side height*100 centered on centerX above the feet. It is
        // drawn before the body and the frame after it, so the body sits between them.
        if (!bg.isEmpty()) art.fit(c, bg, centerX - height * 50f, feetY - height * 100f,
                height * 100f, height * 100f, frame);
        draw(c, role, "stand", 0, frame, centerX, feetY, height, true, 255);
        if (!frameImage.isEmpty()) art.fit(c, frameImage, centerX - height * 50f,
                feetY - height * 100f, height * 100f, height * 100f, frame);
    }

    // Name cards come from the two equipped card slots, drawn in order.
    void namecard(Canvas c, float x, float y, float width, float height, int frame) {
        // Order matters: namecardbound is painted over namecard.
        for (String slot : new String[] {"namecard", "namecardbound"}) {
            String path = worn(slot, "stand");
            if (!path.isEmpty()) art.fit(c, path, x, y, width, height, frame);
        }
    }

    // Returns a baked cloth animation for states made of a single non-empty cloth entry, or "" when
    // the role should be composed from its parts.
    String actionPath(int role, String state) {
        JSONObject part = roles.optJSONObject(Integer.toString(role));
        if (part == null) return "";
        JSONObject states = part.optJSONObject("states"), entry = states.optJSONObject(state);
        // Stand and walk are always composed from parts. Only a state entry whose sole key is a
        // non-zero cloth is baked.
        if (entry == null || entry.length() != 1 || entry.optInt("cloth") == 0 || state.equals("stand")
                || state.equals("walk")) return "";
        String path = "object/cloth/cloth" + entry.optInt("cloth") + "_" + state + ".img";
        // A state missing for this cloth retries with the stand cloth's resource under the same
        // state name.
        if (!art.exists(path) && states.optJSONObject("stand") != null) {
            path = "object/cloth/cloth" + states.optJSONObject("stand").optInt("cloth") + "_" + state + ".img";
        }
        JSONObject fields = art.info(path);
        // A missing or empty baked file means the role is composed from parts instead.
        return fields != null && !fields.optBoolean("empty") ? path : "";
    }

    void draw(Canvas c, int role, String state, int direction, int frame, float centerX, float feetY,
            float height, boolean dressed, int alpha) {
        JSONObject part = roles.optJSONObject(Integer.toString(role));
        if (part == null) return;
        JSONObject states = part.optJSONObject("states"), entry = states.optJSONObject(state);
        // A state the role lacks is drawn as stand. The entry is re-read after that rename.
        if (entry == null) state = "stand"; entry = part.optJSONObject("states").optJSONObject(state);
        // floorMod keeps negative directions in 0..3 (-1 gives 3) before the facing table.
        int image = new int[] {3, 1, 2, 0}[Math.floorMod(direction, 4)];
        // Origins default to 50 and 81 and scale with height. With centerX 100, height 2 and the
        // default, x is 0.
        float x = centerX - part.optInt("origin_x", 50) * height, y = feetY - part.optInt("origin_bottom", 81) * height;
        // Modulate the complete composited character.
        if (alpha < 255) c.saveLayerAlpha(centerX - 160 * height, feetY - 200 * height,
                centerX + 160 * height, feetY + 80 * height, alpha); else c.save();
        // Uses the possibly renamed state, so a missing state can still bake as stand.
        String baked = actionPath(role, state);
        if (!baked.isEmpty()) {
            JSONObject fields = art.info(baked);
            // One-shot states hold on their last frame.
            if (state.equals("die") || state.equals("lose") || state.equals("trigger"))
                frame = Math.min(Math.max(0, frame), fields.optInt("frames", 1) - 1);
            art.draw(c, baked, image, frame, x, y, height);
            // The restore balances the save or layer above before the early return.
            c.restore(); return;
        }
        // Layer order comes from the facing index, not the raw direction.
        for (String slot : OriginalPlayerLayers.order(image)) {
            // Undressed actors ignore equipment and show the role's default parts.
            String item = dressed ? worn(slot, state) : "";
            if (!item.isEmpty()) art.draw(c, item, image, frame, x, y, height);
            else {
                // A zero resource means the role has no part in this slot.
                int resource = entry.optInt(slot);
                if (resource != 0) art.draw(c, "object/" + slot + "/" + slot +
                        resource + "_" + state + ".img", image, frame, x, y, height);
            }
            // The forge effect is drawn right after its own layer, so later layers cover it.
            if (dressed && (slot.equals("cap") || slot.equals("cladorn") || slot.equals("npack"))) {
                Integer itemId = data.equipment.get(slot);
                if (itemId != null) drawForge(c, itemId, direction, centerX, feetY, height);
            }
        }
        c.restore();
    }

    // Draws the forge effect of an equipped item in its forged color; wings pick a side when facing
    // left or right.
    int drawForge(Canvas c, int item, int direction, float centerX, float feetY,
            float height) {
        // Returns 0 when the item is not forged or has no effect.
        JSONObject instance = data.forged.get(item), effect = data.forge.effect(item);
        if (instance == null || effect == null) return 0;
        JSONArray colors = data.forge.catalog.optJSONArray("colors");
        // A color index outside the colors list yields an empty suffix.
        String name = effect.optString("name") + "_" + colors.optString(instance.optInt("color"));
        // Uses the raw direction: 2 picks _left, any higher value _right.
        if (effect.optString("category").equals("wing") && direction >= 2) {
            name += direction == 2 ? "_left" : "_right";
        }
        return effects.draw(c, "object/avatareffect/effect/" + name + ".eff", time,
                centerX, feetY, height, true);
    }

    // Pet art is absent from role-parts; the pet catalog picks the resource by pet level.
    String petPath(JSONObject pet, String action) {
        // The first definition of the pet's type wins. Stage 7+ uses level 7 art and 4-6 level 4,
        // so stage 5 uses level_4_resource_id. No match gives "".
        JSONArray definitions = data.petCatalog.optJSONArray("definitions");
        int stage = data.petLevel(pet);
        for (int index = 0; index < definitions.length(); index++) {
            JSONObject definition = definitions.optJSONObject(index);
            if (definition.optInt("pet_type_id") != pet.optInt("type")) continue;
            int resource = definition.optInt(stage >= 7 ? "level_7_resource_id"
                    : stage >= 4 ? "level_4_resource_id" : "level_1_resource_id");
            return "object/pet/pet" + resource + "_" + action + ".img";
        }
        return "";
    }
}
