package com.renratia.video;

/**
 * What a VideoPlayer plays and how: the movie, the letterbox colour (0..1 floats), the start
 * position in seconds, the scaling, and which of close button, tap, finish and media controls apply.
 */
public class VideoPlayerProperties {

    /** Scaling of the movie; the int values are the ones Unity passes (its movie scaling modes). */
    public enum AspectRatio {
        NONE(0),
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        public final int value;

        AspectRatio(int value) {
            this.value = value;
        }
    }

    /**
     * The Builder never sets isAbsolutePath, so it stays false unless the field is assigned
     * directly.
     */
    public String movieUri;
    /**
     * The colour channels default to 0, so an unset colour is fully transparent black.
     */
    public float red;
    public float green;
    public float blue;
    public float alpha;
    public boolean showCloseButton;
    public boolean closeOnClick;
    public boolean closeOnFinish;
    public boolean showUi;
    public boolean isAbsolutePath;
    public int startPos;
    /**
     * Kept when Unity passes a scaling value that matches no constant.
     */
    public AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;

    public static class Builder {
        /**
         * build returns this same instance, so setters called after build change the built
         * properties too.
         */
        private final VideoPlayerProperties props = new VideoPlayerProperties();

        public Builder(String movieUri) {
            props.movieUri = movieUri;
        }

        public Builder showUi(boolean showUi) { props.showUi = showUi; return this; }
        public Builder showCloseButton(boolean show) { props.showCloseButton = show; return this; }
        public Builder closeOnClick(boolean close) { props.closeOnClick = close; return this; }
        public Builder closeOnFinish(boolean close) { props.closeOnFinish = close; return this; }
        public Builder red(float red) { props.red = red; return this; }
        public Builder green(float green) { props.green = green; return this; }
        public Builder blue(float blue) { props.blue = blue; return this; }
        public Builder alpha(float alpha) { props.alpha = alpha; return this; }
        public Builder startPos(int seconds) { props.startPos = seconds; return this; }

        /** An unknown value keeps ASPECT_FIT. */
        public Builder aspectFit(int value) {
            for (AspectRatio ratio : AspectRatio.values()) {
                // The values are unique, so at most one matches; no match leaves whatever ratio
                // was already set.
                if (ratio.value == value) props.aspectRatio = ratio;
            }
            return this;
        }

        /** This player shows no intro overview, so there is nothing to remove. */
        public Builder removeIntroOverview(boolean remove) { return this; }

        public VideoPlayerProperties build() {
            return props;
        }
    }
}
