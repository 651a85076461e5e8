// Stand-in for the miuix UI library's blur tokens miuix.theme.token.BlurToken: blend colours and
// blend modes (android.graphics.BlendMode ordinals, one per colour) for dark and light blur.
// The values are this stand-in's own.
package miuix.theme.token;

public final class BlurToken {

    public static final class BlendColor {

        public static final class Dark {
            public static final int[] DEFAULT = {0x99141414, 0x1AFFFFFF};
        }

        public static final class Light {
            public static final int[] LIGHT = {0xB3F2F2F2, 0x33FFFFFF};
        }
    }

    public static final class BlendMode {

        public static final class Dark {
            public static final int[] DEFAULT = {
                    android.graphics.BlendMode.SRC_OVER.ordinal(), android.graphics.BlendMode.SCREEN.ordinal()};
        }

        public static final class Light {
            public static final int[] DEFAULT = {
                    android.graphics.BlendMode.SRC_OVER.ordinal(), android.graphics.BlendMode.MULTIPLY.ordinal()};
        }
    }
}
