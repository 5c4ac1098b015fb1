// Stand-in for the host IDE platform: coroutines bound to a lifetime.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launch(block: suspend CoroutineScope.() -> Unit): Job = myScope.launch(block = block)
