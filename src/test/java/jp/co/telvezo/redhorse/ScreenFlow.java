package jp.co.telvezo.redhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.redhorse.activity.RoomActivity;

/**
 * A new user's way through the app's own screens, as the screens start each other: the launcher,
 * the EULA consent, the lobby, and a one-time session an operator joins, which opens the room.
 * Each step follows the startActivity call the app made.
 */
public final class ScreenFlow {

    private ScreenFlow() {
    }

    /** The activity the given one started last, checked to be of the given class, built and set up. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Launcher, then the EULA accepted: the lobby MainActivity goes on to. */
    public static ActivityController<LobbyActivity> lobby() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String eula = context.getString(R.string.eula_guidance);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(eula), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostRun.idleUntil(() -> false, 200);
        return next(main, LobbyActivity.class);
    }

    /** The lobby's one-time tab: a ticket, which an operator connects with; the room the lobby opens. */
    public static ActivityController<RoomActivity> room(LobbyActivity lobby) {
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        tabs.setCurrentTabByTag("onetime");
        tabs.getCurrentView().findViewById(R.id.btn_onetime_start).performClick();
        assertTrue(HostRun.idleUntil(() -> Operator.getTicket() != null, 15000));
        assertTrue(Operator.connect(Operator.getTicket(), "Operator"));
        Intent[] room = new Intent[1];
        assertTrue(HostRun.idleUntil(() -> (room[0] = started(lobby, RoomActivity.class)) != null, 15000));
        return Robolectric.buildActivity(RoomActivity.class, room[0]).setup();
    }

    /** The next activity of the given class the given one started, passing over others; null if none yet. */
    public static Intent started(Activity from, Class<? extends Activity> wanted) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
