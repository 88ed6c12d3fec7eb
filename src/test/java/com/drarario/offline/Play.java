/*
 * Runs a text script of player actions against a freshly started GameActivity, turning each line
 * into a Driver call and printing the game mode before and after. Lines are read as UTF-8. Blank
 * lines and # comments are skipped, the first word picks the command, and the rest is its
 * argument. Native graphics mode lets shot commands produce real pixels.
 */
package com.drarario.offline;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the real GameActivity on a 1280 x 720 landscape display and plays the
 * script given as -Dplay.script=FILE (see README). Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        String script = System.getProperty("play.script");
        // With no script property the test fails at once instead of doing nothing.
        if (script == null) throw new IllegalArgumentException("give the script as -Dplay.script=FILE");
        Driver driver = new Driver().start();
        System.out.println("[start] mode " + driver.game().mode);
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most two parts, so dialog, type and shot get the whole rest of the line, spaces
            // included.
            String[] word = line.split("\\s+", 2);
            String rest = word.length > 1 ? word[1] : "";
            // Numeric arguments are split by whitespace; for example, "drag 100 200 300 200 500"
            // gives five numbers, the last being the hold in ms.
            String[] n = rest.split("\\s+");
            switch (word[0]) {
                // tap takes screen pixels, not layout points as tapLayout does.
                case "tap": driver.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
                case "drag": driver.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]),
                        Float.parseFloat(n[3]), Long.parseLong(n[4])); break;
                case "wait": driver.waitMs(Long.parseLong(n[0])); break;
                case "dialog": driver.dialog(rest); break;
                case "type": driver.type(rest); break;
                case "shot": driver.shot(rest); System.out.println("wrote " + rest); break;
                case "restart": driver.restart(); break;
                // A misspelled command stops the run instead of being skipped.
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
        System.out.println("[end] mode " + driver.game().mode);
    }
}
