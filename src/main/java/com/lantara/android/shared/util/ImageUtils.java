/*
 * Prepares photos for upload and display. It copies content URIs into fresh cache files, shrinks
 * those files in place to JPEG, and decodes small thumbnails. All decoding goes through
 * decodeFile. decodeFile first reads only the image bounds, then picks a power-of-two sample size
 * so the decoded bitmap stays near the requested size.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils
{
    private static final String TAG = LogUtils.makeLogTag(ImageUtils.class);
    private static final int MAX_SIZE = 1024;
    private static final int THUMBNAIL_SIZE = 256;
    private static final int JPEG_QUALITY = 80;

    // A new JPEG file in the cache's "images" folder (the folder the app's FileProvider shares).
    public static File createImageFile(Context context) throws IOException
    {
        File dir = new File(context.getCacheDir(), "images");
        // Calling mkdirs every time does no harm when the folder already exists.
        dir.mkdirs();
        return File.createTempFile("photo_", ".jpg", dir);
    }

    public static File writeUriToFile(Context context, Uri uri)
    {
        // Any IOException, whether from opening the URI, creating the file or copying, is logged
        // and turns into a null result; both streams are closed either way.
        try (InputStream in = context.getContentResolver().openInputStream(uri))
        {
            File file = createImageFile(context);
            try (OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not copy " + uri, e);
            return null;
        }
    }

    // Halves the image until its longer side is under twice MAX_SIZE pixels and rewrites it as a JPEG.
    public static File compressImageFile(File file)
    {
        // Decoding gives null for a file that isn't a readable image; such a file is left
        // untouched and is still returned.
        Bitmap bitmap = decodeFile(file, MAX_SIZE);
        if (bitmap != null)
        {
            // Opening the output stream truncates the original, so the compressed JPEG replaces it
            // under the same path.
            try (OutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not compress " + file, e);
            }
        }
        return file;
    }

    public static Bitmap getThumbnailFromFile(File file)
    {
        return decodeFile(file, THUMBNAIL_SIZE);
    }

    private static Bitmap decodeFile(File file, int maxSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), options);

        options.inSampleSize = 1;
        // Integer division decides the loop. Example: for a 4000x3000 image with maxSize 1024,
        // sample 1 gives 4000/2=2000, which is at least 1024, so the sample doubles to 2. Then
        // 4000/4=1000 is under 1024, so the loop stops and the image decodes at about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize)
        {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
