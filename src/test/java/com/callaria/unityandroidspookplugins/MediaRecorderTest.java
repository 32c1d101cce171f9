/*
 * Exercises MainActivity's mediaRecorder_ entry points under Robolectric. It covers the microphone
 * permission states, recording ARGB frames written into native memory at the address the recorder
 * returns, and interleaving a recorded MP4 with a WAV into one file. Recording and interleaving
 * finish in the background, so the helpers poll the ended and finished flags against a 20-second
 * deadline. Output is checked with jcodec, by decoding each frame's centre colour and by demuxing
 * the tracks and the audio bytes.
 */
package com.callaria.unityandroidspookplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderTest
{
    /**
     * Each frame is 64 x 48 x 4 = 12288 ARGB bytes.
     */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void micPermissionStatusGoesFromNotAskedToRefusedToGranted()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0 before any request; the request then uses code 1002 for the microphone alone, and a
        // grant outranks the asked flag.
        assertEquals(0, MainActivity.mediaRecorder_getMicPermissionStatus(activity));

        MainActivity.mediaRecorder_tryRequestMicPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        assertEquals(1, MainActivity.mediaRecorder_getMicPermissionStatus(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(2, MainActivity.mediaRecorder_getMicPermissionStatus(activity));
    }

    @Test
    public void framesWrittenAtTheAddressAreAllEncodedInTheirColours() throws Exception
    {
        // One solid frame each of red, green and blue, in that order.
        int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        File video = record(m_folder.newFile("clip.mp4"), colours);

        List<int[]> decoded = decodeCentrePixels(video);
        assertEquals(colours.length, decoded.size());
        for (int i = 0; i < colours.length; ++i)
        {
            for (int c = 0; c < 3; ++c)
            {
                int expected = (colours[i] >> (16 - 8 * c)) & 0xFF;
                // Allows 16 either way for lossy encoding and the colour conversions.
                assertTrue("frame " + i + " channel " + c + ": " + decoded.get(i)[c], Math.abs(decoded.get(i)[c] - expected) <= 16);
            }
        }
    }

    @Test
    public void interleavingJoinsTheRecordedVideoAndTheWavSoundIntoOneMp4() throws Exception
    {
        File video = record(m_folder.newFile("clip.mp4"), new int[]{ 0xFF0000, 0x00FF00, 0x0000FF });
        byte[] sound = new byte[3000];
        for (int i = 0; i < sound.length; ++i)
            sound[i] = (byte) (i * 7);
        File wav = m_folder.newFile("sound.wav");
        Files.write(wav.toPath(), wav(sound));
        File output = new File(m_folder.getRoot(), "final.mp4");

        MainActivity.mediaRecorder_interleaveMedia(video.getPath(), wav.getPath(), output.getPath());
        // Interleaving finishes in the background, so the output is opened only after the flag is
        // set.
        awaitInterleaving();

        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(output));
        assertEquals(1, demuxer.getVideoTracks().size());
        int videoPackets = 0;
        while (demuxer.getVideoTrack().nextFrame() != null)
            ++videoPackets;
        // One video packet for each of the three recorded frames.
        assertEquals(3, videoPackets);
        assertEquals(1, demuxer.getAudioTracks().size());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        Packet packet;
        while ((packet = demuxer.getAudioTracks().get(0).nextFrame()) != null)
            audio.write(NIOUtils.toArray(packet.getData()));
        // Joined together, the audio packets equal the WAV's data without its 44-byte header.
        assertArrayEquals(sound, audio.toByteArray());
    }

    @Test
    public void interleavingAMissingSoundFileStillFinishes() throws Exception
    {
        File video = record(m_folder.newFile("clip.mp4"), new int[]{ 0xFF0000 });
        // The finished flag must still go true when the WAV is missing, or awaitInterleaving fails
        // at its deadline.
        MainActivity.mediaRecorder_interleaveMedia(video.getPath(), new File(m_folder.getRoot(), "none.wav").getPath(),
                new File(m_folder.getRoot(), "final.mp4").getPath());
        awaitInterleaving();
    }

    @Test
    public void aRecordingWhoseFileCannotBeOpenedStillEnds() throws Exception
    {
        // The parent directory does not exist, so the file cannot be created; the recording must
        // still report ended and leave no file.
        File video = record(new File(m_folder.getRoot(), "missing/clip.mp4"), new int[]{ 0xFF0000 });
        assertFalse(video.exists());
    }

    // Records one solid frame a colour, written at the address the recorder hands over, and waits for the MP4.
    private File record(File video, int[] colours) throws Exception
    {
        // The address where each next ARGB frame is written; 0 would mean nothing was prepared.
        long address = MainActivity.mediaRecorder_prepareForVideoRecording(video.getPath(), WIDTH, HEIGHT);
        assertNotEquals(0L, address);
        assertFalse(MainActivity.mediaRecorder_isVideoRecordingEnded());
        for (int colour : colours)
        {
            // A whole frame is written at the address before the recorder is asked to take it.
            NativeMemory.write(address, solidArgbFrame(colour));
            MainActivity.mediaRecorder_recordVideoFrame();
        }
        MainActivity.mediaRecorder_endVideoRecording();
        // Ending is asynchronous; the flag is polled every 10 ms for up to 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (!MainActivity.mediaRecorder_isVideoRecordingEnded())
        {
            assertTrue("recording did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        return video;
    }

    private static void awaitInterleaving() throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!MainActivity.mediaRecorder_hasInterleavingFinished())
        {
            assertTrue("interleaving did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    // A WAV with a plain 44-byte header: 8 kHz, mono, 16-bit PCM. The start writes its sound with it too.
    static byte[] wav(byte[] data)
    {
        // Little-endian, as WAV fields are.
        ByteBuffer header = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 x 2 = 16000, block align 2, 16 bits a
        // sample.
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return header.array();
    }

    private static byte[] solidArgbFrame(int colour)
    {
        byte[] argb = new byte[WIDTH * HEIGHT * 4];
        for (int i = 0; i < argb.length; i += 4)
        {
            argb[i] = (byte) 0xFF;
            argb[i + 1] = (byte) (colour >> 16);
            argb[i + 2] = (byte) (colour >> 8);
            argb[i + 3] = (byte) colour;
        }
        return argb;
    }

    // Each decoded frame's middle pixel as R, G, B in 0..255.
    private static List<int[]> decodeCentrePixels(File video) throws Exception
    {
        List<int[]> pixels = new ArrayList<>();
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        Picture frame;
        // Frames arrive in their decoded colour space until none are left.
        while ((frame = grab.getNativeFrame()) != null)
        {
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            // Offset of pixel (32, 24) at 3 bytes a pixel.
            int i = ((HEIGHT / 2) * rgb.getWidth() + WIDTH / 2) * 3;
            byte[] data = rgb.getPlaneData(0);
            // jcodec holds RGB samples as signed bytes shifted down by 128, so adding 128 gives
            // 0..255.
            pixels.add(new int[]{ data[i] + 128, data[i + 1] + 128, data[i + 2] + 128 });
        }
        return pixels;
    }
}
