package com.renratia.xwalk;

import java.io.Serializable;

/**
 * What Unity named for a web dialog: the GameObject and its appear/disappear callbacks, and
 * whether non-http links go to Unity. Serializable, so it travels in the fragment's arguments.
 */
public class UnityWebViewTags implements Serializable {
    private final String callbackGameObject;
    private final String callbackDidAppear;
    private final String callbackDidDisappear;
    private final boolean forwardNonHttpLinks;

    /**
     * All fields are final and set only here, so the tags cannot change once they are put into a
     * fragment's arguments.
     */
    public UnityWebViewTags(String callbackGameObject, String callbackDidAppear, String callbackDidDisappear, boolean forwardNonHttpLinks) {
        this.callbackGameObject = callbackGameObject;
        this.callbackDidAppear = callbackDidAppear;
        this.callbackDidDisappear = callbackDidDisappear;
        this.forwardNonHttpLinks = forwardNonHttpLinks;
    }

    public String getCallbackDidAppear() {
        return callbackDidAppear;
    }

    public String getCallbackDidDisappear() {
        return callbackDidDisappear;
    }

    /**
     * True sends links with a non-http scheme to Unity instead of loading them in the page.
     */
    public boolean shouldForwardNonHttpLinks() {
        return forwardNonHttpLinks;
    }
}
