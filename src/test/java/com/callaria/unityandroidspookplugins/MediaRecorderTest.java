package com.callaria.unityandroidspookplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderTest
{
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void micPermissionStatusGoesFromNotAskedToRefusedToGranted()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
        File video = m_folder.newFile("clip.mp4");
        long address = MainActivity.mediaRecorder_prepareForVideoRecording(video.getPath(), WIDTH, HEIGHT);
        assertNotEquals(0L, address);

        int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        for (int colour : colours)
        {
            NativeMemory.write(address, solidArgbFrame(colour));
            MainActivity.mediaRecorder_recordVideoFrame();
        }
        MainActivity.mediaRecorder_endVideoRecording();
        long deadline = System.currentTimeMillis() + 20000;
        while (!MainActivity.mediaRecorder_isVideoRecordingEnded())
        {
            assertTrue("recording did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }

        List<int[]> decoded = decodeCentrePixels(video);
        assertEquals(colours.length, decoded.size());
        for (int i = 0; i < colours.length; ++i)
        {
            for (int c = 0; c < 3; ++c)
            {
                int expected = (colours[i] >> (16 - 8 * c)) & 0xFF;
                assertTrue("frame " + i + " channel " + c + ": " + decoded.get(i)[c], Math.abs(decoded.get(i)[c] - expected) <= 16);
            }
        }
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
        while ((frame = grab.getNativeFrame()) != null)
        {
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int i = ((HEIGHT / 2) * rgb.getWidth() + WIDTH / 2) * 3;
            byte[] data = rgb.getPlaneData(0);
            pixels.add(new int[]{ data[i] + 128, data[i + 1] + 128, data[i + 2] + 128 });
        }
        return pixels;
    }
}
