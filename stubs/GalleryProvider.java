/*
 * Registers as the media provider and keeps inserted rows and their files so that tests can list
 * and read them.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gallery (MediaStore) on the host, which has no provider for the authority "media": keeps each
 * inserted row's values, and the bytes written to the row in a file of its own.
 */
public class GalleryProvider extends ContentProvider
{
    private final Map<Uri, ContentValues> m_rows = new LinkedHashMap<>();
    private long m_nextId = 1;

    /** The rows inserted under table, in the order they came. */
    public List<Uri> getRows(Uri table)
    {
        List<Uri> rows = new ArrayList<>();
        for (Uri row : m_rows.keySet())
        {
            if (table.equals(ContentUris.removeId(row)))
                rows.add(row);
        }
        return rows;
    }

    public ContentValues getValues(Uri row)
    {
        return m_rows.get(row);
    }

    public byte[] getBytes(Uri row) throws IOException
    {
        return Files.readAllBytes(file(row).toPath());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri table, ContentValues values)
    {
        Uri row = ContentUris.withAppendedId(table, m_nextId++);
        m_rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public int update(Uri row, ContentValues values, String selection, String[] selectionArgs)
    {
        ContentValues kept = m_rows.get(row);
        if (kept == null)
            return 0;

        kept.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri row, String selection, String[] selectionArgs)
    {
        file(row).delete();
        return (m_rows.remove(row) != null) ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri row, String mode) throws FileNotFoundException
    {
        if (!m_rows.containsKey(row))
            throw new FileNotFoundException("No gallery row " + row);

        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Queries give null here, whereas the real media provider returns a cursor over the
        // matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    private File file(Uri row)
    {
        return new File(getContext().getCacheDir(), "gallery-" + ContentUris.parseId(row));
    }
}
