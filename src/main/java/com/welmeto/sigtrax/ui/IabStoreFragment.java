/*
 * Runs the in-app store screen for two one-time products and two TraxTeam subscriptions, all
 * through the shared IabManager. Buttons start purchase or subscription flows, and IabManager
 * reports back through the two listeners registered in onCreateView. A finished purchase is
 * accepted only if its developer payload equals the Keychain identifier. Ownership is then
 * recorded in Keychain as flags, or as a subscription count with an expiry time.
 * updatePurchaseButtons draws prices from IabManager product info and owned/buy states from
 * Keychain. It runs on every onResume and again when inventory arrives while the fragment is
 * resumed.
 */
package com.welmeto.sigtrax.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.iab.IabManager;
import com.welmeto.sigtrax.iab.billing.BillingResult;
import com.welmeto.sigtrax.iab.billing.Inventory;
import com.welmeto.sigtrax.iab.billing.ProductInfo;
import com.welmeto.sigtrax.iab.billing.Purchase;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IabStoreFragment extends Fragment {

      private static final String TAG = SigTraxLog.classTag(IabStoreFragment.class);
      private ViewGroup rootView;
      private Context context;
      /**
       * Taken in onCreate; every purchase flow, product lookup, inventory query and activity
       * result goes through this single shared instance.
       */
      private IabManager billingHelper;
      /**
       * Assigned in onCreateView and dereferenced by updatePurchaseButtons together with rootView,
       * so that method must not run before the view exists.
       */
      private Button datatraxButton;
      private Button sigshareButton;
      private Button quarterButton;
      private Button yearButton;

      /**
       * Cuts the title at its first '(', keeping any space before it, e.g. "Maps (Store)" becomes
       * "Maps "; a title with no '(' or one starting with '(' comes back unchanged.
       */
      private String stripTitleSuffix(String title) {
            int index = title.indexOf('(');
            if (index > 0) {
                  return title.substring(0, index);
            } else {
                  return title;
            }
      }

      /**
       * Returns true only on an exact string match with Keychain.getIdentifier; any mismatch sends
       * purchaseListener to the failure dialog instead of recording ownership.
       */
      private boolean verifyPayload(Purchase p) {
            // Quick sanity check: the purchase's developer payload must
            // match the keychain identifier.
            String contrived = Keychain.getIdentifier();
            if (p.getDeveloperPayload().equals(contrived)) {
                  return true;
            }
            return false;
      }

      /**
       * Receives every finished purchase flow: it either records ownership in Keychain or shows a
       * validity-failed dialog, and it never redraws the buttons itself.
       */
      IabManager.PurchaseListener purchaseListener
              = new IabManager.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                  // A null purchase ends the callback with no record, dialog or log, whatever the
                  // result holds.
                  if (purchase == null) {
                        return;
                  }

                  if (verifyPayload(purchase)) {
                        // SKUs not listed fall to default and record nothing.
                        switch (purchase.getSku()) {
                              case "com.sigtrax.datatrax.001":
                                    Keychain.setIabDtFlag(true);
                                    break;
                              case "com.sigtrax.sigshare.001":
                                    Keychain.setIabStFlag(true);
                                    break;
                              case "com.sigtrax.traxteam.quarter.001": {

                                    // Count 1 marks the quarter subscription;
                                    // updatePurchaseButtons treats this count as owned without
                                    // checking the expiry.
                                    Keychain.setIabTtCount(1);

                                    // Expiry is the purchase time plus one calendar year computed
                                    // in UTC, stored as epoch milliseconds.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    Date purchaseDate = new Date(purchase.getPurchaseTime());
                                    calendar.setTime(purchaseDate);
                                    calendar.add(Calendar.YEAR, 1);

                                    Date expiryDate = calendar.getTime();
                                    Keychain.setIabTtExpiry(expiryDate.getTime());

                                    break;
                              }
                              case "com.sigtrax.traxteam.year.001": {

                                    // Count 2 marks the year subscription, which shows as owned
                                    // only while the stored expiry has not passed.
                                    Keychain.setIabTtCount(2);

                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    Date purchaseDate = new Date(purchase.getPurchaseTime());
                                    calendar.setTime(purchaseDate);
                                    calendar.add(Calendar.YEAR, 1);

                                    Date expiryDate = calendar.getTime();
                                    Keychain.setIabTtExpiry(expiryDate.getTime());

                                    break;
                              }
                              default:
                                    break;
                        }
                  } else {
                        SigTraxLog.logDebug(TAG, "Sku " + purchase.getSku() + " failed validity check.");
                        // An unlisted SKU leaves product empty, so the failure message is
                        // formatted with an empty name.
                        String product = "";
                        switch (purchase.getSku()) {
                              case "com.sigtrax.datatrax.001":
                                    product = getString(R.string.datatrax);
                                    break;
                              case "com.sigtrax.sigshare.001":
                                    product = getString(R.string.sigshare);
                                    break;
                              case "com.sigtrax.traxteam.quarter.001":
                                    product = getString(R.string.traxteam_qt);
                                    break;
                              case "com.sigtrax.traxteam.year.001":
                                    product = getString(R.string.traxteam_yr);
                                    break;
                              default:
                                    break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder
                                .setTitle(getString(R.string.iab_validity_failed_title))
                                .setMessage(getString(R.string.iab_validity_failed_message, product))
                                .setCancelable(true)
                                .setPositiveButton(context.getString(R.string.ok),
                                                   new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int id) {
                                                               dialog.cancel();
                                                         }
                                                   });

                        Dialog dialog = builder.create();
                        // Touching outside dismisses the dialog as well as OK.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                  }

                  // The debug log is written only while resumed; the Keychain writes above happen
                  // whether or not the fragment is resumed.
                  if (isResumed()) {
                        SigTraxLog.logDebug(TAG, "IabFragment: Purchase finished: " + result + ", purchase: " + purchase);
                  }
            }
      };

      /**
       * Inventory arriving while the fragment is not resumed is ignored, so buttons are left alone
       * off screen; onResume redraws them in any case.
       */
      IabManager.InventoryListener inventoryListener
              = new IabManager.InventoryListener() {
            @Override
            public void onInventoryReceived(Inventory inventory) {
                  SigTraxLog.logDebug(TAG, "InventoryUpdateListener");
                  if (!isResumed()) {
                        return;
                  }
                  SigTraxLog.logDebug(TAG, "InventoryUpdateListener Resumed");

                  updatePurchaseButtons();
            }
      };

      /**
       * The datatrax purchase flow starts only from this dialog's OK button; Cancel or a touch
       * outside just closes it.
       */
      private void showDataTraxDialog() {
            final String message = getString(R.string.iab_datatrax_dialog_message);
            final SpannableString s = new SpannableString(message);
            // Linkify turns web addresses, email addresses, phone numbers and map addresses in the
            // message into link spans.
            Linkify.addLinks(s, Linkify.ALL);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle(getString(R.string.iab_datatrax_dialog_title))
                    .setMessage(s)
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok),
                                       new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int id) {
                                                   billingHelper.launchPurchaseFlow(getActivity(), "com.sigtrax.datatrax.001");
                                                   dialog.cancel();
                                             }
                                       })
                    .setNegativeButton(context.getString(R.string.cancel),
                                       new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int id) {
                                                   dialog.cancel();
                                             }
                                       });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // The message view can only be looked up after show has built the dialog's content, so
            // the link movement method is set afterwards; without it the links appear but do not
            // respond to taps.
            dialog.show();

            ((TextView) dialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
      }

      /**
       * For each product, fills name, description and price when IabManager has product info, then
       * sets the button to owned and unclickable, or to buy and clickable, from Keychain state
       * alone.
       */
      private void updatePurchaseButtons() {
            ProductInfo product;
            ProductInfo sub;

            RelativeLayout datatraxlayout = (RelativeLayout) rootView.findViewById(R.id.datatrax_layout);
            product = billingHelper.getProductInfo("com.sigtrax.datatrax.001");
            // Without product info the layout keeps the visibility its XML gives it; the button
            // below is still updated from Keychain.
            if (product != null) {
                  datatraxlayout.setVisibility(View.VISIBLE);
                  ((TextView) datatraxlayout.findViewById(R.id.name))
                          .setText(stripTitleSuffix(product.getTitle()));
                  ((TextView) datatraxlayout.findViewById(R.id.description))
                          .setText(getString(R.string.iab_one_time_purchase));
                  ((TextView) datatraxlayout.findViewById(R.id.price))
                          .setText(product.getPrice());
            }

            // Ownership comes from the Keychain flag written by purchaseListener, not from
            // IabManager's inventory.
            if (Keychain.getIabDtFlag()) {
                  datatraxButton.setClickable(false);
                  datatraxButton.setText(getString(R.string.iab_owned));
            } else {
                  datatraxButton.setClickable(true);
                  datatraxButton.setText(getString(R.string.iab_buy));
            }

            RelativeLayout sigsharelayout = (RelativeLayout) rootView.findViewById(R.id.sigshare_layout);
            product = billingHelper.getProductInfo("com.sigtrax.sigshare.001");
            if (product != null) {
                  sigsharelayout.setVisibility(View.VISIBLE);
                  ((TextView) sigsharelayout.findViewById(R.id.name))
                          .setText(stripTitleSuffix(product.getTitle()));
                  ((TextView) sigsharelayout.findViewById(R.id.description))
                          .setText(getString(R.string.iab_one_time_purchase));
                  ((TextView) sigsharelayout.findViewById(R.id.price))
                          .setText(product.getPrice());
            }

            if (Keychain.getIabStFlag()) {
                  sigshareButton.setClickable(false);
                  sigshareButton.setText(getString(R.string.iab_owned));
            } else {
                  sigshareButton.setClickable(true);
                  sigshareButton.setText(getString(R.string.iab_buy));
            }

            RelativeLayout traxteamlayout = (RelativeLayout) rootView.findViewById(R.id.traxteam_layout);
            // The TraxTeam section is always shown with a fixed title, even before any
            // subscription info has arrived.
            traxteamlayout.setVisibility(View.VISIBLE);
            ((TextView) traxteamlayout.findViewById(R.id.name))
                    .setText("TraxTeam");

            sub = billingHelper.getProductInfo("com.sigtrax.traxteam.quarter.001");
            if (sub != null) {
                  RelativeLayout quarterlayout = (RelativeLayout) traxteamlayout.findViewById(R.id.quarter_layout);
                  ((TextView) quarterlayout.findViewById(R.id.quarter_description))
                          .setText(getString(R.string.iab_three_month_subscription));
                  ((TextView) quarterlayout.findViewById(R.id.quarter_price))
                          .setText(sub.getPrice());
            }

            // The quarter button shows owned for count 1 at any time, or for count 2 while the
            // expiry is not yet past; e.g. count 2 with an expiry one day ago shows buy on both
            // subscription buttons.
            if (Keychain.getIabTtCount() == 1 || (Keychain.getIabTtCount() == 2 &&
                    Keychain.getIabTtExpiry() >= new Date().getTime())) {
                  quarterButton.setClickable(false);
                  quarterButton.setText(getString(R.string.iab_owned));
            } else {
                  quarterButton.setClickable(true);
                  quarterButton.setText(getString(R.string.iab_buy));
            }

            sub = billingHelper.getProductInfo("com.sigtrax.traxteam.year.001");
            if (sub != null) {
                  RelativeLayout yearlayout = (RelativeLayout) traxteamlayout.findViewById(R.id.year_layout);
                  yearlayout.setVisibility(View.VISIBLE);
                  ((TextView) yearlayout.findViewById(R.id.year_description))
                          .setText(getString(R.string.iab_one_year_subscription));
                  ((TextView) yearlayout.findViewById(R.id.year_price))
                          .setText(sub.getPrice());
            }

            // The year button needs count 2 and an expiry at or after the current time; count 1
            // always leaves it on buy.
            if (Keychain.getIabTtCount() == 2 && Keychain.getIabTtExpiry() >= new Date().getTime()) {
                  yearButton.setClickable(false);
                  yearButton.setText(getString(R.string.iab_owned));
            } else {
                  yearButton.setClickable(true);
                  yearButton.setText(getString(R.string.iab_buy));
            }

            // Asks for a redraw of the whole store view after the text and state changes.
            rootView.invalidate();
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {

            SigTraxLog.logDebug(TAG, "Fragment: onActivityResult(" + requestCode
                    + "," + resultCode + "," + data);

            // The billing helper sees every result first; only results it does not claim reach the
            // superclass.
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                  SigTraxLog.logDebug(TAG, "onActivityResult handled by IABUtil.");
            } else {
                  super.onActivityResult(requestCode, resultCode, data);
            }
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = this.getActivity();
            // Fetched once per fragment instance; the listeners are attached later in
            // onCreateView.
            billingHelper = IabManager.getInstance();
      }

      @Override
      public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.iab_menu, menu);
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {

            rootView = (ViewGroup) inflater.inflate(
                    R.layout.iab_store, container, false);

            rootView.setBackgroundDrawable(AppUtils.createTiledBackground(context));

            this.setHasOptionsMenu(true);

            AppUtils.setupActionBar(getActivity());

            // The header string is linkified the same way as the datatrax dialog, so links in it
            // are tappable.
            TextView header_view = (TextView) rootView.findViewById(R.id.header_view);
            String message = getString(R.string.iab_store_header);
            SpannableString s = new SpannableString(message);
            Linkify.addLinks(s, Linkify.ALL);
            header_view.setText(s);
            header_view.setMovementMethod(LinkMovementMethod.getInstance());

            RelativeLayout datatraxlayout = (RelativeLayout) rootView.findViewById(R.id.datatrax_layout);
            // Each product layout reuses the purchase_button id, so the lookup is scoped to that
            // product's own layout.
            datatraxButton = (Button) datatraxlayout.findViewById(R.id.purchase_button);
            // Only the datatrax button goes through a confirmation dialog; the sigshare button
            // starts its purchase flow directly.
            datatraxButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        showDataTraxDialog();
                  }
            });

            RelativeLayout sigsharelayout = (RelativeLayout) rootView.findViewById(R.id.sigshare_layout);
            sigshareButton = (Button) sigsharelayout.findViewById(R.id.purchase_button);
            sigshareButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        billingHelper.launchPurchaseFlow(getActivity(), "com.sigtrax.sigshare.001");
                  }
            });

            RelativeLayout traxteamlayout = (RelativeLayout) rootView.findViewById(R.id.traxteam_layout);
            RelativeLayout quarterlayout = (RelativeLayout) traxteamlayout.findViewById(R.id.quarter_layout);
            quarterButton = (Button) quarterlayout.findViewById(R.id.quarter_purchase_button);
            // The two TraxTeam buttons use launchSubscriptionFlow rather than launchPurchaseFlow.
            quarterButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        billingHelper.launchSubscriptionFlow(getActivity(), "com.sigtrax.traxteam.quarter.001");
                  }
            });
            RelativeLayout yearlayout = (RelativeLayout) traxteamlayout.findViewById(R.id.year_layout);
            yearButton = (Button) yearlayout.findViewById(R.id.year_purchase_button);
            yearButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        billingHelper.launchSubscriptionFlow(getActivity(), "com.sigtrax.traxteam.year.001");
                  }
            });

            // Registered only after every button is found, because the inventory callback can
            // reach updatePurchaseButtons.
            billingHelper.setInventoryListener(inventoryListener);
            billingHelper.setPurchaseListener(purchaseListener);

            return rootView;
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {

                  // Respond to the action bar's Up/Home button
                  case android.R.id.home: {
                        getActivity().finish();
                        return false;
                  }
                  // Respond to the action bar's Settings button
                  case R.id.menu_settings: {
                        Intent i = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(i);
                        return true;
                  }
                  // Respond to the action bar's Info button
                  case R.id.menu_info: {
                        Intent i = new Intent(getActivity(), UserGuideActivity.class);
                        startActivity(i);
                        return true;
                  }
                  case R.id.menu_restore: {
                        // Restore only delegates to refreshPurchases; this screen changes when a
                        // listener callback or the next onResume redraws the buttons.
                        billingHelper.refreshPurchases();
                        return true;
                  }
            }
            // Items not matched above, with no default case, fall through to false.
            return false;
      }

      @Override
      public void onPause() {
            super.onPause();
      }

      @Override
      public void onResume() {
            super.onResume();
            // Buttons are redrawn at once from Keychain and whatever product info IabManager
            // already holds; onInventoryReceived redraws them again when inventory is reported
            // while the fragment is resumed.
            billingHelper.queryAllInventory();
            updatePurchaseButtons();
      }

}
