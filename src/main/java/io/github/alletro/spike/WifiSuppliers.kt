/*
 * Three aliases for zero-argument functions, evaluated only when invoked.
 */
package io.github.alletro.spike

/** ConnectAttempt 的各项检查与读取：调用时才求值。 */
typealias SelectionCallable<T> = () -> T

typealias WifiBinderSupplier<T> = () -> T

typealias WifiSupplier<T> = () -> T
