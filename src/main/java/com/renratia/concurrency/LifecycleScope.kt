package com.renratia.concurrency

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A main-thread coroutine scope that an owner's lifecycle cancels when it is destroyed. */
class LifecycleScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main), LifecycleObserver {
    /**
     * Runs only if this scope is added as an observer of a lifecycle. Otherwise nothing cancels
     * it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() = cancel()
}
