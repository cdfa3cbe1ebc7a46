package org.libsdl.app;

import android.util.SparseArray;
import android.view.InputDevice;

/**
 * Filters noisy analog values from the OUYA game controller by snapping
 * them into per-device, per-axis, per-direction buckets.
 */

class OuyaControllerFilter {
    private SparseArray<SparseArray<Filter>> mFilters = new SparseArray<SparseArray<Filter>>();

    public float getFilteredAxisValue(InputDevice device, int axis, float rawValue) {
        Filter filter = getFilter(device, axis, rawValue);
        return filter.filter(rawValue);
    }

    private Filter getFilter(InputDevice device, int axis, float rawValue) {
        SparseArray<Filter> leftOrRight = mFilters.get(device.getId());
        if (leftOrRight == null) {
            leftOrRight = new SparseArray<Filter>();
            mFilters.put(device.getId(), leftOrRight);
        }

        // Each axis gets two filters, one per direction: axis 3 positive uses key 7, negative uses
        // key 6. Zero counts as negative.
        int filterKey = (axis * 2) + ((rawValue > 0) ? 1 : 0);
        Filter filter = leftOrRight.get(filterKey);
        if (filter == null) {
            filter = new Filter(device);
            leftOrRight.put(filterKey, filter);
        }

        return filter;
    }

    private class Filter {

        /** Did we seed the full-deflection bucket yet. */
        private boolean mDidUpperBound;

        private boolean mIsOuyaController;

        private class Bucket {
            /** Range of raw values covered by this bucket. */
            float mMinVal, mMaxVal;
            Bucket next;

            Bucket(float initialValue) {
                mMinVal = mMaxVal = initialValue;
            }

        }

        private Bucket mBuckets;

        Filter(InputDevice device) {
            mDidUpperBound = false;
            mBuckets = null;
            // Only devices named exactly "OUYA Game Controller" are filtered; all others pass
            // through unchanged.
            mIsOuyaController = device.getName().equals("OUYA Game Controller");
        }

        float filter(float rawValue) {

            // See if we're the OUYA Controller
            if (!mIsOuyaController)
                return rawValue;

            // Once values get near the top, seed a bucket at full deflection
            if (!mDidUpperBound && Math.abs(rawValue) > 0.7f) {
                mDidUpperBound = true;
                // Seeding the 1.0 bucket the first time a value's magnitude passes 0.7 lets values
                // near the top, in either direction, scale up to full deflection.
                filter(1.0f);
            }

            final float sign = (rawValue > 0 ? 1 : -1);
            // Buckets work on magnitude only; the sign is put back at the end.
            rawValue *= sign;

            Bucket bucket;
            Bucket prev;
            boolean dirty;

            // Buckets stay sorted by range, lowest first; a value below a bucket gets a new bucket
            // inserted before it.
            for (prev = null, dirty = false, bucket = mBuckets; bucket != null; prev = bucket, bucket = bucket.next) {
                // Value lies below this bucket; insert a new one in front of it
                if (rawValue < bucket.mMinVal) {
                    Bucket newBucket = new Bucket(rawValue);
                    if (prev != null) {
                        prev.next = newBucket;
                    } else {
                        mBuckets = newBucket;
                    }
                    newBucket.next = bucket;
                    dirty = true;
                    break;
                } else if (rawValue >= bucket.mMinVal && rawValue <= bucket.mMaxVal) {
                    // rawValue is already catered for nicely
                    break;
                }
            }

            // If this test yields true, then we got all the way to the end of the mBuckets;
            // append a new bucket for this value
            if (bucket == null) {
                Bucket newBucket = new Bucket(rawValue);
                if (prev != null){
                    prev.next = newBucket;
                }
                else{
                    mBuckets = newBucket;
                }

                dirty = true;
            }

            // We added a new bucket, so consolidate
            if (dirty){
                bucket = mBuckets;
                while (bucket != null) {
                    // The controller is noisy; merge buckets that are close together
                    if (bucket.next != null && (bucket.next.mMinVal - bucket.mMaxVal < 0.05)) {
                        bucket.mMaxVal = bucket.next.mMaxVal;
                        bucket.next = bucket.next.next;
                        continue;
                    }
                    bucket = bucket.next;
                }

                // After merging, the matching bucket is the first whose upper end reaches the
                // value.
                for (bucket = mBuckets; bucket != null; bucket = bucket.next) {
                    if (bucket.mMaxVal >= rawValue)
                        break;
                }
            }

            // Since we've reached here, we should always have a bin that matches the criterion
            // bucket.mMinVal <= rawValue <= bucket.mMaxVal
            if (bucket.next != null) {
                // Degenerate or tiny buckets snap to their minimum
                if (bucket.mMaxVal == bucket.mMinVal || bucket.mMaxVal < 0.001f) {
                    rawValue = bucket.mMinVal;
                } else {
                    // Scale the value linearly from this bucket's range up to the next bucket's start
                    rawValue = bucket.mMinVal + (rawValue - bucket.mMinVal) * (bucket.next.mMinVal - bucket.mMinVal) / (bucket.mMaxVal - bucket.mMinVal);
                }

            }
            return rawValue * sign;
        }
    }
}
