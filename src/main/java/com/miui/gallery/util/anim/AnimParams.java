/*
 * Holds fixed pressed-look values made through the nested Builder. The builder starts at alpha 1,
 * scale 1 and a fully transparent tint. Each setter changes only what it names and returns the
 * builder for chaining. build copies the builder's current values into a new AnimParams.
 */
package com.miui.gallery.util.anim;

/**
 * How a view looks while pressed: its alpha, its scale and a tint (ARGB fractions) laid over it.
 */
public class AnimParams {
    public final float alpha;
    public final float scale;
    public final float tintAlpha;
    public final float tintRed;
    public final float tintGreen;
    public final float tintBlue;

    private AnimParams(Builder builder) {
        alpha = builder.alpha;
        scale = builder.scale;
        tintAlpha = builder.tintAlpha;
        tintRed = builder.tintRed;
        tintGreen = builder.tintGreen;
        tintBlue = builder.tintBlue;
    }

    public static class Builder {
        private float alpha = 1.0f;
        private float scale = 1.0f;
        /**
         * Stays 0 unless setTint is called, and then FolmeUtil sets no foreground because the
         * tint's alpha is 0.
         */
        private float tintAlpha;
        private float tintRed;
        private float tintGreen;
        private float tintBlue;

        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setTint(float a, float r, float g, float b) {
            tintAlpha = a;
            tintRed = r;
            tintGreen = g;
            tintBlue = b;
            return this;
        }

        public AnimParams build() {
            return new AnimParams(this);
        }
    }
}
