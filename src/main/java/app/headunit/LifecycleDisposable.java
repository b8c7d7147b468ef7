package app.headunit;

import I.L_2;

public final class LifecycleDisposable implements L_2 {
    public final int stage;
    public final androidx.lifecycle.u_2 lifecycleOwner;
    public final androidx.lifecycle.s_2 lifecycleObserver;

    public LifecycleDisposable(androidx.lifecycle.u_2 owner, androidx.lifecycle.s_2 observer, int stage) {
        this.stage = stage;
        this.lifecycleOwner = owner;
        this.lifecycleObserver = observer;
    }

    /**
     * Every stage makes the same call on the owner's lifecycle with the stored observer. The stage
     * value does not change what this does.
     */
    @Override
    public final void a() {
        switch (this.stage) {
            case 0:
                this.lifecycleOwner.getLifecycle().b(this.lifecycleObserver);
                return;
            case 1:
                this.lifecycleOwner.getLifecycle().b(this.lifecycleObserver);
                return;
            default:
                this.lifecycleOwner.getLifecycle().b(this.lifecycleObserver);
                return;
        }
    }
}
