/*
 * Builds one Timetable for each "timetable" element from its attributes and appends it to the
 * public list in document order. The minute date format is created in startDocument, so
 * startElement depends on the parser having called startDocument first. Arrival and departure
 * times are parsed through TrainCache with that shared format.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.data.TrainCache;
import com.weltevio.bustracker.models.Timetable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TimetableDataHandler extends BaseXmlHandler {

    private SimpleDateFormat dateFormat;
    public List<Timetable> timetables = new ArrayList<>();

    @Override
    public void startDocument() {
        // A new format is made for each parsed document and reused for every element in it.
        dateFormat = TrainCache.newMinuteFormat();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (qName.equals("timetable")) {
            Timetable timetable = new Timetable();
            timetable.trainId = getStringAttr(attrs, "trainId", "");
            timetable.providerId = getStringAttr(attrs, "providerId", "");
            timetable.type = getStringAttr(attrs, "type", "");
            timetable.code = getStringAttr(attrs, "code", "");
            timetable.route = getStringAttr(attrs, "route", "");
            timetable.direction = getStringAttr(attrs, "direction", "");
            timetable.description = getStringAttr(attrs, "description", "");
            timetable.remark = getStringAttr(attrs, "remark", "");
            timetable.arrTime = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "arrTime", ""));
            timetable.depTime = TrainCache.parseDate(dateFormat, getStringAttr(attrs, "depTime", ""));
            timetables.add(timetable);
        }
    }
}
