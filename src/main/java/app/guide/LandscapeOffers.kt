/*
 * Picks which single guide, offer or dialog to show the user, as a GuideController bound to a
 * window. Each show method walks an ordered chain of conditions read from GeneralOptions,
 * GeneralSettings, remote config and platform checks. It starts the first guide that matches
 * through startGuide and returns true, so at most one guide starts per call. onStart tries the
 * urgent guides first and then showNextPrompt, and the notification permission guide reports back
 * through onPermissionGuideFinished. Dialogs are built on the activity that the mainFragment
 * getter reaches.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.CheckBox
import app.analytics.Analytics
import time.SunTimes
import app.main.MainFragment
import platform.NotificationSupport
import platform.AppVersions
import permission.Permissions
import util.BoolFormatter
import alarmclock.Alarm
import guide.ChooseGuide
import guide.Guide
import guide.GuideController
import guide.LandscapeSelectionGuide
import guide.PermissionGuide
import app.window.DisplayContainer
import app.host.HostContext
import rs.lib.mp.event.EventListener
import core.AppContext
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class LandscapeOffers(win: DisplayContainer) : GuideController(win) {
    /**
     * Attached only to the notification permission guide in showUrgentGuide. It disposes that
     * guide and clears the current guide before anything else is started.
     */
    private val onPermissionGuideFinished = object : EventListener<Guide> {
        override fun onEvent(d: Guide?) {
            val guide = checkNotNull(d) as PermissionGuide
            val first = guide.isFirst
            guide.dispose()
            setCurrentGuide(null)
            // When the permission guide ran as the first guide, the chain stops here; otherwise
            // the ordinary prompts continue.
            if (first) {
                return
            }
            showNextPrompt()
        }
    }

    /**
     * Runs the promo event check, then the inspector tutorial, then the guide chain. A true result
     * from the promo check ends the call, so only one of the three starts.
     */
    private fun showNextPrompt() {
        if (checkRustorePromo()) return
        // The tutorial is skipped when the inspector is already visible, even if the tutorial was
        // never completed.
        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorTutorial()
            return
        }
        continueGuides()
    }

    /**
     * Returns true only if the promo guide was started. Both onStart paths reach this check, and
     * marking the feature seen afterwards keeps the guide from starting a second time.
     */
    private fun checkRustorePromo(): Boolean {
        // All three conditions must pass: the promo event is on, its id matches this tag, and the
        // tag has not been marked seen.
        if (!YoModel.remoteConfig.isRustorePromoEvent || YoModel.remoteConfig.rustorePromoEventId != "rustore_authored_landscape" || GeneralOptions.wasFeatureSeen("rustore_authored_landscape")) {
            return false
        }
        val guide = PhotoLandscapeTask(this)
        guide.isImportant = true
        startGuide(guide)
        // Marked seen right after startGuide, so the guide is offered once whether or not the user
        // finishes it.
        GeneralOptions.markFeatureSeen("rustore_authored_landscape")
        return true
    }

    /**
     * Builds the warning from the shared check-box layout. The OK handler stores the box's state
     * as the future show-again flag.
     */
    private fun showExternalStorageWarning() {
        val controller = mainFragment
        val view = View.inflate(controller.activity, R.layout.alert_check_box, null)
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        // Checked by default, so pressing OK without touching the box keeps the warning enabled
        // for later starts.
        checkBox.setChecked(true)
        checkBox.setText(Localizer.translate("Show again"))
        val builder = AlertDialog.Builder(mainFragment.activity)
        val message = Localizer.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
        val title = Localizer.translate("YoWindow installed on an external storage.")
        builder.setMessage(message).setView(view).setCancelable(true).setTitle(title).setPositiveButton("OK") { dialog, i ->
            saveExternalStorageChoice(checkBox, dialog, i)
        }
        builder.create().show()
    }

    /**
     * One-time update card, shown only to installs with installVersionCode of 1045 or lower that
     * have not seen the tag. The tag is set on the guide as its feature id.
     */
    private fun checkUpdateOffer(): Boolean {
        val tag = "com.yowindow.ocean-update"
        if (GeneralOptions.wasFeatureSeen(tag) || GeneralOptions.installVersionCode > 1045) {
            return false
        }
        val guide = SingleLandscapeGuide(this, "com.yowindow.ocean", R.drawable.ocean_promo_512)
        val knob = guide.card()
        knob.setLabel(Localizer.translate("Updated"))
        // Requires this landscape to be in LandscapeInfoCollection; the !! throws if getOrNull
        // returns null.
        val info = LandscapeInfoCollection.getOrNull("com.yowindow.ocean")!!
        val title = checkNotNull(info.manifest.name)
        knob.setTitle(Localizer.translate(title) + " - " + Localizer.translate("Updated"))
        knob.setText("🐳⛵🛳️ " + Localizer.translate("Fish and ships"))
        guide.setFeatureId(tag)
        startGuide(guide)
        return true
    }

    /**
     * The notification permission guide needs all four checks: SDK 33 or newer, notifications
     * available, permission not held, and no earlier request. When any check fails, the promo
     * event check decides the result.
     */
    override fun showUrgentGuide(): Boolean {
        if (Build.VERSION.SDK_INT >= 33
            && YoModel.areNotificationsAvailable
            && !AppVersions.hasNotificationPermission(AppContext.get())
            && !GeneralOptions.isNotificationPermissionRequested
        ) {
            val guide = NotificationPermissionGuide(this)
            // The listener is what moves the flow on after this guide ends. Without it,
            // showNextPrompt would not run after the permission step.
            guide.onFinished.addListener(onPermissionGuideFinished)
            startGuide(guide)
            return true
        }
        return checkRustorePromo()
    }

    /**
     * Returns early if a ChooseGuide is already current, so repeated calls do not stack choosers.
     */
    override fun showChooser() {
        val currentGuide = getCurrentGuide()
        if (currentGuide is ChooseGuide) {
            return
        }
        val guide = ChooseGuide(this)
        guide.setMode(1)
        guide.isImportant = true
        startGuide(guide)
    }

    /**
     * Tries each candidate in order and returns true at the first guide started. Later candidates
     * wait for a later session.
     */
    override fun showSessionGuide(): Boolean {
        if (checkUpdateOffer()) return true
        val homeId = YoModel.locationManager.resolveHomeId()
        val info = LocationInfoCollection.get(homeId)
        // Daylight at the home location is used only to gate the photo landscape offer.
        val isDaylight = info.isDaylight(SunTimes.now())
        if (!GeneralOptions.wasPhotoLandscapeMade && YoModel.isAuthorLandscapesSupported()) {
            val count = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
            // A stored count of -1 turns the offer off. Otherwise it waits until the session count
            // reaches the stored value; for example, a stored 5 fires from the fifth session on.
            if (count != -1.toLong()
                && GeneralSettings.activitySessionCount >= count
                && isDaylight
            ) {
                startGuide(PhotoLandscapeTask(this))
                return true
            }
        }
        if (StorageAccessGuide.isNeeded(mainFragment.activity)) {
            startGuide(StorageAccessGuide(this))
            return true
        }
        if (AlarmClockGuide.shouldShowAlarmGuide(mainFragment.requireContext()) && YoModel.isAlarmClockSupported()) {
            startGuide(AlarmClockGuide(this))
            return true
        }
        val nextOfferLaunchCount = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
        // Uses the same -1 rule and session threshold as above. TemperatureOffer writes this key
        // when its dialog is dismissed.
        if (TemperatureOffer.isOfferAvailable() && nextOfferLaunchCount != -1.toLong() && GeneralSettings.activitySessionCount >= nextOfferLaunchCount) {
            startGuide(TemperatureOffer(this))
            return true
        }
        // Reached only when alarm clocks are supported and Permissions.isGranted is false for the
        // fragment's context.
        if (YoModel.isAlarmClockSupported() && !Permissions.isGranted(mainFragment.requireContext())) {
            // Only offered when at least one alarm is enabled
            val alarmRows = Alarm.getAlarms(mainFragment.requireContext().contentResolver, null, null)
            var hasEnabledAlarm = false
            for (alarm in alarmRows) {
                if (!alarm.enabled) continue
                hasEnabledAlarm = true
                break
            }
            if (hasEnabledAlarm) {
                val guide = ExactAlarmGuide(this)
                guide.isImportant = true
                startGuide(guide)
                return true
            }
        }
        val context = mainFragment.requireContext()
        if (BatteryOptimizationGuide.isNeeded(context)) {
            startGuide(BatteryOptimizationGuide(this))
            return true
        }
        // SpecialAccessGuide is offered only while the fragment has a host view.
        if (mainFragment.findHostView() != null && SpecialAccessGuide.isNeeded()) {
            startGuide(SpecialAccessGuide(this))
            return true
        }
        return false
    }

    /**
     * Casts the window to HostContext and its fragment to MainFragment. Either cast throws if the
     * window is hosted differently.
     */
    val mainFragment: MainFragment
        get() {
            return (requireWin() as HostContext).requireFragment() as MainFragment
        }

    /**
     * Urgent guides take priority. showNextPrompt runs only when none of them started.
     */
    override fun onStart() {
        if (showUrgentGuide()) return
        showNextPrompt()
    }

    /**
     * Ordered start-up checks. The first match starts its guide and returns true.
     */
    override fun showStartGuide(): Boolean {
        if (StoragePermissionGuide.isNeeded()) {
            val guide = StoragePermissionGuide(this)
            guide.isImportant = true
            startGuide(guide)
            return true
        }

        // The analytics event is logged on every call that gets past the storage permission check,
        // whether or not the offer below is shown.
        val external = AppVersions.hasExternalStorageAccess(AppContext.get())
        val properties = HashMap<String, String>()
        properties["action"] = BoolFormatter.format(external)
        Analytics.logEvent("externalStorage", properties)
        // Needs both the stored flag and external storage access. The flag is cleared only by
        // unchecking the box in the warning dialog.
        if (GeneralOptions.toShowExternalStorageAlert && external) {
            startGuide(ExternalStorageOffer(this))
            return true
        }

        val homeId = YoModel.locationManager.resolveHomeId()
        // If notifications are disabled, the landscapes are marked notified instead, so they are
        // not offered again on the next start.
        if (LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId).isNotEmpty()) {
            if (NotificationSupport.isEnabled()) {
                startGuide(NewLandscapesGuide(this))
                return true
            }
            LocationLandscapeUtil.markAllLandscapesNotified(homeId)
        }
        // The pending flag is cleared only when notifications are disabled. Otherwise the guide is
        // started with setShowDialog(true).
        if (GeneralSettings.isNewLandscapesNotificationPending) {
            if (NotificationSupport.isEnabled()) {
                val newLandscapesGuide = NewLandscapesGuide(this)
                val removeNotification = true
                newLandscapesGuide.setShowDialog(removeNotification)
                startGuide(newLandscapesGuide)
                return true
            }
            GeneralSettings.isNewLandscapesNotificationPending = false
        }
        // The selection guide appears only while the user has neither tapped the landscape button
        // nor selected any landscape.
        if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
            startGuide(LandscapeSelectionGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1306 && !GeneralOptions.wasFeatureSeen("unlimitedRadar") && YoModel.remoteConfig.getBoolean("show_radar_button")) {
            startGuide(RadarButtonGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1335 && !GeneralOptions.wasFeatureSeen("waterOnPhoto")) {
            startGuide(WaterOnPhotoGuide(this))
            return true
        }
        val info = LocationInfoCollection.get(homeId)
        // Needs the home location in Russia, a Russian locale, a non-empty publish URL from remote
        // config, and the feature not yet seen.
        if (info.isRussia && Localizer.isRussianLocale() && YoModel.remoteConfig.getString("sber_publish_url") != "" && !GeneralOptions.wasFeatureSeen("sberPublish")) {
            startGuide(SberPublishGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode <= 1344 && YoModel.store == Store.RUSTORE && !GeneralOptions.isRuSubscriptionOffered) {
            startGuide(RuSubscriptionGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1078 && !GeneralOptions.wasOpenAnyLandscapeSeen) {
            startGuide(OpenAnyLandscapeOffer(this))
            return true
        }
        // The consent dialog is shown directly, not through startGuide. The method still returns
        // false, so callers treat it as no guide started.
        if (YoModel.remoteConfig.getBoolean("support_gdpr")) {
            val controller = YoModel.ad.gdprController
            if (controller != null && controller.needsConsent()) {
                (controller as ads.GdprControllerImpl).show(mainFragment)
            }
        }
        return false
    }

    /**
     * launch shows the warning dialog and then calls finish at once, so the guide ends while the
     * dialog is still open.
     */
    private inner class ExternalStorageOffer constructor(host: LandscapeOffers) : Guide(host) {
        protected override fun launch() {
            showExternalStorageWarningFor(this@LandscapeOffers)
            finish()
        }
    }

    /**
     * The dialog title is the package name passed in. Update opens the store page through
     * openRatePage.
     */
    fun showUpdateRequiredDialog(packageName: String) {
        val message = Localizer.translate("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(packageName).setPositiveButton(Localizer.translate("Update")) { d, w ->
            openRatePage(this@LandscapeOffers, d, w)
        }
        builder.create().show()
    }

    /**
     * Open passes landscapeId to the main fragment's window, with false as the second argument.
     */
    fun showAlertDialog(title: String, message: String, landscapeId: String) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton(Localizer.translate("Open")) { d, w ->
            openLandscapeFromDialog(this@LandscapeOffers, landscapeId, d, w)
        }
        builder.create().show()
    }


    companion object {
        private fun openLandscapeFromDialog(guide: LandscapeOffers, id: String, d: DialogInterface, which: Int) {
            guide.mainFragment.requireWin().openLandscape(id, false)
        }

        /**
         * Runs from the OK button only. Unchecking the box turns off future external storage
         * offers in showStartGuide.
         */
        private fun saveExternalStorageChoice(checkBox: CheckBox, dialog: DialogInterface, which: Int) {
            val value = checkBox.isChecked
            GeneralOptions.toShowExternalStorageAlert = value
        }

        private fun openRatePage(guide: LandscapeOffers, d: DialogInterface, which: Int) {
            val activity = guide.mainFragment.requireActivity()
            YoModelHelper.openStoreRatePage(activity)
        }

        private fun showExternalStorageWarningFor(controller: LandscapeOffers) {
            controller.showExternalStorageWarning()
        }
    }
}
