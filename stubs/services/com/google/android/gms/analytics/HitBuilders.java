// Stand-in for the Google Analytics SDK's HitBuilders.
// Builds screen-view hits as plain maps.
package com.google.android.gms.analytics;

import java.util.*;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
