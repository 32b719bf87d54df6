/*
 * A Preference that shows an icon, using the platform Preference.setIcon when it exists and
 * otherwise its own layout with an ImageView. The reflective lookup runs once in the static
 * initializer. A null mSetIcon_Method then selects the custom-layout path in each constructor, in
 * onBindView and in setCustomIcon.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IconPreferenceScreen extends Preference {

    private static final String TAG = "IconPreference";
    /**
     * Preference.setIcon(Drawable) found by reflection, or null when the platform lacks it; shared
     * by all instances.
     */
    private static Method mSetIcon_Method;

    /**
     * Icon drawn by onBindView on the custom-layout path; setCustomIcon and the Drawable
     * constructor also record it on the setIcon path.
     */
    private Drawable mIcon;

    static {
        initCompatibility();
    }
    private static void initCompatibility() {
        try {
            mSetIcon_Method = Preference.class.getMethod("setIcon", new Class[] { Drawable.class });
        } catch (NoSuchMethodException e) {
            // Preference.setIcon not available, the custom layout is used instead
        }
    }
    public IconPreferenceScreen(Context context, Drawable icon) {
        super(context);

        if (mSetIcon_Method == null) {
            setLayoutResource(R.layout.preference_icon);
            mIcon = icon;
        } else {
            try {
                // On a reflection failure the error is logged and mIcon stays unset.
                mSetIcon_Method.invoke(this, new Object[] { icon });
                mIcon=icon;
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            }
        }
    }
    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        // With setIcon available nothing is read here, and mIcon stays null.
        if (mSetIcon_Method == null) {
            // No Preference.setIcon: use the custom layout and read the icon attribute
            setLayoutResource(R.layout.preference_icon);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyle, 0);
                mIcon = a.getDrawable(R.styleable.IconPreferenceScreen_pref_icon);
            // The TypedArray is recycled right after the single read, as the framework requires.
            a.recycle();
        }
    }
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // The view is touched only on the custom-layout path; a missing R.id.icon view or a null
        // icon leaves it as inflated.
        if (mSetIcon_Method == null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            if (imageView != null) {
                if (mIcon != null) {
                    imageView.setImageDrawable(mIcon);
                }
            }
        }
    }
    public void setCustomIcon(Drawable icon) {
        if (mSetIcon_Method == null) {
            // custom layout: store the icon and refresh
            if (icon == null && mIcon != null || icon != null && !icon.equals(mIcon)) {
                mIcon = icon;
                notifyChanged();
            }
        } else {
            try {
                mSetIcon_Method.invoke(this, new Object[] { icon });
                mIcon = icon;
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(TAG, "failed to set icon");
                e.printStackTrace();
            }
        }
    }

    public Drawable getCustomIcon() {
        return mIcon;
    }
}
