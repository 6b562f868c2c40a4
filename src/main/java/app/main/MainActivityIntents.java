/*
 * Builds explicit intents that open MainActivity, optionally carrying a location id, date and time
 * as string extras.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class MainActivityIntents {
    public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
        Intent intent = createMainIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        return intent;
    }

    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
