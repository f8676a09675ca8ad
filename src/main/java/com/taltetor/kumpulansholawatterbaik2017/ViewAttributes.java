package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Attribute sets that views read by index.
 */
public final class ViewAttributes {

    public static final class Styleable {
        /** 0 adjust flags, 1 ancestor id, 2 width ratio, 3 height ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
