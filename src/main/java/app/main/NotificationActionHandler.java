/*
 * Acts on an intent opened from a notification. It logs the notification id, then runs only the
 * first matching action. An update-required dialog is shown if the intent names a newer version
 * code than the installed one. An alert dialog is shown if a landscape extra is present. Otherwise
 * the id picks the photo landscape task, the sale dialog, the Easter egg dialog, or opening a URL.
 * All dialogs are built on the host's guide controller cast to LandscapeOffers, so handleIntent
 * needs the host that detach clears.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.guide.LandscapeOffers;
import app.guide.PhotoLandscapeTask;

import java.util.HashMap;
import java.util.Map;

import platform.AppVersions;

import app.dialog.SaleDialog;
import app.dialog.EasterEggHuntDialog;

import app.analytics.Analytics;

import core.Log;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

import i18n.Localizer;

import app.check.Check;

public class NotificationActionHandler {
    /**
     * Notification ids compared against the intent's id extra.
     */
    private static String photoLandscapeId = "photoLandscape";
    private static String easterEggHuntId = "easterEggHunt";
    private static String saleId = "sale";
    private static String urlId = "url";
    private ActivityHost host;

    public NotificationActionHandler(ActivityHost host) {
        this.host = host;
    }

    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra(NotificationExtras.TITLE);
        String text = intent.getStringExtra(NotificationExtras.TEXT);
        String id = intent.getStringExtra(NotificationExtras.ID);
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        Analytics.logEvent("notifications", params);
        String versionCodeString = intent.getStringExtra("versionCode");
        // A missing or non-numeric versionCode makes parseInt throw; the value then stays -1,
        // which disables the update check.
        int versionCode = -1;
        try {
            versionCode = Integer.parseInt(versionCodeString);
        } catch (NumberFormatException e) {
            Log.error(e);
        }
        // Example: an extra of "205" with installed version 200 requires an update; with installed
        // version 205 it does not.
        boolean isUpdateRequired = versionCode != -1 && AppVersions.getVersionCode(this.host.getActivity()) < versionCode;
        LandscapeOffers landscapeOffers = (LandscapeOffers) this.host.getMainController().getGuideController();
        if (isUpdateRequired) {
            landscapeOffers.showUpdateRequiredDialog(title);
            return;
        }

        String alertMessage = intent.getStringExtra("landscape");
        if (alertMessage != null) {
            landscapeOffers.showAlertDialog(title, text, alertMessage);
            return;
        }

        // With no id, only the analytics event above is logged.
        if (id == null) {
            return;
        }

        if (Check.equal(id, photoLandscapeId)) {
            PhotoLandscapeTask controller = new PhotoLandscapeTask(landscapeOffers);
            controller.fromNotification = true;
            controller.start();
        } else {
            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            if (Check.equal(id, saleId)) {
                // The sale dialog appears only for a free license whose user has never tried the
                // introductory subscription and cannot unlock the app through the people option.
                if (licenseManager.isFree() && !YoModel.billingModel.getHasUserTriedIntroductorySubscription() && !licenseManager.getCanUnlockForPeople()) {
                    SaleDialog dialog = new SaleDialog(landscapeOffers);
                    dialog.fromNotification = true;
                    dialog.start();
                }
            } else if (Check.equal(id, easterEggHuntId)) {
                EasterEggHuntDialog eggDialog = new EasterEggHuntDialog(landscapeOffers);
                eggDialog.fromNotification = true;
                eggDialog.start();

            } else if (Check.equal(id, urlId)) {
                String url = intent.getStringExtra("url");
                if (url == null) return;

                Activity activity = this.host.getActivity();

                Uri uri = Uri.parse(url);
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                // With no app able to open the URL, a translated error toast is shown; any other
                // failure is only logged.
                try {
                    activity.startActivity(urlIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
    }

    /**
     * Drops the host reference; handleIntent must not be called afterwards.
     */
    public void detach() {
        host = null;
    }
}
