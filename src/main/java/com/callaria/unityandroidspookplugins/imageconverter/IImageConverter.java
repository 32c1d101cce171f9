package com.callaria.unityandroidspookplugins.imageconverter;

/**
 * Converts one image from inputBuffer into outputBuffer starting at outputOffset; sizes are fixed by
 * each implementation's constructor.
 */
public interface IImageConverter
{
    void convert(byte[] inputBuffer, int outputOffset, byte[] outputBuffer);
}
