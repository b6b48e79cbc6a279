package unnamed;

/**
 * The companion object of YeivoHeadlessSmsSendService; it has no members.
 */
public final class HeadlessSmsCompanion {
    public HeadlessSmsCompanion() {
    }
}
