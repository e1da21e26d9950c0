// Stand-in for the Adjust attribution SDK (an analytics service, not served here): called members only;
// it sends nothing and prints what it is given.
package com.adjust.sdk;

public class AdjustEventFailure {
    public String message;
    public String adid;
    public String eventToken;
    public boolean willRetry;
    public org.json.JSONObject jsonResponse;
}
