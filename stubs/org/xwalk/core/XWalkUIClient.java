// Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient (not served): told by XWalkView when a page
// load stops.
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
