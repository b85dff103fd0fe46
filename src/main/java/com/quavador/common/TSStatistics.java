/*
 * Records named wall-clock timestamps in a single static map shared by all callers, and reports
 * them as a timing table. addTs stores the current time under a key, overwriting any earlier
 * value; getTs reads it back; outPutAll sorts the entries by time, writes each with its offset
 * from the earliest, then empties the map.
 */
package com.quavador.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 耗时统计
 */
public class TSStatistics {


    private static HashMap<String, Long> timestamps = new HashMap<String, Long>();

    public static void addTs(String key) {
        timestamps.put(key, System.currentTimeMillis());
    }

    public static long getTs(String key) {
        // The key must have been added; if it is absent, unboxing the null value throws
        // NullPointerException.
        return timestamps.get(key).longValue();
    }

    public static StringBuffer outPutAll() {
        StringBuffer result = new StringBuffer();
        ValueComparator bvc = new ValueComparator(timestamps);
        Map<String, Long> sorted = new TreeMap<String, Long>(bvc);
        sorted.putAll(timestamps);
        long first = 0l;
        boolean flag = true;
        for (Map.Entry<String, Long> e : sorted.entrySet()) {
            String key = e.getKey();
            Long value = e.getValue();
            if (flag) {
                first = value;
                flag = false;
            }
            // With a at 1000 ms and b at 1250 ms, the lines are "<a>,0, 1000" and "<b>,250, 1250".
            result.append("<" + key + ">," + (value - first) + ", "
                    + value + "\n");
        }
        // The map is cleared only after putAll, because the comparator reads values from this same
        // live map.
        timestamps.clear();
        return result;

    }

    /**
     * 按值对哈希表排序
     */

    static final class ValueComparator implements Comparator<Object> {
        private Map<String, Long> base;

        public ValueComparator(Map<String, Long> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with
        // equals
        public final int compare(Object a, Object b) {
            Long valueA = base.get(a);
            Long valueB = base.get(b);
            if (valueA == valueB || (valueA != null && valueA.equals(valueB))) {
                // The comparator never returns 0, so keys with the same timestamp both stay in the
                // TreeMap instead of one replacing the other.
                return 1; // 返回1 表示允许重复
            } else {
                return valueA.compareTo(valueB);
            }
        }

    }
}
