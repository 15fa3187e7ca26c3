/*
 * Entry screen with two buttons. Each button logs its own analytics event and then opens either
 * the user agreement screen or the email login screen through openActivityClearingTask. Views are
 * found once and kept in a map keyed by id.
 */
package com.ixmevo.eyesup.screens.activities.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.screens.activities.UserAgreementActivity;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import java.util.HashMap;

public final class LoginActivity extends BaseActivity implements View.OnClickListener{
    private HashMap viewCache38;

    @Override
    public View findCachedViewById(int _id) {
        if (this.viewCache38 == null) {
            viewCache38 = new HashMap<>();
        }

        // A null lookup is stored too, but a null entry counts as a miss, so an id absent from the
        // layout is searched again on each call.
        View view = (View)viewCache38.get(_id);
        if (view == null) {
            view = this.findViewById(_id);
            viewCache38.put(_id, view);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.getStartedBtn){
            FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
            // With no analytics instance the event is skipped, but navigation still runs.
            if (analytics != null) {
                analytics.logEvent("Fis_Tap_Get_Started",null);
            }
            IntentsKt.openActivityClearingTask(this, UserAgreementActivity.class);
        }
        else if(id == R.id.loginBtn) {
              FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
              if (analytics != null) {
                  analytics.logEvent("Fis_Tap_Login",null);
              }
              IntentsKt.openActivityClearingTask(this, LoginEmailActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout or wiring the buttons throws, the screen closes rather than
        // staying half-built.
        try {
            setContentView(R.layout.activity_login);

            Button button = (Button)findCachedViewById(R.id.getStartedBtn);
            button.setOnClickListener(this);

            button = (Button)findCachedViewById(R.id.loginBtn);
            button.setOnClickListener(this);
        }catch (Exception e){
            this.finish();
        }
    }
}
