package com.drarario.offline;

/** Which prop items (systems/prop-states.json, ids 3701 to 3704) a competitive room lets a player carry. */
final class PreparedItems {
    /**
     * All four props allow competitive play: 3702 is competitive-only (GameMode 1) and the others
     * work in both modes (GameMode 0). None is adventure-only (GameMode 2).
     */
    static boolean competitive(int itemID) {
        return itemID >= 3701 && itemID <= 3704;
    }
}
