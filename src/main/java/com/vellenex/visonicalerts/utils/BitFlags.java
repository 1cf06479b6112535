/*
 * True when all testedFlag bits are set; a zero flag always passes.
 */
package com.vellenex.visonicalerts.utils;

public class BitFlags {
    public static boolean isFlagSet(int testState, int testedFlag) {
        return (testState & testedFlag) == testedFlag;
    }
}
