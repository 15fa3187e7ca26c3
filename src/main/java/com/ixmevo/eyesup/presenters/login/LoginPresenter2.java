/*
 * Drives the login screen by telling a LoginView what to show and where to navigate, and receives
 * the device fetch result through its ResultCallback methods. startLogin sets up the toolbar and
 * creates the LoginFacade, so it must run before requestLogin, which hands this presenter to
 * fetchDevice. A device that arrives while the lifecycle is at least CREATED is saved, the login
 * flags are written to PreferenceStore and the view moves to the main screen. An error shows a
 * fixed server-response message instead.
 */
package com.ixmevo.eyesup.presenters.login;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.repository.LoginFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.screens.views.LoginView;

public class LoginPresenter2
  implements Callbacks.ResultCallback<Device>
{
  /**
   * Null until startLogin assigns it, and requestLogin dereferences it.
   */
  private LoginFacade loginService;
  private final Lifecycle lifecycle;
  private Context context;
  private LoginView view;
  
  public LoginPresenter2(Context context, LoginView view, Lifecycle lifecycle)
  {
    this.context = context;
    this.view = view;
    this.lifecycle = lifecycle;
  }
  
  public void startLogin()
  {
    this.view.setupToolbar();
    this.loginService = new LoginFacade();
  }
  
  /**
   * Only items 0 and 1 of the bottom sheet change the view; any other position is ignored.
   */
  public void onBottomSheetItemClicked(int position)
  {
    switch (position)
    {
    case 0: 
      this.view.navigateToSwitchAccount();
      break;
    case 1: 
      this.view.navigateToSignup();
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void onResult(Device device)
  {
    // A result that arrives after the lifecycle has dropped below CREATED, for example after
    // destruction, is discarded. Nothing is saved and the dead view is not navigated.
    if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED))
    {
      UserFacade.INSTANCE.saveDevice(device);
      PreferenceStore.INSTANCE.putBoolean(this.context, "user_authenticate", true);
      PreferenceStore.INSTANCE.putEncryptedString(this.context, "user_logged_in", "user_logged_main");
      this.view.navigateToMain();
    }
  }
  
  @Override
  public void onError2(String message)
  {
    // The server's message is not shown. The user sees only the fixed errorMessageServerResponse
    // text, and only while the lifecycle is at least CREATED.
    if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
      this.view.setLevel(R.string.errorMessageServerResponse);
    }
  }
  
  public void showUserName()
  {
    Device device = ServerRepository.INSTANCE.getCurrentDevice();
    if (device != null) {
      this.view.showUserName(device.getUser().getFirstName(), device.getUser().getLastName());
    }
  }
  
  public void onButtonClicked(int viewId)
  {
    // The login button only switches the view to its loading state. The request itself is started
    // through requestLogin, not here.
    if (viewId == R.id.loginButton) {
      this.view.showLoading();
    }
  }
  
  public void onMenuItemSelected(int itemId)
  {
    // Home closes the screen, action_more opens the account switch sheet, and any other item is
    // ignored.
    if (itemId != android.R.id.home)
    {
      if (itemId == R.id.action_more) {
        this.view.showAccountSwitchSheet();
      }
    }
    else
    {
      this.view.closeScreen();
    }
  }
  
  public void requestLogin()
  {
    this.loginService.fetchDevice(this);
  }
}
