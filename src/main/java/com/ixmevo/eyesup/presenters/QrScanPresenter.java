/*
 * Receives decoded scans from the ZXing scanner view. It passes text that could be a user id to
 * StringErrorView and reports an invalid-code message otherwise.
 */
package com.ixmevo.eyesup.presenters;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.screens.views.StringErrorView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class QrScanPresenter implements ZXingScannerView.ResultHandler {
  private final StringErrorView view;
  private User user;

  public QrScanPresenter(StringErrorView view) {
    this.view = view;
    user = UserFacade.getCurrentUser();
  }

  public final void onRetry() {
    // Retry only rebuilds the toolbar through the view.
    view.initToolbar();
  }

  @Override
  public void handleResult(Result result) {
    BarcodeFormat barcodeFormat = null;
    // A null result is treated as empty text and so reported as invalid.
    String text = result != null ? result.getText() : null;
    String.valueOf(result != null ? result.getBarcodeFormat() : barcodeFormat);
    CharSequence charSequence = text;
    // a valid code carries a 24-character user id
    if (TextUtils.isEmpty(charSequence) || TextUtils.getTrimmedLength(charSequence) != 24) {
      view.setLevel(R.string.invalid_qr_code);
    } else {
      // Only the trimmed length is checked; the text is forwarded exactly as scanned.
      view.onUserIdScanned(text);
    }
  }
}
