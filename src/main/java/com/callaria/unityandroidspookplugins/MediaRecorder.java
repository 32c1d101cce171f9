/*
 * Turns frames that the caller writes into a shared direct buffer into an MP4 video, and later
 * joins that video with a WAV sound file into one MP4. prepareForVideoRecording creates the
 * encoder, buffer, queue and a worker thread, and returns the buffer's native address. Each
 * recordVideoFrame copies the buffer into the queue, and the worker converts and encodes queued
 * frames until endVideoRecording clears the flag and the queue is empty. isVideoRecordingEnded
 * reports the end and, once true, drops the recording state, so the next recording must start with
 * prepare again. interleaveMedia runs on a fresh thread and signals through a flag read by
 * hasInterleavingFinished; all state is static and shared by every caller.
 */
package com.callaria.unityandroidspookplugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.codecs.wav.WavDemuxer;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public final class MediaRecorder
{
    /**
     * Set by every tryRequestMicPermission call, even when permission is already granted, and
     * never reset here. Its only use is letting getMicPermissionStatus tell 0 from 1.
     */
    private static boolean s_hasAskedPermissionThisSession = false;

    //Video
    private static ByteBuffer                   s_unityFrameTransfer;
    /**
     * Null when the output file could not be opened; both the encode and the finish calls check
     * for that.
     */
    private static SequenceEncoder              s_encoder;
    /**
     * True from prepare until endVideoRecording; the worker keeps looping while it is set or
     * frames remain.
     */
    private static AtomicBoolean                s_encoding = new AtomicBoolean(false);
    /**
     * Set by the worker only after finish has run, so true means the worker has stopped, whether
     * finish succeeded or not.
     */
    private static AtomicBoolean                s_encodingFinished = new AtomicBoolean(false);
    private static Thread                       s_encodingThread;
    /**
     * Filled by recordVideoFrame on the caller's thread and emptied by the worker; the concurrent
     * queue lets both sides run without locks.
     */
    private static ConcurrentLinkedQueue<byte[]>  s_encodingQueue;
    /**
     * One reusable RGB picture whose plane the worker overwrites for each frame before encoding
     * it.
     */
    private static Picture                      s_imagePicture;

    //Interleave
    private static AtomicBoolean                s_interleavingFinished = new AtomicBoolean(false);


    public static void tryRequestMicPermission(final Activity unityActivity)
    {
        // Marked before the check, so while permission stays denied a later status reads 1, not 0,
        // even before the user answers.
        s_hasAskedPermissionThisSession = true;


        if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            Log.v("Unity", "+++++++++ Mic Requesting Permission");


            // The request is posted to the activity's UI thread with request code 1002. The answer
            // comes later through the activity's permission callback, so callers poll
            // getMicPermissionStatus.
            unityActivity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivityCompat.requestPermissions(unityActivity, new String[]{ Manifest.permission.RECORD_AUDIO }, 1002);
                        }
                    }
            );

        }
        else
        {
            Log.v("Unity", "+++++++++ Mic Permission Already Granted");
        }


    }

    public static int getMicPermissionStatus(Activity unityActivity)
    {
        //0 = not asked this session, 1 = asked and not granted, 2 = permission granted
        if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            return 2;

        // Reached only when not granted, so a grant always wins over the asked flag.
        if (s_hasAskedPermissionThisSession)
            return 1;

        return 0;
    }

    //======================================================================================================================================================
    // Video
    //======================================================================================================================================================

    public static long prepareForVideoRecording(String videoFilePath, int targetWidth, int targetHeight)
    {
        try
        {
            // On failure s_encoder stays null and setup carries on; the encoding thread then drops
            // the frames and still reports finished.
            s_encoder = new SequenceEncoder(NIOUtils.writableChannel(new File(videoFilePath)), Rational.R(30, 1));
        }
        catch (IOException ex)
        {
            Log.e("Unity", "+++++++ Video encoder create error: " + ex.getMessage());
        }

        // Plane 0 of an RGB picture holds 3 bytes per pixel, matching the 4-to-3 byte repacking in
        // runEncodeFrame.
        s_imagePicture = Picture.create(targetWidth, targetHeight, ColorSpace.RGB);

        // Four bytes per pixel, so 640x480 gives 1,228,800 bytes. The caller writes each frame
        // here and recordVideoFrame copies it whole.
        s_unityFrameTransfer = ByteBuffer.allocateDirect(targetWidth * targetHeight * 4);

        // Flags are set and the queue replaced before the thread starts, so the worker never sees
        // an earlier run's values.
        s_encoding.set(true);
        s_encodingFinished.set(false);
        s_encodingQueue = new ConcurrentLinkedQueue<>();
        s_encodingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runEncodeFrame();
            }
        });
        s_encodingThread.start();

        // The caller writes frames to this address. The static field keeps the buffer referenced
        // until isVideoRecordingEnded drops it.
        return (getByteBufferAddress(s_unityFrameTransfer));
    }

    public static void recordVideoFrame()
    {
        // Copies the full capacity each call, so the frame must be completely written first; later
        // writes to the buffer can't change frames already queued.
        byte[] frameBytes = new byte[s_unityFrameTransfer.capacity()];
        // duplicate has its own position, so the shared buffer's position stays 0 and every copy
        // starts at byte 0.
        s_unityFrameTransfer.duplicate().get(frameBytes);
        s_encodingQueue.add(frameBytes);
    }

    private static void runEncodeFrame()
    {
        // Spins without sleeping until endVideoRecording clears s_encoding, then encodes the
        // frames still queued.
        while(s_encoding.get() || !s_encodingQueue.isEmpty())
        {
            while (!s_encodingQueue.isEmpty())
            {
                try
                {
                    // The queue is first-in first-out, so frames are encoded in the order
                    // recordVideoFrame added them.
                    byte[] frameBytes = s_encodingQueue.remove();

                    // ARGB -> RGB
                    int frameIndex = 0;

                    // pictureData has width*height*3 bytes and the frame has width*height*4, so
                    // both indexes reach their ends together. For example, a 2x1 frame maps 8
                    // source bytes to 6.
                    byte[] pictureData = s_imagePicture.getPlaneData(0);
                    int pictureIndex = 0;

                    while (frameIndex < frameBytes.length)
                    {
                        // Source pixels are 4 bytes with byte 0 skipped; the other three are
                        // stored as R, G, B, each less 128 as jcodec's Picture holds them.
                        pictureData[pictureIndex] = (byte) ((frameBytes[frameIndex + 1] & 0xFF) - 128);          //R
                        pictureData[pictureIndex + 1] = (byte) ((frameBytes[frameIndex + 2] & 0xFF) - 128);      //G
                        pictureData[pictureIndex + 2] = (byte) ((frameBytes[frameIndex + 3] & 0xFF) - 128);      //B

                        frameIndex += 4;
                        pictureIndex += 3;
                    }

                    // Each call adds one frame at the 30 per second rate given to the encoder. A
                    // write error loses only that frame and the loop goes on.
                    if (s_encoder != null)
                        s_encoder.encodeNativeFrame(s_imagePicture);
                }
                catch (IOException ex)
                {
                    Log.e("Unity", "+++++++ Video encode write error: " + ex.getMessage());
                }
            }
        }

        try
        {
            // The finished flag is set only after this, so a poll never reports done while finish
            // is still writing.
            if (s_encoder != null)
                s_encoder.finish();
        }
        catch (IOException ex)
        {
            Log.e("Unity", "+++++++ Video encode finish error: " + ex.getMessage());
        }

        s_encodingFinished.set(true);
    }

    public static void endVideoRecording()
    {
        // Returns at once; frames already queued are still encoded before the worker finishes.
        s_encoding.set(false);
    }

    public static boolean isVideoRecordingEnded()
    {
        boolean finished = s_encodingFinished.get();

        // Clear remaining resources
        if(finished)
        {
            // Once finished, all recording state is released. After a true result these fields are
            // null, so the next call must follow a new prepare.
            s_unityFrameTransfer.clear();
            s_unityFrameTransfer = null;
            s_encodingThread = null;
            s_imagePicture = null;

            s_encodingQueue.clear();
            s_encodingQueue = null;
            s_encoder = null;
        }

        return finished;
    }

    //======================================================================================================================================================
    // Misc
    //======================================================================================================================================================
    static long getByteBufferAddress(ByteBuffer buffer)
    {
        Field f = null;
        try
        {
            // Reads a private field of the runtime's Buffer by reflection: the Android runtime's
            // effectiveDirectAddress, else a JVM's address; if neither can be read the address is 0.
            try
            {
                f = Buffer.class.getDeclaredField("effectiveDirectAddress");
            }
            catch (NoSuchFieldException ex)
            {
                f = Buffer.class.getDeclaredField("address");
            }
            f.setAccessible(true);
            // Reads the field from this buffer instance, giving that buffer's own start address.
            return f.getLong(buffer);
        }
        catch(Exception e)
        {
            Log.d("Unity", e.getMessage());
            return 0L;
        }
        finally
        {
            // Accessibility is reset on the Field whether the read worked or threw.
            if (f != null)
                f.setAccessible(false);
        }
    }

    //======================================================================================================================================================
    // Interleave
    //======================================================================================================================================================

    public static void interleaveMedia(final String videoFilePath, final String audioFilePath, final String outputPath)
    {
        // Cleared before the thread starts, so a poll right after this call cannot see an earlier run's result.
        s_interleavingFinished.set(false);
        // A fresh thread for each call.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runInterleave(videoFilePath, audioFilePath, outputPath);
            }
        }).start();
    }

    private static void runInterleave(String videoFilePath, String audioFilePath, String outputPath)
    {
        SeekableByteChannel videoChannel = null;
        SeekableByteChannel audioChannel = null;
        SeekableByteChannel outputChannel = null;
        try
        {
            // The recorded video track is copied as it is; the game's 16-bit PCM WAV becomes a PCM audio track.
            videoChannel = NIOUtils.readableChannel(new File(videoFilePath));
            // Both inputs are opened before the output is created, so a missing input throws
            // before any output file is made.
            audioChannel = NIOUtils.readableChannel(new File(audioFilePath));
            DemuxerTrack videoTrack = MP4Demuxer.createMP4Demuxer(videoChannel).getVideoTrack();
            WavDemuxer audioTrack = new WavDemuxer(audioChannel);
            // The WAV demuxer reads past the header; the sound starts at the header's data offset.
            audioChannel.setPosition(WavHeader.read(new File(audioFilePath)).dataOffset);

            outputChannel = NIOUtils.writableChannel(new File(outputPath));
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(outputChannel);
            // The video keeps its own codec and codec meta, so its packets are copied without
            // re-encoding.
            MuxerTrack videoOutput = muxer.addVideoTrack(videoTrack.getMeta().getCodec(), videoTrack.getMeta().getVideoCodecMeta());
            // The audio track's settings, such as sample rate and channel count, come from the WAV
            // demuxer's meta.
            MuxerTrack audioOutput = muxer.addAudioTrack(Codec.PCM, audioTrack.getMeta().getAudioCodecMeta());

            // Packets are written in order of time, taking the earlier of the two tracks' next packets.
            Packet videoPacket = videoTrack.nextFrame();
            Packet audioPacket = audioTrack.nextFrame();
            while (videoPacket != null || audioPacket != null)
            {
                // Ties go to video: with both packets at 0.5 s, the video packet is written first.
                // When one track runs out, the other is drained alone.
                if (audioPacket == null || (videoPacket != null && videoPacket.getPtsD() <= audioPacket.getPtsD()))
                {
                    videoOutput.addFrame(videoPacket);
                    videoPacket = videoTrack.nextFrame();
                }
                else
                {
                    audioOutput.addFrame(audioPacket);
                    audioPacket = audioTrack.nextFrame();
                }
            }

            // Only reached when every packet was written; an IOException skips it.
            muxer.finish();
        }
        catch (IOException ex)
        {
            Log.e("Unity", "+++++++ Interleave error: " + ex.getMessage());
        }
        finally
        {
            // Run whether muxing succeeded or threw.
            NIOUtils.closeQuietly(videoChannel);
            NIOUtils.closeQuietly(audioChannel);
            NIOUtils.closeQuietly(outputChannel);
        }

        // Set at the end even after an error, as runEncodeFrame does, so the game's poll ends.
        s_interleavingFinished.set(true);
    }

    public static boolean hasInterleavingFinished()
    {
        // False before any interleaveMedia call, and from each call until that call's thread ends.
        return s_interleavingFinished.get();
    }
}
