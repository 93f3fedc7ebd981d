package reporting

/** What a screen's reports are about. */
object Report {
    enum class ReportCategory { TrainTimetable }
}
