// Stand-in for the Chartboost SDK's CBError.
// Holds the error enum given to load failures.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only NO_AD_FOUND here; the SDK's enum has many more values.
     */
    public enum CBImpressionError { NO_AD_FOUND }
}
