// Stand-in for Flutter's engine and its cache (not served here): the engine only holds the
// messenger that method channels are set on; the cache keeps engines by id.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

object FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    fun getInstance() = this

    fun put(engineId: String, engine: FlutterEngine) = engines.put(engineId, engine)

    fun get(engineId: String) = engines[engineId]

    fun remove(engineId: String) = engines.remove(engineId)
}
