/*
 * Coroutine body that returns the session log as a list of lines. Under the shared log lock it
 * flushes the writer, then reads the rotated file and the current file from the app's files
 * directory and joins them. A read failure is logged and treated as no lines, and an empty result
 * falls back to the recentLogs of the current session snapshot.
 */
package io.github.alletro.session;

import base.ResultKt;
import base.Unit;
import app.ui.setup.EmptyList;
import app.ui.setup.ListUtils;
import app.ui.setup.SetupScreensKt;
import concurrency.CoroutineScope;
import coroutineimpl.SuspendLambda;
import coroutines.Continuation;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import results.Failures;
import app.session.SessionSnapshot;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LogReadSuspendLambda extends SuspendLambda implements Function2 {
    public Object scope;

    public LogReadSuspendLambda(int n, Continuation completionFunction) {
        super(n, completionFunction);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Arity 2 matches the (scope, continuation) call; the scope is stored on the new instance,
        // not on this one.
        LogReadSuspendLambda suspendLambda = new LogReadSuspendLambda(2, continuation);
        suspendLambda.scope = obj;
        return suspendLambda;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        // Each call builds a fresh instance and runs its body at once with Unit as the resume
        // value.
        return ((LogReadSuspendLambda) this.create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Failures.throwUnchecked(object);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        Collection collection;
        // Flushing first, inside logLock, puts lines still buffered in logWriter into the file
        // read below.
        synchronized (SessionManager.logLock) {
            Object lines;
            try {
                BufferedWriter bufferedWriter = SessionManager.logWriter;
                if (bufferedWriter != null) {
                    bufferedWriter.flush();
                }
                // A missing context or files directory yields an empty list, which then falls back
                // to recentLogs.
                Context appContext = SessionManager.appContext;
                if (appContext != null) {
                    File filesDir = appContext.getFilesDir();
                    if (filesDir != null) {
                        // Rotated history first, then the current log
                        Iterable fileNames = SetupScreensKt.listOf(new String[]{"alletro-session.log.1", "alletro-session.log"});
                        ArrayList list = new ArrayList<>();
                        lines = list;
                        for (String name : (Iterable<String>) fileNames) {
                            File file = new File(filesDir, name);
                            // A missing file adds nothing; with 3 lines in the .1 file and 5 in
                            // the current one the list holds 8, the .1 lines first.
                            ListUtils.addAll(list, file.exists() ? kotlin.io.FilesKt.readLines(file, kotlin.text.Charsets.UTF_8) : EmptyList.INSTANCE);
                        }
                    } else {
                        lines = EmptyList.INSTANCE;
                    }
                } else {
                    lines = EmptyList.INSTANCE;
                }
            } catch (Throwable error) {
                lines = Failures.wrapThrowable(error);
            }
            Throwable failure = ResultKt.exceptionOrNull(lines);
            if (failure != null) {
                SessionManager sessionManager = SessionManager.instance;
                // The warning includes the failure message; the empty list set next then leads to
                // the recentLogs fallback.
                SessionManager.logWarning("LOG: 读取保留历史失败 " + failure.getMessage() + "，回退当前环形日志");
                lines = EmptyList.INSTANCE;
            }
            collection = (List) lines;
            // Empty covers no log files, no files directory and a failed read alike.
            if (collection.isEmpty()) {
                collection = ((SessionSnapshot) SessionManager.sessionState.getValue()).recentLogs;
            }
        }
        return collection;
    }
}
