package com.alsavan.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect call subscribes to upstream again, wrapping the given collector.
 */
class SpecialMappedFlow<T>(private val upstream: Flow<T>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SpecialMapCollector(collector))
    }
}
