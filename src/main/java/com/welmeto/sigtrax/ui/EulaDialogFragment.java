/*
 * Shows the licence agreement, loaded from an HTML asset, in an AlertDialog whose buttons depend
 * on the hasAccepted argument. Someone who already accepted gets a single OK that closes the host
 * activity. Otherwise decline closes the activity, while accept records acceptance through
 * SettingsStore and then shows a PlainDialogFragment. Cancelling the dialog in either mode also
 * closes the host activity.
 */
package com.welmeto.sigtrax.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.settings.SettingsStore;

public class EulaDialogFragment extends DialogFragment {

      /**
       * Assigned in onCreateDialog; finishActivity and the OK handler use it, so they only work
       * once the dialog has been built.
       */
      private Activity activity;

      /**
       * The flag is kept in the arguments bundle, so it is still there when the system recreates
       * the fragment, which a constructor field would not be.
       */
      public static EulaDialogFragment newInstance(boolean hasAccepted) {
            Bundle args = new Bundle();
            args.putBoolean("hasAccepted", hasAccepted);
            EulaDialogFragment f = new EulaDialogFragment();
            f.setArguments(args);
            return f;
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = getActivity();
            String eulaSource = AppUtils.readAsset(activity, "www/eula.html");
            boolean hasAccepted = getArguments().getBoolean("hasAccepted");
            // The asset text is rendered as HTML into the message rather than shown as raw markup.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setMessage(Html.fromHtml(eulaSource));
            if (hasAccepted) {
                  dialog.setPositiveButton(this.getString(R.string.ok),
                                          new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                      activity.finish();
                                                }
                                          });
            } else {
                  dialog.setNegativeButton(this.getString(R.string.decline),
                                           new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog,
                                                                     int whichButton) {
                                                       finishActivity();
                                                 }
                                           }).setPositiveButton(this.getString(R.string.accept),
                                                                new DialogInterface.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog,
                                                                                          int whichButton) {
                                                                            // Acceptance is stored before the follow-up dialog
                                                                            // is shown, under the tag "eulaDialog" in the
                                                                            // activity's fragment manager.
                                                                            SettingsStore.setEulaAccepted(activity, true);
                                                                            PlainDialogFragment
                                                                                    .newInstance()
                                                                                    .show(getActivity()
                                                                                                  .getFragmentManager(),
                                                                                          "eulaDialog");
                                                                      }
                                                                });
            }
            return dialog.create();
      }

      @Override
      public void onCancel(DialogInterface dialog) {
            // Back or a touch outside cancels without any button; both branches finish the host
            // activity, so it is never left open with the agreement unanswered.
            if (!getArguments().getBoolean("hasAccepted")) {
                  finishActivity();
            } else {
                  getActivity().finish();
            }
      }

      private void finishActivity() {
            activity.finish();
      }
}
