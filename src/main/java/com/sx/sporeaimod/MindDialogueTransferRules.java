package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Who may drive an export transfer, and the order in which its frames may go and be acknowledged. */
public final class MindDialogueTransferRules {
    private static final int CHUNK = 8192;

    public record Ticket(UUID actor, UUID mind, UUID request, UUID session, long expiresAt) {}

    public record Range(int file, long offset, int bytes) {}

    public enum Stage { HEADER_READY, HEADER_WAIT, READ_READY, READING, DATA_WAIT, END_READY, END_WAIT, DONE }

    /** The frame must come from the ticket's actor for its mind, request and session; checkExpiry also requires now before expiresAt. */
    public static boolean authorized(Ticket ticket, UUID actor, UUID mind, UUID request, UUID session,
                                     boolean checkExpiry, long now) {
        return ticket.actor().equals(actor) && ticket.mind().equals(mind) && ticket.request().equals(request)
                && ticket.session().equals(session) && (!checkExpiry || now < ticket.expiresAt());
    }

    /**
     * File after file: header, its acknowledgement, chunks each acknowledged at its end offset, the
     * end of the file and its acknowledgement. Anything out of that order throws.
     */
    public static final class Flow {
        private final List<Long> sizes;
        private Stage stage;
        private int index;
        private long offset;
        private int sending;

        public Flow(List<Long> fileSizes, long limit) {
            long total = 0;
            for (long size : fileSizes) total += size;
            if (total > limit) throw new IllegalArgumentException("export size limit");
            sizes = List.copyOf(fileSizes);
            stage = sizes.isEmpty() ? Stage.DONE : Stage.HEADER_READY;
        }

        public Stage stage() { return stage; }
        public int index() { return index; }
        public long offset() { return offset; }

        public void headerSent() { expect(Stage.HEADER_READY); stage = Stage.HEADER_WAIT; }

        public void ackHeader(int file, long offset) {
            expect(Stage.HEADER_WAIT, file, offset, 0);
            stage = size() == 0 ? Stage.END_READY : Stage.READ_READY;
        }

        public Range takeRange() {
            expect(Stage.READ_READY);
            sending = (int) Math.min(CHUNK, size() - offset);
            stage = Stage.READING;
            return new Range(index, offset, sending);
        }

        /** The tick is not needed by these rules: a stalled client is ended by the ticket's expiry. */
        public void dataSent(int bytes, long tick) {
            expect(Stage.READING);
            if (bytes != sending) throw new IllegalStateException("short chunk");
            stage = Stage.DATA_WAIT;
        }

        public void ackData(int file, long offset) {
            expect(Stage.DATA_WAIT, file, offset, this.offset + sending);
            this.offset = offset;
            stage = offset == size() ? Stage.END_READY : Stage.READ_READY;
        }

        public void endSent() { expect(Stage.END_READY); stage = Stage.END_WAIT; }

        public void ackFile(int file, long offset) {
            expect(Stage.END_WAIT, file, offset, size());
            index++;
            this.offset = 0;
            stage = index == sizes.size() ? Stage.DONE : Stage.HEADER_READY;
        }

        private long size() { return sizes.get(index); }

        private void expect(Stage wanted) {
            if (stage != wanted) throw new IllegalStateException("transfer is " + stage + ", not " + wanted);
        }

        private void expect(Stage wanted, int file, long offset, long at) {
            expect(wanted);
            if (file != index || offset != at) throw new IllegalArgumentException("unexpected acknowledgement");
        }
    }

    private MindDialogueTransferRules() {}
}
