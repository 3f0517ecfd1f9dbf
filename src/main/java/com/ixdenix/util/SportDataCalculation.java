/*
 * Estimates distance and calories from a series of step counts, using the user's height, weight,
 * age and gender. calcuRunningData classifies each data point by two thresholds as walk,
 * small-step run or fast run. It multiplies that class's coefficient by height and steps to get
 * distance, and derives calories from that distance and the weight. The setters and constructor
 * recompute mREEFiveMin, which only calcu_calories(int, int) reads.
 */
package com.ixdenix.util;

public class SportDataCalculation {

    public static final float HEIGHT_TO_WALK = 0.37f; // walk step length = height x 0.37
    public static final int SPORTTHREASHOLD_SMALLSTEPRUN_FASTRUN = 900;// >= this, FASTRUN
    public static final int SPORTTHREASHOLD_FASTRUN_WALK = 600;// >= this, SMALLSTEPRUN

    public static final float STEPCOEFS[] = {
            HEIGHT_TO_WALK, 0.44400004f, 0.629f
    };
    private static final int SPORTSTATUS_WALK = 0;
    private static final int SPROTSTATUS_SMALLSTEPRUN = 1;
    private static final int SPORTSTATUS_FASTRUN = 2;
    private static final float REE_STEP_COEF[] = {1f, 1.23f, 1.54f};
    /**
     * Indexed by mGender in calcu_ree_fivemin, so gender must be 0 or 1, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static final int REE_GENDER_COEF[] = {5, -161};

    public class OutputData {
        public float total_calories ;
        public float total_distance ;

        public OutputData() {
            total_calories = 0;
            total_distance = 0;
        }
    }


    private int mHeight;
    private int mWeight;
    private int mAge;
    private int mGender;
    private float mREEFiveMin;

    // resting energy expenditure per five minutes (288 per day)
    private void calcu_ree_fivemin() {
        // Example with weight 70, height 170, age 27 and gender 0: 700 + 1062.5 - 135 + 5 =
        // 1632.5, then /288 ≈ 5.668, then ×1.3 ≈ 7.37.
        mREEFiveMin = (10 * mWeight + 6.25f * mHeight - 5 * mAge + REE_GENDER_COEF[mGender]) / 288.0f * 1.3f;
    }

    private int check_status(int data) {
        if (data < SPORTTHREASHOLD_FASTRUN_WALK) {
            return SPORTSTATUS_WALK;
        } else if (data < SPORTTHREASHOLD_SMALLSTEPRUN_FASTRUN) {
            return SPROTSTATUS_SMALLSTEPRUN;
        } else {
            return SPORTSTATUS_FASTRUN;
        }
    }

    private float calcu_calories(int status, int steps) {
        // Steps are scaled against 900, the fast-run threshold, so 450 steps give 0.5.
        float step_coef = steps / 900.0f;
        float calories = mREEFiveMin * step_coef * STEPCOEFS[status];
        return calories;

    }

    private float calcu_distance_onedata(int data, int status) {
        // Example: 100 steps while walking at height 170 give 0.37 × 170 × 100 = 6290.
        return STEPCOEFS[status] * mHeight * data;
    }

    public void setHeight(int height) {
        mHeight = height;
        calcu_ree_fivemin();
    }

    public void setWeight(int weight) {
        mWeight = weight;
        calcu_ree_fivemin();
    }

    public void setAge(int age) {
        mAge = age;
        calcu_ree_fivemin();
    }

    public void setGender(int gender) {
        mGender = gender;
        calcu_ree_fivemin();
    }

    /**
     * A value of -1 for height, weight or age is replaced with 170, 70 or 27; gender gets no
     * default.
     */
    public SportDataCalculation(int height, int weight, int age, int gender) {
        mHeight = height;
        mWeight = weight;
        mAge = age;
        if (-1 == mHeight) {
            mHeight = 170;
        }
        if (-1 == mWeight) {
            mWeight = 70;
        }
        if (-1 == mAge) {
            mAge = 27;
        }
        mGender = gender;
        calcu_ree_fivemin();
    }

    private float calcu_calories(float distance) {
        // Example: weight 70 and a raw distance of 6290 give 70 × 0.0629 × 1.036 ≈ 4.56.
        return mWeight * (distance / 100000.0f) * 1.036f;
    }

    /**
     * Each point is classified on its own; 650 falls in the small-step run class with coefficient
     * 0.444. Calories use each point's raw distance, and only the summed distance is divided by
     * 100000 at the end.
     */
    public OutputData calcuRunningData(int data[]) {
        int status = 0;
        float tempdistance = 0;
        OutputData output = new OutputData();
        for (int datapoint : data) {
            status = check_status(datapoint);
            tempdistance = calcu_distance_onedata(datapoint, status);
            output.total_distance += tempdistance;
            output.total_calories += calcu_calories(tempdistance);
        }
        output.total_distance /= 100000;
        return output;
    }

}
