package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device on the host. Robolectric's ShadowCamera lists the cameras and takes preview frames;
 * this adds the device's part that it lacks: it hands over the camera that was opened, reports how many faces the
 * device can detect, and delivers faces to the listener that was set.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera
{
    private static Camera s_openedCamera;
    private static int s_maxNumDetectedFaces;

    private Camera.FaceDetectionListener m_faceDetectionListener;

    public static Camera getOpenedCamera()
    {
        return s_openedCamera;
    }

    public static void setMaxNumDetectedFaces(int maxNumDetectedFaces)
    {
        s_maxNumDetectedFaces = maxNumDetectedFaces;
    }

    @Implementation
    protected static Camera open(int cameraId)
    {
        s_openedCamera = ShadowCamera.open(cameraId);
        return s_openedCamera;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters()
    {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("max-num-detected-faces-hw", s_maxNumDetectedFaces);
        return parameters;
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener)
    {
        m_faceDetectionListener = listener;
    }

    public void detectFaces(Camera.Face... faces)
    {
        // Faces reach the listener even without startFaceDetection, unlike Android's camera.
        if (m_faceDetectionListener != null)
            m_faceDetectionListener.onFaceDetection(faces, s_openedCamera);
    }
}
