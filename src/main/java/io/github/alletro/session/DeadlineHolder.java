/*
 * Mutable holder of an int position and a long value, without behavior.
 */
package io.github.alletro.session;

public final class DeadlineHolder {
    public int position;
    public long value;
}
