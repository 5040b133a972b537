/*
 * Holds a single shared lock object; the private constructor prevents instances.
 */
package com.torritra.app;

final class NativeInference {
    private NativeInference() {}

    // 进程级互斥锁。
    static final Object LOCK = new Object();
}
