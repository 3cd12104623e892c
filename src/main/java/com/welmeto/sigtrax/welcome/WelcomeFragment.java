/*
 * Base class for onboarding steps that drive buttons owned by the host activity rather than
 * buttons in their own layout. onAttach keeps the activity. In onCreateView, if that activity is a
 * ButtonHost, each button gets its text and click listener from the subclass's abstract hooks.
 * WelcomeClickListener gives subclasses two endings: start MapActivity and finish the host, or
 * just finish the host.
 */
package com.welmeto.sigtrax.welcome;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welmeto.sigtrax.ui.MapActivity;

public abstract class WelcomeFragment extends Fragment {
    protected Activity hostActivity;

    protected abstract View.OnClickListener createAcceptListener();

    /**
     * Returns null when the fragment is not attached, so texts resolved before onAttach or after
     * onDetach come back null.
     */
    protected String resolveString(int resourceId) {
        if (hostActivity != null) {
            return hostActivity.getResources().getString(resourceId);
        }

        return null;
    }

    protected void bindAcceptButton(Button button) {
        button.setText(getAcceptText());
        button.setOnClickListener(createAcceptListener());
    }

    protected abstract View.OnClickListener createDeclineListener();

    protected void bindDeclineButton(Button button) {
        button.setText(getDeclineText());
        button.setOnClickListener(createDeclineListener());
    }

    protected abstract String getAcceptText();

    protected abstract String getDeclineText();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // A host that is not a ButtonHost gets no button wiring; the base view from super is
        // returned unchanged.
        if (hostActivity instanceof ButtonHost) {
            ButtonHost host = (ButtonHost) hostActivity;
            bindAcceptButton(host.getAcceptButton());
            bindDeclineButton(host.getDeclineButton());
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    /**
     * The listener holds its own reference to the activity, so finishing does not depend on
     * hostActivity, which onDetach sets to null.
     */
    protected abstract class WelcomeClickListener implements View.OnClickListener {
        Activity activity;

        public WelcomeClickListener(Activity activity) {
            this.activity = activity;
        }

        void openMapAndFinish() {
            Intent intent = new Intent(activity, MapActivity.class);
            // This is the enclosing fragment's startActivity. The map screen is started before the
            // welcome activity finishes.
            startActivity(intent);
            activity.finish();
        }

        void finishActivity() {
            activity.finish();
        }
    }

    interface ButtonHost {
        Button getAcceptButton();

        Button getDeclineButton();
    }
}
