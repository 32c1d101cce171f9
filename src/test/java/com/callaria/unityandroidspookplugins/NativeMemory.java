package com.callaria.unityandroidspookplugins;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Reads and writes memory at a native address, as Unity does with the addresses that the plug-in hands over.
 */
final class NativeMemory
{
    private static final Unsafe UNSAFE;

    static
    {
        try
        {
            // Unsafe.getUnsafe() refuses callers outside the boot class path, so the singleton is
            // read from its private field.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private NativeMemory()
    {
    }

    static byte[] read(long address, int length)
    {
        byte[] bytes = new byte[length];
        // Nothing checks the address or length; a bad one crashes the JVM instead of throwing.
        UNSAFE.copyMemory(null, address, bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, length);
        return bytes;
    }

    static void write(long address, byte[] bytes)
    {
        UNSAFE.copyMemory(bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, address, bytes.length);
    }
}
