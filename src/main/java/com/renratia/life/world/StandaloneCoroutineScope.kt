package com.renratia.life.world

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The content provider's own coroutine scope: its server calls run on the IO threads. */
class StandaloneCoroutineScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
