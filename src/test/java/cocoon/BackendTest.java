/*
 * Base class for Robolectric tests that run the app against a local RewardsBackend, which starts
 * before each test and shuts down after it. AsyncTasks run on the calling thread, so a click's
 * network work finishes at once, and idle() then drains the main looper to deliver the results.
 * The helpers open the account screen on a chosen form, fill text fields and carry out a full
 * login. failOn swaps the dispatcher so that one method and path fail.
 */
package cocoon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cocoon.activities.ui.account.AccountActivity;
import cocoon.backend.RewardsBackend;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import com.sollaza.mdr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test against a fresh backend stand-in, with the app's AsyncTasks run inline. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected RewardsBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new RewardsBackend().start();
        // Set again in every @Before, so a test that swaps the executor still starts the next test
        // with inline execution.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBackend() throws Exception {
        backend.server.shutdown();
    }

    /** Answers one request with a server error; the backend answers all others. */
    protected void failOn(final String method, final String path) {
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Method and path must both match exactly, and getPath includes any query string,
                // so "/login?x" would not fail.
                return method.equals(request.getMethod()) && path.equals(request.getPath())
                        ? new MockResponse().setResponseCode(500) : backend.dispatch(request);
            }
        });
    }

    protected static AccountActivity openAccount(String fragment) {
        // setup() runs create, start and resume, so the chosen form is already attached when this
        // returns.
        return Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("fragment", fragment)).setup().get();
    }

    protected static void type(AppCompatActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen as a user would, with an account on the backend. */
    protected AccountActivity logIn(String email, String password) {
        // The account is registered on the backend before the form is submitted, so the login
        // succeeds.
        backend.accounts.put(email, password);
        AccountActivity activity = openAccount("LOGIN");
        type(activity, R.id.txtUsername, email);
        type(activity, R.id.txtPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
        // Without this idle, the login result posted to the main looper would not arrive, and the
        // returned activity would not yet have acted on it.
        idle();
        return activity;
    }
}
