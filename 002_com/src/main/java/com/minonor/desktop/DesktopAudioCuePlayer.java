/*
 * Plays workspace audio cues so that they follow playback state that the server shares. The public
 * calls `synchronize`, `stopAll` and `close` each bump a generation counter and queue work on one
 * command thread. Only tasks on that thread change the cache, track and applied-cue maps.
 * `reconcile` reads each audio-cue resource body. For each new playback cue id it downloads the
 * upload into a temp-file cache, then hands a `RunningTrack` to a pooled playback thread. That
 * thread decodes the file to 16-bit PCM, seeks, scales the volume and writes to an output. A newer
 * generation makes queued reconciles and finished downloads be dropped. Playback threads post
 * `finishTrack` back to the command thread when they end.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.protocol.WorkspaceDtos.AudioCueBody;
import com.minonor.protocol.WorkspaceDtos.AudioPlaybackState;
import com.minonor.protocol.WorkspaceDtos.PlaybackAction;
import com.minonor.protocol.WorkspaceDtos.ResourceKind;
import com.minonor.protocol.WorkspaceDtos.WorkspaceResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class DesktopAudioCuePlayer implements AutoCloseable {
    /**
     * Per-cue download cap of 100 MiB, passed to `downloadAudio`.
     */
    static final long MAX_AUDIO_BYTES = 100L * 1_024L * 1_024L;
    /**
     * Budget of 256 MiB for cached files. `cacheBytes` also counts files still waiting to be
     * deleted, and `makeCacheSpace` evicts entries to stay under it.
     */
    private static final long MAX_CACHE_BYTES = 256L * 1_024L * 1_024L;
    /**
     * Before starting another track, `apply` releases running tracks until fewer than eight
     * remain.
     */
    private static final int MAX_SIMULTANEOUS_CUES = 8;
    /**
     * Buffer size for both seeking reads and playback reads.
     */
    private static final int PCM_BUFFER_BYTES = 32 * 1_024;

    private final JdkDurableTransport transport;
    private final ObjectMapper mapper;
    private final Path cacheDirectory;
    private final AudioOutputFactory outputFactory;
    private final Listener listener;
    /**
     * Single thread that runs every reconcile, stop and cleanup task in submission order.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor(daemonThreads("minonor-audio-command-"));
    /**
     * Grows to one thread per playing track. It is interrupted and shut down in `close`.
     */
    private final ExecutorService playback = Executors.newCachedThreadPool(daemonThreads("minonor-audio-playback-"));
    /**
     * Keyed by resource id. Insertion order makes `makeCacheSpace` evict the entry that was added
     * earliest.
     */
    private final Map<UUID, CachedAudio> cache = new LinkedHashMap<>();
    private final Map<UUID, RunningTrack> tracks = new HashMap<>();
    /**
     * Maps a resource id to the playback cue id last applied for it. `reconcile` skips a resource
     * whose cue id matches, so repeated synchronizing with unchanged state does not restart audio.
     */
    private final Map<UUID, UUID> appliedCueIds = new HashMap<>();
    /**
     * Files whose delete failed. They still count toward the cache budget and are retried by
     * `retryPendingDeletes`.
     */
    private final Set<Path> pendingDeletes = new HashSet<>();
    /**
     * Each queued task captures the value current when it was queued. A mismatch later means a
     * newer call has superseded it.
     */
    private final AtomicLong generation = new AtomicLong();

    /**
     * Uses a MinoNor/audio folder under the JVM temp directory and Java Sound lines for output.
     */
    public DesktopAudioCuePlayer(JdkDurableTransport transport, ObjectMapper mapper, Listener listener) {
        this(transport, mapper, Path.of(System.getProperty("java.io.tmpdir"), "MinoNor", "audio"),
                JavaSoundOutput::open, listener);
    }

    /**
     * Package-visible so that the cache directory and the output factory can be supplied directly.
     */
    DesktopAudioCuePlayer(
            JdkDurableTransport transport,
            ObjectMapper mapper,
            Path cacheDirectory,
            AudioOutputFactory outputFactory,
            Listener listener) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.cacheDirectory = Objects.requireNonNull(cacheDirectory, "cacheDirectory");
        this.outputFactory = Objects.requireNonNull(outputFactory, "outputFactory");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    public void synchronize(
            ServerProfile profile,
            AuthSession session,
            UUID workspaceId,
            List<WorkspaceResource> resources) {
        // Incrementing before queuing makes only the latest call count. For example, after two
        // quick calls the first reconcile sees 2 instead of 1 and returns.
        long requestGeneration = generation.incrementAndGet();
        // Copies the list so that changes the caller makes afterwards do not reach the queued
        // reconcile.
        List<WorkspaceResource> snapshot = List.copyOf(resources);
        executeIfOpen(() -> reconcile(requestGeneration, profile, session, workspaceId, snapshot));
    }

    public void stopAll() {
        // Makes any queued reconcile, and any download already in progress, discard its result
        // before `releaseAll` runs.
        generation.incrementAndGet();
        executeIfOpen(this::releaseAll);
    }

    private void reconcile(
            long observedGeneration,
            ServerProfile profile,
            AuthSession session,
            UUID workspaceId,
            List<WorkspaceResource> resources) {
        if (observedGeneration != generation.get()) {
            return;
        }
        // Collects the id of every audio cue in this snapshot. Cache and applied entries for ids
        // not in it are dropped after the loop.
        Set<UUID> audioResourceIds = new HashSet<>();
        for (WorkspaceResource resource : resources) {
            if (resource.kind() != ResourceKind.AUDIO_CUE) {
                continue;
            }
            audioResourceIds.add(resource.id());
            AudioCueBody body;
            // `convertValue` throws `IllegalArgumentException` for a body it cannot map. That
            // resource's track and file are released and the loop continues with the others.
            try {
                body = mapper.convertValue(resource.body(), AudioCueBody.class);
            } catch (IllegalArgumentException malformed) {
                release(resource.id());
                listener.onPlaybackError("An audio cue had invalid local data.");
                continue;
            }
            AudioPlaybackState playback = body.playback();
            // A null playback leaves the current audio as it is. An already-applied cue id is not
            // replayed.
            if (playback == null || playback.cueId().equals(appliedCueIds.get(resource.id()))) {
                continue;
            }
            // Failures here are only reported. The id is already in the set, so any file that was
            // already cached stays.
            try {
                apply(observedGeneration, profile, session, workspaceId, resource.id(), body, playback);
            } catch (Exception error) {
                listener.onPlaybackError("A synchronized audio cue could not be played.");
            }
        }
        // Iterates over a copy because `release` removes entries from `cache`.
        for (UUID removed : new ArrayList<>(cache.keySet())) {
            if (!audioResourceIds.contains(removed)) {
                release(removed);
            }
        }
        // Forgetting removed resources means that if one reappears with the same cue id, it is
        // applied again.
        appliedCueIds.keySet().removeIf(id -> !audioResourceIds.contains(id));
    }

    private void apply(
            long observedGeneration,
            ServerProfile profile,
            AuthSession session,
            UUID workspaceId,
            UUID cueId,
            AudioCueBody body,
            AudioPlaybackState playback) throws Exception {
        // Any current track for this resource is stopped first, whatever the new action is.
        stopTrack(cueId);
        // STOP also deletes the cached file. It is recorded as applied so that the next reconcile
        // skips it.
        if (playback.action() == PlaybackAction.STOP) {
            releaseCache(cueId);
            appliedCueIds.put(cueId, playback.cueId());
            listener.onPlaybackApplied(cueId, playback.action());
            return;
        }
        // PAUSE keeps the cached file, so a later PLAY of the same upload needs no download. The
        // resume point comes from that PLAY's `positionMs`.
        if (playback.action() == PlaybackAction.PAUSE) {
            appliedCueIds.put(cueId, playback.cueId());
            listener.onPlaybackApplied(cueId, playback.action());
            return;
        }
        CachedAudio audio = cache.get(cueId);
        // The cached file is reused only if it was downloaded for the same upload id. Otherwise it
        // is deleted and replaced.
        if (audio == null || !audio.uploadId().equals(body.uploadId())) {
            releaseCache(cueId);
            Files.createDirectories(cacheDirectory);
            // A temp file is created in the cache directory and deleted again on any failure
            // below.
            Path download = Files.createTempFile(cacheDirectory, "cue-", ".media");
            try {
                // `join` blocks the command thread until the download ends, so later commands wait
                // behind it. A failure surfaces as `CompletionException` and is caught below.
                JdkDurableTransport.DownloadedAudio downloaded = transport.downloadAudio(
                                profile,
                                session,
                                workspaceId,
                                body.uploadId(),
                                download,
                                MAX_AUDIO_BYTES)
                        .join();
                // A call made during the download makes the result stale. The file is deleted and
                // nothing is recorded, which leaves the resource to the newer reconcile.
                if (observedGeneration != generation.get()) {
                    Files.deleteIfExists(download);
                    return;
                }
                // Room is made before the new entry is inserted, so eviction cannot remove the
                // entry just downloaded.
                makeCacheSpace(downloaded.size());
                audio = new CachedAudio(body.uploadId(), downloaded.file(), downloaded.size());
                cache.put(cueId, audio);
            } catch (Exception error) {
                Files.deleteIfExists(download);
                throw error;
            }
        }
        while (tracks.size() >= MAX_SIMULTANEOUS_CUES) {
            UUID oldest = tracks.keySet().iterator().next();
            release(oldest);
        }
        RunningTrack track = new RunningTrack(cueId, audio, body.loop());
        tracks.put(cueId, track);
        appliedCueIds.put(cueId, playback.cueId());
        // The seek is computed when the track starts. For example, a PLAY at `positionMs` 1000
        // issued 2500 ms ago gives 3500.
        int seekMilliseconds = synchronizedPosition(playback, Instant.now());
        this.playback.execute(() -> play(track, seekMilliseconds, body.volume()));
        listener.onPlaybackApplied(cueId, playback.action());
    }

    /**
     * Runs on a playback thread. Each pass of the loop reopens the cached file and decodes it from
     * the start.
     */
    private void play(RunningTrack track, int seekMilliseconds, int volumePercent) {
        boolean firstPass = true;
        try {
            do {
                try (DecodedAudio decoded = openDecoded(track.audio().file())) {
                    // Only the first pass seeks. Later loop passes start at 0.
                    long effectiveSeek = firstPass
                            ? normalizedPosition(decoded.durationMs(), seekMilliseconds, track.loop())
                            : 0L;
                    skipFrames(decoded.stream(), decoded.format(), effectiveSeek, track);
                    // A stop can arrive while skipping, so the flag is checked before an output is
                    // opened.
                    if (track.stopped()) {
                        return;
                    }
                    AudioOutput opened;
                    // If no output accepts the format, one message is reported and the track ends.
                    // The finally block still queues `finishTrack`.
                    try {
                        opened = outputFactory.open(decoded.format());
                    } catch (Exception noOutput) {
                        listener.onPlaybackError("A synchronized audio cue was decoded, but this computer has no audio output for it.");
                        return;
                    }
                    try (AudioOutput output = opened) {
                        // Fails when a stop arrived after the skip. In that case `attach` has
                        // already closed the output.
                        if (!track.attach(output)) {
                            return;
                        }
                        output.start();
                        streamPcm(decoded.stream(), decoded.format(), output, volumePercent, track);
                    } finally {
                        // Clears the output reference so that a later `stop` does not touch an
                        // output that is already closed.
                        track.detach();
                    }
                }
                firstPass = false;
            } while (track.loop() && !track.stopped());
        } catch (Exception error) {
            // Errors that follow a stop, such as a write failing on a line that is already closed,
            // are not reported.
            if (!track.stopped()) {
                listener.onPlaybackError("A synchronized audio cue could not be decoded.");
            }
        } finally {
            // Cleanup is queued on the command thread because the maps may be changed only there.
            // After `close` it is skipped.
            executeIfOpen(() -> finishTrack(track));
        }
    }

    private void finishTrack(RunningTrack track) {
        retryPendingDeletes();
        // Identity check. If `apply` has already replaced this resource's track, the newer track
        // must not be removed.
        if (tracks.get(track.resourceId()) != track) {
            return;
        }
        tracks.remove(track.resourceId());
        // A track that finishes on its own and does not loop frees its file. A stopped track
        // leaves the file to whoever stopped it.
        if (!track.loop() && !track.stopped()) {
            releaseCache(track.resourceId());
        }
    }

    /**
     * On any failure this closes whatever it opened before rethrowing. On success the returned
     * `DecodedAudio` owns all three streams.
     */
    private static DecodedAudio openDecoded(Path source) throws Exception {
        InputStream file = new BufferedInputStream(Files.newInputStream(source));
        AudioInputStream encoded;
        try {
            encoded = AudioSystem.getAudioInputStream(file);
        } catch (Exception error) {
            file.close();
            throw error;
        }
        try {
            AudioFormat sourceFormat = encoded.getFormat();
            float sampleRate = sourceFormat.getSampleRate();
            int channels = sourceFormat.getChannels();
            // Accepts only sample rates from 8 kHz to 192 kHz and 1 to 8 channels.
            if (!Float.isFinite(sampleRate) || sampleRate < 8_000f || sampleRate > 192_000f
                    || channels < 1 || channels > 8) {
                throw new IOException("Audio format is outside safe playback bounds");
            }
            // Converts to signed 16-bit little-endian PCM with 2 bytes per channel per frame.
            // `applyVolume` and `streamPcm` depend on this layout.
            AudioFormat pcm = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    sampleRate,
                    16,
                    channels,
                    channels * 2,
                    sampleRate,
                    false);
            AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcm, encoded);
            long durationMs = durationMillis(pcmStream);
            return new DecodedAudio(file, encoded, pcmStream, pcm, durationMs);
        } catch (Exception error) {
            encoded.close();
            file.close();
            throw error;
        }
    }

    /**
     * Returns -1 when the frame count is unknown or not positive, or the rate is unusable.
     * Otherwise it rounds and returns at least 1. For example, 88200 frames at 44100 frames/s
     * gives 2000 ms.
     */
    private static long durationMillis(AudioInputStream stream) {
        long frames = stream.getFrameLength();
        float frameRate = stream.getFormat().getFrameRate();
        if (frames <= 0 || !Float.isFinite(frameRate) || frameRate <= 0) {
            return -1;
        }
        return Math.max(1L, Math.round(frames * 1_000.0 / frameRate));
    }

    private static long normalizedPosition(long durationMs, int requestedMs, boolean loop) {
        // With an unknown length the seek is used as given, and `skipFrames` stops at end of
        // stream.
        if (durationMs <= 0) {
            return requestedMs;
        }
        // Looping wraps the position: 7000 ms into a 3000 ms file gives 1000. Otherwise it is
        // clamped, so a seek past the end plays nothing.
        return loop ? requestedMs % durationMs : Math.min(requestedMs, durationMs);
    }

    private static void skipFrames(
            AudioInputStream stream,
            AudioFormat format,
            long milliseconds,
            RunningTrack track) throws IOException {
        // Converts milliseconds to bytes. For example, 1500 ms at 44100 frames/s with 4-byte
        // frames is 66150 frames, or 264600 bytes. `multiplyExact` throws `ArithmeticException` on
        // overflow, which reaches the catch in `play`.
        long bytesToSkip = Math.multiplyExact(
                Math.round(milliseconds * format.getFrameRate() / 1_000.0),
                format.getFrameSize());
        byte[] ignored = new byte[PCM_BUFFER_BYTES];
        while (bytesToSkip > 0 && !track.stopped()) {
            int read = stream.read(ignored, 0, (int) Math.min(ignored.length, bytesToSkip));
            // If the stream ends before the target, playback simply starts at that end.
            if (read < 0) {
                return;
            }
            bytesToSkip -= read;
        }
    }

    private static void streamPcm(
            AudioInputStream stream,
            AudioFormat format,
            AudioOutput output,
            int volumePercent,
            RunningTrack track) throws IOException {
        byte[] buffer = new byte[PCM_BUFFER_BYTES];
        int read;
        while (!track.stopped() && (read = stream.read(buffer)) != -1) {
            // Only whole frames are written. For example, with 4-byte frames a read of 10 bytes
            // writes 8.
            int completeFrames = read - (read % format.getFrameSize());
            applyVolume(buffer, completeFrames, volumePercent);
            int offset = 0;
            // A write may accept fewer bytes than offered, so writing resumes from `offset`. A
            // result of zero or less is treated as failure.
            while (!track.stopped() && offset < completeFrames) {
                int written = output.write(buffer, offset, completeFrames - offset);
                if (written <= 0) {
                    throw new IOException("Audio output stopped accepting data");
                }
                offset += written;
            }
        }
        // Lets the buffered audio finish playing, unless a stop has cut the track short.
        if (!track.stopped()) {
            output.drain();
        }
    }

    /**
     * Volumes of 100 or more leave the data unchanged. Otherwise each little-endian sample is
     * sign-extended through the short cast and scaled with integer division. For example, bytes
     * 0x10 0x27 (10000) at 50 become 5000, stored as 0x88 0x13.
     */
    static void applyVolume(byte[] pcm16Little, int length, int volumePercent) {
        if (volumePercent >= 100) {
            return;
        }
        for (int offset = 0; offset + 1 < length; offset += 2) {
            int sample = (short) ((pcm16Little[offset] & 0xff) | (pcm16Little[offset + 1] << 8));
            int scaled = sample * volumePercent / 100;
            pcm16Little[offset] = (byte) scaled;
            pcm16Little[offset + 1] = (byte) (scaled >> 8);
        }
    }

    /**
     * Only PLAY moves forward by the time elapsed since `issuedAt`. Other actions use `positionMs`
     * as is, and so does a clock that reads earlier than `issuedAt`. The result is capped at
     * `Integer.MAX_VALUE`.
     */
    public static int synchronizedPosition(AudioPlaybackState playback, Instant now) {
        long position = playback.positionMs();
        if (playback.action() == PlaybackAction.PLAY && now.isAfter(playback.issuedAt())) {
            position += Math.max(0L, Duration.between(playback.issuedAt(), now).toMillis());
        }
        return (int) Math.min(Integer.MAX_VALUE, position);
    }

    private void makeCacheSpace(long incoming) {
        // Evicts in insertion order through `release`, which also stops that entry's track. The
        // loop ends once the cache is empty even if the budget is still exceeded.
        while (cacheBytes() + incoming > MAX_CACHE_BYTES && !cache.isEmpty()) {
            UUID eldest = cache.keySet().iterator().next();
            release(eldest);
        }
    }

    /**
     * Files still waiting to be deleted count against the budget. A file whose size cannot be read
     * counts as 0.
     */
    private long cacheBytes() {
        return cache.values().stream().mapToLong(CachedAudio::size).sum()
                + pendingDeletes.stream()
                        .mapToLong(path -> {
                            try {
                                return Files.size(path);
                            } catch (IOException error) {
                                return 0L;
                            }
                        })
                        .sum();
    }

    /**
     * Full removal of track, file and applied record, so that the next synchronize applies that
     * resource again.
     */
    private void release(UUID cueId) {
        stopTrack(cueId);
        releaseCache(cueId);
        appliedCueIds.remove(cueId);
    }

    private void stopTrack(UUID cueId) {
        RunningTrack track = tracks.remove(cueId);
        if (track != null) {
            // `RunningTrack.stop` sets the flag and stops and closes the output, which ends the
            // write loop in `play`.
            track.stop();
        }
    }

    private void releaseCache(UUID cueId) {
        CachedAudio audio = cache.remove(cueId);
        if (audio == null) {
            return;
        }
        try {
            Files.deleteIfExists(audio.file());
        } catch (IOException error) {
            // A failed delete is kept for retry, and the file is also registered for deletion when
            // the JVM exits.
            pendingDeletes.add(audio.file());
            audio.file().toFile().deleteOnExit();
        }
    }

    private void retryPendingDeletes() {
        for (Path pending : new ArrayList<>(pendingDeletes)) {
            try {
                // The entry is removed once the file is deleted or already gone. Otherwise it
                // stays pending.
                if (Files.deleteIfExists(pending) || !Files.exists(pending)) {
                    pendingDeletes.remove(pending);
                }
            } catch (IOException ignored) {
                // Leave it tracked for the next media cleanup opportunity.
            }
        }
    }

    /**
     * Tracks are stopped before their files are deleted.
     */
    private void releaseAll() {
        for (UUID cueId : new ArrayList<>(tracks.keySet())) {
            stopTrack(cueId);
        }
        for (UUID cueId : new ArrayList<>(cache.keySet())) {
            releaseCache(cueId);
        }
        appliedCueIds.clear();
    }

    /**
     * After `close` this becomes a no-op, so callbacks from playback threads that are finishing
     * are dropped.
     */
    private void executeIfOpen(Runnable command) {
        if (commands.isShutdown()) {
            return;
        }
        try {
            commands.execute(command);
        } catch (RejectedExecutionException ignored) {
            // Close raced this best-effort callback; resources are cleaned during shutdown.
        }
    }

    @Override
    public void close() {
        // The bump makes queued reconciles return early. `releaseAll` then runs behind them, with
        // the wait capped at 5 seconds.
        generation.incrementAndGet();
        try {
            commands.submit(this::releaseAll).get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Keep shutdown bounded; the playback pool is still shut down below.
        } finally {
            // Playback threads are interrupted and given up to 5 seconds. Pending deletes are then
            // retried on the calling thread before the command thread stops.
            playback.shutdownNow();
            try {
                playback.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            retryPendingDeletes();
            commands.shutdownNow();
        }
    }

    /**
     * Daemon threads, numbered from 1, so these pools do not keep the JVM running.
     */
    private static ThreadFactory daemonThreads(String prefix) {
        AtomicLong index = new AtomicLong();
        return task -> {
            Thread thread = new Thread(task, prefix + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    @FunctionalInterface
    interface AudioOutputFactory {
        AudioOutput open(AudioFormat format) throws Exception;
    }

    /**
     * `play` calls `start` once, then `write` until the data ends, which must return the count of
     * bytes accepted. It calls `drain` at a natural end. `stop` can arrive from the command thread
     * through `RunningTrack`.
     */
    interface AudioOutput extends AutoCloseable {
        void start();

        int write(byte[] data, int offset, int length);

        void drain();

        void stop();

        @Override
        void close();
    }

    private static final class JavaSoundOutput implements AudioOutput {
        private final SourceDataLine line;

        private JavaSoundOutput(SourceDataLine line) {
            this.line = line;
        }

        /**
         * `AudioSystem.getLine` throws when no line supports the format. That exception propagates
         * to the handler in `play`.
         */
        private static AudioOutput open(AudioFormat format) throws Exception {
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
                    SourceDataLine.class,
                    format));
            line.open(format);
            return new JavaSoundOutput(line);
        }

        @Override
        public void start() {
            line.start();
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            return line.write(data, offset, length);
        }

        @Override
        public void drain() {
            line.drain();
        }

        @Override
        public void stop() {
            // Flushing discards buffered data, so sound stops at once rather than after the buffer
            // plays out.
            line.stop();
            line.flush();
        }

        @Override
        public void close() {
            line.close();
        }
    }

    /**
     * `uploadId` lets `apply` detect that a resource now points at a different upload.
     */
    private record CachedAudio(UUID uploadId, Path file, long size) {}

    /**
     * Shared by the command thread and one playback thread. `stopped` and `output` are read and
     * changed only under this object's monitor, and `stopped` is never cleared once set.
     */
    private static final class RunningTrack {
        private final UUID resourceId;
        private final CachedAudio audio;
        private final boolean loop;
        private boolean stopped;
        private AudioOutput output;

        private RunningTrack(UUID resourceId, CachedAudio audio, boolean loop) {
            this.resourceId = resourceId;
            this.audio = audio;
            this.loop = loop;
        }

        private UUID resourceId() { return resourceId; }
        private CachedAudio audio() { return audio; }
        private boolean loop() { return loop; }
        private synchronized boolean stopped() { return stopped; }

        /**
         * Stores the output only when not yet stopped. Otherwise it closes the given output and
         * returns false.
         */
        private synchronized boolean attach(AudioOutput value) {
            if (stopped) {
                value.close();
                return false;
            }
            output = value;
            return true;
        }

        private synchronized void detach() {
            output = null;
        }

        /**
         * Calling this again finds `output` null and only sets the flag.
         */
        private synchronized void stop() {
            stopped = true;
            if (output != null) {
                output.stop();
                output.close();
                output = null;
            }
        }
    }

    /**
     * Closes the converted stream, then the source stream, then the raw file. Nested finally
     * blocks ensure a failure in one still closes the rest.
     */
    private record DecodedAudio(
            InputStream raw,
            AudioInputStream source,
            AudioInputStream stream,
            AudioFormat format,
            long durationMs) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            try {
                stream.close();
            } finally {
                try {
                    source.close();
                } finally {
                    raw.close();
                }
            }
        }
    }

    /**
     * `reconcile` and `apply` call these on the command thread. `play` also calls
     * `onPlaybackError` from playback threads.
     */
    public interface Listener {
        void onPlaybackError(String message);

        default void onPlaybackApplied(UUID cueId, PlaybackAction action) {}
    }
}
