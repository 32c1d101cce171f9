/*
 * Checks the ARGB to NV21 converter on a four by two image: output begins at the given offset,
 * then come eight luma bytes row by row, then one V, U pair for each two by two block.
 */
package com.callaria.unityandroidspookplugins.imageconverter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ARGBtoNV21ConverterTest
{
    @Test
    public void convertWritesTheYPlaneThenOneVUPairForEachTwoByTwoBlock()
    {
        // Four by two pixels: a red block on the left, a blue block on the right.
        byte[] red = { (byte) 0xFF, (byte) 0xFF, 0, 0 };
        byte[] blue = { (byte) 0xFF, 0, 0, (byte) 0xFF };
        byte[] argb = new byte[4 * 2 * 4];
        for (int pixel = 0; pixel < 8; ++pixel)
            System.arraycopy((pixel % 4 < 2) ? red : blue, 0, argb, pixel * 4, 4);

        // Two spare bytes before the twelve the image needs, 8 luma and 2 pairs, show that offset
        // 2 is kept; they stay 0.
        byte[] output = new byte[2 + 12];
        new ARGBtoNV21Converter(4, 2).convert(argb, 2, output);

        assertArrayEquals(new byte[]{ 0, 0,
                82, 82, 41, 41,
                82, 82, 41, 41,
                (byte) 240, 90, 110, (byte) 240 }, output);
    }
}
