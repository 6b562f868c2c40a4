/*
 * Sends launch analytics events. trackReferrer classifies the intent's referrer as a web link or
 * the Google app and logs an external-link visit. trackSettings logs a snapshot of the user's
 * setup: geolocation, the home location's weather providers and station, landscape choice, sound
 * and alarms. Values are read from app-wide model singletons at call time, so the methods report
 * whatever state exists when they are invoked.
 */
package app.main;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import app.analytics.Analytics;
import crash.CrashReporter;

import app.alarm.AlarmClockModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

import app.core.AppContainer;

import app.check.Check;

public class LaunchAnalytics {
    private final ActivityHost host;

    public LaunchAnalytics(ActivityHost host) {
        this.host = host;
    }

    /**
     * Returns the referrer from the URI extra if one is present, otherwise the string extra parsed
     * as a URI, otherwise null.
     */
    private Uri getReferrerUri(Intent intent) {
        // Prefer the referrer passed as a URI.
        Uri referrerUri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrerUri != null) {
            return referrerUri;
        }

        // Fall back to the referrer passed as a string.
        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
            }
        }

        return null;
    }

    public void trackReferrer(Intent intent) {
        Uri referrer = getReferrerUri(intent);
        if (referrer != null) {
            // Despite its name, this variable holds the URI scheme, which decides the referrer
            // category.
            String host = referrer.getScheme();
            if (host == null) return;
            if (host.equals("http") || host.equals("https")) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "web");
                Analytics.logEvent("external_link_visit", params);
                return;
            } else if (host.equals("android-app")) {
                try {
                    // A malformed android-app URI throws here; the failing URL is attached to the
                    // crash report, and no event is logged.
                    AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(referrer);
                    String packageName = appUri.getPackageName();

                    if ("com.google.android.googlequicksearchbox".equals(packageName)) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("source", "Google app");
                        Analytics.logEvent("external_link_visit", params);
                        return;
                    }

                    // Crawler visits, like visits from any other package, log no event.
                    if ("com.google.appcrawler".equals(packageName)) {
                        return;
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    CrashReporter.setString("url", referrer.toString());
                    CrashReporter.report(e);
                }
            }
        }
    }

    public void trackSettings() {
        LocationManager locationManager = AppContainer.getInstance().getModel().getLocationManager();
        boolean isGeoLocationEnabled = locationManager.isGeoLocationEnabled();
        Map<String, String> params = new HashMap<String, String>();
        params.put("value", Boolean.toString(isGeoLocationEnabled));
        Analytics.logEvent("geo_location", params);
        // Provider, station and landscape-selection events are only logged when the resolved home
        // id has known location info.
        String homeId = locationManager.resolveHomeId();
        LocationInfo info = LocationInfoCollection.get(homeId);
        if (info != null) {
            String provider;
            provider = locationManager.findSelectedProviderId(homeId, "current");
            params = new HashMap<String, String>();
            params.put("providerId", provider);
            Analytics.logEvent("current_provider", params);

            provider = locationManager.findSelectedProviderId(homeId, "forecast");
            params = new HashMap<String, String>();
            params.put("providerId", provider);
            Analytics.logEvent("forecast_provider", params);

            if (info.getStationInfo() != null) {
                Analytics.logEvent("weather_station_selected", null);
            }

            params = new HashMap<String, String>();
            params.put("value", Boolean.toString(GeneralOptions.getWasAnyLandscapeSelected()));
            Analytics.logEvent("was_landscape_selected", params);
        }
        String landscapeId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");
        String rootDomain = YoModel.getRootDomain();
        // Marks landscapes whose id contains "landscape." followed by the model's root domain.
        boolean isRootDomainLandscape = landscapeId.contains("landscape." + rootDomain);
        // picture counting
        boolean isPictureTracking = false;
        String trackedLandscapeId = landscapeId;
        int nativeLandscapeIndex = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId);
        boolean isPictureRandom = "#random".equals(landscapeId);
        // Native ids, "#random" and the empty id keep their own id. Any other id counts as a
        // picture landscape and is reported as "picture_repkasoft" when it is under the root
        // domain, otherwise as "picture".
        if (nativeLandscapeIndex == -1 && !isPictureRandom && !Check.equal(landscapeId, "")) {
            isPictureTracking = true;
            if (isRootDomainLandscape) {
                trackedLandscapeId = "picture_repkasoft";
            } else {
                trackedLandscapeId = "picture";
            }
        }

        long sessionCount = GeneralSettings.getActivitySessionCount();

        // Strictly more than 30 sessions: a count of exactly 30 logs nothing here.
        if (sessionCount > 30) {
            params = new HashMap<String, String>();
            params.put("id", trackedLandscapeId);
            Analytics.logEvent("landscapes_30_launches", params);


            if (isPictureTracking && isRootDomainLandscape) {
                params = new HashMap<String, String>();
                params.put("locationId", homeId);
                params.put("landscapeId", landscapeId);
                Analytics.logEvent("repkasoft_landscapes_30_launches", params);
            }
        }
        // The user property is set on every call, whatever the session count.
        Analytics.setProperty("landscape", trackedLandscapeId);

        // Sound counts as on for any volume above zero.
        boolean isSoundOn = SoundOptions.INSTANCE.getVolume() > 0;
        params = new HashMap<String, String>();
        params.put("on", Boolean.toString(isSoundOn));
        Analytics.logEvent("sound_on", params);

        Map<String, AlarmClockModel.Alarm> alarms = AlarmClockModel.instance.getAlarms();
        boolean isAlarmEnabled = false;
        // Stops at the first enabled alarm, so the result is true if any alarm is enabled; an
        // empty map yields false. A null alarm value throws.
        for (String key : alarms.keySet()) {
            AlarmClockModel.Alarm alarm = alarms.get(key);
            Objects.requireNonNull(alarm);
            isAlarmEnabled = alarm.isEnabled();
            if (isAlarmEnabled) break;
        }
        params = new HashMap<String, String>();
        params.put("enabled", Boolean.toString(isAlarmEnabled));
        Analytics.logEvent("alarm_clock_enabled", params);
    }

    public void doNothing() {

    }
}
