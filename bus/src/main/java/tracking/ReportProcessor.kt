package tracking

/** Keys of the extras of analytics events. */
object ReportProcessor {
    /** The link or control used: LinkParam.SLK's key. */
    val SLK: String = LinkParam.SLK.value()
}
