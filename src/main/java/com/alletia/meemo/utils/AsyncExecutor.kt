package com.alletia.meemo.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The SDK's worker threads: a shared pool, and one serial thread for long background jobs. */
object AsyncExecutor {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "meemo-async").apply { isDaemon = true } }
    private val background: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "meemo-bg").apply { isDaemon = true } }

    fun getExecutor(): ExecutorService = pool

    fun runAsync(task: () -> Unit) {
        pool.execute(task)
    }

    fun runBackground(task: () -> Unit) {
        background.execute(task)
    }
}
