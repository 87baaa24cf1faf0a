/*
 * Holds two public jagged lookup tables, one of bytes and one of ints, built once when the class
 * is first initialized.
 */
package com.melnobex.turrican.utils;

public final class SpriteTables
{
    public static final byte[][] frameBytes;
    public static final int[][] frameInts;
    
    static {
        frameBytes = new byte[][] { { 3, 21, 8 }, { 44, 21, 12 }, { 45, 33, 0 }, { 13, 33, 5, 5 } };
        frameInts = new int[][] { { 0, 160, 80 }, { 40, 40 }, { 24, 26, 25, 27 }, { 5, 4 } };
    }
}
