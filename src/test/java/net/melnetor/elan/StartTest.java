/*
 * Starts LogoActivity under Robolectric with a chosen stored app token and checks which activity
 * it launches next. When the backend's remote config stops the service, it checks the dialog shown
 * instead. Each test sets its state first (the written token, backend config or offline mode),
 * before the activity is built and set up.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start from LogoActivity, its service gate and its session check. */
public class StartTest extends ElanTestCase {

    /**
     * The token is written before the activity is built because setup() runs the activity through
     * create, start and resume. Every path taken through this helper must also leave the logo
     * screen finishing.
     */
    private Intent startFrom(String token) throws Exception {
        app.writeAppToken(token);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Intent next = nextStarted(logo);
        assertTrue(logo.isFinishing());
        return next;
    }

    @Test
    public void withoutTokenOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), startFrom("").getComponent().getClassName());
    }

    @Test
    public void tokenOpensTheScreenThatNextGoNames() throws Exception {
        // A fresh account first lands on the contract screen. Agreeing to all three terms on the
        // backend then sends the same token to membership, and a separately created member token
        // goes straight to main.
        String token = newAccount();
        assertEquals(ContractActivity.class.getName(), startFrom(token).getComponent().getClassName());

        call("POST", url(R.string.contract_agree_url), JsonRequests.contractAgree(token, "Y", "Y", "Y"));
        assertEquals(MembershipActivity.class.getName(), startFrom(token).getComponent().getClassName());

        String member = newMember("시작", "F");
        assertEquals(MainActivity.class.getName(), startFrom(member).getComponent().getClassName());
    }

    @Test
    public void unknownTokenGoesToLoginAndIsReplaced() throws Exception {
        // A token the backend does not know still leads to login, and the stored token ends up
        // empty rather than kept.
        assertEquals(LoginActivity.class.getName(), startFrom("0123abcd").getComponent().getClassName());
        assertEquals("", app.getAppToken());
    }

    @Test
    public void failedConfigFetchGoesOnToTheSessionCheckOnly() throws Exception {
        // With the backend unreachable, the start still reaches login. The sleep and main-looper
        // idle give any late config answer time to run, and the two null checks show it neither
        // starts a second activity nor opens a dialog.
        offline();
        app.writeAppToken("");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serviceStopShowsMessageAndOkCloses() throws Exception {
        // With isServiceRun off, the config answer halts the start. The dialog appears
        // asynchronously, hence waitFor, and no activity is launched; pressing OK finishes the
        // logo screen.
        backend.setConfig("isServiceRun", false);
        app.writeAppToken("");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_server_stop), ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        assertEquals(null, shadowOf(logo).getNextStartedActivity());

        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(logo.isFinishing());
    }
}
