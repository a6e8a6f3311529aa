/*
 * Checks how the connecting screen picks its failure text from the kind of call, the HTTP status
 * and the error code. Each call writes a title line and a detail line into text_error. Codes
 * without an entry of their own fall back to the status's "other" text, and unknown statuses fall
 * back to the call's general text.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.telvezo.redhorse.R;

/** The failure screen's text for each answer of the request, accept and certificate calls. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityMessagesTest {

    /**
     * Built at the start of the test; shown() and message() both read it.
     */
    private ConnectActivity connect;

    private String shown() {
        // The failure text is applied through the main looper, so it is drained before the view is
        // read.
        ShadowLooper.idleMainLooper();
        return ((TextView) connect.findViewById(R.id.text_error)).getText().toString();
    }

    private String message(int title, int detail) {
        // Expected text: the call's title, a newline, then the detail, e.g. err_sprt_req_title
        // followed by err_sprt_req_400_4003.
        return connect.getString(title) + "\n" + connect.getString(detail);
    }

    @Test
    public void errorCodesPickTheirMessages() {
        connect = Robolectric.buildActivity(ConnectActivity.class,
                new Intent().putExtra(ConnectActivity.CONNECT_TYPE, 0)).setup().get();

        // A first argument of 0 comes with a status and a code; the non-zero first arguments
        // later, 1 and 2 with -1s, select the socket and general texts.
        connect.failedRequest(0, 400, 4003);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_400_4003), shown());
        connect.failedRequest(0, 400, 9000);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_400_9000), shown());
        // Code 1234 has no entry under 400, so the 400 fallback is shown.
        connect.failedRequest(0, 400, 1234);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_400_other), shown());
        connect.failedRequest(0, 403, 1001);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_403_1001), shown());
        // Status 500 has no table of its own and falls to the request's general text.
        connect.failedRequest(0, 500, -1);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_other), shown());
        connect.failedRequest(1, -1, -1);
        assertEquals(message(R.string.err_sprt_req_title, R.string.err_sprt_req_socket), shown());

        // The accept has no entry for 9000.
        connect.failedAccept(0, 400, 9000);
        assertEquals(message(R.string.err_sprt_res_ac_title, R.string.err_sprt_res_ac_400_other), shown());
        connect.failedAccept(0, 403, 1000);
        assertEquals(message(R.string.err_sprt_res_ac_title, R.string.err_sprt_res_ac_403_1000), shown());

        connect.failedCertificate(0, 400, 4005);
        assertEquals(message(R.string.err_certif_title, R.string.err_certif_400_4005), shown());
        connect.failedCertificate(0, 400, 4003);
        // 4003 has its own text for requests but not for certificates, so here it falls to the 400
        // fallback.
        assertEquals(message(R.string.err_certif_title, R.string.err_certif_400_other), shown());
        connect.failedCertificate(2, -1, -1);
        // For certificates, first argument 2 yields the general text, not a socket one.
        assertEquals(message(R.string.err_certif_title, R.string.err_certif_other), shown());
    }
}
