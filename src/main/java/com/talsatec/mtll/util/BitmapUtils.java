/*
 * Groups static bitmap helpers with a process-wide list of image paths and a 1-based cursor into
 * it that the editor screens share. Decoding helpers return null on failure instead of throwing.
 * Scaling either sub-samples at decode time or resizes a bitmap that is already decoded. The list
 * must be filled with setPaths or addImage before getCurrentItem, next or previous mean anything,
 * and current 0 marks an empty list. Saving goes through FileUtils, which creates the parent
 * directory first.
 */
package com.talsatec.mtll.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.talsatec.mtll.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap decoding, scaling and saving, plus the list of images the editor screens work through
 * (indices are 1-based: the first image is 1).
 */
public class BitmapUtils {

    /** Typefaces offered for download, matched by index with their buttons. */
    public static final String[] typefaceUrls = {
            "http://files.server.example/fonts/typeface_1.ttf",
            "http://files.server.example/fonts/typeface_2.ttf",
            "http://files.server.example/fonts/typeface_3.ttf" };
    /**
     * Must match typefaceUrls in length and order, since index i of one pairs with index i of the
     * other.
     */
    public static final int[] typefaceButtonIds = { R.id.typeface_btn_1, R.id.typeface_btn_2, R.id.typeface_btn_3 };

    /** Built-in face images of the words editor and their thumbnails (none are shipped). */
    public static final String[] FACE_PATHS = {};
    /**
     * Both arrays are empty, so a loop over them does nothing and any index into them throws.
     */
    public static final int[] FACE_RES = {};

    /** Image types as getImageType reports them; GIF is the last one. */
    public static final int TYPE_JPG = 0;
    public static final int TYPE_PNG = 1;
    public static final int TYPE_GIF = 2;

    /**
     * Paths in display order; current indexes it 1-based, so paths.get(current - 1) is the current
     * image and 0 means there is none.
     */
    private static final List<String> paths = new ArrayList<String>();
    private static int current;

    /**
     * A null path yields null, and so does an OutOfMemoryError during decoding or an undecodable
     * file, so callers must treat null as "no image" in every case.
     */
    public static Bitmap decodeFile(String path) {
        if (path == null)
            return null;
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The image's bounds only (outWidth, outHeight); no pixels are decoded. */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set the decode returns no bitmap and only fills outWidth and
        // outHeight, which keeps this cheap even for very large images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** Decodes the image sub-sampled so it is about maxWidth x maxHeight or a little larger. */
    public static Bitmap decodeScaledFile(String path, float maxWidth, float maxHeight) {
        BitmapFactory.Options options = getBitmapOptions(path);
        int sample = 1;
        // Doubles the sample while halving once more would still cover both maxima. For a
        // 4000x3000 image and max 1000x700: 2000x1500 passes, so 2; 1000x750 passes, so 4; 500x375
        // fails, so the image is decoded at 4 as 1000x750.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // The decoder honours power-of-two sample sizes exactly, which is why the loop doubles.
        decode.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, decode);
    }

    /** Scales down to fit maxWidth x maxHeight, keeping the aspect ratio; smaller bitmaps are kept. */
    public static Bitmap scale(Bitmap bitmap, float maxWidth, float maxHeight) {
        if (bitmap == null)
            return null;
        // The smaller ratio makes both sides fit: 2000x1000 into 500x500 gives min(0.25, 0.5) =
        // 0.25, so 500x250.
        float ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        // Returns the same instance rather than a copy when no shrinking is needed, so callers
        // must not treat the result as a separate bitmap.
        if (ratio >= 1.0f)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        // filter true applies bilinear filtering, which smooths the downscaled result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A copy that stays valid when the original is recycled; null if there is none. */
    public static Bitmap copy(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        // Always yields an immutable ARGB_8888 bitmap, whatever the source config.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Writes the bitmap as JPEG (PNG when the path ends in .png). */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null)
            return false;
        File file = new File(path);
        // Creates the parent directory first, since FileOutputStream fails when it is missing.
        FileUtils.makeDirs(file.getParent());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Lower-casing makes ".PNG" match too; quality 100 only matters for JPEG, as PNG is
            // lossless.
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG;
            // Returns compress's own result, so false also covers an encoding failure that throws
            // nothing.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Downloads an image into path. */
    public static boolean download(String url, String path) {
        // Delegates with a null Handler, so true means a complete HTTP 200 body was written to
        // path.
        return FileUtils.download(url, path, null);
    }

    /** TYPE_GIF, TYPE_PNG or TYPE_JPG (also for anything else), from the file's first bytes. */
    public static int getImageType(String path) {
        // Four bytes suffice: GIF needs three letters, and the PNG signature starts with 0x89
        // followed by "PNG"; an unreadable or shorter file counts as JPG.
        byte[] head = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A read that fills fewer than four bytes means a file too short to identify.
            if (in.read(head) < 4)
                return TYPE_JPG;
        } catch (IOException e) {
            return TYPE_JPG;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
            return TYPE_GIF;
        // The mask turns the signed byte into 0..255 so it can equal 0x89; the letters need none
        // because they are below 128.
        if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
            return TYPE_PNG;
        // Anything not recognised, WebP or BMP included, is reported as JPG.
        return TYPE_JPG;
    }

    /** Starts the list over with these images; the first becomes current. */
    public static void setPaths(List<String> imagePaths) {
        // The paths are copied into the shared list, so later changes to imagePaths don't affect
        // it; an empty list leaves current at 0.
        paths.clear();
        paths.addAll(imagePaths);
        current = paths.isEmpty() ? 0 : 1;
    }

    /** Adds an edited image at the end and makes it current; returns its index. */
    public static int addImage(String path, Bitmap bitmap) {
        // With 3 paths, adding one makes the count 4, sets current to 4 and returns 4.
        paths.add(path);
        current = paths.size();
        return current;
    }

    public static int getCount() {
        return paths.size();
    }

    /** The current image's path, or null when there is none. */
    public static String getCurrentItem() {
        // The range check makes an empty list, where current is 0, give null instead of an
        // exception.
        return current >= 1 && current <= paths.size() ? paths.get(current - 1) : null;
    }

    public static Bitmap getCurrentBitmap() {
        // Null when there is no current image, because decodeFile(null) returns null.
        return decodeFile(getCurrentItem());
    }

    public static int previous() {
        // Stays on the first image and returns the unchanged index there, so a caller can spot the
        // edge; on an empty list it stays 0.
        if (current > 1)
            current--;
        return current;
    }

    public static int next() {
        // Stops at the last image; on an empty list 0 < 0 is false, so current stays 0.
        if (current < paths.size())
            current++;
        return current;
    }

    /** Copies the current image to path. */
    public static boolean saveCurrent(String path) {
        // False when there is no current image, since copyFile rejects a null source.
        return FileUtils.copyFile(getCurrentItem(), path);
    }

    public static void clear() {
        // Leaves the same state as setPaths with an empty list.
        paths.clear();
        current = 0;
    }
}
