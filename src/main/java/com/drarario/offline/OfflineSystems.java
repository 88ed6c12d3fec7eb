/*
 * Holds the offline game state (item and shop catalogs, inventory, equipped slots, recipes, pets,
 * sugar and points), loads the catalogs once from JSON assets at construction, and applies player
 * actions to that state. Most action methods run all of their checks first and return a Chinese
 * status message, so a rejected action leaves inventory, sugar and pets unchanged. Inventory
 * changes go through add and take, and take passes each consumed amount to taskSystem.consumeTimed
 * before lowering the count. ForgeSystem and NativeTasks are built with this instance. Sugar
 * writes go through setSugar so unlimited mode can pin the balance.
 */
package com.drarario.offline;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineSystems {
    /**
     * Balance that setSugar forces while unlimitedSugar is on, whatever value is requested.
     */
    static final long UNLIMITED_SUGAR = 9_999_999;

    /**
     * Item definitions keyed by their "id"; when ids repeat in the asset, the later entry replaces
     * the earlier one.
     */
    final TreeMap<Integer, JSONObject> items = new TreeMap<>();
    final TreeMap<Integer, JSONObject> shop = new TreeMap<>();
    /**
     * Item id to held count; take removes an entry when it reaches zero, so keys are only items
     * currently held.
     */
    final TreeMap<Integer, Integer> inventory = new TreeMap<>();
    /**
     * Slot name to equipped item id, where the slot is the item's "category" string.
     */
    final TreeMap<String, Integer> equipment = new TreeMap<>();
    final TreeMap<Integer, JSONObject> forged = new TreeMap<>();
    /**
     * Holds recipe book item ids, not recipe indexes; craft and learnRecipe both key on the book
     * id.
     */
    final TreeSet<Integer> learnedRecipes = new TreeSet<>();
    /**
     * Kept in asset order because craft addresses recipes by list position.
     */
    final ArrayList<JSONObject> recipes = new ArrayList<>();
    final ArrayList<JSONObject> pets = new ArrayList<>();
    final ForgeSystem forge;
    final NativeTasks taskSystem;
    long sugar;
    long points;
    final JSONObject petCatalog;
    final JSONObject forgeRules;
    JSONObject adventure = new JSONObject();
    JSONObject tasks = new JSONObject();
    boolean unlimitedSugar;
    boolean hasRecords;
    /**
     * Index into pets of the selected pet; -1 means none is selected, and feed and learnPetSkill
     * reject any out-of-range value.
     */
    int activePet = -1;
    int profileRounds;
    int profileWins;
    final JSONObject petSystems;

    /**
     * Sugar is assigned directly because unlimitedSugar is still false here. Any read or JSON
     * failure is thrown out of the constructor. taskSystem is assigned last, so it is still null
     * while ForgeSystem's constructor runs; take tolerates that.
     */
    OfflineSystems(AssetManager assets, long initialSugar) throws Exception {
        sugar = initialSugar;
        JSONArray itemArray = new JSONArray(read(assets, "systems/items.json"));
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject item = itemArray.getJSONObject(i);
            items.put(item.getInt("id"), item);
        }
        JSONArray commodities = new JSONArray(read(assets, "systems/shop.json"));
        for (int i = 0; i < commodities.length(); i++) {
            JSONObject commodity = commodities.getJSONObject(i);
            shop.put(commodity.getInt("id"), commodity);
        }
        JSONArray recipeArray = new JSONObject(read(assets, "systems/recipes.json")).getJSONArray("recipes");
        for (int i = 0; i < recipeArray.length(); i++) {
            recipes.add(recipeArray.getJSONObject(i));
        }
        petCatalog = new JSONObject(read(assets, "systems/pets.json"));
        forgeRules = new JSONObject(read(assets, "systems/forge.json"));
        petSystems = new JSONObject(read(assets, "systems/pet-systems.json"));
        forge = new ForgeSystem(this, new JSONObject(read(assets, "systems/forge-catalog.json")));
        taskSystem = new NativeTasks(this, new JSONObject(read(assets, "systems/tasks.json")));
    }

    /**
     * Re-setting the current balance applies the pinned value at once rather than on the next
     * change.
     */
    void enableUnlimitedSugar() {
        unlimitedSugar = true;
        setSugar(sugar);
    }

    void setSugar(long value) {
        sugar = unlimitedSugar ? UNLIMITED_SUGAR : value;
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks and decodes it as UTF-8;
     * try-with-resources closes both streams even when reading fails.
     */
    static String read(AssetManager assets, String path) throws IOException {
        try (InputStream input = assets.open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    int count(int itemID) {
        Integer count = inventory.get(itemID);
        return count == null ? 0 : count;
    }

    /**
     * Catalog names come first; ids missing from the catalog get generated labels, with id 96 and
     * task quest items named separately.
     */
    String name(int id) {
        JSONObject item = items.get(id);
        if (item != null) return item.optString("name");
        if (id == 96) return "玫瑰";
        if (NativeTasks.questItem(id)) return "任务物品 " + id;
        return "物品 " + id;
    }

    /**
     * Math.addExact throws ArithmeticException on int overflow before the map is touched, which is
     * why purchase dry-runs its additions first.
     */
    void add(int id, int quantity) {
        if (quantity <= 0) throw new IllegalArgumentException("Invalid quantity");
        inventory.put(id, Math.addExact(count(id), quantity));
    }

    /**
     * Returns false with nothing changed when the amount is not positive or more than is held.
     */
    boolean take(int id, int quantity) {
        if (quantity <= 0 || count(id) < quantity) return false;
        // The null check covers calls made before the constructor has assigned taskSystem.
        if (taskSystem != null) taskSystem.consumeTimed(id, quantity);
        int remaining = count(id) - quantity;
        if (remaining == 0) inventory.remove(id);
        else inventory.put(id, remaining);
        return true;
    }

    /**
     * Checks run in order (commodity, price, cost, balance, bundle contents, overflow) and sugar
     * is only deducted after every one has passed.
     */
    String purchase(int commodityID) {
        JSONObject commodity = shop.get(commodityID);
        if (commodity == null) return "商品不存在";
        JSONObject price = commodity.optJSONObject("price");
        if (price == null) return "原版价格记录缺失，未扣除糖币";
        // A missing "sugar" key yields -1 and is rejected, while an explicit 0 makes the commodity
        // free.
        long cost = price.optLong("sugar", -1);
        if (cost < 0) return "商品价格无效";
        // Unlimited mode skips the balance check. The message gives the shortfall: a cost of 120
        // with 100 sugar reports 20.
        if (!unlimitedSugar && sugar < cost) return "糖币不足，还需要 " + (cost - sugar) + " 糖币";
        JSONArray bundle = price.optJSONArray("bundle");
        if (bundle == null || bundle.length() == 0) return "商品内容为空，未扣除糖币";
        for (int i = 0; i < bundle.length(); i++) {
            JSONObject entry = bundle.optJSONObject(i);
            // Every bundle entry is validated before anything is granted, so one bad entry rejects
            // the whole purchase.
            if (entry == null || entry.optInt("quantity") <= 0 || !items.containsKey(entry.optInt("item_id"))) {
                return "商品中的原始物品定义未通过校验，未扣除糖币";
            }
        }
        // Duplicate item ids are merged first, so two entries of item 7 with quantities 3 and 2
        // are checked and added as a single 5.
        TreeMap<Integer, Integer> quantities = new TreeMap<>();
        try {
            for (int i = 0; i < bundle.length(); i++) {
                JSONObject entry = bundle.optJSONObject(i);
                int itemID = entry.optInt("item_id");
                int quantity = entry.optInt("quantity");
                quantities.put(itemID, Math.addExact(quantities.getOrDefault(itemID, 0), quantity));
            }
            for (Map.Entry<Integer, Integer> entry : quantities.entrySet()) {
                // The sum is discarded; this only tests whether the later add would overflow.
                Math.addExact(count(entry.getKey()), entry.getValue());
            }
        } catch (ArithmeticException error) {
            return "背包数量已达上限，未扣除糖币";
        }
        // Under unlimited mode setSugar pins the value anyway, so no deduction is visible.
        setSugar(unlimitedSugar ? sugar : sugar - cost);
        // Cannot overflow here because the loop above already tried every addition.
        for (Map.Entry<Integer, Integer> entry : quantities.entrySet()) add(entry.getKey(), entry.getValue());
        return "已购买：" + commodity.optString("name");
    }

    /**
     * An item counts as a costume when its category is one of the fixed slot names; that category
     * is also the key in equipment.
     */
    boolean wearable(JSONObject item) {
        if (item == null) return false;
        return Arrays.asList("bg", "enter", "cap", "fpack", "frame", "thadorn",
                "npack", "mouth", "bomb", "huanying", "eye", "cladorn", "ear",
                "kubi", "footprint", "namecard", "namecardbound").contains(item.optString("category"));
    }

    /**
     * Acts as a toggle: picking the item already in its slot unequips it, and picking another item
     * replaces whatever occupied the slot.
     */
    String equip(int id) {
        JSONObject item = items.get(id);
        if (count(id) < 1) return "背包中没有这件物品";
        if (!wearable(item)) return "这件物品不是装扮";
        String slot = item.optString("category");
        // Objects.equals handles an empty slot (null) and compares the boxed id by value.
        if (Objects.equals(equipment.get(slot), id)) {
            equipment.remove(slot);
            return "已卸下：" + name(id);
        }
        equipment.put(slot, id);
        return "已装备：" + name(id);
    }

    /**
     * Requires the recipe book to be both held and learned; the book itself is never consumed.
     * Materials listed twice are summed, so entries {1,2} and {1,3} require 5 of item 1.
     */
    String craft(int recipeIndex) {
        if (recipeIndex < 0 || recipeIndex >= recipes.size()) return "配方不存在";
        JSONObject recipe = recipes.get(recipeIndex);
        int book = recipe.optInt("book_item_id");
        if (count(book) < 1) return "缺少配方书：" + name(book);
        if (!learnedRecipes.contains(book)) return "请先在背包中学习配方书：" + name(book);
        JSONArray materials = recipe.optJSONArray("materials");
        TreeMap<Integer, Integer> required = new TreeMap<>();
        for (int i = 0; i < materials.length(); i++) {
            JSONObject material = materials.optJSONObject(i);
            int id = material.optInt("item_id");
            int quantity = material.optInt("quantity");
            required.put(id, required.getOrDefault(id, 0) + quantity);
        }
        for (Map.Entry<Integer, Integer> material : required.entrySet()) {
            if (count(material.getKey()) < material.getValue()) {
                return "材料不足：" + name(material.getKey()) + "（"
                        + count(material.getKey()) + "/" + material.getValue() + "）";
            }
        }
        int product = recipe.optInt("product_item_id");
        // Checked before any material is taken, so a missing product definition consumes nothing.
        if (!items.containsKey(product)) return "原版成品定义缺失，未消耗材料";
        for (Map.Entry<Integer, Integer> material : required.entrySet()) {
            // The return value is ignored because every count was verified above.
            take(material.getKey(), material.getValue());
        }
        // Each craft yields exactly one product.
        add(product, 1);
        return "合成成功：" + name(product);
    }

    /**
     * Matches the first recipe that uses this book. The book stays in the inventory, and the set
     * ignores repeat learning.
     */
    String learnRecipe(int book) {
        if (count(book) < 1) return "背包中没有这本配方书";
        for (JSONObject recipe : recipes) {
            if (recipe.optInt("book_item_id") == book) {
                learnedRecipes.add(book);
                return "已学会：" + recipe.optString("name");
            }
        }
        return "这件物品没有对应的原版合成配方";
    }

    /**
     * Maps the card to a pet type through card_links. Owning that type already just selects it,
     * and a full roster is rejected; in both cases the card is kept. The card is taken only after
     * the new pet's JSON has been built.
     */
    String hatch(int cardID) {
        if (count(cardID) < 1) return "背包中没有这张宠物卡";

        JSONArray links = petCatalog.optJSONArray("card_links");
        JSONObject link = null;
        for (int i = 0; i < links.length(); i++) {
            if (links.optJSONObject(i).optInt("item_id") == cardID) {
                link = links.optJSONObject(i);
                break;
            }
        }
        if (link == null) return "此宠物卡的原版类型映射尚未确认，卡片已保留";
        int type = link.optInt("pet_type_id");

        for (int i = 0; i < pets.size(); i++) {
            if (pets.get(i).optInt("type") == type) {
                activePet = i;
                return "已拥有这只宠物，宠物卡已保留";
            }
        }
        int capacity = petCapacity();
        if (pets.size() >= capacity) {
            return "宠物栏已满（" + pets.size() + "/" + capacity + "），宠物卡已保留";
        }

        // These starting stamina and mood values equal the caps that feed applies.
        JSONObject pet = new JSONObject();
        try {
            pet.put("type", type)
                    .put("name", defaultPetName(link.optString("name")))
                    .put("experience", 0)
                    .put("stamina", 1000)
                    .put("mood", 100)
                    .put("skills", new JSONArray());
        } catch (JSONException error) {
            return "宠物信息无效";
        }
        take(cardID, 1);
        pets.add(pet);
        activePet = pets.size() - 1;
        return "已领养：" + pet.optString("name");
    }

    /**
     * Takes the last threshold the experience reaches; with thresholds [0,100,300] and experience
     * 150 the level is 2, and experience below every threshold stays at 1.
     */
    int petLevel(JSONObject pet) {
        JSONArray thresholds = petCatalog.optJSONArray("experience_thresholds");
        int level = 1;
        for (int i = 0; i < thresholds.length(); i++) {
            if (pet.optInt("experience") >= thresholds.optInt(i)) level = i + 1;
        }
        return level;
    }

    /**
     * Uses the exact entry in pet-systems "foods" when one exists and otherwise parses amounts
     * from the item description. The food is consumed only when some effect was applied.
     */
    String feed(int foodID) {
        if (activePet < 0 || activePet >= pets.size()) return "请先选择出战宠物";
        if (count(foodID) < 1) return "背包中没有这份食物";
        JSONObject item = items.get(foodID);
        if (item == null || !item.optString("category").equals("food")) return "这件物品不是宠物食物";
        JSONObject pet = pets.get(activePet);
        JSONObject exactFood = petSystems.optJSONObject("foods")
                .optJSONObject(Integer.toString(foodID));
        if (exactFood != null) {
            try {
                // The experience cap is the tenth threshold; optInt gives 0 if it is missing.
                int maxExperience = petCatalog.optJSONArray("experience_thresholds").optInt(9);
                // Adds in long to avoid int overflow, caps the sum, and Math.max keeps experience
                // already above the cap from dropping: 950 plus 100 with cap 1000 gives 1000,
                // while 1200 stays 1200.
                pet.put("experience", Math.max(pet.optInt("experience"),
                        Math.min(maxExperience, (long) pet.optInt("experience")
                                + exactFood.optInt("experience"))));
                pet.put("stamina", Math.min(1_000, pet.optInt("stamina") + exactFood.optInt("stamina")));
                pet.put("mood", Math.min(100, pet.optInt("mood") + exactFood.optInt("mood")));
            } catch (JSONException error) {
                return "宠物状态无效，食品已保留";
            }
            take(foodID, 1);
            return "喂养完成：" + pet.optString("name") + " Lv." + petLevel(pet);
        }

        // Fall back to parsing the effect amounts out of the item description
        String description = item.optString("description");
        // Parallel arrays: each label's number goes to the key at the same index. Experience is
        // uncapped, stamina is capped at 1000 and mood at 100, so "增加宠物体力50点" on stamina 980 gives
        // 1000.
        String[] labels = {"增加宠物成长值", "增加宠物体力", "增加宠物心情"};
        String[] keys = {"experience", "stamina", "mood"};
        boolean applied = false;
        for (int i = 0; i < labels.length; i++) {
            Matcher matcher = Pattern.compile(labels[i] + "([0-9]+)点").matcher(description);
            if (matcher.find()) {
                try {
                    int value = pet.optInt(keys[i]) + Integer.parseInt(matcher.group(1));
                    pet.put(keys[i], i == 0 ? value : Math.min(i == 1 ? 1_000 : 100, value));
                    applied = true;
                } catch (JSONException ignored) {
                }
            }
        }
        // No label matched the description, so the food stays in the inventory.
        if (!applied) return "此食品效果尚未通过原版描述解析，物品已保留";
        take(foodID, 1);
        return "喂养完成：" + pet.optString("name") + " Lv." + petLevel(pet);
    }

    /**
     * Holding item 4335 gives 25 slots, otherwise holding item 4334 gives 15, otherwise 5; only
     * presence matters, not the count.
     */
    int petCapacity() {
        return count(4_335) > 0 ? 25 : count(4_334) > 0 ? 15 : 5;
    }

    /**
     * Builds the longest prefix that stays GBK-encodable and within 12 GBK bytes, stopping at the
     * first character that breaks either rule. Chinese characters take two bytes, so at most six
     * fit. An empty result falls back to "宠物".
     */
    static String defaultPetName(String original) {
        Charset legacy = Charset.forName("GBK");
        StringBuilder name = new StringBuilder();
        int index = 0;
        while (index < original.length()) {
            String candidate = name.toString() + original.charAt(index);
            if (!legacy.newEncoder().canEncode(candidate)
                    || candidate.getBytes(legacy).length > 12) break;
            name.append(original.charAt(index));
            index++;
        }
        return name.length() == 0 ? "宠物" : name.toString();
    }

    /**
     * Applies the same 12-byte GBK limit as defaultPetName to the trimmed name, but rejects an
     * overlong name instead of truncating it.
     */
    String renamePet(int index, String requestedName) {
        if (index < 0 || index >= pets.size()) return "宠物不存在";
        String name = requestedName.trim();
        Charset legacy = Charset.forName("GBK");
        if (name.isEmpty() || !legacy.newEncoder().canEncode(name)
                || name.getBytes(legacy).length > 12) {
            return "宠物名最多 6 个汉字或 12 个英文字母";
        }
        try {
            pets.get(index).put("name", name);
        } catch (JSONException error) {
            return "名称无效";
        }
        return "已更名：" + name;
    }

    String learnPetSkill(int bookID) {
        if (activePet < 0 || activePet >= pets.size()) return "请先选择出战宠物";
        if (count(bookID) < 1) return "背包中没有这本技能书";
        // An unmapped book gives skill 0 through optInt; it is rejected below when no skill data
        // with a non-zero level exists for it.
        int skill = petSystems.optJSONObject("books").optInt(Integer.toString(bookID));
        JSONObject skillData = petSystems.optJSONObject("skills").optJSONObject(Integer.toString(skill));
        if (skillData == null || skillData.optInt("level") == 0) {
            return "原版技能映射缺失，技能书已保留";
        }
        JSONObject pet = pets.get(activePet);
        JSONArray current = pet.optJSONArray("skills");
        if (current == null) current = new JSONArray();
        // Rejects a skill the pet already has, and also any skill that shares a "level" with one
        // already learned.
        for (int i = 0; i < current.length(); i++) {
            int existing = current.optInt(i);
            if (existing == skill) return "宠物已经学会这个技能，技能书已保留";
            JSONObject existingData = petSystems.optJSONObject("skills").optJSONObject(Integer.toString(existing));
            if (existingData != null && existingData.optInt("level") == skillData.optInt("level")) {
                return "宠物已拥有同等级技能，技能书已保留";
            }
        }
        // The limit of 20 counts learned skills only, not card talents.
        if (current.length() >= 20) return "宠物技能栏已满，技能书已保留";
        try {
            // The pet's array is copied by reserializing it and is replaced only after the put
            // succeeds.
            JSONArray updated = new JSONArray(current.toString());
            updated.put(skill);
            pet.put("skills", updated);
        } catch (JSONException error) {
            return "宠物技能状态无效";
        }
        take(bookID, 1);
        return "宠物已学会：" + skillData.optString("name");
    }

    /**
     * Talents come from the pet card description, read after "具有天赋：" up to the first 。, ； or ; and
     * split on commas or 、. Each talent is matched by name to a skill id from 1 to 48, and a
     * talent with no match throws IllegalStateException. LinkedHashSet keeps talent order and
     * drops duplicates before learned skills are appended.
     */
    List<Integer> petSkillIDs(JSONObject pet) {
        LinkedHashSet<Integer> skills = new LinkedHashSet<>();
        JSONArray cards = petCatalog.optJSONArray("card_links");
        JSONObject catalog = petSystems.optJSONObject("skills");
        String description = "";
        for (int i = 0; i < cards.length(); i++) {
            if (cards.optJSONObject(i).optInt("pet_type_id") == pet.optInt("type")) {
                description = cards.optJSONObject(i).optString("description");
                break;
            }
        }
        int start = description.indexOf("具有天赋：");
        if (start >= 0) {
            String talents = description.substring(start + "具有天赋：".length())
                    .split("[。；;]", 2)[0];
            for (String talent : talents.split("[，,、]")) {
                int matched = 0;
                for (int i = 1; i <= 48; i++) {
                    JSONObject data = catalog.optJSONObject(Integer.toString(i));
                    if (data != null && data.optString("name").trim().equals(talent.trim())) {
                        matched = i;
                        break;
                    }
                }
                if (matched == 0) throw new IllegalStateException("Original pet-card talent has no PetCfg mapping");
                skills.add(matched);
            }
        }
        JSONArray learned = pet.optJSONArray("skills");
        if (learned != null) {
            for (int i = 0; i < learned.length(); i++) {
                // Learned ids of 48 or less are skipped because that range is reserved for talents
                // read from the card.
                if (learned.optInt(i) > 48) skills.add(learned.optInt(i));
            }
        }
        return new ArrayList<>(skills);
    }

    /**
     * Ids of 48 or less are labelled as talents and higher ids as learned skills; ids missing from
     * the catalog are skipped, and substring(1) drops the leading newline.
     */
    String petSkills(JSONObject pet) {
        StringBuilder text = new StringBuilder();
        for (int id : petSkillIDs(pet)) {
            JSONObject skill = petSystems.optJSONObject("skills").optJSONObject(Integer.toString(id));
            if (skill != null) {
                text.append('\n').append(id <= 48 ? "天赋 · " : "技能 · ")
                        .append(skill.optString("name"));
            }
        }
        return text.length() == 0 ? "暂无天赋或已学技能" : text.substring(1);
    }

    /**
     * Tries the four candidate paths in order and returns the first one for which art.exists is
     * true; returns an empty string for a null item or when none exists.
     */
    String iconPath(JSONObject item, ResourceArt art) {
        if (item == null) return "";
        String category = item.optString("category");
        int resource = item.optInt("resource_id");
        String[] candidates = {
                "res/uires/icon/" + category + "/" + category + resource + ".img",
                "res/uires/icon/item/item" + item.optInt("id") + ".img",
                "object/item/item" + item.optInt("id") + "_stand.img",
                "object/" + category + "/" + category + resource + "_stand.img"
        };
        for (String candidate : candidates) {
            if (art.exists(candidate)) return candidate;
        }
        return "";
    }
}
