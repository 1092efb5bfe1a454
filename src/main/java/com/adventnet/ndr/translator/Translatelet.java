/*
 * Contract for converting a FlowMeta into an NDRFlow while counting dropped and translated flows.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.model.FlowMeta;

public interface Translatelet {

    /**
     * Translates the FlowMeta to NDRFlow object
     */
    NDRFlow translate(FlowMeta fm, final long uid);

    long getFlowsDropped();

    long getFlowsTranslated();

}
