// SpikeShell 与 Shizuku user service（SpikeShellService，shell uid）之间的接口。
package io.github.alletro.spike;

import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.Surface;

interface ISpikeShell {
    String status();
    String audioCaptureStatus();
    String inputState();
    String prepareProjection(String retainedMapName);
    String createDisplay(in Surface surface, int width, int height, int dpi, int flags, String name);
    String updateDisplaySurface(int id, in Surface surface, int width, int height, int dpi);
    String releaseDisplay();
    String releaseDisplayById(int displayId);
    String touchEvent(int displayId, in MotionEvent event);
    String consoleKey(int displayId, int keyCode, int metaState);
    String tap(int displayId, int x, int y);
    String swipe(int displayId, int x1, int y1, int x2, int y2, int durationMs);
    String motion(int displayId, int action, int x, int y, long downTimeMs);
    String pinch(int displayId, int cx, int cy, int from, int to, int steps);
    boolean setPhysicalScreenPower(boolean on);
    ParcelFileDescriptor[] startSplitAudioCapture(IBinder owner, int navigationUid);
    ParcelFileDescriptor startAudioCapture(IBinder owner);
    void stopAudioCapture();
    String startWifiSelection(IBinder owner, String token, String ssid, String bssid, int uid);
    String stopWifiSelection(String token);
    String startBluetoothDiscoverable(IBinder owner, String token, int seconds);
    String stopBluetoothDiscoverable(String token);
    String readDisplayImePolicy(int displayId);
}
