/*
 * Comparator that orders SceneData by getPos() in descending order, so the scene with the higher
 * position value sorts first.
 */
package com.ixbevo.weatheron;

import com.ixbevo.data.SceneData;

import java.util.Comparator;

class ItemScoreComparator implements Comparator {
    final WeatherOnActivity owner;
    ItemScoreComparator(WeatherOnActivity owner)
    {
        this.owner = owner;
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        SceneData itemA = (SceneData) lhs;
        SceneData itemB = (SceneData) rhs;
        return compareScore(itemA, itemB);
    }

    public int compareScore(SceneData sa, SceneData sb) {
        // Returns rhs pos minus lhs pos. For sa at 3 and sb at 7 the result is 4, which is
        // positive, so sa sorts after sb.
        return sb.getPos() - sa.getPos();
    }
}
