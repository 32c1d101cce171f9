/*
 * Static methods that take the caller's Activity and don't depend on this activity instance. They
 * cover the storage permission and app files path, sharing one file through the system chooser,
 * and copying a photo or video file into the device gallery. The camera section forwards every
 * call to CameraCaptureSession and the mic section forwards to MediaRecorder. MediaRecorder's
 * recording needs the order prepare, frames, end, then polling until ended, and its joining of
 * video and audio runs on its own thread and is polled the same way. Errors in both gallery
 * methods are only logged under the tag "Unity".
 */
package com.callaria.unityandroidspookplugins;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class MainActivity extends Activity {

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE with request code 1010. The answer arrives later through the
	 * activity's permission-result callback, so read the outcome with hasExternalStoragePermission
	 * instead of relying on this call.
	 */
	public static void tryRequestExternalStoragePermission(Activity unityActivity) {
		ActivityCompat.requestPermissions(unityActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1010);
	}

	/**
	 * True only when the permission is already granted; no request is made here.
	 */
	public static boolean hasExternalStoragePermission(Activity unityActivity) {
		return ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Builds the external storage root plus "Android/data/<packageName>/files" and creates any
	 * missing directories. For example, package "a.b" gives ".../Android/data/a.b/files". The path
	 * string is returned whether it already existed or was just made.
	 */
	public static String getExternalStoragePath(String packageName) {
		File path = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files");
		if (!path.exists()) {
			path.mkdirs();
		}
		return path.getPath();
	}

	/**
	 * The type argument is only the chooser title, and path must be an absolute file path.
	 */
	public static void share(Activity unityActivity, String type, String text, String path) {

		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		Uri fileUri = FileProvider.getUriForFile(unityActivity, "com.callaria.spook.fileprovider", new File(URI.create("file://" + path)));

		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		// The MIME type is a wildcard regardless of the type argument.
		sendIntent.setType("*/*");

		// Lets whichever app the user picks read the content URI.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent shareIntent = Intent.createChooser(sendIntent, type);
		unityActivity.startActivity(shareIntent);
	}

	// Media Recording

	public static void media_savePhotoToGallery(Activity unityActivity, String photoPath) {
		// insertImage copies the file into the image collection with a fixed title and
		// description. Any exception, such as an unreadable path, is logged and the call simply
		// returns.
		try {
			File photoFile = new File(photoPath);
			MediaStore.Images.Media.insertImage(unityActivity.getContentResolver(), photoFile.getAbsolutePath(), "Monster High", "Spookygram");
		}catch (Exception ex) {
			Log.e("Unity", "Photo save error: " + ex.getMessage());
		}
	}

	public static void media_saveVideoToGallery(Activity unityActivity, String videoPath) {
		// The file is opened before the row is inserted, so a missing file adds nothing to the
		// gallery; any failure is only logged.
		try (InputStream videoStream = new FileInputStream(videoPath)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.TITLE, "Monster High");
			values.put(MediaStore.Video.Media.DESCRIPTION, "Spookygram");
			// The MIME type is fixed to MP4 whatever the file actually holds.
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

			ContentResolver contentResolver = unityActivity.getContentResolver();
			Uri videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream galleryStream = contentResolver.openOutputStream(videoUri)) {
				// Copies in 8192-byte chunks until read returns -1; try-with-resources closes the
				// gallery stream first, then the file.
				byte[] buffer = new byte[8192];
				int length;
				while ((length = videoStream.read(buffer)) != -1) {
					galleryStream.write(buffer, 0, length);
				}
			}
		}catch (Exception ex) {
			Log.e("Unity", "Video save error: " + ex.getMessage());
		}
	}

	// Camera
	public static boolean camera_hasBackCamera(Activity unityActivity) {
		// These camera methods pass arguments and results through unchanged; the code here adds no
		// checks or state.
		return CameraCaptureSession.hasBackCamera(unityActivity);
	}

	public static boolean camera_hasFrontCamera(Activity unityActivity) {
		return CameraCaptureSession.hasFrontCamera(unityActivity);
	}

	public static boolean camera_hasAnyCamera(Activity unityActivity) {
		// Front is checked first, so the back camera is only queried when there is no front
		// camera.
		return CameraCaptureSession.hasFrontCamera(unityActivity) || CameraCaptureSession.hasBackCamera(unityActivity);
	}

	public static void camera_tryRequestPermission(Activity unityActivity) {
		CameraCaptureSession.tryRequestPermission(unityActivity);
	}

	public static int camera_getPermissionStatus(Activity unityActivity) {
		return CameraCaptureSession.getPermissionStatus(unityActivity);
	}

	public static void camera_startSession(Activity unityActivity) {
		CameraCaptureSession.startSession(unityActivity);
	}

	public static boolean camera_isReady() {
		return CameraCaptureSession.isReady();
	}

	public static void camera_changeCamera() {
		CameraCaptureSession.changeCamera();
	}

	public static int camera_getFrameCaptureWidth() {
		return CameraCaptureSession.getFrameCaptureWidth();
	}

	public static int camera_getFrameCaptureHeight() {
		return CameraCaptureSession.getFrameCaptureHeight();
	}

	public static int camera_getNumFrameCaptureBuffers() {
		return CameraCaptureSession.getNumFrameCaptureBuffers();
	}

	public static long camera_getFrameCaptureBufferAddress() {
		return CameraCaptureSession.getFrameCaptureBufferAddress();
	}

	public static int camera_getRenderFrameIndex() {
		return CameraCaptureSession.getRenderFrameIndex();
	}

	public static int camera_getCameraFrameIndex() {
		return CameraCaptureSession.getCameraFrameIndex();
	}

	public static void camera_setRenderFrameOffset(int offset) {
		CameraCaptureSession.setRenderFrameOffset(offset);
	}
	public static void camera_updateDisplayTexture(int frameOffset) {
		CameraCaptureSession.updateDisplayTexture(frameOffset);
	}

	public static int camera_setupDisplayTexture(int numBuffers, int frameIndex) {
		return CameraCaptureSession.setupDisplayTexture(numBuffers, frameIndex);
	}

	public static boolean camera_isFaceDetectionSupported() {
		return CameraCaptureSession.isFaceDetectionSupported();
	}

	public static boolean camera_isFaceDetected(int faceIndex) {
		return CameraCaptureSession.isFaceDetected(faceIndex);
	}

	public static int camera_getFaceX(int faceIndex) {
		return CameraCaptureSession.getFaceX(faceIndex);
	}

	public static int camera_getFaceY(int faceIndex) {
		return CameraCaptureSession.getFaceY(faceIndex);
	}

	public static int camera_getFaceWidth(int faceIndex) {
		return CameraCaptureSession.getFaceWidth(faceIndex);
	}

	public static int camera_getFaceHeight(int faceIndex) {
		return CameraCaptureSession.getFaceHeight(faceIndex);
	}

	public static void camera_stopSession() {
		CameraCaptureSession.stopSession();
	}


	// Mic

	public static void mediaRecorder_tryRequestMicPermission(Activity unityActivity) {
		MediaRecorder.tryRequestMicPermission(unityActivity);
	}

	public static int mediaRecorder_getMicPermissionStatus(Activity unityActivity) {
		return MediaRecorder.getMicPermissionStatus(unityActivity);
	}

	/**
	 * Returns the native address of the direct frame buffer, or 0 if it can't be read. Expected
	 * order: this, then recordVideoFrame per frame, then endVideoRecording, then poll
	 * mediaRecorder_isVideoRecordingEnded until it returns true.
	 */
	public static long mediaRecorder_prepareForVideoRecording(String path, int width, int height) {
		return MediaRecorder.prepareForVideoRecording(path, width, height);
	}

	public static void mediaRecorder_recordVideoFrame() {
		MediaRecorder.recordVideoFrame();
	}

	public static void mediaRecorder_endVideoRecording() {
		MediaRecorder.endVideoRecording();
	}

	public static boolean mediaRecorder_isVideoRecordingEnded() {
		return MediaRecorder.isVideoRecordingEnded();
	}

	/**
	 * Returns at once and the work runs on a background thread; poll
	 * mediaRecorder_hasInterleavingFinished for the end.
	 */
	public static void mediaRecorder_interleaveMedia(String videoPath, String audioPath, String outputPath) {
		MediaRecorder.interleaveMedia(videoPath, audioPath, outputPath);
	}

	public static boolean mediaRecorder_hasInterleavingFinished() {
		return MediaRecorder.hasInterleavingFinished();
	}

}
