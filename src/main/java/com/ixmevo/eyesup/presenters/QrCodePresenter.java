/*
 * Builds a QR code bitmap from the current user's id and hands it to AvatarView2, or shows an
 * error string if that fails. generateUserQrCode sizes a square from the display, picks low error
 * correction and calls generateQrCode. generateQrCode encodes the data with ZXing, turns the bit
 * matrix into black and white pixels and passes the resulting Bitmap to the view. The user is read
 * once in the constructor, so later changes to the current user are not picked up here.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.screens.views.AvatarView2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class QrCodePresenter {
  private final AvatarView2 view;
  private final AppCompatActivity activity;
  private User user;

  public QrCodePresenter(AvatarView2 view, AppCompatActivity activity) {
    this.view = view;
    this.activity = activity;
    user = UserFacade.getCurrentUser();
  }

  public final void onRetry() {
    view.setupToolbar();
  }

  public final void generateQrCode(String qrCodeData, String charsetName, Map<?,?> map, int height, int width) {
    // Does nothing unless the activity is at least CREATED, which excludes a destroyed activity.
    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
      try {
        MultiFormatWriter writer = new MultiFormatWriter();
        Charset forName = Charset.forName(charsetName);
        // The text is encoded in the given charset and read back as UTF-8, so passing UTF-8, as
        // generateUserQrCode does, leaves it unchanged. The hint map is cast without checks, so
        // its keys must be EncodeHintType values.
        BitMatrix matrix = writer.encode(new String(qrCodeData.getBytes(forName), StandardCharsets.UTF_8), BarcodeFormat.QR_CODE, width, height, (Map<EncodeHintType, ?>) map);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Pixels are stored row by row: pixel (x, y) sits at y * width + x. For example, x 3 on
        // row 2 of a 100-wide matrix is index 203.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
          int offset = y * matrixWidth;
          for (int x = 0; x < matrixWidth; x++) {
            // In ARGB, -16777216 is opaque black (0xFF000000) and -1 is opaque white (0xFFFFFFFF).
            pixels[offset + x] = matrix.get(x, y) ? -16777216 : -1;
          }
        }
        Bitmap createBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        createBitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        view.showQrCode(createBitmap);
      } catch (Exception unused) {
        // Any encoding or bitmap failure shows the generic QR error message instead of a code.
        view.setLevel(R.string.errorMessageFailToGenerateQrCode);
      }
    }
  }

  public final void showUserQrCode() {
    view.showUser(user);
  }

  public final void generateUserQrCode() {
    Display defaultDisplay;
    try {
      // "window" is the WINDOW_SERVICE name, which is why the cast to WindowManager holds.
      Object systemService = activity.getSystemService("window");
      defaultDisplay = ((WindowManager) systemService).getDefaultDisplay();
      Point point = new Point();
      defaultDisplay.getSize(point);
      int i = point.x;
      int i2 = point.y;
      // square code sized to the shorter screen side
      if (i >= i2) {
        i = i2;
      }
      User user = this.user;
      String userId = user != null ? user.get_id() : null;
      Map hashMap = new HashMap();
      // Level L adds the least redundancy, which keeps the code for a short id as sparse as
      // possible.
      hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      if (userId == null) {
        // A missing user or id is turned into an exception so the catch below shows the error
        // message.
        throw new NullPointerException();
      }
      generateQrCode(userId, "UTF-8", (Map) hashMap, i, i);
    } catch (Exception unused) {
      view.setLevel(R.string.errorMessageFailToGenerateQrCode);
    }
  }
}
