package stubs;

import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for RenderScript's memory on the host: Robolectric runs RenderScript's native calls as no-ops, so this
 * shadow keeps an allocation's bytes in Java for copyFrom and copyTo.
 */
@Implements(Allocation.class)
public class ShadowAllocation
{
    byte[] m_bytes;

    @Implementation
    protected void copyFrom(byte[] data)
    {
        m_bytes = data.clone();
    }

    @Implementation
    protected void copyTo(byte[] data)
    {
        // Short arrays don't throw here, unlike RenderScript.
        System.arraycopy(m_bytes, 0, data, 0, data.length);
    }
}
