package app.headunit;

import I.a0_2;
import I.n0_2;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.env.EnvironmentInfo;
import app.navigation.CueSource;
import app.navigation.NavigationCue;
import app.navigation.NavigationNotificationHandler;
import app.navigation.NavigationState;
import app.navigation.NavigationStateEncoder;
import app.prefs.SettingsStore;
import app.session.SessionSnapshot;
import app.theme.AppColors;
import app.theme.ThemeKt;

import io.github.alletro.session.AlleTroRepo$socketProvider$1;
import io.github.alletro.session.LogExportJob;
import io.github.alletro.session.SessionManager;

import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each kind yields one value. Many are initial state holders filled from settings, with defaults
 * where nothing is stored.
 */
public final class SessionInfoProvider implements S1.a_2 {
    public final int kind;

    public SessionInfoProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object a() {
        Object result = null;
        switch (this.kind) {
            case 0:
                return I.d_2.N(0);
            case 1:
                {
                    SessionManager manager = SessionManager.instance;
                    e2.K_2 state = SessionManager.sessionState;
                    // The current snapshot is copied once before the environment line is added.
                    state.k(null,
                            SessionSnapshot.copy((SessionSnapshot) state.getValue(), 0L, null, null, null, null, false, false, false, false,
                            false, null, G1.v_2.h, 4095));
                    Context context = SessionManager.appContext;
                    // Without an application context, no environment line is logged.
                    if (context != null) {
                        DateFormat format = (SimpleDateFormat) SessionManager.timeFormat.get();
                        String time;
                        // A missing formatter or a null result gives an empty timestamp, so the
                        // line then starts with two spaces.
                        if (format == null || (time = format.format(new Date())) == null) {
                            time = "";
                        }
                        String line = time + "  ENV: " + EnvironmentInfo.describe(context);
                        SessionManager.appendLog(line);
                        Object expected;
                        SessionSnapshot snapshot;
                        // Compare-and-set loop. It rereads and retries until no other writer
                        // changed the state between the read and the write, so a concurrent update
                        // is not lost.
                        do {
                            Object value;
                            expected = value = state.getValue();
                            snapshot = (SessionSnapshot) value;
                        } while (!state.i(expected,
                                SessionSnapshot.copy(snapshot, 0L, null, null, null, null, false, false, false, false, false, null,
                                G1.n_2.l0(snapshot.recentLogs, line), 4095)));
                    }
                    return F1.o_2.a;
                }
            case 2:
                {
                    SessionManager manager = SessionManager.instance;
                    LogExportJob job = new LogExportJob(2, null);
                    // Launches the export on the session scope and returns at once without
                    // waiting.
                    b2.E_2.t(SessionManager.scope, null, null, job, 3);
                    return F1.o_2.a;
                }
            case 3:
                return I.d_2.O(Boolean.FALSE, a0_2.m);
            case 4:
                return I.d_2.O(Boolean.FALSE, a0_2.m);
            case 5:
                return I.d_2.N(0);
            case 6:
                return I.d_2.N(0);
            case 7:
                {
                    int unused = I.b_2.b;
                    return new n0_2(0L);
                }
            case 8:
                return I.d_2.O("Main", a0_2.m);
            case 9:
                // Height and width are stored as ints but held here as strings. Defaults are 1080
                // height, 1920 width and 60 fps.
                return I.d_2.O(String.valueOf(SettingsStore.getPrefs().getInt("video_height", 1080)), a0_2.m);
            case 10:
                return I.d_2.O(SettingsStore.getPrefs().getInt("video_fps", 60), a0_2.m);
            case 11:
                return I.d_2.O(SettingsStore.getVideoCodec(), a0_2.m);
            case 12:
                return I.d_2.O(SettingsStore.getDisplayMode(), a0_2.m);
            case 13:
                return I.d_2.O(Boolean.FALSE, a0_2.m);
            case 14:
                return I.d_2.O(Boolean.FALSE, a0_2.m);
            case 15:
                return I.d_2.O(SettingsStore.getAudioCodec(), a0_2.m);
            case 16:
                return I.d_2.O(SettingsStore.getPrefs().getBoolean("screen_resource_lifecycle", false), a0_2.m);
            case 17:
                return I.d_2.O(String.valueOf(SettingsStore.getPrefs().getInt("video_width", 1920)), a0_2.m);
            case 18:
                return AppColors.defaults;
            case 19:
                return ThemeKt.darkVariant(AppColors.defaults);
            case 20:
                return ThemeKt.lightVariant(AppColors.defaults);
            case 21:
                return SettingsStore.getTargetDevice();
            case 22:
                return SessionManager.sessionHandle;
            case 23:
                return SystemClock.elapsedRealtime();
            case 24:
                return new Socket();
            case 25:
                {
                    // Key of the current network session, or null when it does not match the chosen device.
                    String device = SessionManager.connectedDevice;
                    Network network = SessionManager.activeNetwork;
                    String address = SessionManager.localAddress;
                    String target = SettingsStore.getTargetDevice();
                    // A null or blank target device accepts any device; otherwise the names must
                    // match ignoring case. An example key is "net|addr|dev". A missing network,
                    // device or address gives null.
                    return network != null && device != null && address != null
                            && (target == null || a2.l_2.z0(target) || target.equalsIgnoreCase(device)) ? network + "|" + address + "|" + device
                            : result;
                }
            case 26:
                return AlleTroRepo$socketProvider$1.create();
            case 27:
                return new Handler(Looper.getMainLooper());
            case 28:
                try {
                    // Blocks the calling thread for 5 seconds. An interruption ends the wait early
                    // and still returns unit.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {}
                return F1.o_2.a;
            default:
                {
                    SessionManager manager = SessionManager.instance;
                    // Returns null unless a session is active. With navigation active it gives the
                    // cue at the current elapsed time; otherwise the portrait icon, or the
                    // notification cue when there is no icon.
                    if (SessionManager.isSessionActive()) {
                        if (SessionManager.isNavigationActive()) {
                            NavigationStateEncoder encoder = NavigationStateEncoder.instance;
                            if (SessionManager.isNavigationActive()) {
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                result = ((CueSource) NavigationStateEncoder.cache.cueSource).cueAt(elapsedRealtime);
                            }
                        } else {
                            NavigationCue cue = NavigationState.portraitIcon();
                            result = cue == null ? NavigationNotificationHandler.currentCue() : cue;
                        }
                    }
                    return result;
                }
        }
    }
}
