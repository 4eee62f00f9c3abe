/*
 * Keeps a disk cache of audio tracks keyed by video id, stored as files under cacheDir/audio.
 * getAudio is the entry point: it checks the id, takes a per-id monitor from locks and either
 * returns the stored file or calls download and then trimCache. download asks the NewPipe
 * extractor for the stream list and picks one stream. It fetches that stream in ranged chunks into
 * id.part, then renames it to id.m4a or id.webm, which are the names findCachedFile looks up. The
 * constructor also initializes NewPipe once per process, guarded by the static initialized flag.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;

public final class AudioCache {

    public final HttpClient downloader;
    public final File audioDir;
    /**
     * One monitor object per id, made by KeyLockFactory(19) on first use, so downloads and lookups
     * of the same id never overlap while different ids run in parallel.
     */
    public final ConcurrentHashMap locks = new ConcurrentHashMap<>();
    /**
     * Holds the CachedAudio built by download. getAudio fills it only after a download succeeds;
     * files found on disk without an entry get their metadata rebuilt from the extension.
     */
    public final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    /**
     * Volatile, and read and written under the AudioCache.class lock, so NewPipe.init runs once
     * even when several instances are built at the same time.
     */
    public static volatile boolean initialized = false;

    public AudioCache(HttpClient downloader, File cacheDir) {
        this.downloader = downloader;
        this.audioDir = new File(cacheDir, "audio");
        // The result is ignored; if the directory still can't be made, listFiles in trimCache
        // returns null and trimming is skipped.
        audioDir.mkdirs();
        synchronized (AudioCache.class) {
            if (!initialized) {
                NewPipe.init(new DownloaderImpl(downloader), new Localization("pt", "BR"), new ContentCountry("BR"));
                initialized = true;
            }
        }
    }

    /**
     * Returns null when no usable stream exists or the final rename fails. It throws IOException
     * on HTTP errors, empty ranges, an unknown size, the time limit or a size mismatch, and the
     * .part file is deleted on each of these except the rename failure.
     */
    public final CachedAudio download(String id) throws java.io.IOException, ExtractionException {
        StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=" + id);
        // best M4A stream and best stream of any other format: original tracks first, then higher bitrate
        AudioStream best = null;
        AudioStream bestOther = null;
        for (AudioStream s : info.getAudioStreams()) {
            // Only direct progressive URLs are kept, because the loop below fetches byte ranges of
            // a single URL.
            if (!s.isUrl() || s.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) continue;
            AudioTrackType track = s.getAudioTrackType();
            // A stream with no track type counts as original.
            boolean original = track == null || track == AudioTrackType.ORIGINAL;
            if (s.getFormat() == MediaFormat.M4A) {
                if (best == null) { best = s; continue; }
                AudioTrackType bt = best.getAudioTrackType();
                boolean bestOriginal = bt == null || bt == AudioTrackType.ORIGINAL;
                // An original track beats a non-original one whatever the bitrate: original at 128
                // kbps wins over a dubbed track at 160 kbps. Between two originals the higher
                // bitrate wins, and on an equal bitrate the earlier stream stays.
                if (original != bestOriginal) {
                    if (original) best = s;
                } else if (s.getAverageBitrate() > best.getAverageBitrate()) {
                    best = s;
                }
            } else if (bestOther == null) {
                bestOther = s;
            } else {
                AudioTrackType bt = bestOther.getAudioTrackType();
                boolean bestOriginal = bt == null || bt == AudioTrackType.ORIGINAL;
                if (original != bestOriginal) {
                    if (original) bestOther = s;
                } else if (s.getAverageBitrate() > bestOther.getAverageBitrate()) {
                    bestOther = s;
                }
            }
        }
        // Any M4A stream is preferred over every other format; the best non-M4A stream is used
        // only when no M4A stream passed the filter.
        if (best == null) {
            best = bestOther;
        }
        if (best == null) {
            Logger.error(TextUtils2.stringPlus("nenhum áudio disponível para ", id));
            return null;
        }

        CachedAudio out = new CachedAudio();
        MediaFormat fmt = best.getFormat();
        out.isM4a = fmt == MediaFormat.M4A;
        // Every non-M4A format is stored and labelled as webm.
        out.extension = out.isM4a ? "m4a" : "webm";
        out.mimeType = out.isM4a ? "audio/mp4" : "audio/webm";

        int kbps = best.getAverageBitrate();
        String title = info.getName();
        String author = info.getUploaderName();
        author = (author == null) ? "" : author;
        author.replaceAll(" - Topic$", "");
        String artUrl = null;
        java.util.List<org.schabi.newpipe.extractor.Image> thumbs = info.getThumbnails();
        if (thumbs != null) {
            int bestArea = -1;
            for (org.schabi.newpipe.extractor.Image img : thumbs) {
                int h = img.getHeight();
                // Width is clamped to at least 1, so an image reporting width 0 still ranks by its
                // height; on equal areas the first image is kept.
                int w = Math.max(1, img.getWidth());
                int area = w * h;
                if (area > bestArea) {
                    artUrl = img.getUrl();
                    bestArea = area;
                }
            }
        }

        File file = new File(audioDir, id + "." + (out.isM4a ? "m4a" : "webm"));
        // Each id has a single .part name, which is why callers going through getAudio are
        // serialized per id.
        File tmp = new File(audioDir, TextUtils2.concat(id, ".part"));
        final String audioUrl = best.getContent();

        // pick a User-Agent matching the client the stream URL was issued for
        String clientId = "";
        // Reads the c= query parameter of the stream URL, for example "&c=ANDROID&" gives
        // "ANDROID" and selects the Android agent; with no match clientId stays empty and the
        // desktop agent is used.
        Matcher m = Pattern.compile("[?&]c=([A-Z_]+)").matcher(audioUrl);
        if (m.find()) clientId = m.group(1);
        String ua;
        if (clientId.startsWith("ANDROID"))
            ua = "com.google.android.youtube/19.28.35 (Linux; U; Android 15; BR) gzip";
        else if (clientId.startsWith("IOS"))
            ua = "com.google.ios.youtube/20.03.02 (iPhone16,2; U; CPU iOS 18_2_1 like Mac OS X; pt_BR)";
        else
            ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

        // download in 1 MiB ranges; a failed range is rolled back and retried
        final int CHUNK = 1024 * 1024;
        // The 180 s limit covers the whole download, including retries and their sleeps, and is
        // checked before each range request.
        final long DEADLINE = 180_000L;
        final int MAX_ATTEMPTS = 3;
        // total is -1 while the size is unknown, got counts the bytes confirmed written to tmp,
        // and attempt counts consecutive failures.
        long total = -1;
        long got = 0;
        int attempt = 0;
        long start = System.currentTimeMillis();

        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            while (true) {
                boolean known = total >= 0;
                if (known && got >= total) break;
                if (System.currentTimeMillis() - start > DEADLINE) {
                    throw new java.io.IOException("tempo esgotado baixando o áudio");
                }
                // The range end is inclusive. For example, with total = 2,500,000 the third
                // request starts at got = 2,097,152, and its end of 3,145,727 is clamped to
                // 2,499,999.
                long end = got + CHUNK - 1;
                if (known && end >= total) end = total - 1;
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl(audioUrl);
                builder.addHeader("User-Agent", ua);
                builder.addHeader("Range", "bytes=" + got + "-" + end);
                builder.addHeader("Accept", "*/*");
                builder.addHeader("Origin", "https://www.youtube.com");
                builder.addHeader("Referer", "https://www.youtube.com/");
                Request req = builder.build();
                // pos moves as bytes are written, while got changes only after the whole range
                // succeeds, so a failure can roll the file back to got.
                long pos = got;
                try {
                    try (Response r = new HttpCall(downloader, req).execute()) {
                        int code = r.code;
                        if (code == 206 || code == 200) {
                            if (total < 0) {
                                String cr = Response.header(r, "Content-Range");
                                if (cr != null && cr.contains("/")) {
                                    // From "bytes 0-1048575/5000000" the text after the last slash
                                    // gives total = 5,000,000; a "*" or other non-number leaves
                                    // total unknown.
                                    try { total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim()); }
                                    catch (NumberFormatException ignored) {
                                        // total stays unknown
                                    }
                                }
                                // A 200 means the server ignored Range, so the body length is used
                                // instead; it may still be -1.
                                if (total < 0 && r.code == 200) {
                                    ResponseBody lengthBody = r.body;
                                    if (lengthBody != null) {
                                        total = lengthBody.contentLength();
                                    }
                                }
                            }
                            ResponseBody body = r.body;
                            if (body == null) {
                                throw new java.io.IOException("resposta vazia");
                            }
                            try (java.io.InputStream in = body.source().inputStream()) {
                                int n;
                                while ((n = in.read(buf)) > 0) {
                                    fos.write(buf, 0, n);
                                    pos += n;
                                }
                            }
                            // A 200 response is treated as the whole file: total becomes the bytes
                            // written and the loop ends.
                            if (r.code == 200) {
                                // the server sent the whole file in one response
                                total = pos;
                                break;
                            }
                            // A 206 with no bytes would repeat the same range forever, so it
                            // counts as a failed attempt.
                            if (pos == got) throw new java.io.IOException("bloco vazio");
                            // Without a total the loop could never tell when to stop, so a 206
                            // lacking a usable Content-Range fails here.
                            if (total < 0) throw new java.io.IOException("tamanho do áudio desconhecido");
                            // Reset only after a good range, so MAX_ATTEMPTS limits consecutive
                            // failures, not the total over the download.
                            attempt = 0;
                        } else {
                            throw new java.io.IOException("HTTP " + r.code + " ao baixar o áudio");
                        }
                    }
                    got = pos;
                } catch (java.io.IOException e) {
                    // The fourth consecutive failure is rethrown; before that the waits are 800,
                    // 1600 and 2400 ms.
                    if (++attempt > MAX_ATTEMPTS) throw e;
                    try { Thread.sleep(800L * attempt); } catch (InterruptedException ie) { throw e; }
                    fos.flush();
                    // Cutting the file back to got and moving the write position there drops the
                    // partial bytes of the failed range, so the retry writes from the right
                    // offset.
                    fos.getChannel().truncate(got);
                    fos.getChannel().position(got);
                }
            }
        } catch (java.io.IOException e) {
            tmp.delete();
            throw e;
        }

        // Checked only when the size is known: with total = 5,000,000 and 4,000,000 bytes on disk,
        // the .part file is deleted and the message reads "4000000/5000000".
        if (total > 0 && tmp.length() != total) {
            tmp.delete();
            throw new java.io.IOException("download incompleto (" + tmp.length() + "/" + total + ")");
        }
        // On failure the .part file stays on disk and null is returned.
        if (!tmp.renameTo(file)) {
            Logger.error("não consegui salvar o áudio");
            return null;
        }
        out.file = file;
        return out;
    }

    // shrinks the cache to 300 MiB once it grows past 400 MiB, skipping partial downloads
    public final void trimCache() {
        File[] all = audioDir.listFiles();
        if (all == null) return;
        final long CAP = 400L * 1024 * 1024;
        final long FLOOR = 300L * 1024 * 1024;
        long total = 0;
        for (File f : all) total += f.length();
        if (total <= CAP) return;
        // Files are deleted in the order set by FileComparator(1) until the total drops to 300
        // MiB; for example, from 450 MiB about 150 MiB is removed.
        java.util.Arrays.sort(all, new FileComparator(1));
        for (File f : all) {
            if (total <= FLOOR) return;
            // .part files count toward the total but are never deleted, since one may still be in
            // use by a download.
            if (f.getName().endsWith(".part")) continue;
            total -= f.length();
            // The size is subtracted even if delete fails.
            f.delete();
        }
    }

    /**
     * Returns null for an invalid id or a failed download, and otherwise a CachedAudio whose file
     * exists and is non-empty.
     */
    public final CachedAudio getAudio(String id) throws java.io.IOException, ExtractionException {
        // Limits ids to 6–20 letters, digits, '_' or '-', since the id goes straight into file
        // names and the watch URL.
        if (id == null || !VIDEO_ID_PATTERN.matcher(id).matches()) {
            Logger.warn(TextUtils2.stringPlus("id inválido: ", id));
            return null;
        }
        // While a download runs, a second caller for the same id waits here and then finds the
        // finished file instead of downloading again.
        synchronized (locks.computeIfAbsent(id, new KeyLockFactory(19))) {
            File cached = findCachedFile(id);
            if (cached == null) {
                CachedAudio downloaded = download(id);
                if (downloaded != null) cache.put(id, downloaded);
                // Runs after every download attempt, whether or not it returned a file.
                trimCache();
                return downloaded;
            }
            CachedAudio a = (CachedAudio) cache.get(id);
            if (a == null) {
                a = new CachedAudio();
                a.file = cached;
                a.extension = cached.getName().endsWith(".m4a") ? "m4a" : "webm";
                a.isM4a = "m4a".equals(a.extension);
                a.mimeType = a.isM4a ? "audio/mp4" : "audio/webm";
            }
            // Each cache hit updates the file's modification time.
            cached.setLastModified(System.currentTimeMillis());
            return a;
        }
    }

    /**
     * m4a is checked before webm, and a zero-length file counts as absent.
     */
    public final File findCachedFile(String id) {
        String[] fmts = {"m4a", "webm"};
        for (int i = 0; i < 2; i++) {
            File f = new File(audioDir, TextUtils2.concatThree(id, ".", fmts[i]));
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    public static final java.util.regex.Pattern VIDEO_ID_PATTERN =
            java.util.regex.Pattern.compile("^[A-Za-z0-9_-]{6,20}$");
}
