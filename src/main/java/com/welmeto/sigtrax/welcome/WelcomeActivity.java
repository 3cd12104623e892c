/*
 * Hosts the first onboarding step that still applies and owns the shared accept and decline
 * buttons that steps bind to. Steps are checked in a fixed order, EULA and then beta test, and the
 * first whose isApplicable returns true is shown in the welcome_content container. If no step
 * applies, the activity finishes at once. hasApplicableStep lets other code ask the same question
 * without starting the activity.
 */
package com.welmeto.sigtrax.welcome;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.welmeto.sigtrax.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity implements WelcomeFragment.ButtonHost {
    WelcomeStep currentStep;

    public static boolean hasApplicableStep(Context context) {
        return findApplicableStep(context) != null;
    }

    /**
     * Each call builds fresh step instances, so the step returned is a new, unattached fragment.
     * Returns null when no step applies.
     */
    private static WelcomeStep findApplicableStep(Context context) {
        for (WelcomeStep current : createSteps()) {
            if (current.isApplicable(context)) {
                return current;
            }
        }

        return null;
    }

    private void initContent() {
    }

    /**
     * Order matters: the first applicable entry wins.
     */
    private static List<WelcomeStep> createSteps() {
        return new ArrayList<WelcomeStep>(Arrays.asList(
                new EulaFragment(),
                new BetaTestFragment()
        ));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        currentStep = WelcomeActivity.findApplicableStep(this);
        // Finishing before any transaction leaves nothing on screen once all steps are done.
        if (currentStep == null) {
            finish();
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The cast holds because every step in createSteps is a WelcomeFragment. replace drops a
        // step the framework restored after a recreate.
        transaction.replace(R.id.welcome_content, (Fragment) currentStep);
        transaction.commit();

        initContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Button getAcceptButton() {
        // Looked up in activity_welcome. Steps call this from their onCreateView, after
        // setContentView has already run in onCreate.
        return (Button) findViewById(R.id.button_accept);
    }

    @Override
    public Button getDeclineButton() {
        return (Button) findViewById(R.id.button_decline);
    }

    /**
     * Tells whether a step still needs showing for the given context. It is called on fresh
     * instances before they are attached.
     */
    interface WelcomeStep {
        boolean isApplicable(Context context);
    }
}
