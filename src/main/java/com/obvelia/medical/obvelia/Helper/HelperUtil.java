package com.obvelia.medical.obvelia.Helper;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class HelperUtil {

    public void setTypeFace(Context context, TextView textView) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf"));
    }
}
