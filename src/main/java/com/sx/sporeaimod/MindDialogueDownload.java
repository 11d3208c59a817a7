/*
 * Receives one export into a partial folder named after the request, one file at a time. For each
 * file, start opens it, chunk writes bytes in order and hashes them, and finish checks the length
 * and SHA-256. publish then moves the folder to a free name under root, but only once every
 * announced file has passed finish. close releases any open channel and deletes the partial folder
 * unless it was published, so a failed or abandoned download leaves nothing behind.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Receives one export into a partial folder inside root and, once every file has checked out,
 * moves that folder to a name of its own.
 */
public final class MindDialogueDownload {
    private final Path root;
    private final Path partial;
    private final MindDialogueJournal.Key key;
    private final long maxBytes;
    /**
     * announced sums the header sizes checked against maxBytes; received counts chunk bytes across
     * all files; size and written belong to the current file only.
     */
    private long announced, received, size, written;
    /**
     * finished counts files that passed finish; count comes from the latest header.
     */
    private int finished, count;
    private FileChannel channel;
    private MessageDigest digest;
    private String sha256;
    private Path published;

    public MindDialogueDownload(Path root, MindDialogueJournal.Key key, UUID request, long maxBytes) throws IOException {
        this.root = root;
        this.key = key;
        this.maxBytes = maxBytes;
        partial = Files.createDirectories(root.resolve(".partial-" + request).normalize());
    }

    public void start(int file, int count, String name, long bytes, String sha256) throws IOException {
        // Requiring file == finished forces files 0, 1, 2, ... one at a time, and a non-null
        // channel means the previous file was never finished.
        if (channel != null || file != finished || file >= count)
            throw new IOException("unexpected file header");
        Path target = partial.resolve(name).normalize();
        // After normalize, a name such as "../x" or "a/b" has a parent other than partial and is
        // refused.
        if (!partial.equals(target.getParent())) throw new IOException("unsafe file name");
        if (bytes < 0 || announced + bytes > maxBytes) throw new IOException("download size limit");
        // CREATE_NEW makes a repeated file name fail instead of overwriting an earlier file.
        channel = FileChannel.open(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        digest = MindDialogueExport.sha256();
        this.count = count;
        this.sha256 = sha256;
        announced += bytes;
        size = bytes;
        written = 0;
    }

    /** Chunks come in order, each at the offset where the previous one ended. */
    public void chunk(long offset, byte[] data) throws IOException {
        if (channel == null || offset != written) throw new IOException("unexpected chunk");
        if (offset + data.length > size) throw new IOException("chunk past file size");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) channel.write(buffer, offset + buffer.position());
        digest.update(data);
        written += data.length;
        received += data.length;
    }

    public void finish() throws IOException {
        if (channel == null) throw new IOException("unexpected file end");
        channel.close();
        channel = null;
        // The length check catches a short file; hex gives lower case, so equalsIgnoreCase also
        // accepts an upper-case checksum from the header.
        if (written != size || !MindDialogueExport.hex(digest.digest()).equalsIgnoreCase(sha256))
            throw new IOException("download checksum mismatch");
        finished++;
    }

    public Path publish() throws IOException {
        if (finished != count) throw new IOException("download incomplete");
        String base = "dialogue-" + key.mind().toString().substring(0, 8) + "-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path target = root.resolve(base);
        // An existing name gets -2, -3, and so on appended until one is free.
        for (int n = 2; Files.exists(target); n++) target = root.resolve(base + "-" + n);
        published = Files.move(partial, target);
        return published;
    }

    public long receivedBytes() { return received; }

    public void close() throws IOException {
        if (channel != null) channel.close();
        channel = null;
        // Once published, the folder has moved away, so only an unpublished download is deleted.
        if (published == null) MindDialogueExport.deleteTree(partial);
    }
}
