// Stand-in for the remote operator's console (the other end of a support session). Not part of
// the SDK: a run or a test drives the in-process stand-ins (Orsdp1HostEngine, ORE1HostConnection,
// Host and the orcp1 channels) through these static methods and reads what the app sent. Actions
// are queued to the app's engine thread and return whether they could be sent; await() waits
// until the engine thread has handled them.
package jp.co.telvezo.ore1.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.oda.inapp.IBitmapProvider;
import jp.co.telvezo.oda.inapp.OdaInAppContext;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.orkit.ORCoreEngine;
import jp.co.telvezo.orkit.ORE1HostConnection;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;

public final class Operator {

    static final List<String> sChatReceived = new ArrayList<String>();
    static final List<File> sFilesReceived = new ArrayList<File>();
    private static volatile boolean sReachable = true;
    private static File sInbox = null;

    private Operator() {
    }

    /** The ticket the app has reserved, or null. */
    public static String getTicket() {
        return Orsdp1HostEngine.getReservedTicket();
    }

    /** Connects with a ticket; the app is asked to accept displayName. False for an unknown ticket. */
    public static boolean connect(String ticket, String displayName) {
        return Orsdp1HostEngine.resolve(ticket, displayName);
    }

    /** The app's answer to the last connect: Orsdp1HostEngine.ANSWER_NONE, _ACCEPTED or _DECLINED. */
    public static int getAnswer() {
        return Orsdp1HostEngine.getLastAnswer();
    }

    public static boolean isConnected() {
        return host() != null;
    }

    /** The session id the app connected with (for a direct session, the one it was given). */
    public static String getSessionId() {
        final Host host = host();
        if (host == null) {
            return null;
        }
        final Parcel parcel = Parcel.obtain();
        try {
            host.mBuilder.mSessionDesc.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readString();
            return parcel.readString();
        } finally {
            parcel.recycle();
        }
    }

    /** A desktop parameter the app pushed for the session, or -1. */
    public static int getDesktopParam(int key) {
        final Host host = host();
        return host == null ? -1 : host.mBuilder.mDesktopParams.get(key, -1);
    }

    /** Waits until the app's engine thread has handled what was queued so far. */
    public static boolean await(long timeoutMillis) {
        final ORE1HostConnection connection = ORE1HostConnection.current();
        final ORCoreEngine engine = connection == null ? null : connection.getEngine();
        return engine != null && engine.progress(timeoutMillis);
    }

    /** Echo round trip (keep-alive); the app's answer, or null without an echo channel. */
    public static byte[] echo(byte[] data) {
        final Host host = host();
        return host == null || host.mEcho == null ? null : host.mEcho.echo(data);
    }

    /** Ends the session from the operator's side. */
    public static boolean disconnect() {
        final ORE1HostConnection connection = ORE1HostConnection.current();
        if (connection == null || connection.getHost() == null) {
            return false;
        }
        connection.peerClose();
        return true;
    }

    /** Drops the connection; the app may reconnect to this operator. */
    public static boolean loseConnection() {
        final ORE1HostConnection connection = ORE1HostConnection.current();
        if (connection == null || connection.getHost() == null) {
            return false;
        }
        connection.peerDrop();
        return true;
    }

    /** While unreachable, connection attempts wait and expire after the app's timeout. */
    public static void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    public static boolean isReachable() {
        return sReachable;
    }

    public static boolean sendChat(final String line) {
        final Host host = host();
        return host != null && host.mTextchat != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mTextchat.receive(line);
            }
        });
    }

    /** Lines the app sent with Textchat.sendMessageUTF8. */
    public static List<String> getChatReceived() {
        synchronized (sChatReceived) {
            return new ArrayList<String>(sChatReceived);
        }
    }

    public static boolean pushUrl(final String url) {
        final Host host = host();
        return host != null && host.mUrlPush != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mUrlPush.push(url);
            }
        });
    }

    /** Offers the file to the app, under its own name. */
    public static boolean pushFile(final File file) throws IOException {
        final Host host = host();
        if (host == null || host.mFilex == null) {
            return false;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        return host.run(new Runnable() {
            @Override
            public void run() {
                host.mFilex.offer(file.getName(), data);
            }
        });
    }

    /** Files the app sent (queuePush/queueCommit), as stored on the operator's side. */
    public static List<File> getFilesReceived() {
        synchronized (sFilesReceived) {
            return new ArrayList<File>(sFilesReceived);
        }
    }

    public static boolean press(final int x, final int y) {
        final Host host = host();
        return host != null && host.mBuilder.mPaint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPaint.press(x, y);
            }
        });
    }

    public static boolean move(final int x, final int y) {
        final Host host = host();
        return host != null && host.mBuilder.mPaint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPaint.move(x, y);
            }
        });
    }

    public static boolean release(final int x, final int y) {
        final Host host = host();
        return host != null && host.mBuilder.mPaint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPaint.release(x, y);
            }
        });
    }

    public static boolean clearPaint() {
        final Host host = host();
        return host != null && host.mBuilder.mPaint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPaint.clear();
            }
        });
    }

    public static boolean showPoint(final int x, final int y, final int type) {
        final Host host = host();
        return host != null && host.mBuilder.mPoint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPoint.show(x, y, type);
            }
        });
    }

    public static boolean hidePoint() {
        final Host host = host();
        return host != null && host.mBuilder.mPoint != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mBuilder.mPoint.hide();
            }
        });
    }

    /** Pulls a frame from the app's bitmap provider on the calling thread; null when none is due. */
    public static Bitmap pullFrame() {
        final Host host = host();
        if (host == null || !(host.mBuilder.mOdaContext instanceof OdaInAppContext)) {
            return null;
        }
        final IBitmapProvider provider = ((OdaInAppContext) host.mBuilder.mOdaContext).getBitmapProvider();
        final Point size = provider.getSize();
        if (size == null || size.x <= 0 || size.y <= 0 || !provider.isDirty()) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        return provider.draw(new Canvas(bitmap)) ? bitmap : null;
    }

    /** The system information the app offers, key to value, read on the calling thread. */
    public static Map<String, String> readSysInfo() {
        final Map<String, String> items = new LinkedHashMap<String, String>();
        final Host host = host();
        if (host == null || host.mSysInfo == null || host.mBuilder.mSysInfoProvider == null) {
            return items;
        }
        final IItemIterator iterator = host.mBuilder.mSysInfoProvider.createIterator();
        iterator.update();
        while (iterator.hasNext()) {
            final SysInfo.IItem item = iterator.next();
            items.put(item.getKey(), item.getValue());
        }
        return items;
    }

    /** The system information the app attaches to its support log. */
    public static Map<String, String> readSupportLogInfo() {
        final Host host = host();
        if (host == null || host.mSupportLog == null || host.mBuilder.mSupportLogParam == null) {
            return new LinkedHashMap<String, String>();
        }
        return host.mBuilder.mSupportLogParam.getSysInfo();
    }

    /** Opens a voice call; see getVoiceState(). */
    public static boolean openVoice() {
        final Host host = host();
        return host != null && host.mRtc != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mRtc.peerOpen();
            }
        });
    }

    /** Rtc.STATE_*, or -1 without a voice channel. */
    public static int getVoiceState() {
        final Host host = host();
        return host == null || host.mRtc == null ? -1 : host.mRtc.getState();
    }

    public static boolean isMicEnabled() {
        final Host host = host();
        return host != null && host.mRtc != null && host.mRtc.isMicEnabled();
    }

    /** Plays PCM samples to the app while in a call. */
    public static boolean playAudio(final byte[] pcm) {
        final Host host = host();
        return host != null && host.mRtc != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mRtc.peerPlay(pcm);
            }
        });
    }

    /** The device's microphone while in a call: PCM samples the app records (the run speaks). */
    public static boolean recordAudio(final byte[] pcm) {
        final Host host = host();
        return host != null && host.mRtc != null && host.run(new Runnable() {
            @Override
            public void run() {
                host.mRtc.record(pcm);
            }
        });
    }

    /** Forgets tickets, received lines and files, and makes the operator reachable again. */
    public static void reset() {
        Orsdp1HostEngine.reset();
        synchronized (sChatReceived) {
            sChatReceived.clear();
        }
        synchronized (sFilesReceived) {
            sFilesReceived.clear();
        }
        sReachable = true;
    }

    static synchronized File inbox() {
        if (sInbox == null) {
            try {
                sInbox = Files.createTempDirectory("operator-inbox").toFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sInbox;
    }

    private static Host host() {
        final ORE1HostConnection connection = ORE1HostConnection.current();
        final Host host = connection == null ? null : connection.getHost();
        return host != null && host.mOpen ? host : null;
    }
}
