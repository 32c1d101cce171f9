/*
 * Runs one camera preview at a time for Unity through static state. startSession checks the camera
 * permission and opens the front camera if there is one, else the back. openCamera sizes a direct
 * buffer of three RGB capture frames, and the preview callback converts each NV21 frame into the
 * slot after the newest before publishing that slot as the newest index. Unity reads the index,
 * the buffer address or a GL texture filled from a slot, and asks for face rectangles mapped into
 * frame pixels. stopSession releases the camera and clears the shared state; changeCamera is a
 * stop followed by opening the other facing.
 */
package com.callaria.unityandroidspookplugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.callaria.unityandroidspookplugins.imageconverter.IImageConverter;
import com.callaria.unityandroidspookplugins.imageconverter.NV21toRGBAntiClockwiseConverter;
import com.callaria.unityandroidspookplugins.imageconverter.NV21toRGBClockwiseConverter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static, single-session camera capture: each NV21 preview frame is turned upright into RGB in the slot after the
 * newest one of a shared direct buffer, which Unity reads at its address or through a display texture.
 */
public final class CameraCaptureSession
{
    /**
     * Slot count of the capture buffer and of the NV21 buffers queued on the camera; every frame
     * index wraps modulo this count.
     */
    private static final int NUM_FRAME_CAPTURE_BUFFERS = 3;

    /**
     * Lets getPermissionStatus tell "never asked" from "asked and refused" within one process lifetime.
     */
    private static boolean s_hasAskedPermissionThisSession = false;

    // Guards the indexes, the faces and the capture buffer, shared by the frame callback and Unity's calls.
    private static final Object s_lock = new Object();

    /**
     * Kept from startSession so openCamera can build the converters with it.
     */
    private static Activity                     s_unityActivity;
    private static Camera                       s_camera;
    /**
     * Facing of the open camera. stopSession leaves it set, and getFaceRect uses it to choose the
     * mirrored mapping.
     */
    private static int                          s_cameraFacing;
    /**
     * Target the camera previews into; it is released with the session.
     */
    private static SurfaceTexture               s_previewTexture;
    private static IImageConverter              s_converter;
    private static ByteBuffer                   s_frameCaptureBuffer;
    /**
     * One converted RGB frame at 3 bytes a pixel, copied into a slot after each conversion; its
     * length is the slot stride.
     */
    private static byte[]                       s_frameBytes;
    private static int                          s_frameCaptureWidth;
    private static int                          s_frameCaptureHeight;
    /**
     * Slot of the newest finished frame. It starts at 0, so the first frame lands in slot 1.
     */
    private static int                          s_cameraFrameIndex;
    /**
     * How many frames behind the newest Unity renders. stopSession does not reset it, so it
     * carries into the next session.
     */
    private static int                          s_renderFrameOffset;
    private static boolean                      s_isReady;
    private static boolean                      s_isFaceDetectionSupported;
    /**
     * Latest faces from the detection listener, in the camera's -1000..1000 coordinates; set to
     * null whenever a session opens or stops.
     */
    private static Camera.Face[]                s_faces;
    /**
     * GL name made by setupDisplayTexture and reused by updateDisplayTexture; no session call
     * clears it.
     */
    private static int                          s_displayTexture;


    public static void tryRequestPermission(final Activity unityActivity)
    {
        // The flag is set even when the permission is already granted, so status 1 means only that
        // a request was made in this process.
        s_hasAskedPermissionThisSession = true;

        if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            Log.v("Unity", "+++++++++ Camera Requesting Permission");

            unityActivity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Posted to the activity's UI thread and not awaited; callers poll
                            // getPermissionStatus for the outcome.
                            ActivityCompat.requestPermissions(unityActivity, new String[]{ Manifest.permission.CAMERA }, 1003);
                        }
                    }
            );
        }
        else
        {
            Log.v("Unity", "+++++++++ Camera Permission Already Granted");
        }
    }

    public static int getPermissionStatus(Activity unityActivity)
    {
        //0 = not asked this session, 1 = asked and not granted, 2 = permission granted
        if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return 2;

        // A grant is checked first, so status 2 holds whether or not a request was ever made.
        if (s_hasAskedPermissionThisSession)
            return 1;

        return 0;
    }

    public static boolean hasBackCamera(Activity unityActivity)
    {
        // The activity argument is not used; findCamera scans the system's camera list.
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) >= 0;
    }

    public static boolean hasFrontCamera(Activity unityActivity)
    {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    //======================================================================================================================================================
    // Session
    //======================================================================================================================================================

    public static void startSession(Activity unityActivity)
    {
        // With any status other than 2 this only logs, so no camera, buffer or callback is set up.
        if (getPermissionStatus(unityActivity) != 2)
        {
            Log.e("Unity", "+++++++ Camera session needs the camera permission");
            return;
        }

        // Must be stored before openCamera, which passes it to the converter it builds.
        s_unityActivity = unityActivity;
        // The front camera is preferred when both facings exist.
        openCamera(hasFrontCamera(unityActivity) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean isReady()
    {
        synchronized (s_lock)
        {
            // True only once a frame of the current session has been converted and published;
            // opening and stopping set it back to false.
            return s_isReady;
        }
    }

    public static void changeCamera()
    {
        // Does nothing unless a camera is open and both facings exist.
        if (s_camera == null || !hasFrontCamera(s_unityActivity) || !hasBackCamera(s_unityActivity))
            return;

        // The opposite facing is chosen before stopSession tears down the camera, converter and
        // buffer. openCamera then allocates a new capture buffer, so any address or texture taken
        // from the old one no longer applies.
        int facing = (s_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        stopSession();
        openCamera(facing);
    }

    public static void stopSession()
    {
        if (s_camera != null)
        {
            // The callbacks are removed and face detection is stopped before the preview stops and
            // the camera is released.
            s_camera.setPreviewCallbackWithBuffer(null);
            if (s_isFaceDetectionSupported)
            {
                s_camera.setFaceDetectionListener(null);
                s_camera.stopFaceDetection();
            }
            s_camera.stopPreview();
            s_camera.release();
            s_camera = null;
        }

        if (s_previewTexture != null)
        {
            s_previewTexture.release();
            s_previewTexture = null;
        }

        // Clearing s_converter under the lock makes a frame callback that is still converting skip
        // publishing its index. The render offset, facing and display texture are left as they
        // are.
        synchronized (s_lock)
        {
            s_isReady = false;
            s_isFaceDetectionSupported = false;
            s_faces = null;
            s_converter = null;
            s_frameCaptureBuffer = null;
            s_frameBytes = null;
            s_frameCaptureWidth = 0;
            s_frameCaptureHeight = 0;
            s_cameraFrameIndex = 0;
        }
    }

    public static int getFrameCaptureWidth()
    {
        // Read without the lock; 0 when no session is open.
        return s_frameCaptureWidth;
    }

    public static int getFrameCaptureHeight()
    {
        return s_frameCaptureHeight;
    }

    public static int getNumFrameCaptureBuffers()
    {
        return NUM_FRAME_CAPTURE_BUFFERS;
    }

    public static long getFrameCaptureBufferAddress()
    {
        synchronized (s_lock)
        {
            // Slot i starts i * width * height * 3 bytes past this address; the result is 0 when
            // no session is open.
            return (s_frameCaptureBuffer != null) ? MediaRecorder.getByteBufferAddress(s_frameCaptureBuffer) : 0L;
        }
    }

    public static int getCameraFrameIndex()
    {
        synchronized (s_lock)
        {
            // Always in 0..2.
            return s_cameraFrameIndex;
        }
    }

    public static int getRenderFrameIndex()
    {
        synchronized (s_lock)
        {
            // Without a session there is no frame to render; the offset is kept for the next one.
            if (s_frameCaptureBuffer == null)
                return 0;

            // Counts back from the newest frame with wrapping: a newest index of 1 and an offset
            // of 2 give floorMod(-1, 3) = 2, where % would give -1.
            return Math.floorMod(s_cameraFrameIndex - s_renderFrameOffset, NUM_FRAME_CAPTURE_BUFFERS);
        }
    }

    public static void setRenderFrameOffset(int offset)
    {
        synchronized (s_lock)
        {
            // Not range-checked; any int works because getRenderFrameIndex wraps it.
            s_renderFrameOffset = offset;
        }
    }

    //======================================================================================================================================================
    // Display texture, on Unity's GL thread
    //======================================================================================================================================================

    public static int setupDisplayTexture(int numBuffers, int frameIndex)
    {
        // Must run where Unity's GL context is current. numBuffers must not be 0. The texture gets
        // linear filtering and edge clamping, and the name is kept for updateDisplayTexture as
        // well as returned.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        s_displayTexture = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_displayTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Rows are 3 bytes a pixel, so they need not start on 4-byte boundaries.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Allocates the texture at the capture size and fills it from slot frameIndex %
        // numBuffers. GLES20 reads from the slot's position, which getFrameCaptureSlot places at
        // that frame's start.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, s_frameCaptureWidth, s_frameCaptureHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, getFrameCaptureSlot(frameIndex % numBuffers));

        return s_displayTexture;
    }

    public static void updateDisplayTexture(int frameOffset)
    {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_displayTexture);
        // Rewrites the whole texture from the frame frameOffset behind the newest, with the same
        // wrap as getRenderFrameIndex. glTexSubImage2D cannot resize, so setupDisplayTexture must
        // have run at the current capture size.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, s_frameCaptureWidth, s_frameCaptureHeight, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, getFrameCaptureSlot(Math.floorMod(getCameraFrameIndex() - frameOffset, NUM_FRAME_CAPTURE_BUFFERS)));
    }

    //======================================================================================================================================================
    // Faces, in pixels of the capture frame
    //======================================================================================================================================================

    public static boolean isFaceDetectionSupported()
    {
        // Set by openCamera from the camera's maximum number of detected faces, and read without
        // the lock.
        return s_isFaceDetectionSupported;
    }

    public static boolean isFaceDetected(int faceIndex)
    {
        // True when the latest detection result has an entry at faceIndex.
        return getFaceRect(faceIndex) != null;
    }

    public static int getFaceX(int faceIndex)
    {
        Rect rect = getFaceRect(faceIndex);
        // Each getter maps the face afresh from the latest result and reads 0 when that face is
        // absent.
        return (rect != null) ? rect.left : 0;
    }

    public static int getFaceY(int faceIndex)
    {
        Rect rect = getFaceRect(faceIndex);
        return (rect != null) ? rect.top : 0;
    }

    public static int getFaceWidth(int faceIndex)
    {
        Rect rect = getFaceRect(faceIndex);
        return (rect != null) ? rect.width() : 0;
    }

    public static int getFaceHeight(int faceIndex)
    {
        Rect rect = getFaceRect(faceIndex);
        return (rect != null) ? rect.height() : 0;
    }

    //======================================================================================================================================================
    // Misc
    //======================================================================================================================================================
    private static int findCamera(int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first id whose facing matches, or -1; ids run from 0 to getNumberOfCameras()
        // - 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    private static void openCamera(int facing)
    {
        int cameraId = findCamera(facing);
        if (cameraId < 0)
        {
            Log.e("Unity", "+++++++ No camera to open");
            return;
        }

        try
        {
            s_camera = Camera.open(cameraId);
            // The facing is recorded only once the open has succeeded.
            s_cameraFacing = facing;

            Camera.Parameters parameters = s_camera.getParameters();
            // The converters take NV21; the preview size stays at the camera's default.
            parameters.setPreviewFormat(ImageFormat.NV21);
            s_camera.setParameters(parameters);

            Camera.Size previewSize = parameters.getPreviewSize();
            // NV21 is a full-size luma plane plus interleaved chroma at a quarter size, so 1.5
            // bytes a pixel: a 640 x 480 preview gives 460800.
            int previewFrameSize = previewSize.width * previewSize.height * 3 / 2;

            // The converters turn the sensor image a quarter turn: the capture frame is as wide as the preview is high.
            IImageConverter converter = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    ? new NV21toRGBClockwiseConverter(s_unityActivity, previewSize.width, previewSize.height, previewFrameSize)
                    : new NV21toRGBAntiClockwiseConverter(s_unityActivity, previewSize.width, previewSize.height, previewFrameSize);

            // Converter, sizes, buffers and index are swapped together under the lock, so a
            // callback never pairs the new converter with the old buffers. Resetting the index to
            // 0 puts the next first frame in slot 1.
            synchronized (s_lock)
            {
                s_converter = converter;
                s_frameCaptureWidth = previewSize.height;
                s_frameCaptureHeight = previewSize.width;
                // Three bytes a pixel: a 640 x 480 preview gives 921600 bytes a frame, and the
                // direct buffer holds three times that, 2764800.
                s_frameBytes = new byte[previewSize.width * previewSize.height * 3];
                s_frameCaptureBuffer = ByteBuffer.allocateDirect(s_frameBytes.length * NUM_FRAME_CAPTURE_BUFFERS);
                s_cameraFrameIndex = 0;
                s_isReady = false;
                s_faces = null;
            }

            // The camera needs a preview target even though frames are taken from the callback;
            // texture name 0 is passed.
            s_previewTexture = new SurfaceTexture(0);
            s_camera.setPreviewTexture(s_previewTexture);
            // With setPreviewCallbackWithBuffer the camera fills only buffers queued here, and
            // each callback hands its buffer back.
            for (int i = 0; i < NUM_FRAME_CAPTURE_BUFFERS; ++i)
                s_camera.addCallbackBuffer(new byte[previewFrameSize]);
            s_camera.setPreviewCallbackWithBuffer(s_previewCallback);
            s_camera.startPreview();

            // Started after the preview, and only when the camera reports it can find at least one
            // face.
            s_isFaceDetectionSupported = parameters.getMaxNumDetectedFaces() > 0;
            if (s_isFaceDetectionSupported)
            {
                s_camera.setFaceDetectionListener(s_faceDetectionListener);
                s_camera.startFaceDetection();
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // Open and set-up failures are logged, not thrown back to Unity.
            Log.e("Unity", "+++++++ Camera open error: " + ex.getMessage());
        }
    }

    /**
     * Called by the camera for each filled buffer. It takes the converter, frame bytes and target
     * slot under the lock, converts outside the lock so Unity's calls are not held up, and then
     * publishes. The target is the slot after the newest: a newest index of 2 gives (2 + 1) % 3 =
     * 0.
     */
    private static final Camera.PreviewCallback s_previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            IImageConverter converter;
            ByteBuffer slot;
            byte[] frameBytes;
            int frameIndex;
            synchronized (s_lock)
            {
                converter = s_converter;
                frameBytes = s_frameBytes;
                frameIndex = (s_cameraFrameIndex + 1) % NUM_FRAME_CAPTURE_BUFFERS;
                slot = getFrameCaptureSlot(frameIndex);
            }

            // The converter and the capture buffer are set and cleared together, so a non-null
            // converter also means the slot is not null.
            if (converter != null)
            {
                converter.convert(data, 0, frameBytes);
                // put advances only the duplicate, leaving the shared buffer's position alone.
                slot.put(frameBytes);

                synchronized (s_lock)
                {
                    // If a stop or a camera change replaced the converter during conversion, the
                    // frame belongs to the old session and is not published.
                    if (s_converter == converter)
                    {
                        s_cameraFrameIndex = frameIndex;
                        s_isReady = true;
                    }
                }
            }

            // The buffer is returned even when nothing was converted, so the camera can keep
            // filling it.
            camera.addCallbackBuffer(data);
        }
    };

    /**
     * Keeps only the latest array the camera reports; getFaceRect maps it when asked.
     */
    private static final Camera.FaceDetectionListener s_faceDetectionListener = new Camera.FaceDetectionListener()
    {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera)
        {
            synchronized (s_lock)
            {
                s_faces = faces;
            }
        }
    };

    // One capture frame of the shared buffer, positioned at its start; null without a session.
    private static ByteBuffer getFrameCaptureSlot(int frameIndex)
    {
        synchronized (s_lock)
        {
            if (s_frameCaptureBuffer == null)
                return null;

            // The duplicate shares the bytes but has its own position and limit, so reading or
            // writing one slot moves no other. Slot 1 of a 640 x 480 preview spans 921600 up to
            // 1843200.
            ByteBuffer slot = s_frameCaptureBuffer.duplicate();
            slot.position(frameIndex * s_frameBytes.length);
            slot.limit((frameIndex + 1) * s_frameBytes.length);
            return slot;
        }
    }

    // Face faceIndex of the latest callback, from the camera's -1000..1000 coordinates to the sensor image and then
    // through the same turn (and mirror) as the frame; null when that face is not there.
    private static Rect getFaceRect(int faceIndex)
    {
        synchronized (s_lock)
        {
            // No detection result, or one with too few faces, gives null.
            if (s_faces == null || s_faces.length <= faceIndex)
                return null;

            Rect face = s_faces[faceIndex].rect;
            // The capture frame is the sensor image turned a quarter, so the sensor's width is the
            // frame's height.
            int sensorWidth = s_frameCaptureHeight;
            int sensorHeight = s_frameCaptureWidth;
            // Maps -1000..1000 onto 0..size with integer division. On a 640 x 480 sensor, the rect
            // -1000, -1000, 0, 0 gives left 0, top 0, right 320, bottom 240.
            int left = (face.left + 1000) * sensorWidth / 2000;
            int top = (face.top + 1000) * sensorHeight / 2000;
            int right = (face.right + 1000) * sensorWidth / 2000;
            int bottom = (face.bottom + 1000) * sensorHeight / 2000;

            // A sensor column becomes a frame row: the back camera's counted from the top, the front camera's mirrored
            // from the bottom. A sensor row becomes a frame column counted from the right.
            if (s_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return new Rect(sensorHeight - bottom, sensorWidth - right, sensorHeight - top, sensorWidth - left);

            // With that example, the back camera gives 480 - 240 = 240, 0, 480, 320, and the front
            // camera gives 240, 320, 480, 640.
            return new Rect(sensorHeight - bottom, left, sensorHeight - top, right);
        }
    }
}
