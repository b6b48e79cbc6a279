/*
 * Keeps body parts in insertion order: PduParser appends them in wire order, and PduComposer reads
 * them by index, checking part 0 for SMIL.
 */
package app.alrora.korr.mmslib.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a multipart message body, in order.
 */
public class PduBody {

    private final List<PduPart> parts = new ArrayList<>();

    public void addPart(PduPart part) {
        parts.add(part);
    }

    public void addPart(int index, PduPart part) {
        parts.add(index, part);
    }

    public int getPartsNum() {
        return parts.size();
    }

    public PduPart getPart(int index) {
        return parts.get(index);
    }
}
