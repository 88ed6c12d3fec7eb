package com.drarario.offline;

/**
 * Layer slots of a player sprite in draw order, back to front. The body slots are those of
 * systems/role-parts.json, the others the wearable categories.
 */
final class OriginalPlayerLayers {
    static final String[] FRONT = {"npack", "cloth", "cladorn", "head", "eye", "mouth", "ear", "thadorn", "cap", "fpack"};
    static final String[] BACK = {"fpack", "cloth", "cladorn", "head", "eye", "mouth", "ear", "thadorn", "cap", "npack"};

    /** Facing image 1 shows the back, so the back pack is drawn last there and first elsewhere. */
    static String[] order(int facing) { return facing == 1 ? BACK : FRONT; }
}
