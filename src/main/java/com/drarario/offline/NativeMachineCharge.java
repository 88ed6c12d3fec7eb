/*
 * A machine is ready once sceneMS minus firedMS reaches (48 minus the correction read as a short)
 * seconds. sideDropSkill picks left or right as the correction.
 */
package com.drarario.offline;

final class NativeMachineCharge {
    static int elapsed(int sceneMS, int firedMS, int correction) { return sceneMS - firedMS - (48 - (short) correction) * 1000; }
    static boolean ready(int sceneMS, int firedMS, int left, int right, boolean sideDropSkill) { return elapsed(sceneMS, firedMS, sideDropSkill ? left : right) >= 0; }
}
