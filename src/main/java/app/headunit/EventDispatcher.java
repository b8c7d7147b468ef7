package app.headunit;

import I.f0_2;
import I.m0_2;

import io.github.alletro.session.EngineEventListener;

public final class EventDispatcher implements S1.a_2 {
    /**
     * This constructor always uses kind 0, which writes the value into the holder.
     */
    public EventDispatcher(f0_2 holder, int mode) {
        this.kind = 0;
        this.value = mode;
        this.target = holder;
    }

    public EventDispatcher(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                ((m0_2)(f0_2)this.target).h(this.value);
                return F1.o_2.a;
            case 1:
                {
                    // The value is boxed for the one-argument callback.
                    Integer boxed = this.value;
                    ((S1.c_2)this.target).invoke(boxed);
                    return F1.o_2.a;
                }
            default:
                // Returns the listener's result rather than unit.
                return EngineEventListener.handleEvent((EngineEventListener)this.target, this.value);
        }
    }

    public final int kind;
    public final int value;
    public final Object target;
}
