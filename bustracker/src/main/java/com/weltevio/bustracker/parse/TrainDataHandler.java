/*
 * Parses one train and its stops. A "train" element creates an Announcement with an empty periods
 * list. Each "schedule" element then appends a ServicePeriod with the station id, name, and
 * arrival and departure times to the most recently started train. A later "train" element replaces
 * the field, so only the last train is kept, and a schedule that comes before any train finds
 * train null.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.data.TrainCache;
import com.weltevio.bustracker.models.Announcement;
import com.weltevio.bustracker.models.ServicePeriod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TrainDataHandler extends BaseXmlHandler {

    /**
     * Null until the first "train" element; after that, always the train most recently started.
     */
    public Announcement train;
    private SimpleDateFormat dateFormat;

    @Override
    public void startDocument() {
        dateFormat = TrainCache.newMinuteFormat();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (qName.equals("train")) {
            Announcement train2 = new Announcement();
            train2.id = getStringAttr(attrs, "trainId", "");
            // Attributes go into Announcement fields under different names, as mapped here; code
            // that reads the result must use the same mapping.
            train2.type = getStringAttr(attrs, "providerId", "");
            train2.category = getStringAttr(attrs, "line", "");
            train2.subject = getStringAttr(attrs, "type", "");
            train2.title = getStringAttr(attrs, "code", "");
            train2.content = getStringAttr(attrs, "direction", "");
            train2.startDate = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "begTime", ""));
            train2.endDate = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "endTime", ""));
            train2.code = getStringAttr(attrs, "description", "");
            train2.url = getStringAttr(attrs, "remark", "");
            train2.note = getStringAttr(attrs, "properties", "");
            // Created here so that the schedule elements that follow have a list to append to.
            train2.periods = new ArrayList<>();
            this.train = train2;
        } else if (qName.equals("schedule")) {
            ServicePeriod period = new ServicePeriod();
            period.code = getStringAttr(attrs, "stationId", "");
            period.label = getStringAttr(attrs, "stationName", "");
            period.start = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "arrTime", ""));
            period.end = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "depTime", ""));
            // Attaches the stop to the current train, which is whichever "train" element came
            // last.
            train.periods.add(period);
        }
    }
}
