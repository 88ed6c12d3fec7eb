/*
 * Settles a finished competitive round into the player model. points builds a score from match
 * points, an outcome bonus and kills plus rescues. It raises that score by equipment and pet
 * percentages and may double it twice. apply computes and checks every new value first, then
 * records the match, grants collected items and stores points, sugar and profile counts.
 */
package com.drarario.offline;

import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeCompetitiveRewards {
    static long points(OfflineSystems model, Battle battle) {
        if (battle.outcome == 0) {
            return 0;
        }
        // Outcome 1 adds 50, outcome 2 adds 20 and any other nonzero outcome adds 10, plus 10 per
        // kill or rescue. Example: 100 match points, outcome 1, 2 kills and 1 rescue give 180.
        long score = Math.min(0xff_ff_ff_ffL, battle.matchPoints + (battle.outcome == 1 ? 50 : battle.outcome == 2 ? 20 : 10)
                + (long) (battle.kills + battle.rescues) * 10);
        int equipmentPercent = 0;
        Pattern pattern = Pattern.compile("(?:所获|获得的)积分增加([0-9]+)%");
        // The TreeSet counts each distinct equipped item once, in ascending id order.
        for (int itemId : new TreeSet<>(model.equipment.values())) {
            JSONObject item = model.items.get(itemId);
            if (item == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(item.optString("description"));
            // Every match in one description adds its percentage, so two matching phrases both
            // count.
            while (matcher.find()) {
                equipmentPercent += Integer.parseInt(matcher.group(1));
            }
        }
        NativePetRewards.Bonus petBonus = NativePetRewards.bonuses(model, "积分");
        // Integer division truncates. Example: 180 at 15% gives 180+27=207.
        long rounded = score + score * (equipmentPercent + petBonus.percent) / 100;
        if (battle.outcome == 1 && model.count(121) > 0) {
            rounded *= 2;
        }
        // The pet roll is based on the score before bonuses, not on the raised value.
        if (model.activePet >= 0 && NativePetRewards.doubled(battle.rewardSeed, 0, model.activePet + 1, score, petBonus.chance, "积分", 0)) {
            rounded *= 2;
        }
        return Math.min(0xff_ff_ff_ffL, rounded);
    }
    static void apply(OfflineSystems model, Battle battle, long now) throws Exception {
        if (battle.outcome == 0 || battle.adventure != null) {
            throw new IllegalStateException("Competitive settlement has no completed competitive round");
        }
        // Checked additions throw before anything is written, so an overflow leaves the model
        // unchanged.
        long nextPoints = NativeProgression.add(model.points, points(model, battle)),
                nextSugar = Math.addExact(model.sugar, NativePetRewards.reward(model, battle.reward, "糖币", battle.rewardSeed, 0));
        int rounds = Math.addExact(model.profileRounds, 1);
        int wins = Math.addExact(model.profileWins, battle.outcome == 1 ? 1 : 0);
        // Validate all collected items and their totals before anything is recorded
        for (Map.Entry<Integer, Integer> entry : battle.collectedInventory.entrySet()) {
            if (!NativeTasks.questItem(entry.getKey())) {
                throw new IllegalStateException("Unknown collected original quest item");
            }
            // The sum is discarded. The call only proves that granting this item will not overflow
            // its count.
            Math.addExact(model.taskSystem.itemCount(entry.getKey()), entry.getValue());
        }
        // With no original round, rule 1 and map 0 are recorded.
        model.taskSystem.recordMatch(battle.original == null ? 1 : battle.original.rule, battle.original == null ? 0 : battle.original.mapID, battle.outcome == 1, now);
        for (Map.Entry<Integer, Integer> entry : battle.collectedInventory.entrySet()) {
            model.taskSystem.grantItem(entry.getKey(), entry.getValue());
        }
        // Model fields are assigned only after every check and grant has completed.
        model.points = nextPoints;
        model.setSugar(nextSugar);
        model.hasRecords = true;
        model.profileRounds = rounds;
        model.profileWins = wins;
    }
}
