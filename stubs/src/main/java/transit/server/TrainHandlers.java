/*
 * Part of the bus server stand-in (see TransitServer): the train data under
 * files.transit.example/bustracker/trains/, zlib-compressed XML as the bustracker app's train
 * parsers read it, all in {zh|en}:
 *  - train_data_{lang}.xml: providers, train types, regions and stations (StationDataHandler);
 *  - {yyyyMMdd}/{stationId}_{lang}.xml: the trains leaving a station on a day (TimetableDataHandler);
 *  - info/{trainId}_{lang}.xml: one train and its stops, today (TrainDataHandler).
 * The trains run on trains/trains.json's services: their times follow from the distances between
 * the stations, the type's speed and stop time. An unknown station or train is a 404.
 */
package transit.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrainHandlers {
    private TrainHandlers() {
    }

    /** One train of a service: its stations in travel order, with arrival and departure minutes. */
    static final class Train {
        String id;
        JSONObject type;
        int direction;
        final List<JSONObject> stations = new ArrayList<>();
        final List<int[]> minutes = new ArrayList<>();
    }

    public static void register(TransitServer server, BusData data) {
        JSONObject trains = TransitServer.json("/trains/trains.json");
        server.on("files.transit.example/bustracker/trains/", request -> {
            String[] segments = request.segments();
            Matcher file = Pattern.compile("(.+)_(zh|en)\\.xml").matcher(segments[segments.length - 1]);
            if (!file.matches()) {
                return null;
            }
            boolean zh = file.group(2).equals("zh");
            String xml = null;
            if (segments.length == 3 && file.group(1).equals("train_data")) {
                xml = stationData(trains, zh);
            } else if (segments.length == 4 && segments[2].equals("info")) {
                xml = trainInfo(trains, file.group(1), new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), zh);
            } else if (segments.length == 4 && segments[2].matches("\\d{8}")) {
                xml = timetable(trains, segments[2], file.group(1), zh);
            }
            return xml == null ? null : TransitServer.Response.deflated("text/xml; charset=utf-8", xml);
        });
    }

    static String stationData(JSONObject data, boolean zh) throws JSONException {
        String lang = zh ? "zh" : "en";
        JSONObject provider = data.getJSONObject("provider");
        StringBuilder xml = new StringBuilder("<data>").append(String.format("<provider providerId=\"%s\" name=\"%s\"/>",
                provider.getString("id"), escape(provider.getString(lang))));
        JSONArray types = data.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            xml.append(String.format("<type typeId=\"%s\" name=\"%s\" color=\"%s\"/>", type.getString("id"),
                    escape(type.getString(lang)), type.getString("color")));
        }
        JSONArray regions = data.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            JSONArray ids = region.getJSONArray("stations");
            StringBuilder stations = new StringBuilder();
            for (int j = 0; j < ids.length(); j++) {
                stations.append(j > 0 ? "@" : "").append(ids.getInt(j));
            }
            xml.append(String.format("<region regionId=\"%s\" name=\"%s\" stations=\"%s\"/>",
                    region.getString("id"), escape(region.getString(lang)), stations));
        }
        JSONArray stations = data.getJSONArray("stations");
        String first = stations.getJSONObject(0).getString(lang);
        String last = stations.getJSONObject(stations.length() - 1).getString(lang);
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            xml.append(String.format(Locale.US, "<station stationId=\"%d\" name=\"%s\" level=\"%d\" longitude=\"%.6f\""
                            + " latitude=\"%.6f\" dir0=\"%s\" dir1=\"%s\"/>", station.getInt("id"),
                    escape(station.getString(lang)), station.getInt("level"), station.getDouble("lon"),
                    station.getDouble("lat"), escape((zh ? "往" : "To ") + last), escape((zh ? "往" : "To ") + first)));
        }
        return xml.append("</data>").toString();
    }

    /** The trains leaving the station on the day, by departure; null for an unknown station. */
    static String timetable(JSONObject data, String day, String stationId, boolean zh) throws JSONException, ParseException {
        String lang = zh ? "zh" : "en";
        List<String[]> rows = new ArrayList<>();
        boolean known = false;
        for (Train train : trains(data)) {
            for (int i = 0; i < train.stations.size(); i++) {
                known |= train.stations.get(i).getString("id").equals(stationId);
                if (i == train.stations.size() - 1 || !train.stations.get(i).getString("id").equals(stationId)) {
                    continue;
                }
                int[] end = train.minutes.get(train.minutes.size() - 1);
                JSONObject terminal = train.stations.get(train.stations.size() - 1);
                rows.add(new String[] {time(day, train.minutes.get(i)[1]), String.format(
                        "<timetable trainId=\"%s\" providerId=\"%s\" type=\"%s\" code=\"%s\" route=\"%s\" direction=\"%d\""
                                + " description=\"%s\" remark=\"%s\" arrTime=\"%s\" depTime=\"%s\"/>",
                        train.id, data.getJSONObject("provider").getString("id"), train.type.getString("id"), train.id,
                        escape(data.getJSONObject("line").getString(lang)), train.direction,
                        escape(train.stations.get(0).getString(lang) + " → " + terminal.getString(lang)),
                        escape((zh ? "抵達" : "Arr. ") + terminal.getString(lang) + " " + time(day, end[0]).substring(8, 10)
                                + ":" + time(day, end[0]).substring(10)),
                        time(day, train.minutes.get(i)[0]), time(day, train.minutes.get(i)[1]))});
            }
        }
        if (!known) {
            return null;
        }
        rows.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder xml = new StringBuilder("<timetables>");
        for (String[] row : rows) {
            xml.append(row[1]);
        }
        return xml.append("</timetables>").toString();
    }

    /** One train with its stops on the day; null for an unknown train. */
    static String trainInfo(JSONObject data, String trainId, String day, boolean zh) throws JSONException, ParseException {
        String lang = zh ? "zh" : "en";
        for (Train train : trains(data)) {
            if (!train.id.equals(trainId)) {
                continue;
            }
            int stops = train.stations.size();
            String name = train.type.getString(lang);
            String route = train.stations.get(0).getString(lang) + " → " + train.stations.get(stops - 1).getString(lang);
            StringBuilder xml = new StringBuilder(String.format("<train trainId=\"%s\" providerId=\"%s\" line=\"%s\""
                            + " type=\"%s\" code=\"%s\" direction=\"%d\" begTime=\"%s\" endTime=\"%s\" description=\"%s\""
                            + " remark=\"%s\" properties=\"\">", train.id, data.getJSONObject("provider").getString("id"),
                    escape(data.getJSONObject("line").getString(lang)), escape(name), train.id, train.direction,
                    time(day, train.minutes.get(0)[1]), time(day, train.minutes.get(stops - 1)[0]),
                    escape(name + " " + route), escape(data.getJSONObject("line").getString(lang)
                            + (zh ? "，停靠 " + stops + " 站" : ", " + stops + " stops"))));
            for (int i = 0; i < stops; i++) {
                xml.append(String.format("<schedule stationId=\"%s\" stationName=\"%s\" arrTime=\"%s\" depTime=\"%s\"/>",
                        train.stations.get(i).getString("id"), escape(train.stations.get(i).getString(lang)),
                        time(day, train.minutes.get(i)[0]), time(day, train.minutes.get(i)[1])));
            }
            return xml.append("</train>").toString();
        }
        return null;
    }

    /** Every train of every service, its times in minutes after midnight. */
    static List<Train> trains(JSONObject data) throws JSONException {
        List<Train> trains = new ArrayList<>();
        JSONArray services = data.getJSONArray("services");
        JSONArray stations = data.getJSONArray("stations");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONObject type = null;
            for (int j = 0; j < data.getJSONArray("types").length(); j++) {
                if (data.getJSONArray("types").getJSONObject(j).getString("id").equals(service.getString("type"))) {
                    type = data.getJSONArray("types").getJSONObject(j);
                }
            }
            String stops = service.has("stops") ? service.getJSONArray("stops").toString() : null;
            int direction = service.getInt("direction");
            int number = service.getInt("number");
            for (int start = minutes(service.getString("first")); start <= minutes(service.getString("last"));
                 start += service.getInt("every"), number += 2) {
                Train train = new Train();
                train.id = String.valueOf(number);
                train.type = type;
                train.direction = direction;
                for (int j = 0; j < stations.length(); j++) {
                    JSONObject station = stations.getJSONObject(direction == 0 ? j : stations.length() - 1 - j);
                    if (stops != null && !stops.matches(".*\\b" + station.getInt("id") + "\\b.*")) {
                        continue;
                    }
                    int arrival = start;
                    if (!train.stations.isEmpty()) {
                        JSONObject previous = train.stations.get(train.stations.size() - 1);
                        double km = BusData.distance(previous.getDouble("lat"), previous.getDouble("lon"),
                                station.getDouble("lat"), station.getDouble("lon")) / 1000;
                        arrival = train.minutes.get(train.minutes.size() - 1)[1]
                                + (int) Math.max(1, Math.round(km / type.getInt("speed") * 60));
                    }
                    train.stations.add(station);
                    train.minutes.add(new int[] {arrival, arrival + (train.minutes.isEmpty() ? 0 : type.getInt("dwell"))});
                }
                // The terminal is arrived at only.
                int[] last = train.minutes.get(train.minutes.size() - 1);
                last[1] = last[0];
                trains.add(train);
            }
        }
        return trains;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** The day (yyyyMMdd) plus minutes, as yyyyMMddHHmm. */
    private static String time(String day, int minutes) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(day));
        calendar.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(calendar.getTime());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

}
