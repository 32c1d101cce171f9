/*
 * Checks that MainActivity's gallery saves copy a file from the app's external storage folder into
 * MediaStore. A GalleryProvider stub is registered at the MediaStore authority and records the
 * rows and bytes inserted. Photos must arrive as JPEGs of the same size with a fixed display name,
 * videos as their exact bytes with an MP4 MIME type, and missing files must add no rows.
 */
package com.callaria.unityandroidspookplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import stubs.GalleryProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
    private Activity m_activity;
    private GalleryProvider m_gallery;
    private File m_folder;

    @Before
    public void setUp()
    {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered under MediaStore's authority, so the inserts made by the save calls reach it.
        m_gallery = Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        // Source files go in the folder MainActivity gives for this package.
        m_folder = new File(MainActivity.getExternalStoragePath(m_activity.getPackageName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsSavedToTheGalleryAsAJpeg() throws Exception
    {
        File photo = new File(m_folder, "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream stream = new FileOutputStream(photo))
        {
            // Written as PNG, so a JPEG in the gallery shows that the save re-encodes it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        MainActivity.media_savePhotoToGallery(m_activity, photo.getPath());

        List<Uri> rows = m_gallery.getRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(1, rows.size());
        assertEquals("Monster High", m_gallery.getValues(rows.get(0)).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        byte[] jpeg = m_gallery.getBytes(rows.get(0));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 8 x 6 size survives the conversion.
        assertEquals(8, saved.getWidth());
        assertEquals(6, saved.getHeight());
    }

    @Test
    public void videoIsSavedToTheGalleryWithItsExactBytes() throws Exception
    {
        File video = new File(m_folder, "clip.mp4");
        byte[] bytes = new byte[20000];
        // A repeating byte pattern, so any dropped, added or shifted byte fails the exact
        // comparison.
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = (byte) (i * 31);
        Files.write(video.toPath(), bytes);

        MainActivity.media_saveVideoToGallery(m_activity, video.getPath());

        List<Uri> rows = m_gallery.getRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals(1, rows.size());
        ContentValues values = m_gallery.getValues(rows.get(0));
        assertEquals("Monster High", values.getAsString(MediaStore.Video.Media.TITLE));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertArrayEquals(bytes, m_gallery.getBytes(rows.get(0)));
    }

    @Test
    public void missingFilesAreNotSaved()
    {
        MainActivity.media_savePhotoToGallery(m_activity, new File(m_folder, "none.png").getPath());
        MainActivity.media_saveVideoToGallery(m_activity, new File(m_folder, "none.mp4").getPath());

        // Neither save adds a row when its file is absent.
        assertTrue(m_gallery.getRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        assertTrue(m_gallery.getRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }
}
