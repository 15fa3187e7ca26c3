/*
 * Static Android helpers for media work. They build a thumbnail Media from a video, compress
 * images into a cache folder, launch the camera and video players, guess MIME types from names or
 * content URIs, and check or request runtime permissions. The class holds no shared state; files
 * are created through FileCacheUtils and shared with other apps through a FileProvider URI.
 * compressImage reports progress on the default EventBus as PathEvents at 25, 50, 75 and 100 when
 * IsFromMessage is set. The capture methods return a file path before the camera has written
 * anything, so the caller must keep that path until the request code comes back in
 * onActivityResult.
 */
package com.ixmevo.eyesup.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.base.BaseFragment;
import com.ixmevo.eyesup.events.PathEvent;
import com.ixmevo.eyesup.models.Media;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.screens.activities.ChatActivity;
import com.ixmevo.eyesup.screens.activities.CommentActivity;
import com.ixmevo.eyesup.utils.image.BitmapCompressor;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MediaUtils {

    private static String TAG = MediaUtils.class.getSimpleName();

    /**
     * Returns null if any step throws. This includes an unreadable source and a missing frame,
     * where image.getWidth fails. The path is parsed as a URI, so a plain file path must already
     * be in URI form to resolve.
     */
    public static Media createVideoMedia(Context context, String path, int mediaPosition) {
        Media media = null;
        Long duration = 0L;

        MediaMetadataRetriever media_retriever = new MediaMetadataRetriever();
        try {
            media_retriever.setDataSource(context, Uri.parse(path));

            try {
                // The thumbnail is taken from the middle of the clip. For a 10,000 ms video,
                // duration becomes 5,000 ms, which is 5,000,000 µs passed to getFrameAtTime.
                duration = Long.parseLong(media_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                duration = duration / 2;
            } catch (Exception ex) {
                // A missing or non-numeric duration makes parseLong throw, so the frame falls back
                // to the one nearest 1 s.
                duration = 1000L;
            }

            // OPTION_CLOSEST_SYNC takes the nearest sync frame, not an exact timestamp, so the
            // picture can come from slightly before or after the midpoint.
            Bitmap image = media_retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(duration), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            String tempImagePath = saveBitmapToFile(context, image, true);

            // The second argument is 0 and the byte count is that of the decoded bitmap in memory,
            // not of the saved JPEG file.
            media = new Media(tempImagePath, 0, image.getWidth(), image.getHeight(), image.getByteCount());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs in finally so the retriever's native resources are freed even when
            // reading metadata or frames fails.
            try { media_retriever.release(); } catch (IOException e) { e.printStackTrace(); } // API 29+ declares IOException
        }

        return media;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into a new file from FileCacheUtils under
     * "images". It returns the absolute path, or null when the file or bitmap is null or any
     * exception occurs.
     */
    private static String saveBitmapToFile(Context context, Bitmap bitmap, Boolean IsFromcamera) {
        String path = null;
        try {
            File image = FileCacheUtils.INSTANCE.createMediaFile(context, ".jpg", "images", IsFromcamera);
            if (image != null && bitmap != null) {
                FileOutputStream out = new FileOutputStream(image);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                path = image.getAbsolutePath();
            }

        } catch (Exception ex) {
        }

        return path;
    }

    public static String getMimeType(Context context, Uri tempUri) {
        String mimeType;

        // Content URIs are resolved by their provider, since they carry no file extension. Every
        // other scheme is judged by the extension at the end of the URI string.
        if (ContentResolver.SCHEME_CONTENT.equals(tempUri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(tempUri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(tempUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        // The last fallback URL-encodes the whole URI and guesses from the name's suffix. The
        // result can still be null, so callers must handle a null MIME type.
        if (TextUtils.isEmpty(mimeType)) {
            try {
                String encoding = "UTF-8";
                mimeType = URLConnection.guessContentTypeFromName(URLEncoder.encode(tempUri.toString(), encoding));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return mimeType;
    }

    /**
     * Same as the full overload, but no progress events are posted because IsFromMessage is false.
     */
    public static String compressImage(Context context, String imagePath, float maxWidth) {
        return compressImage(context, imagePath, maxWidth, null, false);
    }

    public static String compressImage(Context context, String imagePath, float maxWidth, String AppMessageUuid, boolean IsFromMessage) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without both storage permissions, the input path is returned unchanged and no
            // PathEvent is posted, not even the 100% one.
            return imagePath;
        }

        String compressedPath = imagePath;

        try {

            if (!TextUtils.isEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {

                    android.support.media.ExifInterface exif = new android.support.media.ExifInterface(imagePath);
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                    String compressFormatStr = ".jpg";

                    // PNG input stays PNG so transparency is kept; any other extension, or none,
                    // is written as JPEG. The check is case-insensitive, so "a.PNG" also counts.
                    if (imagePath.contains(".") && ".png".equals(
                            imagePath.substring(imagePath.lastIndexOf("."), imagePath.length()).toLowerCase())) {
                        compressFormat = Bitmap.CompressFormat.PNG;
                        compressFormatStr = ".png";
                    }

                    FileCacheUtils.INSTANCE.getCacheFolderPath(context, "compress");

                    String imageName = FileCacheUtils.INSTANCE.generateFileName(".jpg");

                    // The format suffix is appended to the name FileCacheUtils generates, and the
                    // output goes into the "compress" cache folder.
                    imageName += compressFormatStr;

                    // EXIF ImageWidth and ImageLength give the size without decoding pixels; a
                    // missing tag reads as 0.
                    float actualWidth = exif.getAttributeInt("ImageWidth", 0);
                    float actualHeight = exif.getAttributeInt("ImageLength", 0);

                    // 25%
                    if (IsFromMessage)
                        EventBus.getDefault().post(new PathEvent(imagePath, 25, AppMessageUuid));


                    // The bounds-only decode runs only when both EXIF values are 0.
                    // inJustDecodeBounds fills outWidth and outHeight without allocating the
                    // bitmap.
                    if (actualWidth == 0 && actualHeight == 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        actualWidth = options.outWidth;
                        actualHeight = options.outHeight;
                    }

                    // Scale so that the shorter side becomes maxWidth
                    float scaledWidth;
                    float scaledHeight;
                    float shorterSide;
                    boolean scaleTheImagetoSameSize = false;

                    // The shorter side is set to maxWidth and the other side keeps the aspect
                    // ratio. With maxWidth 1080, 3000x4000 becomes 1080x1440 and 4000x3000 becomes
                    // 1440x1080; a square image takes the first branch.
                    if (actualWidth <= actualHeight) {
                        scaledWidth = maxWidth;
                        scaledHeight = maxWidth / actualWidth * actualHeight;
                        shorterSide = actualWidth;
                    } else {
                        scaledHeight = maxWidth;
                        scaledWidth = maxWidth / actualHeight * actualWidth;
                        shorterSide = actualHeight;
                    }

                    // Image already small enough: keep its original size
                    if (shorterSide <= maxWidth) {
                        // No upscaling happens: 800x600 with maxWidth 1080 keeps 800x600, and the
                        // direct compressor only re-encodes the image. A 0x0 size also lands here,
                        // since 0 <= maxWidth.
                        scaledHeight = actualHeight;
                        scaledWidth = actualWidth;
                        scaleTheImagetoSameSize = true;
                    }

                    // Sizes that could not be read stay at 0 or below and skip compression, so the
                    // original path is returned.
                    if (scaledWidth > 0 && scaledHeight > 0) {

                        String path = FileCacheUtils.INSTANCE.getCacheFolderPath(context, "compress") + File.separator + imageName;
                        String result = null;

                        // Both compressor calls re-encode at quality 60 into the same cache path.
                        // The direct variant is used when the original dimensions are kept.
                        if (scaleTheImagetoSameSize) {
                            result = BitmapCompressor.getInstance().compressAndSaveDirect(imageFile, scaledWidth, scaledHeight,
                                    compressFormat, 60, path);
                        } else {
                            result = BitmapCompressor.getInstance().compressAndSave(imageFile, scaledWidth, scaledHeight,
                                    compressFormat, 60, path);
                        }

                        // 50% compression
                        if (IsFromMessage)
                            EventBus.getDefault().post(new PathEvent(imagePath, 50, AppMessageUuid));

                        // A null result is retried once with identical arguments before giving up.
                        if (result == null) {
                            if (scaleTheImagetoSameSize) {
                                result = BitmapCompressor.getInstance().compressAndSaveDirect(imageFile, scaledWidth, scaledHeight,
                                        compressFormat, 60, path);
                            } else {
                                result = BitmapCompressor.getInstance().compressAndSave(imageFile, scaledWidth, scaledHeight,
                                        compressFormat, 60, path);
                            }
                        }

                        // 75% compression
                        if (IsFromMessage)
                            EventBus.getDefault().post(new PathEvent(imagePath, 75, AppMessageUuid));

                        // If both attempts give null or a blank path, the caller gets the original
                        // file back rather than nothing.
                        if (result == null || result.trim().isEmpty()) {
                            result = imagePath;
                        }

                        compressedPath = result;

                    }

                }
            }
        } catch (Exception e) {
            // Any failure, including an unreadable EXIF header, is logged to Crashlytics and the
            // original path is returned. The 100% event below still fires.
            Crashlytics.logException(e);
            compressedPath = imagePath;
        }

        // 100%
        if (IsFromMessage)
            EventBus.getDefault().post(new PathEvent(imagePath, 100, AppMessageUuid));


        // With IsFromMessage set, the 100% PathEvent is posted whether compression worked or not.
        // Receivers match it by AppMessageUuid and the original imagePath, never the compressed
        // one.
        return compressedPath;
    }

    /**
     * Returns "" when no camera app can handle the intent or the file cannot be created. Otherwise
     * it returns the .mp4 path at once, before recording, and the result arrives later under
     * RequestCode.
     */
    public static String captureVideo(BaseActivity activity, int RequestCode, boolean SetLimit, int Seconds) {
        String videoPath = "";

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {

            File videoFile = null;

            try {
                videoFile = FileCacheUtils.INSTANCE.createMediaFile(activity, ".mp4", "videos", true);
            } catch (IOException ex) {
                // A storage failure leaves videoFile null, so nothing is launched and "" is
                // returned after passing storage_error to activity.setLevel.
                activity.setLevel(R.string.storage_error);
            }

            if (videoFile != null) {
                // The camera app gets a FileProvider URI, not a file path. The authority is the
                // app_package string plus ".fileprovider" and must match the provider declared for
                // the app.
                Uri photoURI = FileProvider.getUriForFile(activity, activity.getString(R.string.app_package) + ".fileprovider", videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);    // 0 low Quality, 1 for best Quality
                videoPath = videoFile.getAbsolutePath();

                // EXTRA_DURATION_LIMIT is in seconds and is added only when SetLimit is true;
                // otherwise Seconds is ignored.
                if (SetLimit) {
                    //video duration
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Seconds);
                }

                try {
                    // A launch failure is swallowed, and the path is still returned even though no
                    // file will be written.
                    activity.startActivityForResult(takeVideoIntent, RequestCode);
                } catch (Exception ex) {
                }
            }
        }

        return videoPath;
    }

    /**
     * Works like captureVideo but for a JPEG under "images". A non-null fragment starts the
     * request, so the result goes to that fragment's onActivityResult instead of the activity's.
     */
    public static String captureImage(BaseActivity activity, BaseFragment fragment, int RequestCode) {
        String photoPath = "";

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = FileCacheUtils.INSTANCE.createMediaFile(activity, ".jpg", "images", true);
            } catch (IOException ex) {
                activity.setLevel(R.string.storage_error);
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(activity, activity.getString(R.string.app_package) + ".fileprovider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                photoPath = photoFile.getAbsolutePath();

                // The "draw_overlay_layout" preference is set to false before the camera is
                // launched.
                PreferenceStore.INSTANCE.putBoolean(activity, "draw_overlay_layout", false);

                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(takePictureIntent, RequestCode);
                    } else {
                        activity.startActivityForResult(takePictureIntent, RequestCode);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return photoPath;
    }

    public static void requestContactsPermission(Context context, int requestCode) {
        // The context must be an Activity; any other Context makes the cast throw
        // ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, requestCode);
    }

    /**
     * The keyboard is hidden through the view's window token, so the view should be attached to a
     * window. A null view does nothing, and other failures are only logged.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    public static void copyToClipboard(Context context, String title, String text) {
        try {

            // Empty or null text copies nothing and shows no toast.
            if (!TextUtils.isEmpty(text)) {

                int resId = 0;

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(title, text);

                if (clipboard != null)
                    clipboard.setPrimaryClip(clip);

                // The context must be a BaseActivity, both here and in the catch block. The toast
                // appears only while the activity is active.
                if (((BaseActivity) context).isActivityActive()) {

                    // The title picks the toast text: ChatActivity.TAG, CommentActivity.TAG,
                    // "POST_TAG" or the profile string. Any other title copies silently, because
                    // the early return skips the toast.
                    if (ChatActivity.TAG.equals(title)) {
                        resId = R.string.message_copied;
                    } else if (CommentActivity.TAG.equals(title)) {
                        resId = R.string.comment_copied;
                    } else if ("POST_TAG".equals(title)) {
                        resId = R.string.post_copied;
                    } else if (context.getString(R.string.profile).equals(title)) {
                        resId = R.string.eyes_up_clipbaord;
                    } else {
                        return;
                    }

                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception ex) {
            if (((BaseActivity) context).isActivityActive()) {
                Toast.makeText(context, R.string.error_copy_clipboard, Toast.LENGTH_SHORT).show();
            }
            Crashlytics.logException(ex);
        }
    }

    public static void playVideo(Context context, String path, boolean isFromServer) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);


                Uri data;
                // Server files are shared through the FileProvider with a fixed authority and a
                // read grant. A local path is parsed as-is, so it must be a URI string a player
                // can open.
                if (isFromServer) {
                    data = FileProvider.getUriForFile(context, "com.ixmevo.eyesup.fileprovider", file);
                } else {
                    data = Uri.parse(path);
                }

                Intent viewerIntent = new Intent(Intent.ACTION_VIEW, data);
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewerIntent.setDataAndType(data, "video/*");

                if (isFromServer)
                    viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                // Both the viewer and the chooser carry FLAG_ACTIVITY_NEW_TASK, so the chooser can
                // start from a non-Activity context.
                Intent intent = Intent.createChooser(viewerIntent, "Select Video Player");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            if (((BaseActivity) context).isActivityActive()) {
                Toast.makeText(context, R.string.play_video_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requesting through the fragment sends the result to the fragment's
     * onRequestPermissionsResult. The BaseActivity overload below sends it to the activity.
     */
    public static void requestCameraAudioPermissions(android.support.v4.app.Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    public static void requestCameraAudioPermissions(BaseActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,Manifest
                .permission.RECORD_AUDIO}, requestCode);
    }

    public static void scanMediaFile(BaseActivity activity, String filePath) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(filePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            // A system-wide broadcast so the media scanner receives it.
            EyesUpApplication.Companion.getInstance().sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        // Any result other than SUCCESS returns false, including cases the user could resolve by
        // updating or enabling Play services.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static boolean hasContactsPermission(Context context) {
        // Either contacts permission alone is enough to return true.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasLocationPermission(BaseActivity activity) {
        // Both fine and coarse location must be granted.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the name's extension decides; the file is never opened. "photo.png" gives "image/png"
     * and returns true, while a null, empty or unknown name returns false.
     */
    public static boolean isImageFile(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        String type = null;
        try {
            String encoding = "UTF-8";
            type = URLConnection.guessContentTypeFromName(URLEncoder.encode(url, encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return type != null && type.startsWith("image");
    }

    public static void showKeyboard(final Context context, final View view) {
        if (view != null) {
            try {
                // The keyboard is requested 100 ms later on the view's message queue. SHOW_FORCED
                // keeps it shown until it is closed explicitly.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                        }
                    }
                }, 100);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    public static void requestStoragePermissions(BaseActivity activity, int requestCode) {
        // Camera is requested together with both storage permissions in one dialog, and the result
        // comes back under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                .CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                .READ_EXTERNAL_STORAGE}, requestCode);
    }

    static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            // A missing LOCATION_MODE setting counts as disabled. Every mode other than
            // LOCATION_MODE_OFF counts as enabled, whatever its accuracy level.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean hasStoragePermissions(BaseActivity activity) {
        // Both read and write storage must be granted; camera is not checked.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same name-based guess as isImageFile but tests for a "video" type prefix.
     */
    public static boolean isVideoFile(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        String type = null;
        try {
            String encoding = "UTF-8";
            type = URLConnection.guessContentTypeFromName(URLEncoder.encode(url, encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return type != null && type.startsWith("video");
    }

    public static void openAppSettings(Context context) {
        // Opens this app's system details page, found through a "package:" URI built from the
        // context's package name.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void requestCameraPermission(BaseActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static boolean hasCameraStoragePermissions(BaseActivity activity) {
        // All three must be granted: camera, write storage and read storage.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same name-based guess as isImageFile but tests for an "audio" type prefix.
     */
    public static boolean isAudioFile(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        String type = null;
        try {
            String encoding = "UTF-8";
            type = URLConnection.guessContentTypeFromName(URLEncoder.encode(url, encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return type != null && type.startsWith("audio");
    }

    public static int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {
            android.support.media.ExifInterface exif = new android.support.media.ExifInterface(imagePath);
            // Returns the raw EXIF orientation code, not degrees; 6 is the code for a 90°
            // clockwise rotation. A missing tag or an unreadable file gives 0.
            rotate = exif.getAttributeInt("Orientation", 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static void requestAudioStoragePermissions(BaseActivity activity, int requestCode) {
        // Asks for audio recording and both storage permissions in one request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                .RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                .READ_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean hasCameraPermission(BaseActivity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads video track metadata, so it expects a video file despite its name. A missing file
     * gives 0 for both keys.
     */
    public static HashMap<String, Integer> getImageDimensions(String path) {
        HashMap<String, Integer> map = new HashMap<>();

        File imageFile = new File(path);
        if (imageFile.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            retriever.setDataSource(path);
            // A missing width, height or rotation entry makes Integer.valueOf throw. That
            // exception, like one from setDataSource, reaches the caller after release in finally.
            int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Only a rotation of 90 with a landscape frame swaps the sides. 1920x1080 at 90
            // becomes width 1080 and height 1920, so the map holds the displayed orientation.
            if ((width > height) && (rotation == 90)) {
                int tempW = width;
                width = height;
                height = tempW;
            }
            map.put("image_width", width);
            map.put("image_height", height);
            } finally {
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // API 29+ declares IOException
            }
        } else {
            map.put("image_width", 0);
            map.put("image_height", 0);
        }

        return map;
    }

    public static void requestStorageWritePermissions(BaseActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    public static HashMap<String, Integer> getImageSize(String path) {
        HashMap<String, Integer> imageSize = new HashMap<>();
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated for a large photo.
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bitmapOptions);
        int mImageWidth = bitmapOptions.outWidth;
        int mImageHeight = bitmapOptions.outHeight;

        // EXIF is read only for landscape bounds. Code 6 swaps them, so 4000x3000 becomes
        // 3000x4000; portrait bounds are returned as decoded.
        if (bitmapOptions.outWidth > bitmapOptions.outHeight) {
            int orientation = MediaUtils.getImageOrientation(path);

            if (orientation == 6) {
                int temp = bitmapOptions.outWidth;
                bitmapOptions.outWidth = bitmapOptions.outHeight;
                bitmapOptions.outHeight = temp;
            }

            mImageWidth = bitmapOptions.outWidth;
            mImageHeight = bitmapOptions.outHeight;
        }

        imageSize.put("image_width", mImageWidth);
        imageSize.put("image_height", mImageHeight);

        return imageSize;
    }

    public static boolean hasAudioStoragePermissions(BaseActivity activity) {
        // All three must be granted: audio recording, write storage and read storage.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraAudioPermissions(BaseActivity activity) {
        // Both camera and audio recording must be granted; storage is not checked.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(BaseActivity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is false before the first request and after
            // "don't ask again". In those cases the settings message is shown instead of the
            // system dialog; otherwise fine and coarse location are requested with code 319.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                }, 319);
            } else {
                if (activity.isActivityActive()) {
                    activity.showTitle(R.string.enable_location_access_in_settings);
                }
            }
        } else {
            // With fine location already granted, the device's location source settings are opened
            // so the location service itself can be switched on.
            openLocationSettings(activity);
        }
    }

    public static void openLocationSettings(BaseActivity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The result comes back to the activity's onActivityResult with code 403. A device
            // with no such settings screen silently does nothing.
            activity.startActivityForResult(intent, 403);
        } catch (ActivityNotFoundException ex) {

        }
    }
}
