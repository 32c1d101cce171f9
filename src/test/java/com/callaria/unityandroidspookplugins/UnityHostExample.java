/*
 * Drives MainActivity's bridge from start to end in one Robolectric test, printing each call
 * beside its result instead of asserting. It sets up shadow cameras, a gallery provider and a user
 * who grants each permission. It then runs storage and sharing, the camera session with its
 * capture buffers and face detection, video recording from frames written to native memory, and
 * interleaving with a WAV clip. Helpers feed the device side: preview frames go through the opened
 * camera's preview callback, and pixels and video frames are read or written at the plug-in's
 * addresses through NativeMemory. Permissions are granted before use, the session starts before
 * frames arrive, and each asynchronous finish is polled before its output is read.
 */
package com.callaria.unityandroidspookplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.callaria.unityandroidspookplugins.imageconverter.ARGBtoNV21Converter;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import stubs.GalleryProvider;
import stubs.ShadowCameraDevice;

/**
 * The start. Unity, the host that loads this plug-in, is not served here: this example stands in for it on
 * Robolectric. It does Unity's part (an activity for the Unity player, MainActivity's bridge called in a game's order,
 * frames written and read at the addresses that the plug-in hands over) and the device's part (cameras, NV21 preview
 * frames, a face, permission answers), and prints each call with what came back.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Preview frames are 640 by 480 NV21, 640*480*3/2 = 460800 bytes; video frames are 64 by 48
     * ARGB, 64*48*4 = 12288 bytes each.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private static final int VIDEO_WIDTH = 64;
    private static final int VIDEO_HEIGHT = 48;

    /**
     * Native graphics mode gives Bitmap real pixels, so the magenta PNG below is actually encoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void run() throws Exception
    {
        // The device: a back and a front camera that detect faces, the gallery, and a user who allows each request.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication user = shadowOf(unity.getApplication());
        // Registering the stub under MediaStore.AUTHORITY routes the gallery saves below to it, so
        // getRows can list what they inserted.
        GalleryProvider gallery = Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        // Camera 0 faces back with sensor orientation 90 and camera 1 faces front with 270;
        // ShadowCamera reports both to the plug-in's camera queries.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The stub hands this back through getParameters as max-num-detected-faces-hw.
        ShadowCameraDevice.setMaxNumDetectedFaces(4);

        // Storage, sharing and the gallery.
        MainActivity.tryRequestExternalStoragePermission(unity);
        print("tryRequestExternalStoragePermission", "asked with code " + shadowOf(unity).getLastRequestedPermission().requestCode);
        // The grant comes only after the request, playing the user's yes.
        user.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        print("hasExternalStoragePermission", MainActivity.hasExternalStoragePermission(unity));
        String folder = MainActivity.getExternalStoragePath(unity.getPackageName());
        print("getExternalStoragePath", folder);

        File photo = new File(folder, "spookygram.png");
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        // Try-with-resources closes the stream, so the PNG is complete on disk before share and
        // the gallery save read the path.
        try (FileOutputStream stream = new FileOutputStream(photo))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        MainActivity.share(unity, "Share your Spookygram", "Look at my monster!", photo.getPath());
        // share starts the chooser; this takes that intent and unwraps the ACTION_SEND inside it.
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        print("share", "chooser '" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "' around " + send.getAction()
                + " with '" + send.getStringExtra(Intent.EXTRA_TEXT) + "' and " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        MainActivity.media_savePhotoToGallery(unity, photo.getPath());
        // Lists only the rows inserted under the images table, in the order they came.
        print("media_savePhotoToGallery", gallery.getRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        // The camera.
        print("camera_hasBackCamera", MainActivity.camera_hasBackCamera(unity));
        print("camera_hasFrontCamera", MainActivity.camera_hasFrontCamera(unity));
        print("camera_hasAnyCamera", MainActivity.camera_hasAnyCamera(unity));
        // The status is printed before asking, after asking and after granting, to show each
        // state.
        print("camera_getPermissionStatus", MainActivity.camera_getPermissionStatus(unity));
        MainActivity.camera_tryRequestPermission(unity);
        print("camera_getPermissionStatus (asked)", MainActivity.camera_getPermissionStatus(unity));
        user.grantPermissions(Manifest.permission.CAMERA);
        print("camera_getPermissionStatus (granted)", MainActivity.camera_getPermissionStatus(unity));

        MainActivity.camera_startSession(unity);
        print("camera_isReady (started)", MainActivity.camera_isReady());
        // Built once and reused, since deliverPreviewFrame hands over a copy each time.
        byte[] previewFrame = previewFrame();
        // isReady is printed right after the start and again once three frames have arrived.
        for (int i = 0; i < 3; ++i)
            deliverPreviewFrame(previewFrame);
        print("camera_isReady (3 frames)", MainActivity.camera_isReady());
        print("camera_getFrameCaptureWidth/Height", MainActivity.camera_getFrameCaptureWidth() + "x" + MainActivity.camera_getFrameCaptureHeight());
        print("camera_getNumFrameCaptureBuffers", MainActivity.camera_getNumFrameCaptureBuffers());
        print("camera_getFrameCaptureBufferAddress", String.format("0x%x", MainActivity.camera_getFrameCaptureBufferAddress()));
        print("camera_getCameraFrameIndex", MainActivity.camera_getCameraFrameIndex());
        MainActivity.camera_setRenderFrameOffset(1);
        print("camera_getRenderFrameIndex (offset 1)", MainActivity.camera_getRenderFrameIndex());
        print("top-left pixel of the render frame", capturePixel(MainActivity.camera_getRenderFrameIndex(), 0, 0));

        // The texture is set up over all capture buffers, starting from the render frame index
        // that the offset above gives.
        int texture = MainActivity.camera_setupDisplayTexture(MainActivity.camera_getNumFrameCaptureBuffers(), MainActivity.camera_getRenderFrameIndex());
        print("camera_setupDisplayTexture", texture);
        deliverPreviewFrame(previewFrame);
        MainActivity.camera_updateDisplayTexture(1);
        print("camera_updateDisplayTexture (offset 1)", "newest frame in slot " + MainActivity.camera_getCameraFrameIndex() + ", the one before uploaded");

        print("camera_isFaceDetectionSupported", MainActivity.camera_isFaceDetectionSupported());
        Camera.Face face = new Camera.Face();
        // Camera.Face rectangles span -1000 to 1000 on each axis, so this box covers the middle
        // half of the view in both directions.
        face.rect = new Rect(-500, -500, 500, 500);
        ((ShadowCameraDevice) Shadow.extract(ShadowCameraDevice.getOpenedCamera())).detectFaces(face);
        print("camera_isFaceDetected(0)", MainActivity.camera_isFaceDetected(0));
        print("camera_getFaceX/Y/Width/Height(0)", MainActivity.camera_getFaceX(0) + ", " + MainActivity.camera_getFaceY(0) + ", "
                + MainActivity.camera_getFaceWidth(0) + " x " + MainActivity.camera_getFaceHeight(0));

        MainActivity.camera_changeCamera();
        print("camera_changeCamera, camera_isReady", MainActivity.camera_isReady());
        // deliverPreviewFrame targets the camera last opened through Camera.open(int), so after
        // the change the frame goes to whichever camera that is.
        deliverPreviewFrame(previewFrame);
        print("top-left pixel after the change", capturePixel(MainActivity.camera_getCameraFrameIndex(), 0, 0));
        MainActivity.camera_stopSession();
        print("camera_stopSession, camera_isReady", MainActivity.camera_isReady());

        // Recording.
        print("mediaRecorder_getMicPermissionStatus", MainActivity.mediaRecorder_getMicPermissionStatus(unity));
        MainActivity.mediaRecorder_tryRequestMicPermission(unity);
        user.grantPermissions(Manifest.permission.RECORD_AUDIO);
        print("mediaRecorder_getMicPermissionStatus (granted)", MainActivity.mediaRecorder_getMicPermissionStatus(unity));

        File video = new File(folder, "spookygram.mp4");
        // The returned address holds one 64 by 48 ARGB frame; each pass of the loop overwrites it
        // before recording, as Unity would.
        long address = MainActivity.mediaRecorder_prepareForVideoRecording(video.getPath(), VIDEO_WIDTH, VIDEO_HEIGHT);
        print("mediaRecorder_prepareForVideoRecording", String.format("0x%x", address));
        for (int i = 0; i < 30; ++i)
        {
            // Red steps by 8 per frame, from 0 on frame 0 up to 232 on frame 29.
            NativeMemory.write(address, videoFrame(i * 8));
            MainActivity.mediaRecorder_recordVideoFrame();
        }
        MainActivity.mediaRecorder_endVideoRecording();
        // Ending finishes asynchronously, so this polls every 10 ms before the file's size is
        // read.
        while (!MainActivity.mediaRecorder_isVideoRecordingEnded())
            Thread.sleep(10);
        print("mediaRecorder_isVideoRecordingEnded", "true, " + video.length() + " bytes in " + video.getName());
        MainActivity.media_saveVideoToGallery(unity, video.getPath());
        print("media_saveVideoToGallery", gallery.getRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // The game's microphone clip, written as Unity writes one: a WAV of 16-bit PCM, here one second of a rising tone.
        File sound = new File(folder, "spookygram.wav");
        Files.write(sound.toPath(), microphoneWav());
        File output = new File(folder, "final.mp4");
        MainActivity.mediaRecorder_interleaveMedia(video.getPath(), sound.getPath(), output.getPath());
        // Interleaving also runs asynchronously; final.mp4 is opened only once it reports
        // finished.
        while (!MainActivity.mediaRecorder_hasInterleavingFinished())
            Thread.sleep(10);
        // Reading the result back with JCodec's demuxer counts the video track's frames and sums
        // the payload bytes of the first audio track.
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(output));
        int videoFrames = 0;
        while (demuxer.getVideoTrack().nextFrame() != null)
            ++videoFrames;
        int audioBytes = 0;
        Packet packet;
        while ((packet = demuxer.getAudioTracks().get(0).nextFrame()) != null)
            audioBytes += packet.getData().remaining();
        print("mediaRecorder_hasInterleavingFinished", "true, " + output.getName() + " holds " + videoFrames + " video frames and "
                + audioBytes + " bytes of sound");
    }

    private static void print(String call, Object result)
    {
        // Pads the call name to 48 characters so that the results line up in one column.
        System.out.println(String.format("%-48s -> %s", call, result));
    }

    /**
     * Adds the camera under its id to ShadowCamera's list.
     */
    private static void addCamera(int cameraId, int facing, int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(cameraId, info);
    }

    // What the sensor sees, made with the plug-in's own ARGB to NV21 converter: red on its left half, blue on its right.
    private static byte[] previewFrame()
    {
        // Bytes run A, R, G, B for each pixel; green stays 0 from the array's zero fill.
        byte[] argb = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 4];
        for (int pixel = 0; pixel < PREVIEW_WIDTH * PREVIEW_HEIGHT; ++pixel)
        {
            // pixel % 640 is the column, so columns 0 to 319 are red and 320 to 639 are blue.
            boolean left = pixel % PREVIEW_WIDTH < PREVIEW_WIDTH / 2;
            argb[pixel * 4] = (byte) 0xFF;
            argb[pixel * 4 + 1] = (byte) (left ? 0xFF : 0);
            argb[pixel * 4 + 3] = (byte) (left ? 0 : 0xFF);
        }
        // NV21 holds a full luma plane and then an interleaved VU plane of a quarter the size
        // each: 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        new ARGBtoNV21Converter(PREVIEW_WIDTH, PREVIEW_HEIGHT).convert(argb, 0, nv21);
        return nv21;
    }

    /**
     * A copy goes in each time, so nothing the plug-in does to the callback buffer can change the
     * frame reused for later deliveries.
     */
    private static void deliverPreviewFrame(byte[] frame)
    {
        ((ShadowCamera) Shadow.extract(ShadowCameraDevice.getOpenedCamera())).invokePreviewCallback(frame.clone());
    }

    // Unity's read of one pixel of a capture frame, at the capture buffer's address.
    private static String capturePixel(int frameIndex, int x, int y)
    {
        int width = MainActivity.camera_getFrameCaptureWidth();
        // Each capture frame is width*height*3 bytes of RGB, and the frames sit back to back from
        // the buffer's base address.
        long frameSize = (long) width * MainActivity.camera_getFrameCaptureHeight() * 3;
        // The offset is frameIndex*frameSize + (y*width + x)*3; for frame 1 at (0, 0) that is
        // exactly one frameSize past the base. The long frameSize and 3L keep the sum in long
        // arithmetic.
        byte[] rgb = NativeMemory.read(MainActivity.camera_getFrameCaptureBufferAddress() + frameIndex * frameSize + (y * width + x) * 3L, 3);
        // Masking with 0xFF turns Java's signed bytes into values from 0 to 255.
        return String.format("rgb(%d, %d, %d)", rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
    }

    // One second of a rising tone as 8 kHz 16-bit PCM, written as a WAV.
    private static byte[] microphoneWav()
    {
        // 8000 samples of 2 bytes at 8 kHz make one second, little-endian as WAV's PCM data is
        // stored.
        ByteBuffer samples = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; ++i)
            samples.putShort((short) (Math.sin(i * (0.1 + i * 0.00001)) * 8000));
        return MediaRecorderTest.wav(samples.array());
    }

    // A solid ARGB frame whose red rises with the frame number.
    private static byte[] videoFrame(int red)
    {
        // 64*48*4 = 12288 bytes, the size of the frame written at the recorder's address.
        byte[] argb = new byte[VIDEO_WIDTH * VIDEO_HEIGHT * 4];
        for (int i = 0; i < argb.length; i += 4)
        {
            argb[i] = (byte) 0xFF;
            // The byte cast keeps the low 8 bits, so reds above 127 are stored as negative bytes
            // with the intended bit pattern.
            argb[i + 1] = (byte) red;
            // Blue is fixed at 0x80 and green stays 0.
            argb[i + 3] = (byte) 0x80;
        }
        return argb;
    }
}
