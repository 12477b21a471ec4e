/*
 * Keeps measured values, dropping the oldest on each add once ModeManagerSum.Instance.DataCnt
 * exceeds MainActivity.DataHardLimit.
 */
package pelnerix.eu.smartcell_multi;

import java.io.Serializable;
import java.util.LinkedList;

class ModeDataSum implements Serializable {
    float max1;
    LinkedList <Float> MeasuredData = new LinkedList<>();

    void Add(float dataItem) {
        MeasuredData.add(dataItem);
        if (ModeManagerSum.Instance.DataCnt > MainActivity.DataHardLimit) MeasuredData.removeFirst();
    }
}
