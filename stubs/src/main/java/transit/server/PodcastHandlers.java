/*
 * Part of the bus app's server stand-in (see BusAppServer): the podcast API that the podcast
 * library (com.valsatec) asks, on podcast.example, from the catalogue podcast/catalogue.json. The
 * library's setting podcast.api.base points at base() + "/podcast.example/api".
 * - api/search?q=..&offset=..: the podcasts whose title, author or description hold every word
 *   of q (any case), PAGE_SIZE from offset: {"items", "paging": {"nextOffset" (null after the
 *   last page), "total"}};
 * - api/podcasts/{id}?offset=..: the podcast with EPISODE_PAGE_SIZE of its episodes from offset;
 * - api/podcasts/{id}/episodes/{id}: the episode;
 * - api/discover: the discover page's modules, {"modules": [{"id", "title", "podcasts"}]};
 * - audio/{podcast}/{episode}.wav: the episode's audio, a tone of its duration (8 kHz, 8-bit
 *   mono PCM), its pitch from the episode.
 * A podcast is {"id", "title", "author", "description", "followers", "episodes", "paging"}; an
 * episode {"id", "podcastId", "podcastTitle", "title", "description", "duration" (seconds),
 * "publishedAt", "audioUrl"}. Unknown ids answer 404.
 */
package transit.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PodcastHandlers {
    static final int PAGE_SIZE = 2;
    static final int EPISODE_PAGE_SIZE = 10;
    private static final int SAMPLE_RATE = 8000;

    private PodcastHandlers() {
    }

    public static void register(TransitServer server) {
        JSONObject catalogue = TransitServer.json("/podcast/catalogue.json");
        server.on("podcast.example/api/search", request -> {
            String[] words = request.params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            JSONArray podcasts = catalogue.getJSONArray("podcasts");
            for (int i = 0; i < podcasts.length(); i++) {
                JSONObject podcast = podcasts.getJSONObject(i);
                String text = (podcast.getString("title") + " " + podcast.getString("author") + " "
                        + podcast.getString("description")).toLowerCase(Locale.ROOT);
                boolean all = !words[0].isEmpty();
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(podcast);
                }
            }
            int offset = offset(request);
            JSONArray items = new JSONArray();
            for (int i = offset; i < Math.min(found.size(), offset + PAGE_SIZE); i++) {
                items.put(podcast(server, found.get(i), 0, 0));
            }
            return json(new JSONObject().put("items", items).put("paging", paging(offset, PAGE_SIZE, found.size())));
        });
        server.on("podcast.example/api/podcasts/", request -> {
            String[] parts = request.segments();
            JSONObject podcast = find(catalogue.getJSONArray("podcasts"), parts[2]);
            if (podcast == null) {
                return null;
            }
            if (parts.length == 3) {
                return json(podcast(server, podcast, offset(request), EPISODE_PAGE_SIZE));
            }
            JSONObject episode = parts.length == 5 ? find(podcast.getJSONArray("episodes"), parts[4]) : null;
            return episode == null ? null : json(episode(server, podcast, episode));
        });
        server.on("podcast.example/api/discover", request -> {
            JSONArray modules = new JSONArray();
            JSONArray discover = catalogue.getJSONArray("discover");
            for (int i = 0; i < discover.length(); i++) {
                JSONObject module = discover.getJSONObject(i);
                JSONArray podcasts = new JSONArray();
                JSONArray ids = module.getJSONArray("podcasts");
                for (int j = 0; j < ids.length(); j++) {
                    podcasts.put(podcast(server, find(catalogue.getJSONArray("podcasts"), ids.getString(j)), 0, EPISODE_PAGE_SIZE));
                }
                modules.put(new JSONObject().put("id", module.getString("id")).put("title", module.getString("title"))
                        .put("podcasts", podcasts));
            }
            return json(new JSONObject().put("modules", modules));
        });
        server.on("podcast.example/audio/", request -> {
            String[] parts = request.segments();
            JSONObject podcast = find(catalogue.getJSONArray("podcasts"), parts[1]);
            JSONObject episode = podcast == null || parts.length != 3 ? null
                    : find(podcast.getJSONArray("episodes"), parts[2].replace(".wav", ""));
            return episode == null ? null
                    : TransitServer.Response.of("audio/wav", wav(episode.getInt("duration"), 220 + Math.abs(request.path.hashCode() % 440)));
        });
    }

    private static int offset(TransitServer.Request request) {
        String offset = request.params.get("offset");
        return offset == null || offset.isEmpty() ? 0 : Integer.parseInt(offset);
    }

    private static JSONObject paging(int offset, int size, int total) throws JSONException {
        return new JSONObject().put("nextOffset", offset + size < total ? String.valueOf(offset + size) : JSONObject.NULL)
                .put("total", total);
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The podcast with count of its episodes from offset. */
    private static JSONObject podcast(TransitServer server, JSONObject podcast, int offset, int count) throws JSONException {
        JSONObject copy = new JSONObject(podcast.toString());
        JSONArray all = podcast.getJSONArray("episodes");
        JSONArray episodes = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + count); i++) {
            episodes.put(episode(server, podcast, all.getJSONObject(i)));
        }
        return copy.put("episodes", episodes).put("paging", paging(offset, count, all.length()));
    }

    private static JSONObject episode(TransitServer server, JSONObject podcast, JSONObject episode) throws JSONException {
        String id = podcast.getString("id");
        return new JSONObject(episode.toString()).put("podcastId", id).put("podcastTitle", podcast.getString("title"))
                .put("audioUrl", server.base() + "/podcast.example/audio/" + id + "/" + episode.getString("id") + ".wav");
    }

    private static TransitServer.Response json(JSONObject object) {
        return TransitServer.Response.text("application/json", object.toString());
    }

    /** A WAV file: a tone of that many seconds and that pitch. */
    static byte[] wav(int seconds, int hertz) {
        int samples = SAMPLE_RATE * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeText(out, "RIFF");
        writeInt(out, 36 + samples, 4);
        writeText(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        writeText(out, "data");
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i) & 0xff);
        }
    }
}
