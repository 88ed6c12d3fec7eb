/*
 * Decides when a box fires and in which directions. It fires at most once per 1800 ms after
 * lastFireMS. update picks a mode from the elapsed time and one random roll, and select turns that
 * mode into a four-bit direction mask. lastFireMS moves forward only when the mask is nonzero.
 */
package com.drarario.offline;

import java.util.function.IntSupplier;

final class NativeBoxFire {
    int lastFireMS;

    int update(int sceneMS, IntSupplier random) {
        int elapsed = sceneMS - lastFireMS; if (Integer.compareUnsigned(elapsed, 1800) < 0) return 0;
        int mode = Integer.compareUnsigned(elapsed, 3600) > 0 ? 2 : 0;
        // A roll of 99 adds 2 and the five listed rolls add 1, so mode ends between 0 and 4. Mode
        // 0 gives no fire.
        switch (Integer.remainderUnsigned(random.getAsInt(), 100)) { case 99: mode += 2; break; case 20: case 30: case 40: case 50: case 60: mode++; break; }
        int mask = select(mode, random); if (mask != 0) lastFireMS = sceneMS; return mask;
    }
    /** Returns a bit mask of the four fire directions. */
    static int select(int mode, IntSupplier random) {
        if (mode == 4) return 1 | 2 | 4 | 8;
        if (mode < 1 || mode > 3) return 0; int direction = Integer.remainderUnsigned(random.getAsInt(), mode == 2 ? 2 : 4);
        // Example: mode 2 with direction 1 gives 2|8=10. Mode 3 with direction 0 gives all bits
        // except 1, which is 14.
        return mode == 1 ? 1 << direction : mode == 2 ? 1 << direction | 1 << (direction + 2) : (1|2|4|8) - (1 << direction);
    }
}
