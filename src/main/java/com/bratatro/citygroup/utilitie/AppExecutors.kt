/*
 * Queues background work onto one shared thread, so tasks run one at a time in submission order.
 */
package com.bratatro.citygroup.utilitie

import java.util.concurrent.Executors

private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

/**
 *Describe: 全局使用的子线程
 */
fun runOnIoThread(f: () -> Unit) {
    IO_EXECUTOR.execute(f)
}
