/*
 * Reads an image file, decodes it into a Bitmap, rotates it by its EXIF orientation and re-encodes
 * it to a destination path, returning that path or null. compressAndSave first reads only the
 * bounds, fits them inside maxWidth and maxHeight keeping the aspect ratio, and derives a sample
 * size. compressAndSaveDirect decodes at full size. Both also decode the file once more through
 * decodeStream, decodeBytes and computeInSampleSize as a reference, and abandon the job when the
 * reference and final bitmaps differ in allocated bytes. Callers share one lazily created object
 * through getInstance.
 */
package com.ixmevo.eyesup.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapCompressor {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static BitmapCompressor instance = null;

    /**
     * Compute how scaled down the image should be
     */
    private int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Picks the smaller rounded ratio so neither side drops below its request: 4000x3000 into
        // 1000x750 gives ratios 4 and 4, so 4.
        if(height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // The loop then raises the sample size until the decoded pixel count is at most twice the
        // requested area; for the 4000x3000 example, 12,000,000 / 16 = 750,000 is under 1,500,000,
        // so 4 stands.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
           inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Reads the stream in chunks and decodes it scaled to the requested size
     */
    private Bitmap decodeStream(InputStream file, int reqWidth, int reqHeight) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
            int len;
            // Copies the whole stream into memory in 1024-byte chunks until read reports the end.
            while ((len = file.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            // Any IOException while reading yields null, which the callers then dereference inside
            // their outer try.
            return decodeBytes(baos.toByteArray(), reqWidth, reqHeight);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Load image from array of bytes
     */
    private Bitmap decodeBytes(byte [] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the second
        // pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static BitmapCompressor getInstance() {
        if (instance == null)
            instance = new BitmapCompressor();
        return instance;
    }

    /**
     * Scales the image to fit the bounds, rotates it by its EXIF orientation and writes it
     * to the destination; returns the destination path or null on failure
     */
    public String compressAndSave(File imageFile, float maxWidth, float maxHeight, Bitmap.CompressFormat compressFormat, int quality, String destinationPath) {
        Bitmap scaledBitmap;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set this returns no bitmap and only fills the options with
            // the file's dimensions.
            Bitmap bmpImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

            float imgRatio = (float)actualWidth / (float)actualHeight;
            float maxRatio = maxWidth / maxHeight;

            // Fits the image inside the bounds while keeping its ratio: 4000x3000 into 1280x1280
            // has ratio 1.33 > 1, so the width becomes 1280 and the height 3000 * 0.32 = 960.
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / (float)actualHeight;
                    actualWidth = (int)(imgRatio * (float)actualWidth);
                    actualHeight = (int)maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / (float)actualWidth;
                    actualHeight = (int)(imgRatio * (float)actualHeight);
                    actualWidth = (int)maxWidth;
                } else {
                    actualHeight = (int)maxHeight;
                    actualWidth = (int)maxWidth;
                }
            }

            // The options still hold the original dimensions, so the sample size is measured
            // against the fitted size; for 4000x3000 to 1280x960 it is 3.
            options.inSampleSize = this.computeInSampleSize(options, actualWidth, actualHeight);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            int referenceBytesNum = 0;
            try{
                //load the reference bitmap using the chunk loader..
                FileInputStream referenceStream = new FileInputStream(imageFile.getAbsolutePath());
                Bitmap scaledBitmapTmp;
                try {
                    // The reference decode is sized against maxWidth and maxHeight, not the fitted
                    // size, so it can pick a different sample size from the final decode.
                    scaledBitmapTmp =  decodeStream(referenceStream,
                            (int)(maxWidth), (int)(maxHeight));
                } finally {
                    referenceStream.close();
                }
                referenceBytesNum = scaledBitmapTmp.getAllocationByteCount();//store value to compare later
                scaledBitmapTmp.recycle();//free up memory

                //generate the final bitmap for saving...
                //actually this is the dangerous step for oom crash...
                bmpImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int finalBytesNum = bmpImage.getAllocationByteCount();
                //give up if the two decodes differ in size
                if (referenceBytesNum != finalBytesNum)
                    return null;
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }

            try {
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt("Orientation", 0);
                Matrix matrix = new Matrix();
                // Orientation values 6, 3 and 8 map to 90, 180 and 270 degree turns; a missing tag
                // reads as 0 and leaves the matrix as identity.
                if (orientation == 6) {
                    matrix.postRotate(90.0F);
                } else if (orientation == 3) {
                    matrix.postRotate(180.0F);
                } else if (orientation == 8) {
                    matrix.postRotate(270.0F);
                }

                // createBitmap can hand back the source itself, for example with an identity
                // matrix, so the source is recycled only when a new bitmap was made.
                scaledBitmap = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
                if (scaledBitmap != bmpImage)
                    bmpImage.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            FileOutputStream out = null;
            try{
                File outputFile = new File(destinationPath);
                // A destination with no parent directory makes getParentFile return null; the
                // resulting NullPointerException reaches the outer catch and yields null.
                File outputFolder = outputFile.getParentFile();
                if(!outputFolder.exists())
                    outputFolder.mkdirs();
                out = new FileOutputStream(destinationPath);
                // A false result from compress means the encoder wrote nothing usable, so null is
                // returned.
                if (!scaledBitmap.compress(compressFormat, quality, out))
                    return null;
                out.flush();
                out.close();
                return destinationPath;
            } catch(FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after the returns above; on success the stream is already flushed and
                // closed, and an error here is only logged.
                if (out != null) {
                    try{
                        out.flush();
                        out.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            // Any other exception, such as a missing input file or a null reference bitmap, ends
            // here with null and nothing logged.
            return null;
        }
    }

    /**
     * Decodes the image at full size, rotates it by its EXIF orientation and writes it
     * to the destination; returns the destination path or null on failure
     */
    public String compressAndSaveDirect(File imageFile, float maxWidth, float maxHeight, Bitmap.CompressFormat compressFormat, int quality, String destinationPath) {
        Bitmap scaledBitmap;
        Bitmap bmpImage;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // No bounds pass and no sample size are set, so the final decode is at the file's full
            // resolution.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            int referenceBytesNum = 0;
            try{
                //load the reference bitmap using the chunk loader..
                FileInputStream referenceStream = new FileInputStream(imageFile.getAbsolutePath());
                Bitmap scaledBitmapTmp;
                try {
                    // The bounds are used only for this reference decode, so the result is written
                    // only when the reference allocation equals the full-size one.
                    scaledBitmapTmp =  decodeStream(referenceStream,
                            (int)(maxWidth), (int)(maxHeight));
                } finally {
                    referenceStream.close();
                }
                referenceBytesNum = scaledBitmapTmp.getAllocationByteCount();//store value to compare later
                scaledBitmapTmp.recycle();//free up memory

                //generate the final bitmap for saving...
                //actually this is the dangerous step for oom crash...
                bmpImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int finalBytesNum = bmpImage.getAllocationByteCount();
                //give up if the two decodes differ in size
                if (referenceBytesNum != finalBytesNum)
                    return null;
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }

            try {
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt("Orientation", 0);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90.0F);
                } else if (orientation == 3) {
                    matrix.postRotate(180.0F);
                } else if (orientation == 8) {
                    matrix.postRotate(270.0F);
                }

                // Rotation and recycling follow the same rules as in compressAndSave.
                scaledBitmap = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
                if (scaledBitmap != bmpImage)
                    bmpImage.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            FileOutputStream out = null;
            try{
                File outputFile = new File(destinationPath);
                File outputFolder = outputFile.getParentFile();
                if(!outputFolder.exists())
                    outputFolder.mkdirs();
                out = new FileOutputStream(destinationPath);
                // Writes the rotated bitmap exactly as compressAndSave does, creating missing
                // parent folders first.
                if (!scaledBitmap.compress(compressFormat, quality, out))
                    return null;
                out.flush();
                out.close();
                return destinationPath;
            } catch(FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (out != null) {
                    try{
                        out.flush();
                        out.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            return null;
        }
    }

}
