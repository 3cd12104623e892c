/*
 * Runs the account section of the settings screen through a chain of alert dialogs.
 * handlePreferenceAction either checks a first registration or, once the current password is
 * confirmed, opens an edit form. Submitting that form leads to one of four actions: a username
 * change, a password change, an email update or account deletion. New names are first looked up on
 * the server: a 404 goes on to TraxTeamApi.joinOrCreateTraxTeam, and a 200 treats the name as
 * taken and offers to sign in with its password. Each validation helper shows its own error
 * dialog, so callers only test the boolean it returns.
 */
package com.welmeto.sigtrax.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.ApiClient;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.util.DateUtils2;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.ProgressHelper;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.welmeto.sigtrax.widgets.UsernamePreference;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no account data in fields. The username, password hash, email, identifier and device ID
 * are read from Keychain when they are needed.
 */
public class AccountSettingsController {
    private static final String logTag = SigTraxLog.classTag(AccountSettingsController.class);
    /**
     * isValidUsername compares against these lowercase entries after lowercasing the name and
     * removing its hyphens, so "Re-set" is rejected just as "reset" is.
     */
    private static final List<String> reservedUsernames = Collections.unmodifiableList(
            Arrays.asList(
                    "delete",
                    "forgot",
                    "password",
                    "reset",
                    "pswd",
                    "lost",
                    "sigtrax",
                    "traxteam",
                    "datatrax",
                    "sigshare",
                    "examplecorp"
            )
    );

    private SharedPreferences preferences;
    private PreferenceManager preferenceManager;
    /**
     * A single instance, so the hideProgress call in the password-change callback dismisses the
     * progress that submitUserRecord showed.
     */
    private ProgressHelper loadingIndicator = new ProgressHelper();
    private Resources resources;
    private Context context;
    private SettingsActivity settingsActivity;
    /**
     * Set each time onTraxteamClick builds the edit form, and read back by that form's OK handler
     * so onSubmitForm can find the form's fields.
     */
    private AlertDialog registrationDialog;

    public AccountSettingsController(PreferenceActivity parent, PreferenceManager preferenceManager,
                                     SharedPreferences preferences) {
        context = parent;
        // The same object as context, cast here; construction throws ClassCastException unless the
        // parent is a SettingsActivity.
        settingsActivity = (SettingsActivity)parent;
        resources = context.getResources();
        this.preferenceManager = preferenceManager;
        this.preferences = preferences;
    }

    /**
     * Reads the edit form and picks one action, checked in this order: delete, username change
     * (which can carry a new password), password change, then email-only update. newPassword
     * starts as the stored hash, so a blank password field keeps the stored hash. A typed password
     * replaces it with its salted hash, and the verify field must hash to the same value. Example:
     * stored name "abc", form name "abc", password "x" and verify "x". The username branch is
     * skipped, and if hash("x") differs from the stored hash, the password-change dialog opens.
     */
    private void onSubmitForm(AlertDialog alertDialog) {
        EditText usernameField = alertDialog.findViewById(R.id.username);
        EditText passwordField = alertDialog.findViewById(R.id.password);
        EditText verifyField = alertDialog.findViewById(R.id.verify);
        EditText emailField = alertDialog.findViewById(R.id.email_address);

        String newUsername, enteredPassword, newPassword, verified, emailAddress;

        // Without a new password the stored (hashed) password is kept
        newPassword = Keychain.getPassword();
        newUsername = usernameField.getText().toString().trim();
        enteredPassword = passwordField.getText().toString().trim();
        verified = verifyField.getText().toString().trim();
        emailAddress = emailField.getText().toString().trim();
        // The username "delete" requests deletion of the existing account
        if (!Keychain.getUsername().isEmpty() && newUsername.compareToIgnoreCase("delete") == 0) {
            TraxTeamApi.deleteUser(settingsActivity);
            return;
        } else if (!enteredPassword.isEmpty()) {
            // Hashes the same trimmed text as enteredPassword, so every comparison below is hash
            // against hash.
            newPassword = Keychain.hashWithSalt(passwordField.getText().toString().trim());
        }


        // An invalid email ends every branch, including a password-only change; isValidEmail has
        // already shown its dialog.
        if (!isValidEmail(emailAddress)) { return; }

        // isValidUsername runs first, so an invalid name shows its error dialog and control then
        // falls through to the password and email branches below.
        if (isValidUsername(newUsername) && !newUsername.equals(Keychain.getUsername())
                && (enteredPassword.isEmpty() || newPassword.equals(Keychain.hashWithSalt(verified)))) {
            // The new password hash travels with the name change into checkUsernameAvailable and
            // on to submitRegistration.
            showUsernameChangeDialog(Keychain.getUsername(), newUsername, emailAddress, newPassword);
        } else if (enteredPassword.isEmpty() || newPassword.equals(Keychain.hashWithSalt(verified))) {
            // With a blank field, newPassword still equals the stored hash, so control drops to
            // the email check.
            if (!newPassword.isEmpty() && !newPassword.equals(Keychain.getPassword())) {
                showPasswordChangeDialog(newPassword);
            } else if (!emailAddress.equals(Keychain.getEmailAddress())) {
                // The email is stored locally before the server update, which sends the stored
                // credentials unchanged.
                Keychain.setEmailAddress(emailAddress);
                TraxTeamApi.updateUserAndDevice(settingsActivity, Keychain.getIdentifier(),
                        Keychain.getUsername(), Keychain.getPassword(), Keychain.getDeviceId(),
                        emailAddress);
            }
        } else {
            // Reached when a password was typed but the verify text does not hash to the same
            // value.
            showPasswordVerifyError();
        }
    }

    /**
     * Posts the full user record with the new password hash. Every other field comes from
     * Keychain, so only the password changes. Only on HTTP 200 are the returned auth_token and the
     * account with the new password saved locally.
     */
    private void submitUserRecord(String password) {
        // Submits the request to change password
        String url = "https://api.service.example:3479/api/user/" + Keychain.getIdentifier();
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("user_identifier", Keychain.getIdentifier());
            body.put("user_name", Keychain.getUsername());
            body.put("password", password);
            body.put("device_type", "A");
            body.put("device_token", Keychain.getDeviceId());
            body.put("expiration_date", DateUtils2.formatTimestamp(Keychain.getIabTtExpiry()));
            body.put("email_address", Keychain.getEmailAddress());
        } catch (Exception e) { }

        ApiClient.ApiRequest request = ApiClient.newJsonRequest(url, body, 0, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                loadingIndicator.hideProgress();

                // A null response means the request did not complete; besides the network error,
                // the registration UI is reset.
                if (response == null) {
                    TraxTeamApi.showNetworkErrorDialog((Activity) context);
                    settingsActivity.resetTraxteamRegistration();
                    return;
                }

                int status = response.getStatusCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject responseBody = response.getBody();
                        // If auth_token is missing, only the token save is skipped; the account is
                        // still saved and the completion dialog still appears.
                        String auth_token = responseBody.getString("auth_token").toString();
                        // Uses this named preferences file, not the preferences passed to the
                        // constructor; showPasswordPrompt writes the same auth_token key.
                        SharedPreferences prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("auth_token", auth_token);
                        editor.commit();
                    } catch(JSONException e) { }
                    // Keychain is updated only after the server accepted the change, so a failed
                    // request leaves the old password stored.
                    Keychain.saveAccount(Keychain.getUsername(), password, Keychain.getDeviceId(),
                            Keychain.getEmailAddress(), Keychain.getIdentifier());
                    showPasswordResetComplete();
                } else {
                    String errMsg = String.format("Invalid Response Code: %s", status);
                    SigTraxLog.logDebug(logTag, errMsg);
                    // Any code other than 200 is logged and handed to TraxTeamApi.handleHttpError;
                    // nothing is saved.
                    TraxTeamApi.handleHttpError(settingsActivity, response.getStatusCode());
                }
            }
        });
        // Shown just before send, matching the hideProgress call at the start of the callback.
        loadingIndicator.showProgress(settingsActivity);
        request.send();
    }

    /**
     * The final step of both a first registration and a username change: the checked name, salted
     * hash and email go to TraxTeamApi.joinOrCreateTraxTeam with the stored identifier and device
     * ID.
     */
    private void submitRegistration(final String username, final String hashedPassword, final String emailAddress) {
        String user_identifier = Keychain.getIdentifier();
        TraxTeamApi.joinOrCreateTraxTeam(settingsActivity, user_identifier, username, hashedPassword,
                Keychain.getDeviceId(), emailAddress);
    }

    /**
     * Asks the user to confirm the rename. The server lookup starts only on confirm, with the hash
     * and email passed through unchanged.
     */
    private void showUsernameChangeDialog(final String oldUsername, final String newUsername, final String emailAddress, final String password) {
        String message = context.getString(R.string.username_change_message, oldUsername, newUsername);

        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.username_change_title))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.confirm_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UsernamePreference usernamePreference = (UsernamePreference)preferenceManager.findPreference("traxteam_username");
                        checkUsernameAvailable(newUsername, password, emailAddress);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Shown when the lookup found the name. Retry does not pick another name; it asks for that
     * account's password and passes the server record on for the comparison.
     */
    private void showUsernameInUseDialog(final JSONObject errorResponse) {
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.username_inuse_title))
                .setMessage(resources.getString(R.string.username_inuse_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPasswordPrompt(errorResponse);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
    /**
     * Used for a first registration. All four fields must be filled, the email and username must
     * pass their checks, and password and verify must hash equal. The email is then stored and the
     * lookup begins. A true result means the lookup started, not that registration succeeded.
     */
    private boolean validateRegistration(UsernamePreference usernamePreference) {
        EditText usernameField = usernamePreference.getUsernameField();
        EditText emailField = usernamePreference.getEmailField();
        EditText passwordField = usernamePreference.getPasswordField();
        EditText verifyField = usernamePreference.getVerifyField();

        // Lengths are tested before trimming, so a field holding only spaces counts as filled
        // here.
        if (usernameField.getText().length() == 0 ||
                emailField.getText().length() == 0 ||
                passwordField.getText().length() == 0 ||
                verifyField.getText().length() == 0) {
            showIncompleteInputError();
            return MapConstants.FALSE_FLAG;
        }

        if (passwordField.getText().length() == 0 && verifyField.getText().length() == 0) {
            if (!passwordField.getText().toString().trim().equals(verifyField.getText().toString().trim())) {
                showPasswordVerifyError();
                passwordField.getText().clear();
                verifyField.getText().clear();
                return MapConstants.FALSE_FLAG;
            } else {
                String registrationPassword = Keychain.hashWithSalt(passwordField.getText().toString().trim());
            }
        }

        // The email is checked first and || stops early, so when both are invalid only the email
        // dialog appears.
        if (!isValidEmail(emailField.getText().toString().trim()) || !isValidUsername(usernameField.getText().toString())) {
            return MapConstants.FALSE_FLAG;
        }

        // Check if the Password and Verify Password match
        if (Keychain.hashWithSalt(passwordField.getText().toString().trim()).compareTo(Keychain.hashWithSalt(verifyField.getText().toString().trim())) == 0) {
            // Saved before the lookup, so the email stays stored even if the name turns out to be
            // taken or the request fails.
            Keychain.setEmailAddress(emailField.getText().toString().trim());
            // The username is passed untrimmed, but isValidUsername has already rejected any space
            // in it.
            checkUsernameAvailable(usernameField.getText().toString(), Keychain.hashWithSalt(passwordField.getText().toString().trim()), emailField.getText().toString().trim());
            return MapConstants.TRUE_FLAG;
        } else {
            showPasswordVerifyError();
            return MapConstants.FALSE_FLAG;
        }
    }

    private void showPasswordResetComplete() {
        // Confirms that the password change is complete

        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.password_reset_complete_title))
                .setMessage(resources.getString(R.string.password_reset_complete_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showPasswordChangeDialog(final String password) {
        // Show dialog asking for confirmation
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.password_change_title))
                .setMessage(resources.getString(R.string.password_change_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.confirm_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The hash reaches submitUserRecord only after confirm; cancel discards
                        // it.
                        submitUserRecord(password);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Looks the name up on the server. A 200 means the name exists, and its record goes to
     * showUsernameInUseDialog. A 404 means the name is free, and registration proceeds. Any other
     * code, or no response, is shown as a network error and resets the registration UI.
     */
    private void checkUsernameAvailable(final String username,
                                        final String hashedPassword,
                                        final String email)
    {
        // Check for available username on the server through the API
        String url = "https://api.service.example:3479/username/" + username;
        ApiClient.ApiRequest request = ApiClient.newRequest(url, 1, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response == null) {
                    TraxTeamApi.showNetworkErrorDialog((Activity) context);
                    settingsActivity.resetTraxteamRegistration();
                    return;
                }

                int status = response.getStatusCode();

                // If reading the 200 body throws, control falls through to the status checks, and
                // since 200 is not 404 it ends in the network-error path.
                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject data = response.getBody();
                        showUsernameInUseDialog(data);
                        return;
                    }
                    catch (Exception ignored) { }
                }

                // 404: the username is not taken yet
                if (status==404) {
                    submitRegistration(username, hashedPassword, email);
                } else {
                    TraxTeamApi.showNetworkErrorDialog((Activity) context);
                    settingsActivity.resetTraxteamRegistration();

                    String msg = "Response: Check User Name: " + Integer.toString(status);
                    SigTraxLog.logDebug(logTag, msg);
                }
            }
        });
        request.send();
    }

    /**
     * Lets the user claim an existing name by typing its password. The salted hash of the input is
     * compared with the password in the server record. On a match, the saved auth_token is
     * replaced and the user and device are updated with the server's identifier, name and hash.
     */
    private void showPasswordPrompt(final JSONObject response) {
        LayoutInflater inflator = settingsActivity.getLayoutInflater();

        final View alertLayout = inflator.inflate(R.layout.password, null, false);

        final EditText passwordInput = alertLayout.findViewById(R.id.password);
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        alertDialog = builder
                .setTitle(resources.getString(R.string.password_enter_title))
                .setView(alertLayout)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        String password = "";
                        String identifier = "";
                        String username = "";
                        String email = "";

                        // Once a value is missing, the values after it stay empty
                        try{
                            password = response.getString("password");
                            identifier = response.getString("identifier");
                            username = response.getString("user_name");
                            // The email comes from Keychain, not from the server record.
                            email = Keychain.getEmailAddress();
                        }catch(Exception e){}

                        // An empty input only closes the prompt; no mismatch dialog is shown.
                        if (passwordInput.getText().length() > 0) {
                            if (password.equals(Keychain.hashWithSalt(passwordInput.getText().toString().trim()))) {
                                String token = Keychain.getDeviceId();
                                try{
                                    String auth_token = response.getString("auth_token");
                                    SharedPreferences prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("auth_token", auth_token);
                                    editor.commit();
                                } catch (Exception e) { }
                                // Sends the server's stored hash rather than a new one, so the
                                // account keeps its existing password.
                                TraxTeamApi.updateUserAndDevice(settingsActivity, identifier, username, password, token, email);
                            } else {
                                String title = resources.getString(R.string.password_mismatch_title);
                                String message = resources.getString(R.string.password_mismatch_message);

                                // Return the UI to "Pre-send".
                                settingsActivity.resetTraxteamRegistration();

                                Dialog alertDialog;
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                alertDialog = builder
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setCancelable(true)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create();
                                alertDialog.setCanceledOnTouchOutside(true);
                                alertDialog.show();
                            }
                        }
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Used when a password is required. Typing "forgot" offers a password reset. A password whose
     * salted hash matches the stored hash opens the edit form prefilled with the stored name and
     * email. Anything else shows a mismatch dialog. Returns true on every branch.
     */
    private boolean onTraxteamClick(UsernamePreference usernamePreference) {
        EditText passwordField = usernamePreference.getPasswordField();
        String password = Keychain.getPassword();

        // Checked before any hashing and ignoring case; the text is not trimmed, so surrounding
        // spaces prevent the match.
        if (passwordField.getText().toString().toLowerCase().equals("forgot")) {
            showPasswordResetConfirm();
        } else if (Keychain.hashWithSalt(passwordField.getText().toString().trim()).equals(password)) {
            LayoutInflater inflator = settingsActivity.getLayoutInflater();

            final View alertLayout = inflator.inflate(R.layout.traxteam_registration, null, false);

            EditText usernameChangeField = alertLayout.findViewById(R.id.username);
            EditText emailChangeField = alertLayout.findViewById(R.id.email_address);

            // Prefilled so that submitting without changes keeps the name and email, and only the
            // edited fields take effect in onSubmitForm.
            usernameChangeField.setText(Keychain.getUsername());
            emailChangeField.setText(Keychain.getEmailAddress());

            AlertDialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            alertDialog = builder
                    .setTitle(context.getResources().getString(R.string.username))
                    .setView(alertLayout)
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            onSubmitForm(registrationDialog);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            // Stored before show(), so the OK handler that runs later reads this dialog's fields.
            registrationDialog = alertDialog;
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

        } else {
            Dialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            alertDialog = builder
                    .setTitle(resources.getString(R.string.password_mismatch_title))
                    .setMessage(resources.getString(R.string.password_mismatch_message))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
        return MapConstants.TRUE_FLAG;
    }

    private void showPasswordVerifyError() {
        // Show errors due to mismatched passwords
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.password_verify_title))
                .setMessage(resources.getString(R.string.password_verify_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Accepts 1 to 8 characters, counting hyphens, starting with a letter or digit, with at most
     * one hyphen. Once hyphens are removed, only digits and letters may remain, and the result
     * must not be a reserved name. Examples: "ab-cd" passes (length 5, two sections, "abcd").
     * "a-b-c" fails with three sections, and "-ab" fails the first-character test.
     */
    private boolean isValidUsername(String username) {
        // Function to validate a username
        Pattern onlyAlphaNumeric = Pattern.compile("[^a-zA-Z0-9]");
        Pattern onlyAlpha = Pattern.compile("[^a-zA-Z]");
        // Hyphens count toward the limit, so "abcd-efg" (8 characters) passes and "abcd-efgh" (9)
        // fails.
        boolean flag = username.length() != 0 && username.length() <= 8;

        // First character must be alphanumeric
        if (!username.isEmpty()) {
            Matcher firstLetterCheck = onlyAlphaNumeric.matcher(String.format("%c", username.charAt(0)));
            if (firstLetterCheck.find()) {
                flag = false;
            }
        }
        // split drops trailing empty strings, so "ab-" yields one section and passes this test.
        String[] sections = username.split("-");
        if (sections.length > 2) {
            flag = false;
        }
        // Reassigning username means the reserved-name check below compares the hyphen-free
        // lowercase form.
        username = username.replace("-","").toLowerCase();
        for(Character ch:username.toCharArray()){
            // 97 to 122 are the codes of 'a' to 'z', and uppercase was lowered above;
            // Character.isDigit is true for any Unicode decimal digit.
            if((Character.isDigit(ch)) || ((ch >= 97) && (ch <= 122))){
                //do nothing
            }else{
                flag = false;
                break;
            }
        }

        // Format errors come first; the reserved list is only checked when the format is valid, so
        // at most one dialog appears.
        if (!flag) {
            // Show errors due to invalid username
            Dialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            alertDialog = builder
                    .setTitle(resources.getString(R.string.username_error_title))
                    .setMessage(resources.getString(R.string.username_error_message))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } else {
            for (String reservedUserName : reservedUsernames){
                if(username.toLowerCase().compareTo(reservedUserName)==0){
                    flag = false;
                }
            }
            if (!flag) {
                // Show errors due to reserved username
                Dialog alertDialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                alertDialog = builder
                        .setTitle(resources.getString(R.string.username_error_reserved_title))
                        .setMessage(resources.getString(R.string.username_error_reserved_message))
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();

                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }

        return flag;
    }

    /**
     * Reached by typing "forgot"; the reset is requested through TraxTeamApi.resetPassword only on
     * confirm.
     */
    private void showPasswordResetConfirm() {
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.password_reset_title))
                .setMessage(resources.getString(R.string.password_reset_message_confirm))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TraxTeamApi.resetPassword(settingsActivity);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * A loose check: the email must be non-empty, contain exactly one '@' and at least one '.',
     * and have no two dots in a row. Positions are not checked, so "a.b@c" passes. Shows the email
     * error dialog on failure.
     */
    private boolean isValidEmail(String email)
    {
        char[] emailAsCharArray = email.toCharArray();
        int atCount = 0;
        int dotCount = 0;
        // Starts as a space so the first character can never count as a repeated dot.
        char lastChar = ' ';
        // Iterate through the array and keep track of the @ and . counts
        for (char c : emailAsCharArray) {
            if (c == '@') {
                atCount += 1;
            }

            if (c == '.') {
                dotCount += 1;
                // Two dots in a row zero the count and stop the scan, which forces a failure below
                // even if more dots follow.
                if (lastChar == '.') {
                    dotCount = 0;
                    break;
                }
            }

            lastChar = c;
        }

        if (!(email.isEmpty()) && (atCount == 1) && (dotCount != 0)) {
            return true;
        } else {
            // Show errors due to invalid email
            Dialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            alertDialog = builder
                    .setTitle(resources.getString(R.string.email_error_title))
                    .setMessage(resources.getString(R.string.email_error_message))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }

        // Reached only after the error dialog, since the success path returns early.
        return false;
    }

    private void showIncompleteInputError() {
        // Show errors due to incomplete input
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alertDialog = builder
                .setTitle(resources.getString(R.string.incomplete_input_title))
                .setMessage(resources.getString(R.string.incomplete_input_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * The public entry point. When passwordRequired equals MapConstants.FALSE_FLAG it runs the
     * first-registration checks; otherwise it runs the password-gated edit flow and returns that
     * method's result.
     */
    public boolean handlePreferenceAction(UsernamePreference usernamePreference, boolean passwordRequired) {
        return passwordRequired == MapConstants.FALSE_FLAG ? validateRegistration(usernamePreference) : onTraxteamClick(usernamePreference);
    }
}
