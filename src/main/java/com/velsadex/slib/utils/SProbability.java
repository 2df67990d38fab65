package com.velsadex.slib.utils;

import java.util.List;
import java.util.Random;

/**
 * Picks an index at random, each with the chance of its weight in the sum of all weights.
 */
public class SProbability {
    private final List<Integer> mWeights;
    private final Random mRandom = new Random();

    public SProbability(List<Integer> weights) {
        mWeights = weights;
    }

    /** the index elected, -1 when no weight is above 0 */
    public int elect() {
        int total = 0;
        for (int w : mWeights) total += Math.max(w, 0);
        if (total <= 0) return -1;
        int r = mRandom.nextInt(total);
        for (int i = 0; i < mWeights.size(); i++) {
            r -= Math.max(mWeights.get(i), 0);
            if (r < 0) return i;
        }
        return -1;
    }
}
