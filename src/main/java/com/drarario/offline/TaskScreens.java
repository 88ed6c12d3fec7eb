/*
 * Draws the task centre and handles its touches in a fixed 800×600 layout that is scaled by 1.2
 * and centred horizontally. The fields page, selected and visible are shared by draw and touch,
 * and refresh keeps them in range after the list changes. touch maps screen points back through
 * the same translate and scale that draw uses, so the hit boxes match the drawn boxes. Actions on
 * a task go through apply, which takes a snapshot of the world, runs the task operation and
 * persists it, and restores the snapshot when persisting returns false or any step throws.
 */
package com.drarario.offline;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

final class TaskScreens {
    final GameActivity.GameView game;
    final OfflineSystems data;
    final NativeTasks tasks;
    final SystemScreens ui;
    /**
     * Task ids in display order, six per page, so a slot's list index is page * 6 + slot.
     */
    final ArrayList<Integer> visible = new ArrayList<>();
    int page;
    /**
     * An index into visible, not a task id.
     */
    int selected;
    /**
     * When true, the list shows every task definition; when false, only the tasks returned for
     * today's day of the month.
     */
    boolean all;

    TaskScreens(GameActivity.GameView view) {
        game = view;
        data = view.localSystems;
        tasks = data.taskSystem;
        ui = view.systemScreens;
    }

    void open() {
        // The list is rebuilt before the mode switch so that the first frame drawn shows current
        // tasks.
        refresh();
        game.mode = 3;
        game.invalidate();
    }

    void refresh() {
        visible.clear();
        visible.addAll(all ? tasks.definitions.keySet() : tasks.today(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        // Clamps page and selected after the list shrinks: with 13 tasks the last page is (13 - 1)
        // / 6 = 2 and the last index is 12; an empty list gives 0 for both, so draw and touch
        // check isEmpty before reading selected.
        page = Math.min(page, Math.max(0, (visible.size() - 1) / 6));
        selected = Math.min(selected, Math.max(0, visible.size() - 1));
    }

    void draw(Canvas canvas) {
        canvas.save();
        // 800 logical units times the 1.2 scale is 960, so this centres the panel within the
        // logical width.
        canvas.translate((game.logicalWidth - 960f) / 2f, 0f);
        canvas.scale(1.2f, 1.2f);
        game.originalArt.fit(canvas, "object/ui/bg/bg_room.img", 0, 0, 800, 600, 0);
        ui.panel(canvas, 10, 8, 780, 580, 0xf0e4f5fc, 0xff6099b6);
        ui.text(canvas, "任务中心", 29, 41, 23, 0xff235c78, true);
        ui.button(canvas, 188, 15, 180, 37, all ? "查看今日任务" : "查看全部原版任务");
        ui.button(canvas, 639, 15, 136, 37, "返回大厅");
        ui.text(canvas, "积分 " + data.points + " · 声望 " + data.tasks.optLong("reputation"), 391, 39, 14, 0xff386c80, false);
        long now = System.currentTimeMillis();
        for (int slot = 0; slot < 6; slot++) {
            int index = page * 6 + slot;
            if (index >= visible.size()) break;
            int id = visible.get(index);
            float y = 69 + slot * 73;
            JSONObject attributes = tasks.definitions.get(id).optJSONObject("attributes");
            ui.panel(canvas, 25, y, 306, 66, index == selected ? 0xffffe8ab : 0xfff8fdff,
                index == selected ? 0xffd7a243 : 0xff8bb6c9);
            game.originalArt.fit(canvas, "object/ui/task/" + attributes.optString("TaskMark").toLowerCase(Locale.ROOT),
                31, y + 6, 47, 48, 0);
            ui.label(canvas, tasks.name(id), 86, y + 25, 234, 17, 0xff245b78);
            ui.text(canvas, stateLabel(id, now), 87, y + 49, 13, 0xff628190, false);
        }
        ui.button(canvas, 26, 530, 97, 39, "上一页");
        ui.button(canvas, 232, 530, 97, 39, "下一页");
        // Rounds the page count up, e.g. (13 + 5) / 6 = 3, and shows at least 1 for an empty list.
        ui.text(canvas, (page + 1) + " / " + Math.max(1, (visible.size() + 5) / 6),
            178, 556, 15, 0xff416e84, true, Paint.Align.CENTER);
        if (!visible.isEmpty()) {
            int id = visible.get(selected);
            JSONObject task = tasks.definitions.get(id);
            JSONObject attr = task.optJSONObject("attributes");
            ui.panel(canvas, 349, 69, 423, 449, 0xfff9fdff, 0xff8bb6c9);
            game.originalArt.fit(canvas, "res/uires/icon/npcicon/" + attr.optString("NpcImg").toLowerCase(Locale.ROOT),
                363, 81, 76, 76, 0);
            ui.label(canvas, tasks.name(id), 451, 107, 299, 22, 0xff235c78);
            ui.text(canvas, "已领取 " + tasks.claimed(id) + " / " + tasks.limit(id), 451, 140, 14, 0xff6b8190, false);
            ui.wrap(canvas, attr.optString("Description"), 367, 186, 383, 16, 7);
            ui.wrap(canvas, tasks.progress(id, now), 367, 366, 383, 16, 4);
            String awardDescription = NativeTasks.group(task, "Awards").optJSONObject("attributes").optString("Description");
            ui.wrap(canvas, "奖励：" + awardDescription, 367, 462, 383, 15, 2);
            // The label follows the same branching that apply uses: a task with no state is
            // accepted, a complete task is claimed, and any other task reports its progress.
            String primary = tasks.state(id) == null
                    ? (tasks.claimed(id) >= tasks.limit(id) ? "已完成任务" : tasks.eligibility(id).isEmpty() ? "接取任务" : "查看接取条件")
                    : (tasks.complete(id, now) ? "领取奖励" : "查看任务进度");
            ui.button(canvas, 350, 530, 301, 39, primary);
            ui.button(canvas, 660, 530, 111, 39, "放弃任务");
        }
        canvas.restore();
    }

    boolean touch(float x, float y) {
        // Inverts draw's translate-then-scale so that the hit tests below can use the 800×600
        // layout coordinates.
        float point_x = (x - (game.logicalWidth - 960f) / 2f) / 1.2f;
        float point_y = y / 1.2f;
        if (ui.hit(point_x, point_y, 639, 15, 136, 37)) game.mode = 0;
        else if (ui.hit(point_x, point_y, 188, 15, 180, 37)) {
            all = !all;
            selected = 0;
            page = 0;
            refresh();
        } else if (ui.hit(point_x, point_y, 26, 530, 97, 39)) {
            page = Math.max(0, page - 1);
            // Moving to another page selects its first row; the clamp keeps page * 6 inside a
            // non-empty list.
            selected = page * 6;
        } else if (ui.hit(point_x, point_y, 232, 530, 97, 39)) {
            page = Math.min(Math.max(0, (visible.size() - 1) / 6), page + 1);
            selected = page * 6;
        } else {
            for (int slot = 0; slot < 6; slot++) {
                // A tap on an empty slot of a partly filled last page falls through to the detail
                // buttons below.
                if (ui.hit(point_x, point_y, 25, 69 + slot * 73, 306, 66) && page * 6 + slot < visible.size()) {
                    selected = page * 6 + slot; game.invalidate(); return true;
                }
            }
            // With no tasks, the detail buttons are not drawn, so the tap is consumed without any
            // action.
            if (visible.isEmpty()) return true;
            int id = visible.get(selected);
            if (ui.hit(point_x, point_y, 350, 530, 301, 39)) apply(id, false);
            else if (ui.hit(point_x, point_y, 660, 530, 111, 39) && tasks.state(id) != null) {
                new OriginalDialog.Builder(game.activity).setTitle("放弃这项任务？")
                    .setMessage("本任务局数将重新累计，现有背包物品保留。")
                    .setPositiveButton("放弃", (dialog, choice) -> apply(id, true))
                    .setNegativeButton("继续任务", null).show();
            }
            // Returns without the invalidate below; apply invalidates on its own after a saved
            // change.
            return true;
        }
        game.invalidate();
        return true;
    }

    String stateLabel(int id, long now) {
        if (tasks.state(id) == null) return tasks.claimed(id) >= tasks.limit(id) ? "已完成"
                : tasks.eligibility(id).isEmpty() ? "可接取" : "条件未满足";
        return tasks.complete(id, now) ? "可以领奖" : (tasks.expired(id, now) ? "已超时" : "进行中");
    }

    /**
     * The snapshot is taken before expire so that a failed save also undoes the expiry.
     */
    void apply(int id, boolean abandon) {
        JSONObject before = null;
        try {
            before = game.worldSave.snapshot(data);
            long now = System.currentTimeMillis();
            tasks.expire(now);
            String result = abandon ? tasks.abandon(id)
                    : tasks.state(id) == null ? tasks.accept(id, now)
                    : tasks.complete(id, now) ? tasks.claim(id, now)
                    : tasks.progress(id, now);
            // When persisting fails, the in-memory state goes back to the snapshot and no result
            // dialog is shown.
            if (!game.persistWorld()) {
                game.worldSave.restore(before, data);
                return;
            }
            new OriginalDialog.Builder(game.activity).setMessage(result)
                .setPositiveButton("确定", null).show();
            game.invalidate();
        } catch (Exception ex) {
            if (before != null) {
                try {
                    game.worldSave.restore(before, data);
                } catch (Exception restore_error) {
                    // A failed rollback is rethrown unchecked, because the in-memory state can no
                    // longer be trusted to match the save.
                    throw new IllegalStateException("Task operation rollback failed", restore_error);
                }
            }
            new OriginalDialog.Builder(game.activity)
                .setMessage("任务操作未保存，原有进度与背包已保留。").setPositiveButton("确定", null).show();
        }
    }
}
