/*
 * Holds a measured width and height as public mutable fields, with JaCoCo offline coverage probes
 * recording constructor execution.
 */
package com.taobao.weex.dom.flex;

import org.jacoco.agent.rt.internal_773e439.Offline;

public class MeasureOutput  {
    public float width;
    public float height;
    private static transient boolean[] $jacocoData = null;

    public MeasureOutput() {
        boolean[] $jacocoInit = MeasureOutput.$jacocoInit();
        $jacocoInit[0] = true;
    }

    // Coverage probes, fetched lazily from the agent
    private static boolean[] $jacocoInit() {
        // Fetched once from the agent by class id, name and probe count, then cached statically.
        boolean[] probes = $jacocoData;
        if (probes == null) {
            probes = Offline.getProbes(-6774941848972620827L, "com/taobao/weex/dom/flex/MeasureOutput", 1);
            $jacocoData = probes;
        }
        return probes;
    }
}
