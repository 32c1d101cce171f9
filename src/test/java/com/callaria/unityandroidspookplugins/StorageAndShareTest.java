/*
 * Checks MainActivity's storage and sharing helpers on Robolectric, against a fresh activity built
 * before each test. One test asks for write-storage permission and checks the request code and
 * permission list that Robolectric recorded, then grants the permission and expects the check to
 * turn true. Another checks that the storage path for a package is the files folder under
 * Android/data on external storage, and that the call creates it. The last writes a file there,
 * shares it, and follows the chooser to its ACTION_SEND intent and content URI, reading the file
 * back through the content resolver.
 */
package com.callaria.unityandroidspookplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageAndShareTest
{
    private Activity m_activity;

    @Before
    public void setUp()
    {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void storagePermissionIsRequestedWithItsCodeAndReportedOnceGranted()
    {
        assertFalse(MainActivity.hasExternalStoragePermission(m_activity));

        MainActivity.tryRequestExternalStoragePermission(m_activity);
        // Robolectric only records the request and does not answer it, so the permission stays off
        // until the application shadow grants it below.
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(1010, request.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(MainActivity.hasExternalStoragePermission(m_activity));
    }

    @Test
    public void externalStoragePathIsTheAppFilesFolderAndIsCreated()
    {
        File expected = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game/files");
        // Checking absence first shows that getExternalStoragePath makes the folder rather than
        // finding it already there.
        assertFalse(expected.exists());

        String path = MainActivity.getExternalStoragePath("com.example.game");

        assertEquals(expected.getPath(), path);
        assertTrue(expected.isDirectory());
    }

    @Test
    public void shareOffersTheFileThroughTheFileProviderInAChooser() throws Exception
    {
        // getExternalStoragePath creates the folder, which is what lets Files.write succeed on a
        // fresh run.
        File photo = new File(MainActivity.getExternalStoragePath(m_activity.getPackageName()), "photo.png");
        Files.write(photo.toPath(), "picture".getBytes(StandardCharsets.UTF_8));

        MainActivity.share(m_activity, "Share your photo", "Look at this", photo.getPath());

        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your photo", chooser.getStringExtra(Intent.EXTRA_TITLE));

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("*/*", send.getType());
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.callaria.spook.fileprovider", uri.getAuthority());
        // Reading through the resolver proves that the file provider maps the URI back to the very
        // file written above.
        try (InputStream stream = m_activity.getContentResolver().openInputStream(uri))
        {
            assertEquals("picture", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
