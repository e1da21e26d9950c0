package com.renratia.concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The coroutine scope that a tile launches its main-thread work in. */
class ClosableScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main)
