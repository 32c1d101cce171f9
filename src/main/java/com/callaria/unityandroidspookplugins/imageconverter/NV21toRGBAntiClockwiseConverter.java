/*
 * Converts an NV21 frame to RGBA with RenderScript's YUV-to-RGB intrinsic, then writes it into dst
 * from outputOffset as 3-byte R,G,B pixels turned a quarter turn. The RGBA image is dstHeight
 * pixels wide and dstWidth rows tall, and the output is dstHeight rows of dstWidth pixels, so dst
 * needs outputOffset + dstWidth*dstHeight*3 bytes. The allocations and RGBA array are made once
 * here and reused by every convert.
 */
package com.callaria.unityandroidspookplugins.imageconverter;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class NV21toRGBAntiClockwiseConverter implements IImageConverter
{
    private RenderScript m_renderScript;

    private ScriptIntrinsicYuvToRGB m_scriptIntrinsic;
    private Allocation m_source;
    private Allocation m_dest;
    private byte[] m_rgbaBuffer;
    private int m_dstWidth = 0;
    private int m_dstHeight = 0;

    /**
     * Height comes before width in this parameter list.
     */
    public NV21toRGBAntiClockwiseConverter(Context context, int dstHeight, int dstWidth, int srcFrameSize)
    {
        m_renderScript = RenderScript.create(context);

        m_scriptIntrinsic = ScriptIntrinsicYuvToRGB.create(m_renderScript, Element.U8_4(m_renderScript));

        // Input allocation of srcFrameSize bytes; each src passed to convert must have exactly
        // this length for copyFrom.
        m_source = Allocation.createTyped(m_renderScript, new Type.Builder(m_renderScript, Element.U8(m_renderScript)).setX(srcFrameSize).create(), Allocation.USAGE_SCRIPT);
        m_scriptIntrinsic.setInput(m_source);

        // X is dstHeight and Y is dstWidth, so each RGBA row is dstHeight*4 bytes.
        m_dest = Allocation.createTyped(m_renderScript, new Type.Builder(m_renderScript, Element.RGBA_8888(m_renderScript)).setX(dstHeight).setY(dstWidth).create(), Allocation.USAGE_SCRIPT);
        m_rgbaBuffer = new byte[dstHeight * dstWidth * 4];

        m_dstWidth = dstWidth;
        m_dstHeight = dstHeight;
    }

    @Override
    public void convert(byte[] src, int outputOffset, byte[] dst)
    {
        m_source.copyFrom(src);

        m_scriptIntrinsic.forEach(m_dest);

        m_dest.copyTo(m_rgbaBuffer);

        //Skip Alpha
        int dstIndex = 0;

        // Starts at the first pixel of the last RGBA row. Output row i is RGBA column i read from
        // the bottom row up. For example, with dstWidth 2 and dstHeight 3, output row 0 is RGBA
        // (row 1, col 0) then (row 0, col 0).
        int bufferIndex = m_rgbaBuffer.length - (m_dstHeight * 4);
        for (int i = 0; i < m_dstHeight; ++i)
        {
            int tempIndex = bufferIndex;
            for (int j = 0; j < m_dstWidth; ++j)
            {
                // Output bytes are R, G, B taken from RGBA.
                dst[dstIndex + outputOffset] = m_rgbaBuffer[tempIndex];
                dst[dstIndex + outputOffset + 1] = m_rgbaBuffer[tempIndex + 1];
                dst[dstIndex + outputOffset + 2] = m_rgbaBuffer[tempIndex + 2];
                // Moves up one RGBA row.
                tempIndex -= (m_dstHeight * 4);
                dstIndex +=3;
            }
            // Next RGBA column, starting again at the bottom row.
            bufferIndex +=4;
        }
    }
}
