/*
 * Draws the title screen in the same centred, 1.2-scaled 800x600 space as the room screen and
 * handles its three controls: a start button that calls enter, a help button that shows a dialog,
 * and a quit button that finishes the activity.
 */
package com.drarario.offline;

import android.graphics.Canvas;
import android.graphics.Paint;

final class StartScreen {
    final GameActivity.GameView game;
    StartScreen(GameActivity.GameView game) { this.game = game; }

    void draw(Canvas c) {
        c.save(); c.translate((game.logicalWidth - 960) / 2f, 0); c.scale(1.2f, 1.2f);
        game.originalArt.fit(c, "ui/selsect/bg_login.img", 0, 0, 800, 600, 0);
        game.originalArt.fit(c, "object/ui/login/img_logo.img", 503, 66, 196, 172, 0);
        game.systemScreens.text(c, "单机离线版", 601, 282, 19, 0xff155b91, true, Paint.Align.CENTER);
        game.originalArt.fit(c, "object/ui/room/btn_start.img", 526, 346, 150, 71, 0);
        game.systemScreens.text(c, "进入游戏", 601, 440, 15, 0xff256b90, true, Paint.Align.CENTER);
        game.originalArt.fit(c, "object/ui/login/btn_help.img", 512, 488, 98, 36, 0);
        game.originalArt.fit(c, "object/ui/login/btn_quit.img", 631, 488, 53, 38, 0);
        c.restore();
    }

    /**
     * Switches the view to mode 0, plays the click and starts music, then invalidates so the next
     * frame draws the new mode.
     */
    void enter() {
        game.mode = 0;
        game.effect(game.clickSound);
        game.playMusic("sene1.ogg", true);
        game.invalidate();
    }

    boolean touch(float rawX, float rawY) {
        float x = (rawX - (game.logicalWidth - 960) / 2f) / 1.2f, y = rawY / 1.2f;
        // Each hit rectangle is a little larger than the art it covers, so near misses still
        // count.
        if (game.systemScreens.hit(x, y, 514, 330, 176, 118)) { enter(); return true; }
        if (game.systemScreens.hit(x, y, 505, 480, 111, 52)) {
            new OriginalDialog.Builder(game.activity)
                    .setTitle("游戏帮助")
                    .setMessage("进入房间后选择角色、玩法和地图。\n\n"
                            + "左侧摇杆移动，右侧按键放置糖泡。推箱子模式使用右键推动箱子。\n\n"
                            + "游戏和存档均在本机运行，可断网游玩。")
                    .setPositiveButton("确定", null)
                    .show();
            return true;
        }
        if (game.systemScreens.hit(x, y, 623, 480, 73, 52)) { game.activity.finish(); return true; }
        // Taps outside every control are still consumed.
        return true;
    }
}
