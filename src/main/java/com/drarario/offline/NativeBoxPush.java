/*
 * Computes box push strength and where a pushed box lands. power adds 3 to a range. destination
 * moves the box by that power: direction 0 raises the column, 1 lowers the row, 2 lowers the
 * column and 3 raises the row. Any other direction throws.
 */
package com.drarario.offline;

final class NativeBoxPush { static final int SPEED=400;
    static int power(int range){return range+3;}
    /**
     * Rows are clamped to 1..11 and columns to 1..13.
     */
    static int[] destination(int row,int col,int direction,int power){switch(direction){case 0:return new int[]{row,Math.min(13,col+power)};case 1:return new int[]{Math.max(1,row-power),col};case 2:return new int[]{row,Math.max(1,col-power)};case 3:return new int[]{Math.min(11,row+power),col};default:throw new IllegalArgumentException("Original box direction must be 0..3");}}
}
