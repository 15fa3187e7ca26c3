/*
 * Creates media files and their folders, either in the app cache directory or in an "EyesUp"
 * folder on external storage, and removes cached files. The removal methods check paths through
 * getCacheFolderPath, which also creates the folder it names. A file is removed only when its path
 * contains the cache subfolder path being checked. Every deletion ends in deleteFile, which hands
 * the path to a background FileDeleteAction, so callers return before the file is gone.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public final class FileCacheUtils {

    private static final String TAG = FileCacheUtils.class.getSimpleName();

    public static final FileCacheUtils INSTANCE = new FileCacheUtils();

    private FileCacheUtils() {
    }

    /**
     * A private file is made by createTempFile, which writes an empty file at once and adds a
     * random number to the name: suffix ".jpg" gives something like "jpg_<uuid><number>.jpg" in
     * cache/<folder>. A public file is only a File object, and nothing is written.
     */
    public File createMediaFile(Context context, String suffix, String cacheFolderName, boolean isPrivate) throws IOException {
        // Create a unique file name
        String fileName = generateFileName(suffix);

        String storageDir = isPrivate
                ? context.getCacheDir().getPath()
                : Environment.getExternalStorageDirectory().getPath() + File.separator + "EyesUp";

        File file = new File(storageDir + File.separator + cacheFolderName);
        // Make sure the folder exists.
        this.ensureDirectory(file);

        File mediaFile = isPrivate
                ? File.createTempFile(/* prefix */ fileName, /* suffix */ suffix, /* directory */ file)
                : new File(file, fileName + suffix);

        return mediaFile;
    }

    /**
     * Because the folder is created here, every path check in the delete methods below also
     * creates the folder it checks against.
     */
    public String getCacheFolderPath(Context context, String cacheFolderName) {
        File cacheDir = context.getCacheDir();
        String cacheFolderPath = cacheDir.getPath() + File.separator + cacheFolderName;
        File cacheFolder = new File(cacheFolderPath);
        // Make sure the folder exists.
        this.ensureDirectory(cacheFolder);

        return cacheFolderPath;
    }

    /**
     * Drops the first character of the suffix, taken as its dot, and removes spaces, so ".jpg"
     * gives "jpg_" plus a random UUID. An empty suffix makes substring throw.
     */
    public String generateFileName(String suffix) {
        String prefix = suffix.substring(1);
        String fileName = prefix.replace(" ", "") + "_" + UUID.randomUUID().toString();
        return fileName;
    }

    /**
     * Only the four fixed subfolders are touched, and only their direct entries go to deleteFile.
     * A folder that is missing or cannot be listed is skipped.
     */
    public void clearCacheFolders(Context context) {
        File cacheDir = context.getCacheDir();
        String cacheFolderPath = cacheDir.getPath();
        File imageStorageDir = new File(cacheFolderPath + File.separator + "images");
        File videoStorageDir = new File(cacheFolderPath + File.separator + "videos");
        File recordingStorageDir = new File(cacheFolderPath + File.separator + "recordings");
        File compressStorageDir = new File(cacheFolderPath + File.separator + "compress");

        if (imageStorageDir.exists() && imageStorageDir.listFiles() != null && imageStorageDir.length() > 0) {
            File[] files = imageStorageDir.listFiles();
            for (File file : files) {
                this.deleteFile(file.getPath());
            }
        }

        if (videoStorageDir.exists() && videoStorageDir.listFiles() != null && videoStorageDir.length() > 0) {
            File[] files = videoStorageDir.listFiles();
            for (File file : files) {
                this.deleteFile(file.getPath());
            }
        }

        if (recordingStorageDir.exists() && recordingStorageDir.listFiles() != null && recordingStorageDir.length() > 0) {
            File[] files = recordingStorageDir.listFiles();
            for (File file : files) {
                this.deleteFile(file.getPath());
            }
        }

        if (compressStorageDir.exists() && compressStorageDir.listFiles() != null && compressStorageDir.length() > 0) {
            File[] files = compressStorageDir.listFiles();
            for (File file : files) {
                this.deleteFile(file.getPath());
            }
        }

    }

    /**
     * Type 1 checks recordings, 2 checks compress or images, and 3 checks compress or videos. A
     * null type, any other value or a missing file deletes nothing.
     */
    public void deleteFileByType(Context context, Integer type, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (type == null) return;
            switch (type) {
                // images
                case 2:
                    if (filePath.contains(this.getCacheFolderPath(context, "compress")) || filePath.contains(this.getCacheFolderPath(context, "images")))
                        this.deleteFile(filePath);
                    break;
                // recordings
                case 1:
                    if (filePath.contains(this.getCacheFolderPath(context, "recordings")))
                        this.deleteFile(filePath);
                    break;
                // videos
                case 3:
                    if (filePath.contains(this.getCacheFolderPath(context, "compress")) || filePath.contains(this.getCacheFolderPath(context, "videos")))
                        this.deleteFile(filePath);
                    break;
            }
        }
    }

    public void deleteFileInFolder(Context context, String filePath, String cacheFolderName) {
        // This is a substring match, so the folder path may appear anywhere in filePath.
        if (filePath.contains(this.getCacheFolderPath(context, cacheFolderName))) {
            this.deleteFile(filePath);
        }
    }

    public void deleteFilesInFolder(Context context, List<String> filePathList, String cacheFolderName) {
        for (String filePath : filePathList) {
            this.deleteFileInFolder(context, filePath, cacheFolderName);
        }
    }

    /**
     * The thumbnail is checked against compress and videos, and new attachments against compress
     * and images. The audio path is deleted with no folder check, and null arguments are skipped.
     */
    public void deleteFilesForSources(Context context, List<String> newAttachments, String thumbnail, String audioAttachment) {
        if (thumbnail != null) {
            this.deleteFileInFolder(context, thumbnail, "compress");
            this.deleteFileInFolder(context, thumbnail, "videos");
        }

        if (newAttachments != null) {
            this.deleteFilesInFolder(context, newAttachments, "compress");
            this.deleteFilesInFolder(context, newAttachments, "images");
        }

        if (audioAttachment != null) {
            this.deleteFile(audioAttachment);
        }
    }

    public void ensureDirectory(File file) {
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
    }

    // Deletes the file asynchronously
    public void deleteFile(final String filePath) {
        // Returns at once; the file may still exist until the background task runs.
        org.jetbrains.anko.AsyncKt.doAsync(this, null, new FileDeleteAction(filePath));
    }
}
