package yo.lib.mp.model

/**
 * The licence: free unless the store reports a subscription. Sale mode is a campaign that the remote
 * config announces, not a purchase.
 */
class LicenseManager(private val billing: BillingModel, private val config: RemoteConfig) {
    /** No one else can unlock the app for this user. */
    val canUnlockForPeople = false

    val discountPercent: Int
        get() = config.getString("sale_discount_percent")?.toIntOrNull() ?: 0

    fun isFree() = !billing.isSubscribed

    fun isTrial() = billing.isSubscribed && billing.isTrial

    fun isSaleMode() = config.getBoolean("sale_mode")
}
