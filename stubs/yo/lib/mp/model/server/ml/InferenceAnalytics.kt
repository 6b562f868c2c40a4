// Stand-in for the analytics service that receives the sky-mask inference timings and errors: it logs them.
package yo.lib.mp.model.server.ml

import core.Logger

object InferenceAnalytics {
    fun logServerInferenceError(tag: String) = Logger.info("InferenceAnalytics: server error $tag")

    fun logServerInferenceWaitTimeInMillis(ms: Long) = Logger.info("InferenceAnalytics: wait $ms ms")

    fun logInferenceExecutionTime(stage: String, ms: Long) = Logger.info("InferenceAnalytics: $stage $ms ms")
}
