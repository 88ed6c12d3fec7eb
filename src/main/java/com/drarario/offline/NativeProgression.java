/*
 * Maps accumulated competitive points to a degree from 1 to 180 and to a rank title, and adds
 * points under a ceiling. degree counts how many THRESHOLDS entries are at or below the points,
 * title groups degrees six per title, and add keeps totals within MAX_POINTS, which equals the
 * last threshold.
 */
package com.drarario.offline;

final class NativeProgression {
    static final long MAX_POINTS = 1_631_150_000L;
    /**
     * Ascending points needed for each degree; entry i is the minimum for degree i+1, starting at
     * 0 for degree 1.
     */
    static final long[] THRESHOLDS = {0, 1000, 2000, 3000, 4000, 5000, 10000, 12000, 14000, 16000,
            18000, 20000, 30000, 33000, 36000, 39000, 42000, 45000, 60000, 64000, 68000, 72000, 76000,
            80000, 100000, 105000, 110000, 115000, 120000, 125000, 150000, 156000, 162000, 168000,
            174000, 180000, 210000, 217000, 224000, 231000, 238000, 245000, 280000, 288000, 296000,
            304000, 312000, 320000, 360000, 369000, 378000, 387000, 396000, 405000, 450000, 460000,
            470000, 480000, 490000, 500000, 550000, 565000, 580000, 595000, 610000, 625000, 700000,
            720000, 740000, 760000, 780000, 800000, 900000, 925000, 950000, 975000, 1000000, 1025000,
            1150000, 1180000, 1210000, 1240000, 1270000, 1300000, 1450000, 1485000, 1520000, 1555000,
            1590000, 1625000, 1800000, 1840000, 1880000, 1920000, 1960000, 2000000, 2200000, 2245000,
            2290000, 2335000, 2380000, 2425000, 2650000, 2700000, 2750000, 2800000, 2850000, 2900000,
            3150000, 3205000, 3260000, 3315000, 3370000, 3425000, 3700000, 3760000, 3820000, 3880000,
            3940000, 4000000, 4300000, 4370000, 4440000, 4510000, 4580000, 4650000, 5000000, 5090000,
            5180000, 5270000, 5360000, 5450000, 5900000, 6020000, 6140000, 6260000, 6380000, 6500000,
            7100000, 7260000, 7420000, 7580000, 7740000, 7900000, 8700000, 8910000, 9120000, 9330000,
            9540000, 9750000, 10800000, 11070000, 11340000, 11610000, 11880000, 12150000, 13500000,
            14685000, 15870000, 17055000, 18240000, 19425000, 25350000, 29145000, 32940000, 36735000,
            40530000, 44325000, 63300000, 71380000, 79460000, 87540000, 95620000, 103700000, 144100000,
            292805000, 441510000, 590515000, 738920000, 887625000, 1631150000L};
    static final String[] TITLES = {"QQ堂平民", "糖果爱好者", "采购学徒", "熬糖工人", "拌糖熟练工",
            "甜味技术员", "捏形师傅", "品糖高手", "造型专家", "QQ糖大师", "糖果志愿者", "奶酪预备兵",
            "QQ糖战士", "刨冰骑兵", "棒棒糖游侠", "饼干队长", "果冻骑士", "棒棒糖将军", "冰淇淋勇者",
            "QQ堂英雄", "糖果镇长", "中华城主", "梦幻岛主", "星星公爵", "月亮王子", "太阳国王", "紫钻皇帝",
            "酷比大天使", "创世之神", "???"};

    /**
     * Binary search for the upper bound: 4500 points leaves 0 through 4000, five entries, so
     * degree 5; negative points give 0, raised to 1, and points at or above the last entry give
     * 181, lowered to 180.
     */
    static int degree(long points) {
        int high = THRESHOLDS.length;
        int low = 0;
        while (low < high) {
            int middle = (high + low) >>> 1;
            if (THRESHOLDS[middle] <= points) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return Math.max(1, Math.min(180, low));
    }
    static String title(long points) {
        // Degrees 1 to 6 give index 0, and degree 180 gives index 29, the last entry.
        return TITLES[(degree(points) - 1) / 6];
    }
    static long add(long current, long increment) {
        if (current < 0 || increment < 0) {
            throw new IllegalArgumentException("Negative competitive progression");
        }
        // Capping the increment first keeps the sum far below long overflow; for example
        // 1,631,000,000 plus 500,000 ends at 1,631,150,000.
        return Math.min(MAX_POINTS, current + Math.min(MAX_POINTS, increment));
    }
}
