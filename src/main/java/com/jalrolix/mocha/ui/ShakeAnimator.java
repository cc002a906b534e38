/*
 * Plays a short back-and-forth translation on a view, or on the first child of an activity's decor
 * view, and can start a matching vibration. Settings come from a ShakeConfig made through its
 * Builder, which begins at 800 ms, 5 dp offsets, 6 cycles and vibration on. A null config is
 * replaced by the one from getDefaultConfig.
 */
package com.jalrolix.mocha.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class ShakeAnimator {
    private static ShakeConfig defaultConfig;

    /**
     * Returns the cached config when one is set, and otherwise a new config that holds the Builder
     * defaults.
     */
    private static ShakeConfig getDefaultConfig(Context context) {
        if(defaultConfig == null) {
            ShakeConfig.Builder builder = new ShakeConfig.Builder(context);
            return builder.build();
        } else {
            return defaultConfig;
        }
    }

    public static void shake(Activity activity, ShakeConfig config) {
        shake(((ViewGroup)activity.getWindow().getDecorView()).getChildAt(0), config);
    }

    public static void shake(View view, ShakeConfig config) {
        if (config == null)
            config = getDefaultConfig(view.getContext());
        // The animation moves from 0 to the offsets, and the CycleInterpolator swings it back and
        // forth config.cycles times within the duration.
        TranslateAnimation anim = new TranslateAnimation(0, config.offsetX, 0, config.offsetY);
        anim.setDuration(config.duration);
        anim.setInterpolator(new CycleInterpolator(config.cycles));

        view.startAnimation(anim);

        // A repeat index of -1 passed to vibrate plays the pattern once; Vibrator use needs the
        // VIBRATE permission.
        if(config.vibrate) {
            ((Vibrator)view.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(buildVibrationPattern(config), -1);
        }
    }

    // One equal slice of the total duration per shake cycle
    private static long[] buildVibrationPattern(ShakeConfig config) {
        long[] pattern = new long[config.cycles];
        for(int i = 0; i < pattern.length; i++) {
            // Integer division, so 800 ms over 6 cycles gives 133 ms per entry; vibrate reads the
            // entries as alternating off and on times, starting with an off delay.
            pattern[i] = config.duration / config.cycles;
        }
        return pattern;
    }

    /**
     * ShakeAnimator reads these fields directly; the private constructor means instances come only
     * from the Builder.
     */
    public static class ShakeConfig {
        private int offsetX, offsetY;
        private int duration;
        private int cycles;
        private boolean vibrate;

        private ShakeConfig() {}

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public void setVibrate(boolean vibrate) {
            this.vibrate = vibrate;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public void setDuration(int duration) { this.duration = duration; }

        public void setCycles(int cycles) { this.cycles = cycles; }

        public static class Builder {
            private ShakeConfig config;
            private Context context;

            /**
             * Offsets are converted from dp to pixels using the device's display metrics.
             */
            public Builder(Context context) {
                this.context = context;
                config = new ShakeConfig();
                config.setDuration(800);
                config.setOffsetX(dpToPx(5));
                config.setOffsetY(dpToPx(5));
                config.setCycles(6);
                config.setVibrate(true);
            }

            private int dpToPx(int dp) {
                return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
            }

            /**
             * Takes dp and converts it, whereas ShakeConfig.setOffsetY stores pixels as given.
             */
            public Builder setOffsetY(int offsetY) {
                config.setOffsetY(dpToPx(offsetY));
                return this;
            }

            public Builder setVibrate(boolean vibrate) {
                config.setVibrate(vibrate);
                return this;
            }

            /**
             * Returns the same instance on every call, so later Builder calls also change configs
             * that were already built.
             */
            public ShakeConfig build() {  return config; }
        }
    }
}
