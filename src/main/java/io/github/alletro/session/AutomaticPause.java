/*
 * Immutable value holding a boot identifier and two long deadlines; equality, hashing and toString
 * all use all three fields, so two instances are equal only when every field matches.
 */
package io.github.alletro.session;

public final class AutomaticPause {
    public final int boot;
    public final long elapsedDeadline;
    public final long wallDeadline;

    /**
     * Takes the elapsed deadline first and the boot id second, unlike the field order.
     */
    public AutomaticPause(long elapsedDeadline, int bootId, long wallDeadline) {
        this.boot = bootId;
        this.elapsedDeadline = elapsedDeadline;
        this.wallDeadline = wallDeadline;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutomaticPause)) {
            return false;
        }
        AutomaticPause pause = (AutomaticPause) other;
        if (this.boot != pause.boot) {
            return false;
        }
        if (this.elapsedDeadline != pause.elapsedDeadline) {
            return false;
        }
        return this.wallDeadline == pause.wallDeadline;
    }

    @Override
    public final int hashCode() {
        // Combines as (hash(boot) * 31 + hash(elapsedDeadline)) * 31 + hash(wallDeadline); boot 2,
        // elapsed 10, wall 5 gives (62 + 10) * 31 + 5 = 2237.
        int result = Integer.hashCode(this.boot) * 31;
        int combined = (result + Long.hashCode(this.elapsedDeadline)) * 31;
        return Long.hashCode(this.wallDeadline) + combined;
    }

    @Override
    public final String toString() {
        return "AutomaticConnectionPause(boot=" + this.boot + ", elapsedDeadline=" + this.elapsedDeadline + ", wallDeadline=" + this.wallDeadline + ")";
    }
}
