package com.ixdenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportDataCalculationTest {

    @Test
    public void stepLengthFollowsPaceAndCaloriesFollowDistanceAndWeight() {
        // Unknown person: 170 cm, 70 kg. Steps per 5 minutes: 599 walk (0.37), 600 and 899
        // small-step run (0.444), 900 fast run (0.629); distance in cm, /100000 gives km.
        // 599*0.37*170 + 1499*0.444*170 + 900*0.629*170 = 37677.1 + 113144.52 + 96237 cm.
        SportDataCalculation.OutputData out =
                new SportDataCalculation(-1, -1, -1, 0).calcuRunningData(new int[] {599, 600, 899, 900});
        assertEquals(2.4705862f, out.total_distance, 1e-5f);
        // kcal = weight * km * 1.036 = 70 * 2.4705862 * 1.036
        assertEquals(179.1669f, out.total_calories, 1e-3f);

        // A known person: 180 cm, 60 kg; 1000 steps fast run = 0.629*180*1000 cm = 1.1322 km.
        out = new SportDataCalculation(180, 60, 30, 1).calcuRunningData(new int[] {1000, 0});
        assertEquals(1.1322f, out.total_distance, 1e-5f);
        assertEquals(70.3776f, out.total_calories, 1e-3f); // 60 * 1.1322 * 1.036
    }
}
