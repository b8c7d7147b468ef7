/*
 * Coroutine body that tries the ports of one host in list order and publishes the first that
 * answers. Before each port it checks for cancellation, for a result already stored in the shared
 * reference and for the cancel check returning true, and stops in each case. A port accepted by
 * the prober becomes a (host, port) pair, written to the reference only if it is still empty.
 */
package io.github.alletro.session;

import base.Pair;
import base.Unit;
import concurrency.CoroutineLauncher;
import concurrency.CoroutineScope;
import coroutineimpl.SuspendLambda;
import coroutines.Continuation;
import functions.Function0;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import results.Failures;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class ProbeSuspendLambda extends SuspendLambda implements Function2 {
    public final AtomicReference field;
    public final List<Integer> object;
    public final Function0 title;
    public final Function2 value;
    public final String value2;

    public ProbeSuspendLambda(List list, AtomicReference atomicReference, ProbeCancelCheck cancelCheck, PortProber portProber, String string, Continuation continuation) {
        super(2, continuation);
        this.object = list;
        this.field = atomicReference;
        this.title = cancelCheck;
        this.value = portProber;
        this.value2 = string;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies the captured list, reference, check, prober and host into a new instance bound to
        // the given continuation.
        return new ProbeSuspendLambda(this.object, this.field, (ProbeCancelCheck) this.title, (PortProber) this.value, this.value2, continuation);
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((ProbeSuspendLambda) this.create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Failures.throwUnchecked(object);
        Iterator it = this.object.iterator();
        int port;
        do {
            if (!it.hasNext()) {
                return Unit.INSTANCE;
            }
            port = ((Number) it.next()).intValue();
            // ensureActive throws if the coroutine was cancelled, so a cancelled probe ends with a
            // CancellationException rather than Unit.
            CoroutineLauncher.ensureActive(this.getContext());
            if (this.field.get() != null || (Boolean) this.title.invoke()) {
                return Unit.INSTANCE;
            }
        } while (!((Boolean) this.value.invoke(this.value2, new Integer(port))).booleanValue());
        Integer portValue = new Integer(port);
        Pair match = new Pair(this.value2, portValue);
        // Publish the first match only; stop once another probe has won
        while (!this.field.compareAndSet(null, match)) {
            // compareAndSet on AtomicReference does not fail spuriously, so continue is taken only
            // if the reference was reset to null between the two calls.
            if (this.field.get() == null) {
                continue;
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}
