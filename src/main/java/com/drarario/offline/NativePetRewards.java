/*
 * Turns the active pet's descriptions into a bonus for one named resource and applies it to a base
 * amount. reward calls bonuses for a summed percent and doubling chance, then doubled for a
 * repeatable roll, then caps the amount. bonuses reads the first card link matching the pet's type
 * and the book items tied to its skills.
 */
package com.drarario.offline;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePetRewards {
    /**
     * With no active pet in range, both fields of the returned bonus stay zero.
     */
    static Bonus bonuses(OfflineSystems systems, String resource) {
        Bonus result = new Bonus();
        if (systems.activePet < 0 || systems.activePet >= systems.pets.size()) {
            return result;
        }
        JSONObject pet = systems.pets.get(systems.activePet);
        ArrayList<String> texts = new ArrayList<>();
        JSONArray links = systems.petCatalog.optJSONArray("card_links");
        for (int i = 0; i < links.length(); i++) {
            if (links.optJSONObject(i).optInt("pet_type_id") == pet.optInt("type")) {
                texts.add(links.optJSONObject(i).optString("description"));
                break;
            }
        }
        JSONArray skills = pet.optJSONArray("skills");
        JSONObject books = systems.petSystems.optJSONObject("books");
        // Numeric order decides which item wins when several books map to one skill type.
        TreeSet<Integer> bookIds = new TreeSet<>();
        Iterator<String> iterator = books.keys();
        while (iterator.hasNext()) {
            bookIds.add(Integer.parseInt(iterator.next()));
        }
        for (int i = 0; skills != null && i < skills.length(); i++) {
            int skillType = skills.optInt(i);
            // Types 48 and below are skipped; otherwise the lowest matching book id ends the
            // search, even if systems.items has no entry for it.
            if (skillType <= 48) {
                continue;
            }
            for (int itemId : bookIds) {
                if (books.optInt(Integer.toString(itemId)) != skillType) {
                    continue;
                }
                JSONObject item = systems.items.get(itemId);
                if (item != null) {
                    texts.add(item.optString("description"));
                }
                break;
            }
        }
        // Group 1 of this pattern decides whether the number adds to percent or to chance; every
        // match in every collected text is summed.
        Pattern glory = Pattern.compile(Pattern.quote(resource) + "(之光|闪耀)([0-9]+)%");
        Pattern increase = Pattern.compile("增加所获得的"
                + Pattern.quote(resource) + "([0-9]+)%");
        Pattern doubleChance = Pattern.compile(
                "有([0-9]+)%的概率使(?:得)?获得的" + Pattern.quote(resource) + "翻倍");
        for (String text : texts) {
            Matcher m = glory.matcher(text);
            while (m.find()) {
                int value = Integer.parseInt(m.group(2));
                if (m.group(1).equals("之光")) {
                    result.percent += value;
                } else {
                    result.chance += value;
                }
            }
            m = increase.matcher(text);
            while (m.find()) {
                result.percent += Integer.parseInt(m.group(1));
            }
            m = doubleChance.matcher(text);
            while (m.find()) {
                result.chance += Integer.parseInt(m.group(1));
            }
        }
        // Only chance is capped; percent may exceed 100.
        result.chance = Math.min(100, result.chance);
        return result;
    }

    /**
     * Equal inputs always give the same outcome; a chance of 0 or less never doubles and 100 or
     * more always does.
     */
    static boolean doubled(int gameID, int uin, int petSlot, long base, int chance, String resource, int salt) {
        if (chance <= 0) {
            return false;
        }
        if (chance >= 100) {
            return true;
        }
        // Deterministic FNV-1a hash over the inputs decides the roll.
        int hash = 0x811C9DC5;
        // base contributes only its low 32 bits, and each value is hashed high byte first.
        for (int value : new int[]{gameID, uin, petSlot, (int) base, chance, salt}) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                hash ^= (value >>> shift) & 0xFF;
                hash *= 0x01000193;
            }
        }
        for (byte b : resource.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xFF;
            hash *= 0x01000193;
        }
        // The unsigned remainder lies in 0 to 99, so a chance of 30 succeeds for 30 of the 100
        // buckets.
        return Integer.remainderUnsigned(hash, 100) < chance;
    }

    static long reward(OfflineSystems systems, long base, String resource, int gameID, int salt) {
        if (base == 0 || systems.activePet < 0 || systems.activePet >= systems.pets.size()) {
            return base;
        }
        Bonus bonus = bonuses(systems, resource);
        // Integer division truncates: base 200 at 15 percent gives 230, while base 10 gives 11.
        long enhanced = base + base * bonus.percent / 100;
        if (doubled(gameID, 0, systems.activePet + 1, base, bonus.chance, resource, salt)) {
            enhanced *= 2;
        }
        // Capped at the unsigned 32-bit maximum; 230 doubled returns 460 unchanged.
        return Math.min(0xFFFF_FFFFL, enhanced);
    }

    static final class Bonus {
        int percent;
        int chance;
    }
}
