/*
 * Drives the camera session under Robolectric through MainActivity's camera_ entry points. Cameras
 * are registered on ShadowCamera, and the opened one is reached through the ShadowCameraDevice
 * stub. Four-colour NV21 frames are pushed into the preview callback. The tests then check
 * readiness, frame indexes, the upright and mirrored layout read back at the buffer address, the
 * display texture, face rectangles, camera changes and teardown. Because the session state is
 * static, setUp turns face detection off and tearDown stops any session.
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
import android.graphics.Rect;
import android.hardware.Camera;

import com.callaria.unityandroidspookplugins.imageconverter.ARGBtoNV21Converter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import stubs.ShadowCameraDevice;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureSessionTest
{
    // ShadowCamera's preview size; the upright capture frame is 480 wide and 640 high.
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    /**
     * Colours as 0xRRGGBB; feedFrame puts one in each quarter of the sensor image.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

    private Activity m_activity;

    @Before
    public void setUp()
    {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Face detection stays off unless a test raises this before starting, since openCamera
        // reads the maximum when it opens.
        ShadowCameraDevice.setMaxNumDetectedFaces(0);
    }

    @After
    public void tearDown()
    {
        // The session is static, so every test ends with no camera open and the buffers cleared.
        MainActivity.camera_stopSession();
    }

    @Test
    public void cameraAvailabilityFollowsTheFacingsThatTheDeviceLists()
    {
        // The lookups ignore the activity; only the registered facings count.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertTrue(MainActivity.camera_hasFrontCamera(m_activity));
        assertFalse(MainActivity.camera_hasBackCamera(m_activity));
        assertTrue(MainActivity.camera_hasAnyCamera(m_activity));

        // Empties the camera list, so the facing added next is the only one.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertFalse(MainActivity.camera_hasFrontCamera(m_activity));
        assertTrue(MainActivity.camera_hasBackCamera(m_activity));
        assertTrue(MainActivity.camera_hasAnyCamera(m_activity));

        ShadowCamera.clearCameraInfo();
        assertFalse(MainActivity.camera_hasAnyCamera(m_activity));
    }

    @Test
    public void cameraPermissionStatusGoesFromNotAskedToRefusedToGranted()
    {
        assertEquals(0, MainActivity.camera_getPermissionStatus(m_activity));

        // Asking while the permission is not granted records a request with code 1003 for the
        // camera alone, and the status moves to 1.
        MainActivity.camera_tryRequestPermission(m_activity);
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA }, request.requestedPermissions);
        assertEquals(1, MainActivity.camera_getPermissionStatus(m_activity));

        // A grant outranks the asked flag.
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(2, MainActivity.camera_getPermissionStatus(m_activity));
    }

    @Test
    public void sessionTurnsPreviewFramesUprightIntoTheCaptureBuffer()
    {
        startWithBothCameras();
        // Nothing is ready until the first frame arrives.
        assertFalse(MainActivity.camera_isReady());

        feedFrame();
        assertTrue(MainActivity.camera_isReady());
        // The 640 x 480 preview turned upright is 480 wide and 640 high.
        assertEquals(PREVIEW_HEIGHT, MainActivity.camera_getFrameCaptureWidth());
        assertEquals(PREVIEW_WIDTH, MainActivity.camera_getFrameCaptureHeight());
        assertEquals(3, MainActivity.camera_getNumFrameCaptureBuffers());
        // The first frame goes to the slot after index 0.
        assertEquals(1, MainActivity.camera_getCameraFrameIndex());
        // The front camera's frame is upright and mirrored: the sensor's top-left lands bottom-right.
        assertQuadrants(MainActivity.camera_getCameraFrameIndex(), YELLOW, GREEN, BLUE, RED);

        // Three more frames step the index to 2, then 0, then 1.
        feedFrame();
        feedFrame();
        feedFrame();
        assertEquals(1, MainActivity.camera_getCameraFrameIndex());
        MainActivity.camera_setRenderFrameOffset(2);
        // floorMod(1 - 2, 3) = 2.
        assertEquals(2, MainActivity.camera_getRenderFrameIndex());
    }

    @Test
    public void changeCameraTurnsToTheBackCameraAndStopReleasesIt()
    {
        startWithBothCameras();
        // The offset survives stopSession; the final render index is 0 only because no buffer
        // exists by then.
        MainActivity.camera_setRenderFrameOffset(1);
        feedFrame();
        // Held so the test can check it is released when the session switches cameras.
        Camera frontCamera = ShadowCameraDevice.getOpenedCamera();

        MainActivity.camera_changeCamera();
        assertTrue(((ShadowCamera) Shadow.extract(frontCamera)).isReleased());
        // The reopened session waits for its own first frame.
        assertFalse(MainActivity.camera_isReady());
        feedFrame();
        assertTrue(MainActivity.camera_isReady());
        // The back camera's frame is upright and not mirrored: the sensor's top-left lands top-right.
        assertQuadrants(MainActivity.camera_getCameraFrameIndex(), BLUE, RED, YELLOW, GREEN);

        Camera backCamera = ShadowCameraDevice.getOpenedCamera();
        MainActivity.camera_stopSession();
        assertTrue(((ShadowCamera) Shadow.extract(backCamera)).isReleased());
        assertFalse(MainActivity.camera_isReady());
        // Everything the session set is cleared, and the render index reads 0 despite the offset
        // of 1.
        assertEquals(0, MainActivity.camera_getFrameCaptureWidth());
        assertEquals(0, MainActivity.camera_getFrameCaptureHeight());
        assertEquals(0L, MainActivity.camera_getFrameCaptureBufferAddress());
        assertEquals(0, MainActivity.camera_getCameraFrameIndex());
        assertEquals(0, MainActivity.camera_getRenderFrameIndex());
    }

    @Test
    public void sessionOpensNothingWithoutThePermissionOrACamera()
    {
        // A camera is registered but the permission is not granted, so startSession returns before
        // opening anything.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity.camera_startSession(m_activity);
        assertEquals(0, MainActivity.camera_getFrameCaptureWidth());
        assertEquals(0L, MainActivity.camera_getFrameCaptureBufferAddress());

        // The permission is granted but no camera is registered, so openCamera logs and returns.
        ShadowCamera.clearCameraInfo();
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity.camera_startSession(m_activity);
        assertEquals(0, MainActivity.camera_getFrameCaptureWidth());
        assertEquals(0L, MainActivity.camera_getFrameCaptureBufferAddress());
    }

    @Test
    public void displayTextureIsCreatedAndUpdatedFromTheCaptureFrames()
    {
        startWithBothCameras();
        feedFrame();

        // Uploads the newest slot; the test expects a nonzero texture name back.
        int texture = MainActivity.camera_setupDisplayTexture(MainActivity.camera_getNumFrameCaptureBuffers(), MainActivity.camera_getCameraFrameIndex());
        assertNotEquals(0, texture);

        feedFrame();
        // Only checks that updating from one frame behind the newest runs without error.
        MainActivity.camera_updateDisplayTexture(1);
    }

    @Test
    public void reportedFaceLandsOnItsRectInTheCaptureFrame()
    {
        // Raised before starting, since openCamera reads the maximum at that point.
        ShadowCameraDevice.setMaxNumDetectedFaces(2);
        startWithBothCameras();
        assertTrue(MainActivity.camera_isFaceDetectionSupported());
        // No detection result has arrived yet.
        assertFalse(MainActivity.camera_isFaceDetected(0));

        // The sensor's top-left quarter; the front camera's frame shows it bottom-right.
        Camera.Face face = new Camera.Face();
        // In the camera's -1000..1000 coordinates this is the sensor's top-left quarter.
        face.rect = new Rect(-1000, -1000, 0, 0);
        ((ShadowCameraDevice) Shadow.extract(ShadowCameraDevice.getOpenedCamera())).detectFaces(face);

        assertTrue(MainActivity.camera_isFaceDetected(0));
        // On the 640 x 480 sensor the rect becomes 0, 0, 320, 240; mirrored and turned, it lands
        // at x 240, y 320, 240 wide and 320 high.
        assertEquals(240, MainActivity.camera_getFaceX(0));
        assertEquals(320, MainActivity.camera_getFaceY(0));
        assertEquals(240, MainActivity.camera_getFaceWidth(0));
        assertEquals(320, MainActivity.camera_getFaceHeight(0));
        // Only one face was reported, so index 1 reads as absent with X 0.
        assertFalse(MainActivity.camera_isFaceDetected(1));
        assertEquals(0, MainActivity.camera_getFaceX(1));

        // The back camera's frame shows the sensor's top-left quarter top-right.
        MainActivity.camera_changeCamera();
        // Opening the back camera cleared the stored faces.
        assertFalse(MainActivity.camera_isFaceDetected(0));
        ((ShadowCameraDevice) Shadow.extract(ShadowCameraDevice.getOpenedCamera())).detectFaces(face);
        // The same sensor rect, not mirrored: x 480 - 240 = 240, y 0.
        assertEquals(240, MainActivity.camera_getFaceX(0));
        assertEquals(0, MainActivity.camera_getFaceY(0));
        assertEquals(240, MainActivity.camera_getFaceWidth(0));
        assertEquals(320, MainActivity.camera_getFaceHeight(0));
    }

    private void startWithBothCameras()
    {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity.camera_startSession(m_activity);
    }

    private static void addCamera(int cameraId, int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Facing and orientation are both set, 270 for the front camera and 90 for the back.
        info.orientation = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 270 : 90;
        ShadowCamera.addCameraInfo(cameraId, info);
    }

    // An NV21 preview frame of four coloured quarters: red top-left, green top-right, blue bottom-left, yellow
    // bottom-right, fed to the camera that the session opened.
    private static void feedFrame()
    {
        // Four ARGB bytes a pixel, in A, R, G, B order.
        byte[] argb = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 4];
        for (int y = 0; y < PREVIEW_HEIGHT; ++y)
        {
            for (int x = 0; x < PREVIEW_WIDTH; ++x)
            {
                boolean left = x < PREVIEW_WIDTH / 2;
                // The quarters split at x 320 and y 240.
                int colour = (y < PREVIEW_HEIGHT / 2) ? (left ? RED : GREEN) : (left ? BLUE : YELLOW);
                int i = (y * PREVIEW_WIDTH + x) * 4;
                argb[i] = (byte) 0xFF;
                argb[i + 1] = (byte) (colour >> 16);
                argb[i + 2] = (byte) (colour >> 8);
                argb[i + 3] = (byte) colour;
            }
        }
        // 640 x 480 x 1.5 = 460800 NV21 bytes, the size of the session's callback buffers.
        byte[] nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        new ARGBtoNV21Converter(PREVIEW_WIDTH, PREVIEW_HEIGHT).convert(argb, 0, nv21);
        ((ShadowCamera) Shadow.extract(ShadowCameraDevice.getOpenedCamera())).invokePreviewCallback(nv21);
    }

    // Reads the capture frame in slot frameIndex at the capture buffer's address and checks the middle of each
    // quarter, top-left, top-right, bottom-left, bottom-right.
    private static void assertQuadrants(int frameIndex, int topLeft, int topRight, int bottomLeft, int bottomRight)
    {
        int width = MainActivity.camera_getFrameCaptureWidth();
        int height = MainActivity.camera_getFrameCaptureHeight();
        // One RGB frame is 480 x 640 x 3 = 921600 bytes, and slot frameIndex starts frameIndex
        // times that past the address.
        int frameSize = width * height * 3;
        byte[] frame = NativeMemory.read(MainActivity.camera_getFrameCaptureBufferAddress() + (long) frameIndex * frameSize, frameSize);

        // Samples at x 120 or 360 and y 160 or 480, well inside each coloured area.
        assertColour(topLeft, frame, width, width / 4, height / 4);
        assertColour(topRight, frame, width, width * 3 / 4, height / 4);
        assertColour(bottomLeft, frame, width, width / 4, height * 3 / 4);
        assertColour(bottomRight, frame, width, width * 3 / 4, height * 3 / 4);
    }

    private static void assertColour(int expected, byte[] rgbFrame, int width, int x, int y)
    {
        // Rows are width pixels of 3 bytes each.
        int i = (y * width + x) * 3;
        for (int c = 0; c < 3; ++c)
        {
            // Channel 0 takes bits 16..23 (red), channel 1 green and channel 2 blue.
            int expectedValue = (expected >> (16 - 8 * c)) & 0xFF;
            int actualValue = rgbFrame[i + c] & 0xFF;
            // Allows 8 either way for rounding through NV21 and back.
            assertTrue("channel " + c + " at " + x + "," + y + ": " + actualValue + " for " + expectedValue, Math.abs(actualValue - expectedValue) <= 8);
        }
    }
}
