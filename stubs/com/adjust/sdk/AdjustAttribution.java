// Stand-in for the Adjust attribution SDK (an analytics service, not served here): called members only;
// it sends nothing and prints what it is given.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
