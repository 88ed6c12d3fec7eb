/*
 * Keeps the offline world in a JSON envelope that holds the payload string and its SHA-256 hex
 * digest, with a current file, a backup, and a pending file through which every write passes
 * before a rename. snapshot converts OfflineSystems into a version-1 tree of copies, and restore
 * checks such a tree fully before it changes anything in OfflineSystems. load tries the current
 * file and then the backup, and records the accepted bytes in goodBytes. save writes goodBytes to
 * the backup and the new bytes to the current file, each through pending, so that one valid copy
 * survives an interrupted write. If goodBytes is still null, save writes the new bytes to both
 * files.
 */
package com.drarario.offline;

import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorldSave {
    /**
     * True when the current file does not hold the accepted bytes, either because no save existed
     * or because the backup was loaded. It forces save to write even when the bytes are unchanged.
     */
    boolean needsRewrite;
    /**
     * The last envelope bytes known to be valid; save moves them into the backup before it
     * replaces the current file.
     */
    byte[] goodBytes;
    final File current;
    final File backup;
    /**
     * A scratch target: each file is written in full here and then renamed over backup or current,
     * so a partial write never replaces either file.
     */
    final File pending;

    WorldSave(File directory) {
        current = new File(directory, "offline_world_v1.json");
        backup = new File(directory, "offline_world_v1.json.bak");
        pending = new File(directory, "offline_world_v1.json.pending");
    }

    /**
     * Nested objects are copied through a toString round trip, so later changes to systems do not
     * alter a snapshot held as an undo point.
     */
    JSONObject snapshot(OfflineSystems systems) throws JSONException {
        JSONObject root = new JSONObject().put("version", 1)
            .put("sugar", systems.sugar).put("points", systems.points)
            .put("active_pet", systems.activePet);
        // The records block is written only when hasRecords is set, and restore uses its absence
        // to clear hasRecords.
        if (systems.hasRecords) {
            root.put("records", new JSONObject().put("rounds", systems.profileRounds)
                .put("wins", systems.profileWins));
        }
        JSONArray inventory = new JSONArray();
        for (Map.Entry<Integer, Integer> item : systems.inventory.entrySet()) {
            inventory.put(new JSONObject().put("id", item.getKey())
                .put("quantity", item.getValue()));
        }
        JSONObject equipment = new JSONObject();
        for (Map.Entry<String, Integer> worn : systems.equipment.entrySet()) {
            equipment.put(worn.getKey(), worn.getValue());
        }
        JSONArray recipes = new JSONArray();
        for (int recipe : systems.learnedRecipes) recipes.put(recipe);
        JSONArray pets = new JSONArray();
        for (JSONObject pet : systems.pets) pets.put(new JSONObject(pet.toString()));
        JSONObject forged = new JSONObject();
        for (Map.Entry<Integer, JSONObject> piece : systems.forged.entrySet()) {
            forged.put(Integer.toString(piece.getKey()), new JSONObject(piece.getValue().toString()));
        }
        return root.put("inventory", inventory).put("equipment", equipment)
            .put("learned_recipes", recipes).put("pets", pets).put("forged", forged)
            .put("adventure", new JSONObject(systems.adventure.toString()))
            .put("tasks", new JSONObject(systems.tasks.toString()));
    }

    /**
     * Every parse and check runs into local collections before the first change to systems at the
     * inventory clear, so a rejected tree throws before systems is altered.
     */
    void restore(JSONObject root, OfflineSystems systems) throws Exception {
        if (root.getInt("version") != 1) throw new IOException("Unsupported local save version");
        // Points are optional and default to 0; any other value must lie between 0 and MAX_POINTS.
        long points = root.has("points") ? root.getLong("points") : 0;
        if (points < 0 || points > NativeProgression.MAX_POINTS) throw new IOException("Invalid competitive points");
        JSONObject records = root.optJSONObject("records");
        int rounds = records == null ? 0 : records.getInt("rounds");
        int wins = records == null ? 0 : records.getInt("wins");
        // Records need wins no greater than rounds, e.g. 6 wins in 5 rounds is rejected.
        if (rounds < 0 || wins < 0 || wins > rounds) throw new IOException("Invalid competitive records");
        long sugar = root.getLong("sugar");
        if (sugar < 0) throw new IOException("Invalid local balance");
        TreeMap<Integer, Integer> inventory = new TreeMap<>();
        JSONArray rows = root.getJSONArray("inventory");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            int item = row.getInt("id");
            int quantity = row.getInt("quantity");
            // put returns the earlier quantity for a repeated id, so duplicate rows are rejected
            // along with ids or quantities of zero or less.
            if (item <= 0 || quantity <= 0 || inventory.put(item, quantity) != null)
                throw new IOException("Invalid inventory row");
        }
        TreeMap<String, Integer> equipment = new TreeMap<>();
        JSONObject worn = root.getJSONObject("equipment");
        for (Iterator<String> slots = worn.keys(); slots.hasNext(); ) {
            String slot = slots.next();
            int item = worn.getInt(slot);
            // Every equipped item, like every learned recipe below, must also be an inventory key.
            if (!inventory.containsKey(item)) throw new IOException("Equipped item absent from inventory");
            equipment.put(slot, item);
        }
        TreeSet<Integer> recipes = new TreeSet<>();
        JSONArray recipe_rows = root.getJSONArray("learned_recipes");
        for (int index = 0; index < recipe_rows.length(); index++) {
            int recipe = recipe_rows.getInt(index);
            if (!inventory.containsKey(recipe)) throw new IOException("Learned recipe book absent from inventory");
            recipes.add(recipe);
        }
        ArrayList<JSONObject> pets = new ArrayList<>();
        JSONArray petRows = root.getJSONArray("pets");
        for (int index = 0; index < petRows.length(); index++) {
            JSONObject pet = petRows.getJSONObject(index);
            if (pet.getInt("type") <= 0 || pet.getInt("experience") < 0
                    || pet.getInt("stamina") < 0 || pet.getInt("stamina") > 1000
                    || pet.getInt("mood") < 0 || pet.getInt("mood") > 100) {
                throw new IOException("Invalid pet state");
            }
            JSONArray skills = pet.optJSONArray("skills");
            TreeSet<Integer> levels = new TreeSet<>();
            if (skills != null) {
                // At most 20 skills are allowed; each skill must exist in the pet skills catalog
                // with a non-zero level, and no two learned skills may share a level.
                if (skills.length() > 20) throw new IOException("Invalid pet skill count");
                for (int skillIndex = 0; skillIndex < skills.length(); skillIndex++) {
                    JSONObject definition = systems.petSystems.optJSONObject("skills")
                        .optJSONObject(Integer.toString(skills.getInt(skillIndex)));
                    if (definition == null || definition.optInt("level") == 0
                            || !levels.add(definition.optInt("level"))) {
                        throw new IOException("Invalid learned pet skill");
                    }
                }
            }
            pets.add(new JSONObject(pet.toString()));
        }
        int activePet = root.getInt("active_pet");
        // -1 means no active pet; with 3 pets, the valid values are -1 to 2.
        if (activePet < -1 || activePet >= pets.size()) throw new IOException("Invalid active pet");
        TreeMap<Integer, JSONObject> forged = new TreeMap<>();
        JSONObject forge_rows = root.optJSONObject("forged");
        if (forge_rows != null) {
            for (Iterator<String> keys = forge_rows.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A non-numeric key throws NumberFormatException, which load treats like any other
                // invalid file.
                int itemId = Integer.parseInt(key);
                JSONObject piece = forge_rows.getJSONObject(key);
                int effect = piece.getInt("effect");
                int color = piece.getInt("color");
                JSONObject entry = systems.forge.catalog.optJSONObject("effects").optJSONObject(Integer.toString(effect));
                String group = systems.forge.catalog.optJSONObject("items").optString(key);
                // Color must be 0 to 5. Effect 0 skips the catalog lookup; any other effect must
                // exist in the catalog, and its category must equal the item's group.
                if (!inventory.containsKey(itemId) || !systems.forge.supports(itemId) || color < 0 || color > 5
                        || effect < 0 || (effect != 0 && (entry == null || !group.equals(entry.optString("category"))))) {
                    throw new IOException("Invalid forged equipment");
                }
                forged.put(itemId, new JSONObject(piece.toString()));
            }
        }
        JSONObject adventure = root.getJSONObject("adventure");
        JSONObject tasks = root.getJSONObject("tasks");
        // Adventure and task data are checked by their own validators before the commit phase
        // starts.
        AdventureProgress.validate(adventure, systems);
        systems.taskSystem.validate(tasks);
        // Commit phase: every check has passed at this point, so the validated values replace the
        // live state.
        systems.inventory.clear();
        systems.inventory.putAll(inventory);
        systems.equipment.clear();
        systems.equipment.putAll(equipment);
        systems.learnedRecipes.clear();
        systems.learnedRecipes.addAll(recipes);
        systems.pets.clear();
        systems.pets.addAll(pets);
        systems.forged.clear();
        systems.forged.putAll(forged);
        systems.hasRecords = records != null;
        systems.profileRounds = rounds;
        systems.profileWins = wins;
        systems.points = points;
        systems.setSugar(sugar);
        systems.activePet = activePet;
        systems.adventure = new JSONObject(adventure.toString());
        systems.tasks = new JSONObject(tasks.toString());
    }

    boolean load(OfflineSystems systems) throws Exception {
        // With neither file present, the in-memory state becomes the good bytes and needsRewrite
        // makes the first save write both files; false reports that nothing was loaded.
        if (!current.exists() && !backup.exists()) {
            goodBytes = encode(systems);
            needsRewrite = true;
            return false;
        }
        Exception last = null;
        // The current file is tried first; any failure is kept in last and the backup is tried
        // next.
        for (File source : new File[] { current, backup }) {
            if (!source.exists()) continue;
            try {
                byte[] bytes = read(source);
                JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                String payload = envelope.getString("payload");
                // The digest covers the UTF-8 bytes of the payload string, exactly as encode
                // computes it.
                if (!digest(payload.getBytes(StandardCharsets.UTF_8))
                        .equals(envelope.getString("sha256"))) {
                    throw new IOException("Save checksum differs");
                }
                restore(new JSONObject(payload), systems);
                // goodBytes is set only after restore has accepted the payload.
                goodBytes = bytes;
                // A save loaded from the backup sets needsRewrite, so the next save rewrites the
                // current file.
                needsRewrite = !source.equals(current);
                return true;
            } catch (Exception failure) {
                last = failure;
            }
        }
        // Both files are missing or invalid; last holds the failure from the last file tried, and
        // neither file is changed.
        throw new LoadFailure(last);
    }

    static final class LoadFailure extends IOException {
        LoadFailure(Throwable cause) {
            super("Local save and backup cannot be validated; original files preserved", cause);
        }
    }

    void save(OfflineSystems systems) throws Exception {
        byte[] bytes = encode(systems);
        // Skips the write when the state is unchanged and the files on disk already match.
        if (!needsRewrite && goodBytes != null && Arrays.equals(bytes, goodBytes)) return;
        // Step one: the last good bytes become the backup, so that the backup is valid before the
        // current file is replaced.
        write(pending, goodBytes == null ? bytes : goodBytes);
        Os.rename(pending.getAbsolutePath(), backup.getAbsolutePath());
        write(pending, bytes);
        Os.rename(pending.getAbsolutePath(), current.getAbsolutePath());
        // goodBytes is updated only after both renames have succeeded.
        goodBytes = bytes;
        needsRewrite = false;
    }

    byte[] encode(OfflineSystems systems) throws Exception {
        String payload = snapshot(systems).toString();
        // The payload is stored as a string, so the digest in load is computed over exactly the
        // characters that were hashed here.
        return new JSONObject().put("payload", payload)
            .put("sha256", digest(payload.getBytes(StandardCharsets.UTF_8)))
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] read(File source) throws IOException {
        // Files over 4 MiB are rejected before any bytes are read.
        if (source.length() > 4 * 1024 * 1024) throw new IOException("Local save exceeds supported size");
        try (InputStream stream = new FileInputStream(source);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int read; (read = stream.read(chunk)) != -1; ) output.write(chunk, 0, read);
            return output.toByteArray();
        }
    }

    static void write(File target, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target)) {
            stream.write(bytes);
            // sync forces the bytes to storage before the caller renames the file over a good
            // copy.
            stream.getFD().sync();
        }
    }

    static String digest(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder();
        // Masking with 0xff yields two lowercase hex digits for each byte, e.g. byte -1 becomes
        // 255 and prints as "ff".
        for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }
}
