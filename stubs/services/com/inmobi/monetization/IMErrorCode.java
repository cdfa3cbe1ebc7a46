// Stand-in for the InMobi SDK's IMErrorCode.
// The only failure reported here is NO_FILL.
package com.inmobi.monetization;

public enum IMErrorCode { NO_FILL }
