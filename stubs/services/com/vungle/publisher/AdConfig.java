// Stand-in for the Vungle Publisher SDK's AdConfig.
// Play options; they change nothing here.
package com.vungle.publisher;

public class AdConfig {
    public void setSoundEnabled(boolean soundEnabled) {}
    public void setIncentivized(boolean incentivized) {}
}
