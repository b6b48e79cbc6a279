package unnamed;

/**
 * Companion of YeivoMmsDeliverReceiver; it has no members.
 */
public final class MmsDeliverCompanion {

    public MmsDeliverCompanion() {
    }
}
