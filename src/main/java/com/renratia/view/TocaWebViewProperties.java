package com.renratia.view;

/**
 * What a TocaWebView shows and how: the url, the Unity callback names for appear/disappear, and its
 * options. The native close button is off: the page closes through its own close action or back.
 */
public class TocaWebViewProperties {
    public String url;
    public String callbackDidAppear;
    public String callbackDidDisappear;
    public boolean appendHomeButtonParam;
    public boolean forwardNonHttpLinks;
    public boolean precheckServer;
    /**
     * No Builder method sets this field, so properties made through the Builder always leave it
     * false.
     */
    public boolean nativeCloseButton;

    public static class Builder {
        private final TocaWebViewProperties props = new TocaWebViewProperties();

        public Builder(String url) {
            props.url = url;
        }

        public Builder callbackDidAppear(String callback) { props.callbackDidAppear = callback; return this; }
        public Builder callbackDidDisappear(String callback) { props.callbackDidDisappear = callback; return this; }
        public Builder appendHomeButtonParameter(boolean append) { props.appendHomeButtonParam = append; return this; }
        public Builder forwardNonHttpLinks(boolean forward) { props.forwardNonHttpLinks = forward; return this; }
        public Builder precheckServer(boolean precheck) { props.precheckServer = precheck; return this; }

        public TocaWebViewProperties build() {
            // Returns the one instance the Builder holds, so a setter called after build() still
            // changes the built object.
            return props;
        }
    }
}
