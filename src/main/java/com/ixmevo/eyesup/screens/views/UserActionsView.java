package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

/**
 * The call screen as CallPresenter drives it (CallActivity): the other user, the status line and
 * timer, the incoming / contacting / ongoing / failed layouts, and the call buttons' icons.
 */
public abstract interface UserActionsView extends BaseView  {

    public abstract void showUser(User user);

    public abstract void setStatusText(String statusText);

    public abstract void setStatusRes(int statusText);

    /** A call status that ends the call layout (no answer, busy), with the fail buttons. */
    public abstract void showStatusText(String text);

    public abstract void showErrorDelayed(String statusText);

    public abstract void showErrorRes(int messageRes);

    public abstract void showToastRes(int messageRes);

    public abstract void showIncomingCall();

    public abstract void showContacting();

    public abstract void showConnectedDelayed();

    public abstract void showCallFailed(int messageRes);

    public abstract void showCallDropped();

    public abstract void setReconnecting(boolean reconnecting);

    public abstract void hideDimView();

    public abstract void enableAcceptButton();

    public abstract void setAcceptVideoIcon(boolean cameraAvailable);

    public abstract void showTimer();

    public abstract void setTimerText(String text);

    public abstract boolean isTimerShown();

    public abstract void showLatency(int latency);

    public abstract void setCameraIcons(boolean cameraEnabled);

    public abstract void setCamIcon(boolean camEnabled);

    public abstract void setMicIcon(boolean micEnabled);

    public abstract void setSpeakerIcon(boolean speakerEnabled);

    public abstract void setSpeakerVisible(boolean visible);

    public abstract void setSwitchCamEnabled(boolean enabled);

    public abstract void setMinimizeVisible(boolean visible);

    public abstract void setCenterViewsVisible(boolean visible);

    public abstract void onVideoPauseChanged(boolean paused);

    public abstract void hideContentControls();

    public abstract void scheduleControlsHide();

    public abstract void hideOngoingControls();

    // Called by CallPresenter with no counterpart in CallActivity yet.
    public abstract void setIncomingVideo(boolean visible);

    public abstract void setCallActive(boolean active);

    public abstract void setVideoVisible(boolean visible);

    public abstract void showPermissionRationale();
}
