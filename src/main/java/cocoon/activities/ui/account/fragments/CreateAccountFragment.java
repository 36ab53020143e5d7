/*
 * Collects an email, a password, their confirmations and two required checkboxes, and checks them
 * on the main thread in doJoin. Passing input goes to StartCreateAccount, whose onPostExecute
 * starts DoCreateAccount only when a token was read. DoCreateAccount's onPostExecute ends the join
 * by clearing the static flag and hiding the spinner, then opens login on success. The flag and
 * the spinner are the state the two tasks share. The Sign in and Forgot password links swap this
 * fragment out of the account container, while the terms and device-info links open other screens.
 */
package cocoon.activities.ui.account.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cocoon.utils.CocoonUtils;
import cocoon.utils.LoginUtils;

import com.sollaza.mdr.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sign-up screen. After the form passes its checks, two chained background tasks run: one fetches
 * the sign-up page for its token and cookie, then one posts the form. The login screen opens once
 * the post has created the account.
 */
public class CreateAccountFragment extends Fragment {
    /**
     * Bound by init from each newly inflated view, so they always point at the current layout's
     * widgets.
     */
    private TextView txtEmail, txtConfirmEmail, txtPassword, txtConfirmPassword;
    private CheckBox chkIAgree, chkDeviceInfo;
    private TextView txtTerms, txtDeviceInfo;
    private Button btnJoin;
    private TextView txtForgotPass, txtSignIn;
    private ProgressBar spinner = null;
    /**
     * Static, so it is shared by every instance of this fragment. The page fetch sets it, a failed
     * fetch or the finished post clears it, and each new view resets it.
     */
    private static boolean isActionStarted;
    /**
     * Taken from the inflated view in onCreateView and used by showToast and the post-join
     * navigation, so those rely on onCreateView having run first.
     */
    private Context context;
    public CreateAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false) because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);
        this.context = view.getContext();
        init(view);
        initActions();
        isActionStarted = false;
        return view;
    }

    /**
     * Looks up each widget by id. The spinner starts hidden and is shown only once doJoin's checks
     * pass.
     */
    private void init(View view) {
        txtEmail = view.findViewById(R.id.txtCreateAccountEmail);
        txtConfirmEmail = view.findViewById(R.id.txtCreateAccountConfirmEmail);
        txtPassword = view.findViewById(R.id.txtCreateAccountPassword);
        txtConfirmPassword = view.findViewById(R.id.txtCreateAccountConfirmPassword);
        chkIAgree = view.findViewById(R.id.chkCreateAccountIAgree);
        txtTerms = view.findViewById(R.id.txtCreateAccountTerms);
        chkDeviceInfo = view.findViewById(R.id.chkCreateAccountDeviceInfo);
        txtDeviceInfo = view.findViewById(R.id.txtCreateAccountDeviceInfo);
        btnJoin = view.findViewById(R.id.btnJoin);
        txtSignIn = view.findViewById(R.id.txtCreateAccountSignIn);
        txtForgotPass = view.findViewById(R.id.txtCreateAccountForgotPass);
        spinner = view.findViewById(R.id.create_progress_spinner);
        if (spinner != null)
            spinner.setVisibility(View.GONE);
    }

    /**
     * A listener is attached only to a view that was found. Terms and device info go through
     * CocoonUtils to other screens, while Sign in and Forgot password replace this fragment
     * through setFragment.
     */
    private void initActions() {
        if (txtTerms != null) {
            txtTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CocoonUtils.openTermsActivity(v.getContext());
                }
            });
        }
        if (txtDeviceInfo != null) {
            txtDeviceInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CocoonUtils.openShareDeviceInfoActivity(v.getContext());
                }
            });
        }
        if (btnJoin != null) {
            btnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doJoin();
                }
            });
        }
        if (txtSignIn != null) {
            txtSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment loginFragment = new LoginFragment();
                    setFragment(loginFragment);
                }
            });
        }
        if (txtForgotPass != null) {
            txtForgotPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForgotPassFragment forgotPassFragment = new ForgotPassFragment();
                    setFragment(forgotPassFragment);
                }
            });
        }
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void doJoin() {
        String email = txtEmail.getText().toString().trim();
        String emailConfirm = txtConfirmEmail.getText().toString().trim();
        String password = txtPassword.getText().toString().trim();
        String passwordConfirm = txtConfirmPassword.getText().toString().trim();
        if (!chkIAgree.isChecked()) {
            showToast("You need to have checked the terms");
            return;
        }
        if (!chkDeviceInfo.isChecked()) {
            showToast("You must agree to Share Device Information");
            return;
        }
        if (email.isEmpty() || !email.equals(emailConfirm) || password.isEmpty() || !password.equals(passwordConfirm)) {
            showToast(this.getResources().getString(R.string.errorUserPassNotMatch));
            return;
        }

        // Once shown, the spinner is hidden again by whichever task ends the join, successfully or
        // not.
        spinner.setVisibility(View.VISIBLE);

        // Only the primary email and password travel on; DoCreateAccount sends each twice, as
        // value and confirmation.
        new StartCreateAccount(email, password).execute();
    }

    /**
     * sAuthToken and sCookie are written by doInBackground on a worker thread and read by
     * onPostExecute on the main thread, which AsyncTask runs only after doInBackground returns.
     */
    public class StartCreateAccount extends AsyncTask<Object, Object, Object> {
        String sUser, sPwd;
        String sAuthToken;
        String sCookie;

        public StartCreateAccount(String sUser, String sPwd) {
            this.sUser = sUser;
            this.sPwd = sPwd;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // This runs on the main thread after doInBackground returns, so the post always starts
            // after the fetch. A second tap's task returns null and leaves the running join alone.
            if (o == null) return;
            // sAuthToken stays null if the fetch failed, and then nothing is posted.
            if (sAuthToken == null) {
                isActionStarted = false;
                spinner.setVisibility(View.GONE);
                showToast("Could not reach the server. Please try again.");
                return;
            }
            // sCookie may still be null if the page sent no Set-Cookie header; DoCreateAccount
            // then sends no Cookie header.
            new DoCreateAccount(sAuthToken, sUser, sPwd, sCookie).execute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A second fetch started while the flag is set returns null at once without any
            // network call.
            if (isActionStarted) return null;
            isActionStarted = true;
            HttpURLConnection connection = null;
            URL request;
            String sHtml = "";
            try {
                // No request method is set, so this is a GET.
                request = new URL(LoginUtils.SIGN_UP_PAGE_COCOON);

                connection = (HttpURLConnection) request.openConnection();
                // Only a 200 response is read, and it is the only case that can set the token and
                // cookie.
                if (connection
                        .getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Map<String, List<String>> map = connection.getHeaderFields();

                    // readLine drops line endings and the loop appends without separators, so the
                    // page becomes one line with no newlines. The ^...$ pattern below depends on
                    // that, because . does not match a newline.
                    final BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(new BufferedInputStream(
                                    connection.getInputStream())));

                    StringBuilder builder = new StringBuilder();
                    for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
                            .readLine()) {
                        builder.append(line);
                    }
                    sHtml = builder.toString();

                    // Pull the CSRF token out of the page's meta tag
                    String sTmpToken = sHtml.replaceAll(
                            "^.*csrf-token\" content=\"([^\\\"]*)\".*$", "$1");
                    // If the pattern finds no match, replaceAll returns its input unchanged, and
                    // the token stays null.
                    if (!sTmpToken.equals(sHtml))
                        sAuthToken = sTmpToken;

                    // The key check skips the status line, which HttpURLConnection reports under a
                    // null key. Only the first key containing "Set-Cookie" is used, because of the
                    // break.
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        if (entry.getKey() != null
                                && entry.getKey().contains("Set-Cookie")) {
                            // Each cookie keeps its name=value and drops its attributes, and the
                            // cookies are joined as a Cookie header joins them.
                            sCookie = "";
                            for (String value : entry.getValue())
                                sCookie += (sCookie.isEmpty() ? "" : "; ") + value.split(";")[0];
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are only logged. The method still returns true, so onPostExecute runs
                // its token check and reports the error when no token was read.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A non-null result marks this task as the one that did the fetch, unlike the null
            // early return.
            return true;
        }
    }

    /**
     * response starts false and becomes true only when the post gets an OK reply. Any exception
     * leaves it false, so onPostExecute shows the error toast.
     */
    public class DoCreateAccount extends AsyncTask<Object, Object, Object> {
        String authToken;
        String email;
        String password;
        String cookie;
        boolean response = false;

        public DoCreateAccount(String authToken, String email, String password, String cookie) {
            this.authToken = authToken;
            this.email = email;
            this.password = password;
            this.cookie = cookie;
            this.response = false;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            HttpURLConnection connection = null;
            URL request;
            try {
                request = new URL(LoginUtils.CREATE_ACCOUNT_PAGE_COCOON);
                connection = (HttpURLConnection) request.openConnection();
                // Needed so getOutputStream can be used to send the form body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                String url_params = buildUrlParams();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (cookie != null && cookie.length() > 0)
                    connection.setRequestProperty("Cookie", cookie);

                // The body is already percent-encoded ASCII, so UTF-8 only fixes how those
                // characters become bytes.
                OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(output);
                writer.write(url_params);
                writer.flush();
                // Reading the response code sends the request and waits for the reply. Only an OK
                // answer, after any redirect, counts as a created account.
                response = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The return value is unused; onPostExecute reads the outcome from response.
            return null;
        }

        /**
         * Builds a form-urlencoded body in which keys are encoded too, so join[email] becomes
         * join%5Bemail%5D and a space in a value becomes +. The email and the password each fill
         * both their field and its confirmation. authToken is non-null here because
         * StartCreateAccount posts only after reading one.
         */
        private String buildUrlParams() {
            try {
                return "utf8=%E2%9C%93&authenticity_token=" +
                        URLEncoder.encode(authToken, "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[email]", "UTF-8") +
                        "=" +
                        URLEncoder.encode(email, "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[email_confirmation]", "UTF-8") +
                        "=" +
                        URLEncoder.encode(email, "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[password]", "UTF-8") +
                        "=" +
                        URLEncoder.encode(password, "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[password_confirmation]", "UTF-8") +
                        "=" +
                        URLEncoder.encode(password, "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[source]", "UTF-8") +
                        "=" +
                        URLEncoder.encode("android_data_rewards", "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[type]", "UTF-8") +
                        "=" +
                        URLEncoder.encode("free", "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[plan_price]", "UTF-8") +
                        "=" +
                        URLEncoder.encode("0.00", "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[sign_up]", "UTF-8") +
                        "=" +
                        URLEncoder.encode("true", "UTF-8") +
                        "&" +
                        URLEncoder.encode("join[tos]", "UTF-8") +
                        "=" +
                        URLEncoder.encode("true", "UTF-8") +
                        "&" +
                        "commit=Join";
            } catch (Exception e) {
                // An encoding error yields an empty body, and the post still goes out.
                return "";
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // This runs on the main thread, so touching the spinner and showing a toast are
            // allowed here.
            super.onPostExecute(o);
            // This is where the flag is cleared after a join that reached the post.
            isActionStarted = false;
            if (spinner != null)
                spinner.setVisibility(View.GONE);
            // The event fires and the login screen opens only when the account was created.
            if (!response) {
                showToast("The account could not be created. Please try again.");
                return;
            }
            // A sign-up event is recorded only after a successful post, just before the login
            // screen opens.
            CocoonUtils.fireTenjinEvent(context, "signUpComplete");
            CocoonUtils.openLogin(context);
        }
    }

    /**
     * Uses the manager that holds this fragment and the same container id as AccountActivity, so
     * this fragment itself is replaced. No back-stack entry is added.
     */
    public void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_account_container, fragment);
        fragmentTransaction.commit();
    }
}
