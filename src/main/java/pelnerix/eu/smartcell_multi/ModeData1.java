/*
 * Keeps measured values capped by MainActivity.DataHardLimit, with lastX counting every add.
 */
package pelnerix.eu.smartcell_multi;

import java.io.Serializable;
import java.util.LinkedList;

class ModeData1 implements Serializable {
    float max1, max2;
    LinkedList <Float> MeasuredData = new LinkedList<>();
    int lastX;

    /**
     * Trimming follows ModeManager1.Instance.DataCnt rather than the list size: once that count
     * passes the limit, each add drops the oldest value.
     */
    void Add(float dataItem) {
        MeasuredData.add(dataItem);
        if (ModeManager1.Instance.DataCnt > MainActivity.DataHardLimit) {
            MeasuredData.removeFirst();
        }
        lastX++;
    }
}
