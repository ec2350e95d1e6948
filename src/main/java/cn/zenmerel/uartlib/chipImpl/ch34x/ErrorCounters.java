/*
 * Keeps overrun, parity and frame error counts per serial index in a map that initCounters fills
 * with zeroed counters for indexes 0 to n-1. The count methods increment in place and ignore
 * indexes that were never initialized. The getters return -3 for such indexes, which getErrorCount
 * passes on.
 */
package cn.zenmerel.uartlib.chipImpl.ch34x;

import java.util.HashMap;

/**
 * Error counters
 */
public abstract class ErrorCounters {


    /**
     * 扩展中计数器变量
     */
    public static class Counter {
        protected int overrunCount = 0;
        protected int parityCount = 0;
        protected int frameCount = 0;

        public Counter(int overrunCount, int parityCount, int frameCount) {
            this.overrunCount = overrunCount;
            this.parityCount = parityCount;
            this.frameCount = frameCount;
        }

    }

    /**
     * Keyed by serial index. Only initCounters adds entries, so the map stays empty until it runs.
     */
    protected HashMap<Integer, Counter> counters = new HashMap<>();

    protected void countFrameError(int serialNum) {
        Counter counter;
        // Unknown indexes are ignored. The put stores the same object back, since the increment
        // already changed it in place.
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                counter.frameCount++;
                counters.put(serialNum, counter);
            }
        }
    }

    protected void countOverrunError(int serialNum) {
        Counter counter;
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                counter.overrunCount++;
                counters.put(serialNum, counter);
            }
        }
    }

    protected void countParityError(int serialNum) {
        Counter counter;
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                counter.parityCount++;
                counters.put(serialNum, counter);
            }
        }
    }

    /**
     * Replaces any counters for indexes 0 to numOfSerial-1 with zeroed ones. Zero or a negative
     * count leaves the map unchanged, and higher indexes from an earlier call remain.
     */
    protected void initCounters(int numOfSerial){
        if(numOfSerial>0){
            for(int i = 0;i<numOfSerial;i++){
                Counter counter = new Counter(0,0,0);
                counters.put(i,counter);
            }
        }
    }

    protected int getFrameErrors(int serialNum) {
        Counter counter;
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                return counter.frameCount;
            }
        }
        // -3 means the index has no counter, which keeps it distinct from the -1 and -2 that
        // getErrorCount returns itself.
        return -3;
    }

    protected int getOverrunErrors(int serialNum) {
        Counter counter;
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                return counter.overrunCount;
            }
        }
        return -3;
    }

    protected int getParityErrors(int serialNum) {
        Counter counter;
        if (counters.containsKey(serialNum)) {
            counter = counters.get(serialNum);
            if (counter != null) {
                return counter.parityCount;
            }
        }
        return -3;
    }

}
