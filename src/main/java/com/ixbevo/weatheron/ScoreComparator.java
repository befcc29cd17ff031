/*
 * Comparator with the same descending getPos() ordering as ItemScoreComparator, so the scene with
 * the higher position value sorts first.
 */
package com.ixbevo.weatheron;

import com.ixbevo.data.SceneData;

import java.util.Comparator;

class ScoreComparator implements Comparator {
    final WeatherOnActivity owner;
    ScoreComparator(WeatherOnActivity owner)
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
        // Returns rhs pos minus lhs pos. For sa at 2 and sb at 5 the result is 3, so sa sorts
        // after sb.
        return sb.getPos() - sa.getPos();
    }
}
