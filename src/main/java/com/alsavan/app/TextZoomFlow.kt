/*
 * Each collect call runs one upstream collection, passing every upstream value to a
 * TextZoomCollector that wraps the downstream collector.
 */
package com.alsavan.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextZoomFlow<T>(private val upstream: Flow<T>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TextZoomCollector(collector))
    }
}
