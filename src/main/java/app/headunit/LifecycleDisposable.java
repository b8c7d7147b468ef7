package app.headunit;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleDisposable implements DisposableEffectResult {
    public final int stage;
    public final LifecycleOwner lifecycleOwner;
    public final LifecycleObserver lifecycleObserver;

    public LifecycleDisposable(LifecycleOwner owner, LifecycleObserver observer, int stage) {
        this.stage = stage;
        this.lifecycleOwner = owner;
        this.lifecycleObserver = observer;
    }

    /**
     * Every stage makes the same call on the owner's lifecycle with the stored observer. The stage
     * value does not change what this does.
     */
    @Override
    public final void dispose() {
        switch (this.stage) {
            case 0:
                this.lifecycleOwner.getLifecycle().removeObserver(this.lifecycleObserver);
                return;
            case 1:
                this.lifecycleOwner.getLifecycle().removeObserver(this.lifecycleObserver);
                return;
            default:
                this.lifecycleOwner.getLifecycle().removeObserver(this.lifecycleObserver);
                return;
        }
    }
}
