package com.ixmevo.eyesup.presenters.login;

import android.arch.lifecycle.Lifecycle;
import android.text.TextUtils;
import android.view.Menu;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.connectivity.SocketManager;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.LoginRequest;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.repository.LoginFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.screens.views.MenuView;
import com.ixmevo.eyesup.utils.StringHelper;
import com.ixmevo.eyesup.utils.format.IntentsKt;

/**
 * Presenter of the e-mail and password login screens (LoginEmailActivity,
 * LoginSwitchAccountActivity). It signs in through LoginFacade and routes the screen through the
 * MenuView callbacks. A login answer that arrives while the screen is unregistered (paused) is
 * held and delivered on register; one that arrives after cancelPendingRequests is dropped.
 */
public class LoginPresenter implements Callbacks.ResultCallback<Device> {
  private final BaseActivity activity;
  private final MenuView view;
  private final Lifecycle lifecycle;
  private LoginFacade loginService;
  /** Counts the login requests; an answer is used only if it belongs to the latest one. */
  private int requestId;
  private boolean registered = true;
  private Runnable heldResult;

  public LoginPresenter(BaseActivity activity, MenuView view, Lifecycle lifecycle) {
    this.activity = activity;
    this.view = view;
    this.lifecycle = lifecycle;
  }

  /**
   * Creates the login facade and binds the screen's views and clicks.
   */
  public void initRepository() {
    this.loginService = new LoginFacade();
    this.view.showMenu();
  }

  /**
   * A user already signed in goes straight to the main screen; an unfinished signup resumes.
   */
  public void routeStartScreen() {
    String state = PreferenceStore.INSTANCE.getDecryptedString(this.activity, "user_logged_in", "");
    if (PreferenceStore.INSTANCE.getBoolean(this.activity, "user_authenticate", false)
        && UserFacade.INSTANCE.getCurrentUser() != null) {
      if ("user_logged_main".equals(state)) {
        this.view.showSearchItem();
      } else if ("user_logged_signup".equals(state) && PreferenceStore.INSTANCE.getBoolean(this.activity, "signup_email_pass_passed", false)) {
        // Past the email step the account exists: the sign-up goes on at the EyesUp ID step, as from the start screen.
        IntentsKt.openSignupUserName(this.activity, UserFacade.INSTANCE.getCurrentUser().getUsername());
      } else if ("user_logged_signup".equals(state)) {
        this.view.showClose();
      }
    }
  }

  /**
   * With a stored user the form shows that profile with only the password to type; otherwise the
   * plain form is shown.
   */
  public void showSavedProfile() {
    User user = UserFacade.INSTANCE.getCurrentUser();
    if (user != null && !TextUtils.isEmpty(user.getUsername())) {
      String photoUrl = user.getProfilePhotoUrl();
      this.view.showShareDialog(user.getUsername(), user.getFullName(), photoUrl != null ? photoUrl : "");
    } else {
      this.view.hideSearchItem();
    }
  }

  public void updateOptionsMenu(Menu menu) {
    this.view.setupMenu(menu, UserFacade.INSTANCE.getCurrentUser() != null);
  }

  /**
   * Login is enabled only when both fields hold text.
   */
  public void validateInput(String email, String password) {
    this.view.setMenuEnabled(!TextUtils.isEmpty(email.trim()) && !TextUtils.isEmpty(password));
  }

  public void onViewClicked(int viewId) {
    if (viewId == R.id.loginButton) {
      this.view.hideBack();
    } else if (viewId == R.id.newAccountTextView) {
      this.view.hideEditItem();
    } else if (viewId == R.id.forgotPasswordTextView || viewId == R.id.forgetPasswordTextView) {
      this.view.showBack();
    } else if (viewId == R.id.closeImageView) {
      this.view.hideSearchItem();
    } else if (viewId == R.id.rememberEmailTextView) {
      this.view.showEditItem();
    }
  }

  public void onOptionsItemSelected(int itemId) {
    if (itemId == android.R.id.home) {
      this.view.hideDeleteItem();
    } else if (itemId == R.id.action_more) {
      this.view.showShareItem();
    }
  }

  /**
   * Items of the account sheet: 0 switches account, 1 creates a new one.
   */
  public void onTabSelected(int position) {
    switch (position) {
      case 0:
        this.view.showEditItem();
        break;
      case 1:
        this.view.hideEditItem();
        break;
      default:
        break;
    }
  }

  public void submitCredentials(String email, String password) {
    final int id = ++this.requestId;
    this.view.hideShareItem();
    this.view.setMenuEnabled(false);
    this.loginService.login(new LoginRequest(email, password), new Callbacks.ResultCallback<Device>() {
      @Override
      public void onResult(final Device device) {
        if (id == LoginPresenter.this.requestId) {
          deliver(new Runnable() {
            @Override
            public void run() {
              LoginPresenter.this.onResult(device);
            }
          });
        }
      }

      @Override
      public void onError2(final String message) {
        if (id == LoginPresenter.this.requestId) {
          deliver(new Runnable() {
            @Override
            public void run() {
              LoginPresenter.this.onError2(message);
            }
          });
        }
      }
    });
  }

  /**
   * Drops the answer of any login still under way.
   */
  public void cancelPendingRequests() {
    this.requestId++;
    this.heldResult = null;
  }

  public void register() {
    this.registered = true;
    Runnable result = this.heldResult;
    this.heldResult = null;
    if (result != null) {
      result.run();
    }
  }

  public void unregister() {
    this.registered = false;
  }

  private void deliver(Runnable result) {
    if (this.registered) {
      result.run();
    } else {
      this.heldResult = result;
    }
  }

  @Override
  public void onResult(Device device) {
    if (!this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
      return;
    }
    if (device != null) {
      UserFacade.INSTANCE.saveDevice(device);
      PreferenceStore.INSTANCE.putEncryptedString(this.activity, "user_user", StringHelper.INSTANCE.deviceToJson(device));
    }
    PreferenceStore.INSTANCE.putBoolean(this.activity, "user_authenticate", true);
    PreferenceStore.INSTANCE.putEncryptedString(this.activity, "user_logged_in", "user_logged_main");
    PreferenceStore.INSTANCE.putBoolean(this.activity, "first_install", false);
    this.view.showDeleteItem();
    SocketManager.INSTANCE.connect("LOGIN SUCCESS", false);
  }

  @Override
  public void onError2(String message) {
    if (!this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
      return;
    }
    if (TextUtils.isEmpty(message)) {
      this.activity.setLevel(R.string.errorMessageServerResponse);
    } else {
      this.activity.showError(message);
    }
  }
}
