package cocoon.activities.actions;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import cocoon.utils.LoginUtils;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the PayPal account form to the backend off the main thread, then, once it is saved, loads
 * the cash-out page in the given WebView.
 */
public class PaypalAccountSave extends AsyncTask{
    private String authToken;
    private String paypalEmail;
    private String autoDeposit;
    private String cocoonToken;
    private String cocoonSecurity;
    private String cookie;
    private WebView webView;
    private boolean saved = false;

    private static final String UTF8 = "utf8";
    private static final String COMMIT = "Add Paypal Account";

    public PaypalAccountSave(String authToken, String paypalEmail, String autoDeposit, String cocoonToken, String cocoonSecurity, String cookie, WebView webView){
        this.authToken = authToken;
        this.paypalEmail = paypalEmail;
        this.autoDeposit = autoDeposit;
        this.cocoonToken = cocoonToken;
        this.cocoonSecurity = cocoonSecurity;
        this.cookie = cookie;
        this.webView = webView;
    }
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A failed save is told to the user, and the page with the form stays.
        if (!saved) {
            Toast.makeText(webView.getContext(), "Your PayPal account could not be saved. Please try again.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The headers are sent again because this page load is a separate request.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Cocoon-Security", cocoonSecurity);
                extraHeaders.put("Cocoon-Token", cocoonToken);
                webView.loadUrl("https://ui.backend.example/cash_out", extraHeaders);
            }
        });

    }
    @Override
    protected Object doInBackground(Object[] objects) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(LoginUtils.SAVE_PAYPAL_PAGE_COCOON);
            conn = (HttpURLConnection) url.openConnection();

            // Redirects are not followed, so the response code is the server's own reply to the
            // form.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            String body = "";
            // This value is already percent-encoded and is appended as is. Passing it through
            // URLEncoder would encode the % signs a second time.
            body += URLEncoder.encode(UTF8,"UTF-8") + "=%E2%9C%93";
            // A null token or email makes encode throw. The catch below then skips the request
            // entirely, and the save counts as failed.
            body += "&" + URLEncoder.encode("authenticity_token","UTF-8") + "=" + URLEncoder.encode(authToken,"UTF-8");
            body += "&" +URLEncoder.encode("paypal[email]","UTF-8") + "=" + URLEncoder.encode(paypalEmail,"UTF-8");
            // The auto-deposit field is sent only when the value is exactly "true". Any other
            // value, including null, leaves it out.
            if("true".equals(autoDeposit)){
                body += "&" +URLEncoder.encode("paypal[auto_deposit]","UTF-8") + "=" + URLEncoder.encode(autoDeposit,"UTF-8");
            }
            body += "&" + "commit" + "=" + URLEncoder.encode(COMMIT, "UTF-8");

            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Cocoon-Token", cocoonToken);
            conn.setRequestProperty("Cocoon-Security", cocoonSecurity);

            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(out);
            writer.write(
                    body
            );
            writer.flush();

            // Reading the response code forces the request to be sent and completed. An error
            // status means the server refused the form. The response body is ignored.
            saved = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            conn.disconnect();

        } catch (Exception ex) {
            // Failures are logged here, and onPostExecute tells the user.
            ex.printStackTrace();
        }finally {
            if(conn != null)
                conn.disconnect();
        }
        return null;
    }
}
