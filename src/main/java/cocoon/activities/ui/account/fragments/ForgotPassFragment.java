/*
 * Runs the forgotten-password screen: an email field, links that swap this fragment for the login
 * or create-account fragment, and a submit button that starts a two-step reset request.
 * StartForgotPasswordAction first loads the main page in the background to scrape its csrf token
 * and session cookies. On the UI thread it then hands them to DoForgetPassword, which posts the
 * reset form and opens the login screen on an OK response. The static isActionStarted flag is
 * shared by every instance of this fragment; it is set when the first task starts and cleared only
 * when the chain ends, so taps in between do nothing.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cocoon.utils.CocoonUtils;
import cocoon.utils.LoginUtils;

import com.sollaza.mdr.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Fragment to hold forget password interface
 */
public class ForgotPassFragment extends Fragment {

    private Context context;
    /**
     * Static, so it outlives this fragment instance; true from the start of a reset request until
     * DoForgetPassword finishes or the token fetch fails.
     */
    private static boolean isActionStarted = false;

    private ProgressBar spinner;
    private TextView txtCreateAccount;
    private TextView txtSignIn;
    private TextView txtEmailAddress;
    private Button btnSubmit;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_forgot_pass, container, false);
        context = root.getContext();
        init(root);
        initActions();

        // Clears any flag left set by an earlier instance so a freshly shown screen accepts a
        // submit.
        isActionStarted = false;
        return root;
    }

    private void initActions(){

        if( txtCreateAccount != null ){
            txtCreateAccount.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    CreateAccountFragment fragment = new CreateAccountFragment();
                    setFragment(fragment);

                }
            });
        }

        if( txtSignIn != null ){
            txtSignIn.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    LoginFragment fragment = new LoginFragment();
                    setFragment(fragment);
                }
            });
        }

        if( btnSubmit != null ){
            btnSubmit.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The email is sent as typed; no empty check happens here, so an empty address
                    // still goes through both requests.
                    String sEmail = txtEmailAddress.getText().toString();
                    //request the password change, then take them back to the login page
                    spinner.setVisibility(View.VISIBLE);

                    // The spinner stays visible until one of the onPostExecute paths hides it; a
                    // duplicate tap's task returns null and leaves the hiding to the task already
                    // running.
                    StartForgotPasswordAction startforgetpassword = new
                            StartForgotPasswordAction(sEmail);
                    startforgetpassword.execute();
                }
            });
        }

    }

    /***
     * Grab the editable views and configure them
     */
    private void init(View root){
        txtCreateAccount = root.findViewById(R.id.txtFPCreateAccount);
        txtSignIn = root.findViewById(R.id.txtFPSignIn);
        txtEmailAddress = root.findViewById(R.id.txtFPEmailAddress);
        btnSubmit = root.findViewById(R.id.btnSubmit);

        // The spinner starts hidden and is shown only while a request chain runs.
        spinner=root.findViewById(R.id.forgot_progress_spinner);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever fragment occupies fragment_account_container; the transaction is not added
     * to the back stack, so Back does not return to this screen.
     */
    public void setFragment(Fragment _fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_account_container, _fragment);
        fragmentTransaction.commit();
    }


    /***
     *
     * The request for password reset uses 2 phase calls.
     *
     * First is to make a request which will return the request form
     * The form contents provide the authentication token as well as the
     * cookie value.  We need these to make the second call which actually completes
     * the password request.
     *
     */

    //Prepares the password reset form
    public class StartForgotPasswordAction extends AsyncTask
    {
        String sUser;
        /**
         * Filled from the page's csrf-token meta tag; stays null when the page fails to load or
         * has no tag, which onPostExecute treats as failure.
         */
        String sAuthToken;
        /**
         * Cookie header value built from the first Set-Cookie entry, or null if the response had
         * none.
         */
        String sCookie;

        public StartForgotPasswordAction(String sUser){
            this.sUser = sUser;
        }


        @Override
        protected Object doInBackground(Object[] objects) {

            //a second tap's task returns null while the first one runs
            if( isActionStarted ){
                return null;
            }
            // Set on the background thread; cleared on the UI thread by onPostExecute here or in
            // DoForgetPassword.
            isActionStarted = true;

            HttpURLConnection urlConnection = null;
            String fullURL = LoginUtils.MAIN_PAGE_COCOON;
            InputStream in;
            BufferedReader reader;


            try {

                URL url = new URL(fullURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A plain GET; any non-OK status skips parsing and leaves both token and cookie
                // null.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

                    in = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamReader isr = new InputStreamReader(in);
                    reader = new BufferedReader(isr);
                    StringBuilder result = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // Lines are joined with no separator so the whole page becomes one line;
                        // the regex below relies on this, since its dots do not match line breaks
                        // and matches() needs the pattern to cover the entire string.
                        result.append(line);
                    }

                    String sResult = result.toString();
                    String sLookLine = "^.*csrf-token\" content=\"([^\\\"]*)\".*$";
                    //without the token tag the token stays null
                    if( sResult.matches(sLookLine) ){
                        // replaceAll swaps the whole page for capture group 1: for a page
                        // containing <meta name="csrf-token" content="abc123" /> the result is
                        // abc123. The leading .* is greedy, so if the tag appears twice the last
                        // one wins.
                        sAuthToken = sResult.replaceAll(sLookLine, "$1");
                    }

                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
                    {
                        // contains() is case sensitive, so only a key spelled with this exact
                        // capitalisation is picked up; the first matching key ends the scan.
                        if( entry.getKey() != null && entry.getKey().contains("Set-Cookie")){
                            //send each cookie's name=value, without its attributes
                            sCookie = "";
                            for( String value : entry.getValue() ){
                                // Each header value keeps only the part before its first
                                // semicolon: values "a=1; path=/; HttpOnly" and "b=2; Secure" give
                                // "a=1; b=2".
                                sCookie += (sCookie.isEmpty() ? "" : "; ") + value.split(";")[0];
                            }
                            break;
                        }
                    }
                }
                urlConnection.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            // True even after a failed request or exception, so onPostExecute can tell a duplicate
            // tap (null) from a completed fetch and must check the token itself.
            return true;

        }

        /***
         * Once this request is done, we'll want to start the real process to reset password,
         * unless it was a second tap or the form could not be fetched
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if( o == null ){
                return;
            }
            // Covers a non-OK status, an exception and a page without the tag alike; the flag is
            // cleared so the user can retry.
            if( sAuthToken == null ){
                isActionStarted = false;
                spinner.setVisibility(View.GONE);
                Toast.makeText(context, "Could not reach the server. Please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The email comes second here and the cookie last, matching the DoForgetPassword
            // constructor's order.
            DoForgetPassword doforget = new DoForgetPassword(sAuthToken, sUser, sCookie);
            doforget.execute();
        }
    }


    //required data gathered in the above form request.  This call is the true request
    //to the back end of the site
    public class DoForgetPassword extends AsyncTask {

        /**
         * Written by doInBackground and read by onPostExecute; stays false on any exception or
         * non-OK status.
         */
        boolean response = false;
        private String authToken;
        private String cookie;
        private String email;


        public DoForgetPassword(String authtoken, String email, String cookie){
            this.authToken = authtoken;
            this.cookie = cookie;
            this.email = email;
            response = false;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            HttpURLConnection urlConnection = null;
            String fullURL = LoginUtils.RESET_PASSWORD_PAGE_COCOON;
            try {

                URL url = new URL(fullURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput lets the connection send the form body written below.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                String params = buildUrlParams();

                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // The Cookie header is skipped when the form fetch returned no cookies.
                if( cookie != null && cookie.length() > 0 ){
                    urlConnection.setRequestProperty("Cookie", cookie);
                }

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8");
                PrintWriter pw = new PrintWriter(out);
                pw.write(params);
                pw.flush();

                // getResponseCode sends the request and waits for the reply, so the body must be
                // flushed before it.
                int responseCode = urlConnection.getResponseCode();

                //only an OK response means the reset request was taken
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        private String buildUrlParams(){
            String params = "";
            try{
                params += "utf8=%E2%9C%93&authenticity_token=" + URLEncoder.encode(authToken, "UTF-8") + "&";
                params += URLEncoder.encode("password_reset[email]", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8") + "&commit=Submit";
            }
            catch(Exception e){
                params = "";
            }
            return params;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared before either outcome so a new submit is accepted after a failure.
            isActionStarted = false;
            spinner.setVisibility(View.GONE);
            if( !response ){
                Toast.makeText(context, "The password reset could not be sent. Please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // On success the login screen opens through CocoonUtils; the spinner was already
            // hidden above.
            CocoonUtils.openLogin(context);
        }
    }

}
