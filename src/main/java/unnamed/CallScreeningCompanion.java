package unnamed;

/**
 * The companion object of YeivoCallScreeningService; it has no members.
 */
public final class CallScreeningCompanion {
    public CallScreeningCompanion() {
    }
}
