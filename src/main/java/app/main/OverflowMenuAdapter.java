/*
 * Adapts a list of ListItem objects into rows of the overflow menu. Each row's layout is chosen by
 * the item's type. getView binds text, colours, an optional ad mark, and either a drawable icon or
 * emoji text. The item's summary fills the title view, tooltip fills the summary view, title names
 * the icon drawable, subtitle holds emoji text, and the end and start times carry the background
 * and title colours.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import crash.CrashReporter;

import java.util.List;

import app.util.IconTinter;

import app.ui.ListItem;

import yo.app.R;
import yo.lib.mp.model.YoModel;

import i18n.Localizer;

public class OverflowMenuAdapter extends BaseAdapter {

    private final Activity activity;
    private LayoutInflater inflater;
    private final List<ListItem> items;

    public OverflowMenuAdapter(Activity activity, List<ListItem> items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Type 1 gets the separator layout and type 3 the buy-unlimited layout; type 4 and every other
     * type, including 0, use the default item layout.
     */
    private View inflateItemView(ViewGroup parent, int type) {
        View result;
        switch (type) {
            case 1:
                result = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                break;
            case 3:
                result = inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
                break;
            case 4:
            default:
                result = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                break;
        }

        return result;
    }

    /**
     * Android requires every item type to lie in the range 0 to 4 for this count.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position)).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = items.get(position);
        View view = convertView;

        // A recycled view is reused as is; the list recycles views per view type, so its layout
        // matches the item's type.
        if (view == null) {
            view = inflateItemView(parent, listItem.type);
        }

        Activity activity = this.activity;
        // The activity is only null if the constructor received null; the row is then reported and
        // returned without any data bound.
        if (activity == null) {
            CrashReporter.report(new RuntimeException("Activity null"));
            return view;
        }

        switch (listItem.type) {
            case 1:
                break;
            case 0:
            case 3:
            case 4:
                TextView titleText = (TextView) view.findViewById(R.id.title);
                TextView summaryText = (TextView) view.findViewById(R.id.summary);
                ImageView imgView = (ImageView) view.findViewById(R.id.icon);
                TextView emojiTextView = (TextView) view.findViewById(R.id.emoji);

                // -1 marks "not set"; any other value is cast to int and used directly as an ARGB
                // colour.
                if (listItem.getEndTime() != -1L) {
                    view.setBackgroundColor((int) listItem.getEndTime());
                }

                if (listItem.getStartTime() != -1L) {
                    titleText.setTextColor((int) listItem.getStartTime());
                }

                if (listItem.enabled) {
                    titleText.setTypeface(null, Typeface.BOLD);
                } else {
                    // A recycled view may come from a bold row.
                    titleText.setTypeface(null, Typeface.NORMAL);
                }

                titleText.setText(listItem.summary);

                if (summaryText != null) {
                    summaryText.setText(listItem.tooltip);
                }

                // Only the "notification" item can be an ad, and it stops being one when the
                // remote config flag overflow_notification_not_ad is true.
                boolean isAd = "notification".equals(listItem.itemId)
                        ? !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
                        : false;


                if (listItem.type == 3 || isAd) {
                    TextView adMarkView = (TextView) view.findViewById(R.id.ad_mark);
                    if (adMarkView != null) {
                        String adMarkText = Localizer.translate("Advertising");
                        // When translation returns the key unchanged, the short label "Ad" is
                        // shown instead.
                        if ("Advertising".equals(adMarkText)) {
                            adMarkText = "Ad";
                        }
                        adMarkView.setText(adMarkText);
                    }
                }

                // An item with emoji text shows the emoji view in place of the icon.
                imgView.setVisibility(listItem.subtitle != null ? View.GONE : View.VISIBLE);
                if (emojiTextView != null)
                    emojiTextView.setVisibility(listItem.subtitle != null ? View.VISIBLE : View.GONE);

                String res = listItem.title;

                if (res != null) {
                    int drawableRes = RenderableObject.Companion.getDrawableId(res);

                    // Selected items, items of any non-zero type, and the "test" and
                    // "notification" items keep the drawable's own colours; other icons are tinted
                    // with the default icon colour.
                    if (listItem.selected || listItem.type != 0
                            || "test".equals(listItem.itemId) || "notification".equals(listItem.itemId)) {
                        imgView.setImageResource(drawableRes);
                    } else {
                        int tintColor = R.color.default_icon_color;
                        Drawable drawable = IconTinter.getTintedDrawable(activity, drawableRes, tintColor);
                        imgView.setImageDrawable(drawable);
                    }
                } else if (listItem.subtitle != null && emojiTextView != null) {
                    emojiTextView.setText(listItem.subtitle);
                } else {
                    // Clearing the image stops a recycled row from showing the previous item's
                    // icon.
                    imgView.setImageDrawable(null);
                }
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The row position serves as the id, so ids are not stable if the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
