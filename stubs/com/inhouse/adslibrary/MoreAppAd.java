// Stand-in for the in-house ads library's MoreAppAd: a layout view with a "More apps" title
// (the static otherapps TextView) and no list, since there is no service to fetch one from.
package com.inhouse.adslibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreAppAd extends LinearLayout {
    public static TextView otherapps;

    private static Integer textColor;

    public MoreAppAd(Context context) {
        super(context);
        init(context);
    }

    public MoreAppAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText("More apps");
        if (textColor != null) {
            title.setTextColor(textColor);
        }
        addView(title);
        otherapps = title;
    }

    public void load(String devName) {
        // Offline: no list to show, so the view stays empty below its title.
    }

    public void requestandload(String packageName, String devName) {
        // Offline: the request cannot be made, so the view stays empty below its title.
    }

    public static void settextcolor(int color) {
        textColor = color;
        if (otherapps != null) {
            otherapps.setTextColor(color);
        }
    }
}
