/*
 * Tests the QR scanner screen under Robolectric against a local web API server. Each test opens
 * the scanner from the login screen's menu, feeds it camera frames and checks what it does with
 * the text it reads. Before each test, process state is reset, the server is started and a back
 * camera is registered; the server is stopped afterwards. Frames are bitmaps: either a plain white
 * wall or a white frame with a ZXing-encoded QR code painted on it. The tests cover a login that
 * leads to the photo screen, an account sent back to the lobby, an unknown code refused by the
 * server, and backing out of the scanner.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQrActivityTest {

    /**
     * This is the server path for the scanner's decryption request; the first test checks that
     * nothing reaches it while only a wall is in view.
     */
    private static final String DECRYPTION = "/authentication_code/decryption";

    private WebApiServer server;

    @Before
    public void startServer() throws IOException {
        CameraWalk.freshProcess();
        server = HostRun.startServer();
        HostRun.registerBackCamera();
    }

    @After
    public void stopServer() {
        HostRun.stopServer();
    }

    @Test
    public void qrCodeFromTheServerLogsInAndOpensThePhotoScreen() throws WriterException {
        LobbyActivity lobby = CameraWalk.lobbyFromLauncher();
        LoginActivity login = CameraWalk.openLoginScreen(lobby);
        ScanQrActivity scanner = openScanner(login);

        Bitmap wall = CameraWalk.plainFrame(Color.WHITE);
        // A blank frame must not finish the scanner within 2 seconds, and no decryption request
        // may reach the server before a code is read.
        assertFalse(CameraWalk.showUntil(wall, scanner::isFinishing, 2000));
        assertNull(server.lastRequest(DECRYPTION));

        // The frame carries the server's QR text for an issued code, not the bare code, so
        // decryption on the server can succeed for "recorder01".
        String code = server.issueAuthenticationCode("telvezo", "recorder01", false, null, false);
        Bitmap qr = qrFrame(server.qrCodeText(code));
        assertTrue(CameraWalk.showUntil(qr, scanner::isFinishing, 30000));

        // A connection number for the account shows that the login went through on the server
        // side.
        assertNotNull(server.connectionNumber("telvezo", "recorder01"));
        // The scanner's result is handed to the login screen, which must then finish; the login's
        // result, handed to the lobby, must start TakingPicturesActivity.
        CameraWalk.returnTo(login, scanner);
        assertTrue(login.isFinishing());
        Intent next = CameraWalk.returnTo(lobby, login);
        assertEquals(TakingPicturesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void accountWithoutWorkRecordGoesBackToTheLobby() throws WriterException {
        // This test builds a login screen directly, without a lobby, because only the scanner's
        // own result is checked.
        ScanQrActivity scanner = openScanner(Robolectric.buildActivity(LoginActivity.class).setup().get());
        String code = server.issueAuthenticationCode("telvezo", "client01", false, null, false);
        Bitmap qr = qrFrame(server.qrCodeText(code));
        assertTrue(CameraWalk.showUntil(qr, scanner::isFinishing, 30000));

        // For "client01" the scanner ends with RESULT_OK and a result intent naming LobbyActivity,
        // not the photo screen.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(LobbyActivity.class.getName(), shadowOf(scanner).getResultIntent().getComponent().getClassName());
    }

    @Test
    public void unknownCodeShowsTheServersRefusal() throws WriterException {
        ScanQrActivity scanner = openScanner(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // The server never issued this text, so the error string for that refusal must appear on
        // screen and the scanner must stay open.
        Bitmap qr = qrFrame("NOT-AN-ISSUED-CODE");
        String refusal = scanner.getString(R.string.err_decrypt_auth_code_400_3003);
        assertTrue(CameraWalk.showUntil(qr, () -> HostRun.screenText().contains(refusal), 30000));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void backingOutOfTheScannerKeepsTheLoginScreen() {
        LobbyActivity lobby = CameraWalk.lobbyFromLauncher();
        LoginActivity login = CameraWalk.openLoginScreen(lobby);
        ScanQrActivity scanner = openScanner(login);
        scanner.onBackPressed();

        assertTrue(scanner.isFinishing());
        // The back press finishes the scanner; feeding its result to the login screen must not
        // finish the login screen.
        shadowOf(login).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertFalse(login.isFinishing());
    }

    /** The login screen's menu item for QR codes, and the scanner it starts. */
    private static ScanQrActivity openScanner(LoginActivity login) {
        shadowOf(login).clickMenuItem(R.id.item_remote_qr_scan);
        // The cast fails if the menu item starts any activity other than the scanner.
        return (ScanQrActivity) CameraWalk.start(shadowOf(login).getNextStartedActivity()).get();
    }

    /** What the camera sees when the user holds up a QR code of the text. */
    private static Bitmap qrFrame(String text) throws WriterException {
        // ZXing fits the code, with its white margin, into a 400 by 400 pixel matrix.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap frame = CameraWalk.plainFrame(Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only dark modules are painted; light ones keep the white background. The
                    // offset moves matrix pixel (0,0) to (120,40) and (399,399) to (519,439), so
                    // the frame must be at least 520 by 440 pixels or setPixel throws.
                    frame.setPixel(120 + x, 40 + y, Color.BLACK);
                }
            }
        }
        return frame;
    }
}
