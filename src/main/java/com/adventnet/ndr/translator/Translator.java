/*
 * Singleton front end that hands each FlowMeta to one shared FlowMetaTranslatelet, which the
 * static block creates when the class loads. A null FlowMeta returns null without touching the
 * counters. The logging method appends the translatelet's dropped and translated totals to a
 * caller-supplied builder.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.model.FlowMeta;

public class Translator {
    private static Translator instance = null;

    private static Translatelet flowMetaTranslatelet = null;

    static {
        instance = new Translator();
        flowMetaTranslatelet = new FlowMetaTranslatelet();
    }

    public static Translator getInstance() {
        return instance;
    }

    private Translator() {

    }

    public NDRFlow translate(FlowMeta fm, final long uid) {
        if(fm == null)
        {
            return null;
        }
        return flowMetaTranslatelet.translate(fm, uid);
    }

    public void getLoggingValues(StringBuilder sb) {
        sb.append("FlowMetaTranslatelet flowsDropped = ")
                .append(flowMetaTranslatelet.getFlowsDropped())
                .append(", flowsTranslated=").append(flowMetaTranslatelet.getFlowsTranslated()).append("\n");
    }

}
