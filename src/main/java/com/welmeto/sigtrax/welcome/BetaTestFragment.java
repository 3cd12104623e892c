/*
 * Welcome step whose accept button records beta acceptance in SettingsStore, starts the map screen
 * and closes the host activity, while its decline button only closes the activity. isApplicable
 * returns false for every context, so WelcomeActivity's step search never selects this step.
 */
package com.welmeto.sigtrax.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.settings.SettingsStore;

public class BetaTestFragment extends WelcomeFragment implements WelcomeActivity.WelcomeStep {
    @Override
    protected View.OnClickListener createAcceptListener() {
        // The listener keeps the hostActivity passed in when the buttons are bound, so a click
        // still reaches that activity after onDetach clears the field.
        return new WelcomeClickListener(hostActivity) {
            @Override
            public void onClick(View view) {
                SettingsStore.setBetaAccepted(activity, true);
                openMapAndFinish();
            }
        };
    }

    @Override
    protected View.OnClickListener createDeclineListener() {
        return new WelcomeClickListener(hostActivity) {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        };
    }

    @Override
    protected String getAcceptText() {
        return resolveString(R.string.accept);
    }

    @Override
    protected String getDeclineText() {
        return resolveString(R.string.decline);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super sets the host's accept and decline buttons to this step's texts and listeners; its
        // returned view is replaced by the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.beta_test_fragment, container, false);
    }

    @Override
    public boolean isApplicable(Context context) {
        return false;
    }
}
