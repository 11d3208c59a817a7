/*
 * Tests dialogue export, the transfer flow and the download that receives it. Export writes three
 * rows into text files of at most 200 bytes, then summaries.json, each with its size and SHA-256.
 * Flow steps a two-file transfer through header, data and end acknowledgements.
 * MindDialogueDownload refuses bad names, sizes, lengths and checksums and leaves nothing behind
 * when it fails.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.MindDialogueJournal.Kind;
import com.sx.sporeaimod.MindDialogueTransferRules.*;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindDialogueExportTest {
    @TempDir Path tmp;
    final MindDialogueJournal.Key key = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());

    static String sha(byte[] b) { return MindDialogueExport.hex(MindDialogueExport.sha256().digest(b)); }

    /**
     * The second row is "x" plus 150 two-byte characters, 301 bytes of UTF-8, so it cannot fit in
     * one 200-byte part and must be split on a character boundary; the third row holds a line
     * break.
     */
    MindDialogueExport.Bundle export(long limit, boolean cancel) throws IOException {
        List<MindDialogueJournal.Row> rows = List.of(
                new MindDialogueJournal.Row(1, UUID.randomUUID(), Kind.PLAYER, "hello", 1000, 0),
                new MindDialogueJournal.Row(2, UUID.randomUUID(), Kind.HIVE, "x" + "é".repeat(150), 2000, 0),
                new MindDialogueJournal.Row(3, UUID.randomUUID(), Kind.HIVE, "bye\nagain", 3000, 0));
        var snap = new MindDialogueRepository.Snapshot(new MindDialogueJournal(key, 3), 0,
                new MindDialogueWriteQueue.Status(0, 0), false);
        return MindDialogueExport.write(tmp.resolve("out"), snap, v -> rows.forEach(v), "Spore", 0, 200, limit,
                new MindCompactionSummaryStore.ExportSnapshot("[]"), () -> cancel);
    }

    @Test
    void exportSplitsTextAndHashesEachFile() throws IOException {
        var bundle = export(10_000, false);
        StringBuilder text = new StringBuilder();
        for (var file : bundle.files()) {
            byte[] bytes = Files.readAllBytes(file.path());
            assertEquals(sha(bytes), file.sha256());
            assertEquals(bytes.length, file.bytes());
            assertTrue(bytes.length <= 200);
            // Strict decoding fails if a part was cut inside a character.
            if (file.name().endsWith(".txt")) text.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)));
            else assertEquals("[]", new String(bytes, StandardCharsets.UTF_8));
        }
        // There are at least four files, with text split over several parts and summaries.json
        // last.
        assertTrue(bundle.files().size() >= 4);
        assertEquals("summaries.json", bundle.files().get(bundle.files().size() - 1).name());
        assertTrue(text.toString().contains("Mind: " + key.mind()));
        assertTrue(text.toString().contains("[PLAYER] hello\n"));
        assertTrue(text.toString().contains("[HIVE] x" + "é".repeat(150) + "\n"));
        // A line that follows a break is indented by two spaces.
        assertTrue(text.toString().contains("[HIVE] bye\n  again\n"));
        MindDialogueExport.delete(bundle);
        assertFalse(Files.exists(bundle.dir()));

        // A 300-byte limit is too small for these rows; failure and cancellation both leave the
        // output directory empty, as the listing checks.
        assertEquals("export size limit", assertThrows(IOException.class, () -> export(300, false)).getMessage());
        assertEquals("export cancelled", assertThrows(IOException.class, () -> export(10_000, true)).getMessage());
        try (var left = Files.list(tmp.resolve("out"))) { assertEquals(0, left.count()); }
    }

    @Test
    void flowFollowsAcknowledgements() {
        UUID a = UUID.randomUUID(), m = UUID.randomUUID(), r = UUID.randomUUID(), s = UUID.randomUUID();
        Ticket ticket = new Ticket(a, m, r, s, 100);
        // authorized passes only when all four ids match, the flag is true and the time 99 is
        // below the 100 given; at 100 it fails.
        assertTrue(MindDialogueTransferRules.authorized(ticket, a, m, r, s, true, 99));
        assertFalse(MindDialogueTransferRules.authorized(ticket, a, m, r, s, true, 100));
        assertFalse(MindDialogueTransferRules.authorized(ticket, m, m, r, s, false, 0));

        // Two files, one of 10,000 bytes and one empty, under a 10,000-byte total; data goes out
        // in ranges of at most 8,192 bytes.
        Flow flow = new Flow(List.of(10_000L, 0L), 10_000);
        // Acknowledging a header before it has been sent is out of order.
        assertThrows(IllegalStateException.class, () -> flow.ackHeader(0, 0));
        flow.headerSent();
        flow.ackHeader(0, 0);
        assertEquals(new Range(0, 0, 8192), flow.takeRange());
        flow.dataSent(8192, 1);
        // A data acknowledgement must name the current file and exactly the number of bytes sent.
        assertThrows(IllegalArgumentException.class, () -> flow.ackData(0, 8191));
        assertThrows(IllegalArgumentException.class, () -> flow.ackData(1, 8192));
        flow.ackData(0, 8192);
        // The second range is the remaining 10,000 − 8,192 = 1,808 bytes.
        assertEquals(new Range(0, 8192, 1808), flow.takeRange());
        flow.dataSent(1808, 2);
        flow.ackData(0, 10_000);
        assertEquals(Stage.END_READY, flow.stage());
        flow.endSent();
        // The file acknowledgement must report the whole 10,000 bytes.
        assertThrows(IllegalArgumentException.class, () -> flow.ackFile(0, 8192));
        flow.ackFile(0, 10_000);
        assertEquals(1, flow.index());
        flow.headerSent();
        // An empty file has no data, so its header acknowledgement leads straight to END_READY.
        flow.ackHeader(1, 0);
        assertEquals(Stage.END_READY, flow.stage());
        flow.endSent();
        flow.ackFile(1, 0);
        assertEquals(Stage.DONE, flow.stage());

        // 6 + 5 = 11 bytes exceeds the total of 10.
        assertThrows(IllegalArgumentException.class, () -> new Flow(List.of(6L, 5L), 10));
    }

    @Test
    void downloadChecksAndPublishes() throws IOException {
        Path root = tmp.resolve("dl");
        byte[] data = "hello world".getBytes(StandardCharsets.UTF_8);
        // The limit is 100 bytes; start takes the file index, file count, name, size and checksum,
        // and each chunk gives its byte offset.
        var ok = new MindDialogueDownload(root, key, UUID.randomUUID(), 100);
        ok.start(0, 2, "a.txt", 11, sha(data));
        ok.chunk(0, "hello ".getBytes(StandardCharsets.UTF_8));
        ok.chunk(6, "world".getBytes(StandardCharsets.UTF_8));
        ok.finish();
        ok.start(1, 2, "b.json", 0, sha(new byte[0]));
        ok.finish();
        Path out = ok.publish();
        ok.close();
        assertEquals(11, ok.receivedBytes());
        assertArrayEquals(data, Files.readAllBytes(out.resolve("a.txt")));

        var bad = new MindDialogueDownload(root, key, UUID.randomUUID(), 100);
        // A name that climbs out of the directory, a size over 100, a chunk longer than the
        // declared 3 bytes, and three bytes whose hash differs are each refused.
        assertThrows(IOException.class, () -> bad.start(0, 1, "../x", 1, ""));
        assertEquals("download size limit", assertThrows(IOException.class, () -> bad.start(0, 1, "c", 101, "")).getMessage());
        bad.start(0, 1, "c", 3, sha(data));
        assertThrows(IOException.class, () -> bad.chunk(0, new byte[4]));
        bad.chunk(0, new byte[3]);
        assertEquals("download checksum mismatch", assertThrows(IOException.class, bad::finish).getMessage());
        bad.close();
        // Only the published directory remains in the download root.
        try (var left = Files.list(root)) { assertEquals(List.of(out), left.toList()); }
    }
}
