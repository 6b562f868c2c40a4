package yo.lib.mp.model

/**
 * Purchases as the app store reports them. No store service is reachable from this build, so
 * nothing is bought: only a test's own call sets a purchase.
 */
class BillingModel {
    var isSubscribed = false
        internal set
    var isTrial = false
        internal set
    var hasUserTriedIntroductorySubscription = false
        internal set

    /** For tests only: sets what the store would report. */
    fun setPurchaseStateForTest(subscribed: Boolean, trial: Boolean) {
        isSubscribed = subscribed
        isTrial = trial
    }
}
