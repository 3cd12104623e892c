/*
 * Welcome step that shows the EULA from an HTML asset. Accepting stores EULA acceptance, opens the
 * map screen and closes the host activity, while declining only closes the activity and stores
 * nothing. The step applies only while SettingsStore reports the EULA as not accepted, so
 * WelcomeActivity skips it once the user has accepted.
 */
package com.welmeto.sigtrax.welcome;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.settings.SettingsStore;
import com.welmeto.sigtrax.util.AppUtils;

public class EulaFragment extends WelcomeFragment implements WelcomeActivity.WelcomeStep {
    @Override
    protected View.OnClickListener createAcceptListener() {
        return new WelcomeClickListener(hostActivity) {
            @Override
            public void onClick(View view) {
                // Acceptance is stored before the activity finishes, so the next
                // WelcomeActivity.hasApplicableStep check no longer finds this step.
                SettingsStore.setEulaAccepted(activity, true);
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
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.welcome_tos_fragment, container, false);
        TextView eula = (TextView) root.findViewById(R.id.eula_text);
        // Html.fromHtml turns the asset's markup into styled text. getActivity() is non-null here
        // because onCreateView runs while the fragment is attached.
        eula.setText(Html.fromHtml(AppUtils.readAsset(getActivity(), "www/eula.html")));

        return root;
    }

    @Override
    public boolean isApplicable(Context context) {
        return !SettingsStore.isEulaAccepted(context);
    }
}
