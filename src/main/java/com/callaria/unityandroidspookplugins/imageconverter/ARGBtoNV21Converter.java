/*
 * Converts one frame of 4-byte ARGB pixels, ignoring byte 0, into NV21 in outputBuffer starting at
 * outputOffset. The layout is a full Y plane of width*height bytes, then interleaved V,U pairs
 * from every second pixel of every second row, width*height*3/2 bytes in all. The input must hold
 * width*height*4 bytes.
 */
package com.callaria.unityandroidspookplugins.imageconverter;

public class ARGBtoNV21Converter implements IImageConverter
{
    private int m_dstWidth;
    private int m_dstHeight;

    public ARGBtoNV21Converter(int dstWidth, int dstHeight)
    {
        m_dstWidth = dstWidth;
        m_dstHeight = dstHeight;
    }

    @Override
    public void convert(byte[] inputBuffer, int outputOffset, byte[] outputBuffer)
    {
        int R, G, B, Y, U, V;
        int index = 0;

        int srcIndex = 0;
        int dstYIndex = 0, dstVUIndex = m_dstWidth*m_dstHeight;     //NV21

        for (int j = 0; j < m_dstHeight; j++)
        {
            for (int i = 0; i < m_dstWidth; i++)
            {
                R = inputBuffer[srcIndex + 1] & 0xFF;
                G = inputBuffer[srcIndex + 2] & 0xFF;
                B = inputBuffer[srcIndex + 3] & 0xFF;
                srcIndex += 4;

                // Fixed-point maths: the weights are scaled by 256, +128 rounds, >>8 scales back,
                // then the offset is added. White (255,255,255) gives Y = (56228>>8)+16 = 235 and
                // U = V = 128. Each value is clamped to 0..255 when stored.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                outputBuffer[dstYIndex++ + outputOffset] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // index counts pixels from the start of the frame, so with an even width its
                // parity matches the column. The top-left pixel of each 2x2 block then supplies
                // the chroma, without averaging.
                if (j % 2 == 0 && index % 2 == 0)
                {
                    outputBuffer[dstVUIndex++ + outputOffset] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));         //NV21 - VU, NV12 - UV

                    outputBuffer[dstVUIndex++ + outputOffset] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));         //NV21 - VU, NV12 - UV
                }
                index++;
            }
        }
    }
}
