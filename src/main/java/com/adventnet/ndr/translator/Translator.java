package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.model.FlowMeta;

public class Translator {
    private static Translator trnslatorOne = null;

    private static Translatelet flowMetaTranslatlet = null;

    static {
        // Both objects are created during class initialisation, so getInstance never returns null
        // and every caller shares one translatelet and its counters.
        trnslatorOne = new Translator();
        flowMetaTranslatlet = new FlowMetaTranslatelet();
    }

    public static Translator getInstance() {
        return trnslatorOne;
    }

    private Translator() {

    }

    public NDRFlow translate(FlowMeta fm, final long uid) {
        // A null input returns null without touching the dropped counter.
        if(fm == null)
        {
            return null;
        }
        return flowMetaTranslatlet.translate(fm, uid);
    }

    public void getLoggingValues(StringBuilder sb) {
        // Appends both counters on one line ending in a newline.
        sb.append("FlowMetaTranslatelet flowsDropped = ")
                .append(flowMetaTranslatlet.getFlowsDropped())
                .append(", flowsTranslated=").append(flowMetaTranslatlet.getFlowsTranslated()).append("\n");
    }

}
