/*
 * Uncaught-exception handler that first writes the crash to the session log, then passes the
 * exception to the handler it wraps, or ends its own process when there is none.
 */
package io.github.alletro.session;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import android.os.Process;

import java.util.Iterator;

public final class CrashLoggingHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLoggingHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        SessionManager sessionManager = SessionManager.instance;
        try {
            // The header line carries the thread name, exception class and message; each following
            // stack line is indented four spaces.
            SessionManager.log("!!! CRASH（线程 " + thread.getName() + "）：" + th.getClass().getName() + ": " + th.getMessage());
            // Log at most the first 80 lines of the stack trace
            Iterator it = SequencesKt.take(StringsKt.lineSequence(ExceptionsKt.stackTraceToString(th)), 80).iterator();
            while (it.hasNext()) {
                SessionManager.log("    " + ((String) it.next()));
            }
        } catch (Throwable th2) {
            // A failure while logging is captured and dropped so the chained handler below still
            // runs.
            ResultKt.createFailure(th2);
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        } else {
            // With no previous handler the process is killed through its own pid.
            Process.killProcess(Process.myPid());
        }
    }
}
