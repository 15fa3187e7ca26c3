/*
 * Shows an image in a crop view and returns a cropped copy to the caller through the activity
 * result. In onCreate the path extra picks the mode and the loader: "extra_profile" gets a fixed
 * square crop with toolbar text buttons, and any other mode gets menu actions that track the
 * overlay rectangle. Remote URLs load through Glide and are downscaled; local paths are wrapped in
 * a FileProvider URI. Saving writes the crop to a new cache file on a background task. The
 * crop-complete listener then returns the file path, or re-enables the save button if the crop
 * failed. Back, home and missing storage permission all finish with result code 510.
 */
package com.ixmevo.eyesup.screens.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.utils.FileCacheUtils;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import com.theartofdev.edmodo.cropper.CropImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class CropImageActivity extends BaseActivity {

    /**
     * Last overlay rectangle reported by the overlay listener, which is only registered outside
     * profile mode. It stays null until the overlay first moves and is reapplied when square mode
     * is switched on.
     */
    private Rect cropRect;
    /**
     * Stays false until 500 ms after onCreate finishes setup, and only when a path extra was
     * given; the save text button ignores taps while it is false.
     */
    private boolean cropReady;
    /**
     * Lazily created map from view id to view, filled by findCachedViewById.
     */
    private HashMap viewCache13;

    // Scales the bitmap to fit inside the given bounds while keeping its aspect ratio
    private final Bitmap scaleBitmap(Bitmap bitmap, int maxSize, int maxSize2) {
        // The first bound caps the width and the second caps the height; if either is zero or
        // negative the bitmap is returned unchanged. Example with a 2048x2048 box: 4000x3000 has
        // ratio 1.333 against 1.0, so the width becomes 2048 and the height 2048/1.333 = 1536. A
        // 3000x4000 bitmap has ratio 0.75 < 1.0, so the height becomes 2048 and the width
        // 2048*0.75 = 1536. Smaller bitmaps are scaled up the same way.
        int finalWidth;
        int finalHeight = maxSize2;
        int finalWidth2 = maxSize;
        if (finalHeight > 0) {
            if (finalWidth2 > 0) {
                float ratioBitmap = ((float)bitmap.getWidth()) / ((float)bitmap.getHeight());
                float ratioMax = ((float)finalWidth2) / ((float)finalHeight);
                if (ratioMax > ratioBitmap) {
                    finalWidth = ((int)(((float)finalHeight) * ratioBitmap));
                } else {
                    finalHeight = (int)(((float)finalWidth2) / ratioBitmap);
                    finalWidth = finalWidth2;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                Intrinsics.checkExpressionValueIsNotNull(bitmap, "Bitmap.createScaledBitma\u2026Width, finalHeight, true)");
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * Static bridge used by the Glide target in onCreate to reach the private scaler.
     */
    public static final Bitmap scaleBitmap(CropImageActivity $this, Bitmap bitmap, int maxSize, int maxSize2) {
        return $this.scaleBitmap(bitmap, maxSize, maxSize2);
    }

    /**
     * Called by the overlay-moved listener with each new rectangle.
     */
    public static final void setCropRect(CropImageActivity $this, Rect rect) {
        $this.cropRect = rect;
    }

    /**
     * Called by the delayed runnable posted at the end of onCreate.
     */
    public static final void setCropReady(CropImageActivity $this, boolean bl) {
        $this.cropReady = bl;
    }

    /**
     * Read by the save click listener before it starts a save.
     */
    public static final boolean isCropReady(CropImageActivity $this) {
        return $this.cropReady;
    }

    /**
     * Called by the save click listener after it has disabled the button.
     */
    public static final void triggerSave(CropImageActivity $this) {
        $this.saveCroppedImage();
    }

    /**
     * Profile mode locks the overlay to 1:1; the square menu toggle can still change this later.
     */
    private final void setupProfileCrop() {
        this.setupToolbar();
        ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setAspectRatio(1, 1);
    }

    /**
     * Hides toolbarContainer and installs the black support toolbar with an empty title and an up
     * arrow. The up arrow reaches onOptionsItemSelected as android.R.id.home.
     */
    private final void setupToolbar() {
        ConstraintLayout constraintLayout = (ConstraintLayout)this.findCachedViewById(R.id.toolbarContainer);
        Intrinsics.checkExpressionValueIsNotNull(constraintLayout, "toolbarContainer");
        ViewUtilsKt.hide((View)constraintLayout);
        ((Toolbar)this.findCachedViewById(R.id.toolbar)).setBackgroundColor(ContextCompat.getColor((Context)this, R.color.black));
        this.setSupportActionBar((Toolbar)this.findCachedViewById(R.id.toolbar));
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle((CharSequence)"");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Registered only outside profile mode, so in profile mode cropRect is never set.
     */
    private final void setupOverlayListener() {
        ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setOnSetCropOverlayMovedListener(new CropImageView.OnSetCropOverlayMovedListener(){

            @Override
            public final void onCropOverlayMoved(Rect rect) {
                CropImageActivity.setCropRect(CropImageActivity.this, rect);
            }
        });
    }

    /**
     * Registered only in profile mode, where the cancel and save text views act instead of the
     * save menu item.
     */
    private final void setupClickListeners() {
        ((TextView)this.findCachedViewById(R.id.cancelToolBar)).setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View view) {
                // 0 is Activity.RESULT_CANCELED, which is distinct from the 510 used by back and
                // home.
                CropImageActivity.this.setResult(0);
                CropImageActivity.this.finish();
            }
        });
        ((TextView)this.findCachedViewById(R.id.saveToolBar)).setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View it) {
                if (CropImageActivity.isCropReady(CropImageActivity.this)) {
                    TextView textView = (TextView)CropImageActivity.this.findCachedViewById(R.id.saveToolBar);
                    Intrinsics.checkExpressionValueIsNotNull(textView, "saveToolBar");
                    // Disabling the button blocks a second save while the asynchronous crop runs.
                    // The complete listener re-enables it only if the crop fails.
                    textView.setEnabled(false);
                    CropImageActivity.triggerSave(CropImageActivity.this);
                }
            }
        });
    }

    /**
     * Fires when saveCroppedImageAsync finishes. On success it finishes with -1 (RESULT_OK) and
     * puts the file path under "extra_cropped_image_path". A null result or null URI keeps the
     * activity open.
     */
    private final void setupCropCompleteListener() {
        ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener(){

            @Override
            public final void onCropImageComplete(CropImageView cropImageView, CropImageView.CropResult result) {
                if (result != null && result.getUri() != null) {
                    Intent intent = new Intent();
                    Uri uri = result.getUri();
                    Intrinsics.checkExpressionValueIsNotNull(uri, "result.uri");
                    // The URI is the file URI built in saveCroppedImage, so getPath gives the
                    // cache file's path.
                    intent.putExtra("extra_cropped_image_path", uri.getPath());
                    CropImageActivity.this.setResult(-1, intent);
                    CropImageActivity.this.finish();
                } else {
                    TextView textView = (TextView)CropImageActivity.this.findCachedViewById(R.id.saveToolBar);
                    // Lets the user retry after a failed crop.
                    textView.setEnabled(true);
                }
            }
        });
    }

    /**
     * Creates a new .jpg under the "images" cache folder and passes its file URI to the crop view,
     * which crops and writes in the background. The outcome arrives only through the crop-complete
     * listener.
     */
    private final void saveCroppedImage() {
        try {
            Context context = (Context)this;
            File croppedImageFile = FileCacheUtils.INSTANCE.createMediaFile(context, ".jpg", "images", true);

            CropImageView cropImageView = (CropImageView)this.findCachedViewById(R.id.cropImageView);
            Uri imageUri = Uri.fromFile(croppedImageFile);
            cropImageView.saveCroppedImageAsync(imageUri);
        }
        catch (Throwable throwable) {
            // sneakyThrow always throws, so this rethrows the original throwable unchanged without
            // wrapping it; the throw keyword only satisfies the compiler.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A null lookup is stored too, but the next get returns null again, so that id is queried
     * afresh each time.
     */
    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache13 == null) {
            this.viewCache13 = new HashMap();
        }
        View view = (View)this.viewCache13.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache13.put(id, view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // 510 is the same code used for the home button and for missing storage permissions.
        this.setResult(510);
        super.onBackPressed();
    }

    /**
     * Setup order matters: the layout first, then the permission check, the mode and listeners,
     * the image load, the complete listener, and finally the delayed ready flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crop_image);
        try {
            String bitmapLoadString;
            // finish() only schedules the close, so onCreate returns right after it.
            if (!MediaUtils.hasStoragePermissions((BaseActivity)this)) {
                // Uses the same 510 code as back and home, so the caller receives one code for all
                // three cases.
                this.setResult(510);
                this.finish();
                return;
            }
            // Without "extra_image_path" no image, listener or ready flag is set up, so the save
            // text button never does anything.
            if (this.getIntent().hasExtra("extra_image_path")) {
                // A null or unknown module value falls into the non-profile branch below.
                this.cropMode = this.getIntent().getStringExtra("extra_cropped_image_module");
                bitmapLoadString = this.getIntent().getStringExtra("extra_image_path");
                if (Intrinsics.areEqual((Object)this.cropMode, (Object)"extra_profile")) {
                    this.setupProfileCrop();
                    this.setupClickListeners();
                } else {
                    this.setupToolbar();
                    this.setupOverlayListener();
                }
                // Valid URLs go through Glide. Anything else is treated as a local file path and
                // exposed through the provider authority built from app_package plus
                // ".fileprovider".
                if (URLUtil.isValidUrl((String)bitmapLoadString)) {
                    com.bumptech.glide.request.target.SimpleTarget<Bitmap> glideTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(){
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            Intrinsics.checkParameterIsNotNull(resource, "resource");
                            // Caps the decoded bitmap at 2048x2048 before it reaches the crop
                            // view.
                            Bitmap scaledBitmap = CropImageActivity.scaleBitmap(CropImageActivity.this, resource, 2048, 2048);
                            CropImageView cropImageView = (CropImageView)CropImageActivity.this.findCachedViewById(R.id.cropImageView);
                            cropImageView.setImageBitmap(scaledBitmap);
                        }
                    };
                    Glide.with((FragmentActivity)this).asBitmap().load(bitmapLoadString).into(glideTarget);
                } else {
                    // FileProvider.getUriForFile throws IllegalArgumentException for a path
                    // outside its configured roots. The catch below logs that and leaves the
                    // activity open.
                    Uri imageUri = FileProvider.getUriForFile((Context)this, this.getString(R.string.app_package) + ".fileprovider", new File(bitmapLoadString));
                    ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setImageUriAsync(imageUri);
                }
                // Registered after the load starts but before cropReady is set, so any save
                // allowed by the text button already has its listener.
                this.setupCropCompleteListener();
                // The Handler is bound to the main looper here, so the flag is set on the UI
                // thread 500 ms later.
                new Handler().postDelayed((Runnable)new Runnable(){

                    @Override
                    public final void run() {
                        CropImageActivity.setCropReady(CropImageActivity.this, true);
                    }
                }, 500L);
            }
        }
        catch (Exception e1) {
            // Load and setup errors are only logged; the activity stays open, possibly with no
            // image.
            com.crashlytics.android.Crashlytics.logException((Throwable)e1);
        }
    }

    /**
     * In profile mode the first item of menu_crop is hidden after inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_crop, menu);
        if (Intrinsics.areEqual((Object)this.cropMode, (Object)"extra_profile") && menu != null) {
            MenuItem rotateMenuItem = menu.getItem(0);
            if (rotateMenuItem != null) {
                rotateMenuItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item != null ? item.getItemId() : 0;
        if (itemId != R.id.action_crop_square) {
            if (itemId != R.id.action_crop_rotate) {
                if (itemId != R.id.action_crop_flip_horizontally) {
                    if (itemId != R.id.action_crop_flip_vertically) {
                        if (itemId != R.id.action_crop_save) {
                            if (itemId == android.R.id.home) {
                                this.setResult(510);
                                this.finish();
                            }
                        } else {
                            this.saveCroppedImage();
                        }
                    } else {
                        ((CropImageView)this.findCachedViewById(R.id.cropImageView)).flipImageVertically();
                    }
                } else {
                    ((CropImageView)this.findCachedViewById(R.id.cropImageView)).flipImageHorizontally();
                }
            } else {
                CropImageView cropImageView = (CropImageView)this.findCachedViewById(R.id.cropImageView);
                Intrinsics.checkExpressionValueIsNotNull(cropImageView, "cropImageView");
                // Adds 90 degrees until the view reports 360 or more, then restarts at 90.
                // Example: 180 → 270 → 360 → 90.
                int degrees = cropImageView.getRotatedDegrees() >= this.maxRotationDegrees ? this.rotationStep : ((CropImageView)this.findCachedViewById(R.id.cropImageView)).getRotatedDegrees() + this.rotationStep;
                cropImageView.setRotatedDegrees(degrees);
                // In profile mode a rotation also changes the overlay from 1:1 to 4:3.
                if (Intrinsics.areEqual((Object)this.cropMode, (Object)"extra_profile")) {
                    ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setAspectRatio(4, 3);
                }
            }
        } else {
            CropImageView cropImageView = (CropImageView)this.findCachedViewById(R.id.cropImageView);
            Intrinsics.checkExpressionValueIsNotNull(cropImageView, "cropImageView");
            // The square item toggles the mode. If fixed, it switches to free: it saves the
            // current rectangle, turns off auto zoom, clears the ratio, then restores the
            // rectangle so the overlay keeps its place. Auto zoom is turned back on 2000 ms later
            // through the base class's subscriptions scheduler.
            if (cropImageView.isFixAspectRatio()) {
                item.setIcon(R.drawable.ic_crop_image_menu_square);
                Rect rect = ((CropImageView)this.findCachedViewById(R.id.cropImageView)).getCropRect();
                CropImageView cropImageView2 = (CropImageView)this.findCachedViewById(R.id.cropImageView);
                Intrinsics.checkExpressionValueIsNotNull(cropImageView2, "cropImageView");
                cropImageView2.setAutoZoomEnabled(false);
                ((CropImageView)this.findCachedViewById(R.id.cropImageView)).clearAspectRatio();
                CropImageView cropImageView3 = (CropImageView)this.findCachedViewById(R.id.cropImageView);
                Intrinsics.checkExpressionValueIsNotNull(cropImageView3, "cropImageView");
                cropImageView3.setCropRect(rect);
                // Re-enable auto zoom once the crop rect has been restored
                this.getSubscriptions().schedule(Void.class, (Runnable)new Runnable(){

                    @Override
                    public final void run() {
                        CropImageView cropImageView = (CropImageView)CropImageActivity.this.findCachedViewById(R.id.cropImageView);
                        Intrinsics.checkExpressionValueIsNotNull(cropImageView, "cropImageView");
                        cropImageView.setAutoZoomEnabled(true);
                    }
                }, 2000L, TimeUnit.MILLISECONDS);
            } else {
                // If free, it switches to a fixed 1:1 ratio and reapplies the last rectangle from
                // the overlay listener, if there is one.
                item.setIcon(R.drawable.ic_crop_image_menu_square_selected);
                ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setAspectRatio(1, 1);
                ((CropImageView)this.findCachedViewById(R.id.cropImageView)).setFixedAspectRatio(true);
                if (this.cropRect != null) {
                    CropImageView cropImageView4 = (CropImageView)this.findCachedViewById(R.id.cropImageView);
                    Intrinsics.checkExpressionValueIsNotNull(cropImageView4, "cropImageView");
                    cropImageView4.setCropRect(this.cropRect);
                }
            }
        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * TelemetryTag events show the connected state on coordinatorParent, on the main thread and in
     * posting order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        this.showConnected((CoordinatorLayout)this.findCachedViewById(R.id.coordinatorParent));
    }

    /**
     * Only a TelemetryFlag whose isEnabled is false shows the disconnected state; enabled flags
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        if (!event.isEnabled()) {
            this.showDisconnected((CoordinatorLayout)this.findCachedViewById(R.id.coordinatorParent));
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked ones included, leaves
        // without a throws clause; the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Companion holds only constructors.
     */
    public static final Companion Companion;
    private String cropMode;
    /**
     * Rotation step and wrap limit, in degrees, set to 90 and 360 by the constructor.
     */
    private final int rotationStep;
    private final int maxRotationDegrees;

    static {
        Companion = new Companion(null);
    }

    public CropImageActivity() {
        this.rotationStep = 90;
        this.maxRotationDegrees = 360;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
