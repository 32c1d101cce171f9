package stubs;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for RenderScript's YUV to RGB intrinsic on the host: converts the NV21 bytes of the input allocation to
 * RGBA in Java (BT.601, studio range) into the output allocation, whose type gives the image size.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB
{
    private Allocation m_input;

    @Implementation
    protected void setInput(Allocation input)
    {
        m_input = input;
    }

    @Implementation
    protected void forEach(Allocation output)
    {
        int width = output.getType().getX();
        int height = output.getType().getY();
        byte[] nv21 = ((ShadowAllocation) Shadow.extract(m_input)).m_bytes;
        byte[] rgba = new byte[width * height * 4];

        for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                int vuIndex = width * height + (y / 2) * width + (x / 2) * 2;
                int luma = 298 * ((nv21[y * width + x] & 0xFF) - 16);
                int v = (nv21[vuIndex] & 0xFF) - 128;
                int u = (nv21[vuIndex + 1] & 0xFF) - 128;

                int pixel = (y * width + x) * 4;
                rgba[pixel] = clamp((luma + 409 * v + 128) >> 8);
                rgba[pixel + 1] = clamp((luma - 100 * u - 208 * v + 128) >> 8);
                rgba[pixel + 2] = clamp((luma + 516 * u + 128) >> 8);
                rgba[pixel + 3] = (byte) 255;
            }
        }

        ((ShadowAllocation) Shadow.extract(output)).m_bytes = rgba;
    }

    private static byte clamp(int value)
    {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
