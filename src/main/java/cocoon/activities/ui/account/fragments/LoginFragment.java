/*
 * Runs the login screen: it prefills remembered credentials, links to the forgot-password and
 * create-account fragments and the terms and privacy activities, and logs in through two chained
 * background tasks. DoLoginAction loads the main page to scrape its csrf token and cookies, then
 * starts DownloadHeaderData. That task posts the credentials with redirects off and copies headers
 * of a redirect response into DataStore and the application object. Its onPostExecute asks
 * LoginUtils.validateLoginHeader whether the login took, saves or blanks remembered credentials,
 * and opens the video or Chrome activity. The static isLoginStarted flag blocks overlapping
 * attempts.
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

import cocoon.data.DBHelper;
import cocoon.data.DataStore;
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

import org.chromium.chrome.browser.ChromeApplication;

/**
 * Fragment to hold login interface
 */
public class LoginFragment extends Fragment {

    private Context context;
    /**
     * Static and shared by all instances; true from the moment DoLoginAction starts until
     * DownloadHeaderData delivers its result or the token fetch fails.
     */
    private static boolean isLoginStarted = false;

    private ProgressBar spinner;
    private TextView txtUsername;
    private TextView txtPassword;
    private CheckBox chkRememberMe;
    private TextView txtForgotPassword;
    private TextView txtCreateAccount;
    private TextView txtTerms;
    private TextView txtPrivacyPolicy;
    private Button btnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        context = root.getContext();
        init(root);
        initActions();

        // Clears any flag left set by an earlier instance so a freshly shown screen accepts a
        // login.
        isLoginStarted = false;
        return root;
    }

    private void initActions(){

        if( txtForgotPassword != null ){
            txtForgotPassword.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    ForgotPassFragment fragment = new ForgotPassFragment();
                    setFragment(fragment);
                }
            });
        }

        if( txtCreateAccount != null ){
            txtCreateAccount.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    CreateAccountFragment fragment = new CreateAccountFragment();
                    setFragment(fragment);
                }
            });
        }

        if( btnLogin != null ){
            btnLogin.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    String sUsername = txtUsername.getText().toString();
                    String sPassword = txtPassword.getText().toString();

                    // An empty username or password returns silently: no spinner, no request and
                    // no message.
                    if( sUsername == null || sUsername.length() <= 0 ){
                        return;
                    }
                    if( sPassword == null || sPassword.length() <= 0 ){
                        return;
                    }

                    //start the login thread here to start logging the user in

                    spinner.setVisibility(View.VISIBLE);
                    // The spinner shown above is hidden only on failure; on success the next
                    // activity opens over it.
                    DoLoginAction dologin = new DoLoginAction(sUsername, sPassword);
                    dologin.execute();

                }
            });
        }

        // The privacy-policy listener is nested inside this check, so it is attached only when the
        // terms view was found too.
        if( txtTerms != null ){
            txtTerms.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                        // Uses the clicked view's context rather than the stored field.
                        Context localcontext = view.getContext();
                        CocoonUtils.openTermsActivity(localcontext);
                }
            });

            if( txtPrivacyPolicy != null ){
                txtPrivacyPolicy.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Context localcontext = view.getContext();
                        CocoonUtils.openPrivacyPolicyActivity(localcontext);
                    }
                });
            }
        }

    }

    /***
     * Grab the editable views and configure them
     */
    private void init(View root){

        txtUsername = root.findViewById(R.id.txtUsername);
        txtPassword = root.findViewById(R.id.txtPassword);
        chkRememberMe = root.findViewById(R.id.chkRememberMe);
        txtForgotPassword = root.findViewById(R.id.txtForgotPass);
        txtCreateAccount = root.findViewById(R.id.txtCreateAccount);
        txtTerms = root.findViewById(R.id.txtLoginTerms);
        txtPrivacyPolicy = root.findViewById(R.id.txtLoginPrivacy);
        btnLogin = root.findViewById(R.id.btnLogin);

        //if our prefs have a remember me, lets populate the fields
        DataStore datastore = new DataStore(root.getContext());
        // Prefills only when both a remembered username and password are non-empty; a lone saved
        // username is ignored. Ticking the box means a later successful login saves them again.
        if( datastore.getRememberUsername() != null && datastore.getRememberUsername().length() > 0 &&
            datastore.getRememberPassword() != null && datastore.getRememberPassword().length() > 0 )
        {
            txtUsername.setText(datastore.getRememberUsername());
            txtPassword.setText(datastore.getRememberPassword());
            chkRememberMe.setChecked(true);
        }

        spinner=root.findViewById(R.id.login_progress_spinner);
        if( spinner != null ) {
            spinner.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces whatever fragment occupies fragment_account_container; nothing is added to the back
     * stack, so Back does not return here.
     */
    public void setFragment(Fragment _fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_account_container, _fragment);
        fragmentTransaction.commit();
    }


    /****
     * DownloadHeaderData
     *
     * Posts the login form and reads the response headers.
     *
     * Because we don't want to process the web page itself, we must keep
     * redirects off.
     *
     * When the header has a successful login, the cocoon-login header
     * starts with "success" followed by the token.
     *
     * Additionally we need to get the api token header.
     *
     */
    public class DownloadHeaderData extends AsyncTask
    {
        String sUser;
        String sPwd;
        /**
         * Token and cookie collected by DoLoginAction from the main page, which tie this post to
         * that page's session.
         */
        String sAuthToken;
        String sCookie;


        public DownloadHeaderData(String sUser, String sPwd, String sAuthToken, String sCookie){
            this.sUser = sUser;
            this.sPwd = sPwd;
            this.sAuthToken = sAuthToken;
            this.sCookie = sCookie;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // DataStore writes below happen on the background thread as the headers are read.
            DataStore datastore = new DataStore(context);

            HttpURLConnection urlConnection = null;
            String fullURL = LoginUtils.LOGIN_PAGE_COCOON;
            try {

                URL url = new URL(fullURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                //redirects stay off so the login headers can be read directly
                urlConnection.setInstanceFollowRedirects(false);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Body: a fixed, already-encoded utf8 field, the token, then login[email] and
                // login[password] with their brackets pre-encoded as %5B and %5D; the values are
                // URL-encoded, so a password p&ss is sent as p%26ss.
                String params =
                        "utf8=%E2%9C%93&authenticity_token=" + URLEncoder.encode(sAuthToken, "UTF-8") + "&" +
                        "login%5Bemail%5D=" + URLEncoder.encode(sUser, "UTF-8") + "&" +
                        "login%5Bpassword%5D=" + URLEncoder.encode(sPwd, "UTF-8") + "&" +
                        "commit=Log+In";

                // The cookie string from the main-page fetch goes back with the token it was
                // issued alongside.
                urlConnection.setRequestProperty("Cookie", sCookie);

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8");
                PrintWriter pw = new PrintWriter(out);
                pw.write(params);
                pw.flush();

                // Sends the body and reads the status; with redirects off, the redirect status
                // itself is what arrives here.
                int responseCode = urlConnection.getResponseCode();

                //we should have a status code of 302 which means a redirect.  We need
                //to walk the maps to validate we have success codes
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Any other status stores nothing here.
                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
                    {
                        // The status line comes back under a null key, which is skipped; keys are
                        // lowercased before comparing, so header name case does not matter below.
                        if( entry.getKey() == null || entry.getKey().length() == 0 ){
                            continue;
                        }
                        if( entry.getKey().toLowerCase().equals("cocoon-login") ){
                            // toString of the value list gives the bracketed form, e.g. ["success
                            // tok123"] becomes "[success tok123]"; the two checks strip the
                            // brackets to "success tok123". Several values would arrive joined by
                            // ", ".
                            String sTest = entry.getValue().toString();
                            if( sTest.startsWith("[") ){ sTest = sTest.substring(1); }
                            if( sTest.endsWith("]") ) { sTest = sTest.substring(0, sTest.length() - 1); }

                            if( sTest != null && sTest.length() > 0 ){
                                // Split on single spaces: "success tok123" gives segments success
                                // and tok123; the whole string is stored as the login value and
                                // the second segment as the token.
                                String[] segments = sTest.split(" ");

                                if( segments[0].equalsIgnoreCase("success") ){
                                    datastore.setCocoonLogin(sTest);
                                    datastore.setCocoonToken(segments[1]);

                                    // The same two values are also set on the application object,
                                    // cast from the application context.
                                    ChromeApplication application = (ChromeApplication) context.getApplicationContext();
                                    application.setCocoonLogin(sTest);
                                    application.setCocoonToken(segments[1]);
                                }
                            }

                        }
                        if( entry.getKey().toLowerCase().equals("vwc-api-token") ){
                            // Only the first value of this header is kept.
                            datastore.setApiToken(entry.getValue().get(0));
                        }

                        if( entry.getKey().toLowerCase().equals("set-cookie") ){
                            String sCookieTest = entry.getValue().toString();
                            // When any Set-Cookie value mentions vwc-api-token, the whole
                            // bracketed value list, attributes included, is saved.
                            if( sCookieTest.contains("vwc-api-token") ) {
                                datastore.setRememberMeCookie(sCookieTest);
                            }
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
            // The result is unused; success is judged in onPostExecute by
            // LoginUtils.validateLoginHeader.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared before the outcome is known, so a failed login can be retried at once.
            isLoginStarted = false;

            if (LoginUtils.validateLoginHeader(context)) {

                //see if our user has a local database of information.
                //if one does exist we can simply open our player activity.
                //if one doesn't exist, we must open the animated video tutorial to
                //walk them through the process of collecting demographic data
                //also because this runs in onPostExecute, we are on the UI thread.

                DataStore datastore = new DataStore(context);
                // The username is saved whether or not remember-me is checked.
                datastore.setUsername(sUser);

                //if they want to remember their details, lets save them
                //if not, lets ensure we dont accidentally store them
                if( chkRememberMe.isChecked() ){
                    datastore.setRememberPassword(sPwd);
                    datastore.setRememberUsername(sUser);
                }
                else{
                    datastore.setRememberPassword("");
                    datastore.setRememberUsername("");
                }

                DBHelper dbHelper = new DBHelper(context);

                // DBHelper.getUser returning null for this username sends the user to the video;
                // any stored record goes straight to the Chrome activity.
                if( dbHelper.getUser(sUser) == null ){
                    CocoonUtils.openVideo(context);
                }
                else{
                    CocoonUtils.openChromeActivity(context);
                }


            }
            else{
                //tell to put in correct id and password
                if( spinner != null ) {
                    // Null-checked because init tolerates a missing spinner.
                    spinner.setVisibility(View.GONE);
                }
                Toast.makeText(context, "Invalid username or password.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * First step of a login: fetches the main page for the csrf token and cookies, then starts
     * DownloadHeaderData with them and the typed credentials.
     */
    public class DoLoginAction extends AsyncTask
    {
        String sUser;
        String sPwd;
        /**
         * Null until a main page with a csrf-token tag is read; onPostExecute stops the login when
         * it stays null.
         */
        String sAuthToken;
        String sCookie;

        public DoLoginAction(String sUser, String sPwd){
            this.sUser = sUser;
            this.sPwd = sPwd;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            //a second tap's task returns null while the first one runs
            if( isLoginStarted )
                return null;

            // Set on the background thread; cleared on the UI thread by DownloadHeaderData's
            // onPostExecute or the token-null path below.
            isLoginStarted = true;

            //load the main page first to collect the auth token and cookie
            //needed for the login request

            HttpURLConnection urlConnection = null;
            String fullURL = LoginUtils.MAIN_PAGE_COCOON;
            InputStream in;
            BufferedReader reader;


            try {

                URL url = new URL(fullURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A plain GET; any non-OK status skips parsing and leaves token and cookie null.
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
                        // Lines are joined with no separator so the regex below, whose dots do not
                        // match line breaks, can span the whole page with matches().
                        result.append(line);
                    }

                    String sResult = result.toString();
                    String sLookLine = "^.*csrf-token\" content=\"([^\\\"]*)\".*$";
                    //without the token tag the token stays null
                    if( sResult.matches(sLookLine) ){
                        // replaceAll keeps only capture group 1: a page containing csrf-token"
                        // content="abc123" yields abc123; with two such tags the greedy leading .*
                        // picks the last.
                        sAuthToken = sResult.replaceAll(sLookLine, "$1");
                    }

                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
                    {
                        // This contains() check is case sensitive, unlike the lowercased key
                        // comparison in DownloadHeaderData.
                        if( entry.getKey() != null && entry.getKey().contains("Set-Cookie")){
                            //send each cookie's name=value, without its attributes
                            sCookie = "";
                            for( String value : entry.getValue() ){
                                // Keeps each value's part before the first semicolon: "a=1;
                                // path=/" and "b=2; Secure" give "a=1; b=2".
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
            // True after any fetch, including failed ones, so null marks only a duplicate tap.
            return true;

        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if( result == null ){
                return;
            }
            //without the main page's token the login can't be posted
            if( sAuthToken == null ){
                isLoginStarted = false;
                spinner.setVisibility(View.GONE);
                Toast.makeText(context, "Could not reach the server. Please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The flag stays set while the second step runs; it is cleared in that task's
            // onPostExecute.
            DownloadHeaderData download = new DownloadHeaderData(sUser, sPwd, sAuthToken, sCookie);
            download.execute();
        }
    }

}
