// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * A video's details, read from its watch data (JSON):
 * {"title": "...", "uploader": "...",
 *  "thumbnails": [{"url": "...", "width": 320, "height": 180}],
 *  "audio": [{"url": "a.m4a", "format": "M4A", "bitrate": 128,
 *             "delivery": "PROGRESSIVE_HTTP", "track": "ORIGINAL", "isUrl": true}]}
 * format names a MediaFormat (another name gives null); delivery defaults to PROGRESSIVE_HTTP,
 * isUrl to true; a missing track gives null. URLs may be relative to the watch URL.
 */
public final class StreamInfo {
    public String name;
    public String uploaderName;
    public List<Image> thumbnails = new ArrayList<>();
    public List<AudioStream> audioStreams = new ArrayList<>();

    /**
     * Takes a ServiceList here; the extractor's getInfo takes a StreamingService.
     */
    public static StreamInfo getInfo(ServiceList service, String url) throws IOException, ExtractionException {
        URI page = URI.create(service.localUrl(url));
        String text = NewPipe.downloader.get(page.toString());
        StreamInfo info = new StreamInfo();
        try {
            JSONObject data = new JSONObject(text);
            info.name = data.getString("title");
            info.uploaderName = data.optString("uploader", null);
            JSONArray thumbs = data.optJSONArray("thumbnails");
            for (int i = 0; thumbs != null && i < thumbs.length(); i++) {
                JSONObject t = thumbs.getJSONObject(i);
                info.thumbnails.add(new Image(page.resolve(t.getString("url")).toString(),
                        t.optInt("width"), t.optInt("height")));
            }
            JSONArray streams = data.getJSONArray("audio");
            // An empty audio array still gives an info here; the extractor's getInfo throws when
            // it finds neither audio nor video streams.
            for (int i = 0; i < streams.length(); i++) {
                JSONObject o = streams.getJSONObject(i);
                AudioStream s = new AudioStream();
                s.isUrl = o.optBoolean("isUrl", true);
                s.content = s.isUrl ? page.resolve(o.getString("url")).toString() : o.getString("url");
                s.format = MediaFormat.byName(o.optString("format"));
                s.averageBitrate = o.optInt("bitrate");
                s.deliveryMethod = DeliveryMethod.valueOf(o.optString("delivery", "PROGRESSIVE_HTTP"));
                s.audioTrackType = o.has("track") ? AudioTrackType.valueOf(o.getString("track")) : null;
                info.audioStreams.add(s);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new ExtractionException(e);
        }
        return info;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
