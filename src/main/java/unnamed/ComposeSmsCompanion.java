package unnamed;

/**
 * The companion object of YeivoComposeSmsActivity; it has no members.
 */
public final class ComposeSmsCompanion {
    public ComposeSmsCompanion() {
    }
}
