/*
 * Turns a range power into an arm length: one less, never negative.
 */
package com.drarario.offline;

final class NativeBombRange { static int arm(int rangePower) { return Math.max(0, rangePower - 1); } }
