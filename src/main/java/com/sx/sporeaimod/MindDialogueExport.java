/*
 * Builds an export bundle in a fresh temporary folder under root. It writes a header and then each
 * journal row as a line through Parts, which spreads the text over numbered files of at most
 * maxFileBytes, counts every byte against limit and checks cancellation. After the last part is
 * closed, it writes summaries.json, counted against the same limit. Each file is listed with its
 * byte count and SHA-256 in the returned Bundle, dialogue parts first. Any failure closes the open
 * stream, deletes the whole folder and rethrows.
 */
package com.sx.sporeaimod;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Writes one export bundle: the dialogue as text parts of bounded size, then the summaries as JSON. */
public final class MindDialogueExport {
    public record Artifact(String name, long bytes, String sha256, Path path) {}

    public record Bundle(Path dir, List<Artifact> files) {}

    public static Bundle write(Path root, MindDialogueRepository.Snapshot snapshot, MindDialogueJournal.Reader reader,
                               String sourceName, long now, long maxFileBytes, long limit,
                               MindCompactionSummaryStore.ExportSnapshot summaries, BooleanSupplier cancelled)
            throws IOException {
        Files.createDirectories(root);
        // createTempDirectory picks a unique "export-" name, so two exports under one root never
        // share a folder.
        Path dir = Files.createTempDirectory(root, "export-");
        Parts parts = new Parts(dir, maxFileBytes, limit, cancelled);
        try {
            MindDialogueJournal.Key key = snapshot.journal().key();
            parts.put("Dialogue with " + sourceName + "\nMind: " + key.mind() + "\nPlayer: " + key.player()
                    + "\nExported: " + Instant.ofEpochMilli(now) + "\n\n");
            try {
                // The visitor cannot throw a checked exception, so IOException is wrapped here and
                // unwrapped once read returns.
                reader.read(row -> {
                    // Continuation lines are indented so every row still starts a line of its own.
                    String text = Objects.toString(row.text(), "").replaceAll("\r\n?|\n", "\n  ");
                    try { parts.put(Instant.ofEpochMilli(row.epochMillis()) + " [" + row.kind() + "] " + text + "\n"); }
                    catch (IOException ex) { throw new UncheckedIOException(ex); }
                });
            } catch (UncheckedIOException ex) { throw ex.getCause(); }
            // The last part must be closed first, so its artifact and digest are recorded ahead of
            // summaries.json.
            parts.close();
            byte[] json = summaries.json().getBytes(StandardCharsets.UTF_8);
            // Summaries count toward the same limit as the dialogue, so large summaries alone can
            // fail the export.
            parts.count(json.length);
            Path file = Files.write(dir.resolve("summaries.json"), json, StandardOpenOption.CREATE_NEW);
            parts.files.add(new Artifact("summaries.json", json.length, hex(sha256().digest(json)), file));
            return new Bundle(dir, List.copyOf(parts.files));
        } catch (IOException | RuntimeException ex) {
            // The cause is kept: callers read "export size limit" from its message.
            try { if (parts.out != null) parts.out.close(); deleteTree(dir); }
            catch (IOException cleanup) { ex.addSuppressed(cleanup); }
            throw ex;
        }
    }

    public static void delete(Bundle bundle) throws IOException { deleteTree(bundle.dir()); }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // In reverse order a child path such as dir/a comes before dir, so files are deleted
            // before their folders.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    static MessageDigest sha256() {
        // Every Java SE implementation must support SHA-256, so this exception is not expected in
        // practice.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
    }

    static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }

    /** The text parts dialogue-001.txt, dialogue-002.txt, ...: a new part starts between lines. */
    private static final class Parts {
        final List<Artifact> files = new ArrayList<>();
        final Path dir;
        final long max, limit;
        final BooleanSupplier cancelled;
        /**
         * total covers the whole bundle; used counts the bytes in the current part.
         */
        long total, used;
        OutputStream out;
        MessageDigest digest;
        Path path;

        Parts(Path dir, long max, long limit, BooleanSupplier cancelled) {
            this.dir = dir; this.max = max; this.limit = limit; this.cancelled = cancelled;
        }

        /**
         * Counting happens before writing, so a line that would pass the limit is never written.
         */
        void count(long bytes) throws IOException {
            if (cancelled.getAsBoolean()) throw new IOException("export cancelled");
            if ((total += bytes) > limit) throw new IOException("export size limit");
        }

        void put(String text) throws IOException {
            byte[] line = text.getBytes(StandardCharsets.UTF_8);
            count(line.length);
            // A new part starts when none is open, or when the line would not fit in a part that
            // already holds bytes. For example, with max 100 and used 80, a 30-byte line opens a
            // new part, while a line in an empty part is written at once and cut below if needed.
            if (out == null || used > 0 && used + line.length > max) next();
            int at = 0;
            // Only a line longer than a whole part is cut, and then between characters.
            while (line.length - at > max - used) {
                // For example, with max 10 and a 25-byte line in an empty part, the line is cut
                // near bytes 10 and 20 and the rest goes into a third part.
                int end = at + (int) (max - used);
                while ((line[end] & 0xC0) == 0x80) end--;
                out.write(line, at, end - at);
                used += end - at;
                at = end;
                next();
            }
            out.write(line, at, line.length - at);
            used += line.length - at;
        }

        void next() throws IOException {
            close();
            // close has already added the previous part, so the count plus one numbers the next
            // part.
            path = dir.resolve(String.format("dialogue-%03d.txt", files.size() + 1));
            digest = sha256();
            out = new DigestOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)), digest);
            used = 0;
        }

        void close() throws IOException {
            if (out == null) return;
            out.close();
            out = null;
            // At this point used holds the closed part's full byte count, which becomes the size
            // recorded in its artifact.
            files.add(new Artifact(path.getFileName().toString(), used, hex(digest.digest()), path));
        }
    }

    private MindDialogueExport() {}
}
