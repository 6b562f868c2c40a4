package yo.lib.mp.model

/** The app store this build is published in; each has its own product page. */
enum class Store(val productPageUrl: String) {
    GOOGLE("https://play.google.com/store/apps/details?id="),
    HUAWEI("https://appgallery.huawei.com/app/"),
    RUSTORE("https://www.rustore.ru/catalog/app/")
}
