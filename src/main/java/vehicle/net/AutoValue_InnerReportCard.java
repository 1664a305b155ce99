/*
 * Value type holding one grade string; toString, equals and hashCode all derive from that single
 * field.
 */
package vehicle.net;

final class AutoValue_InnerReportCard
        extends ReportCard.OverallReportCard.InnerReportCard {

    private String overallGrade;

    @Override
    public String getOverallGrade() {
        return overallGrade;
    }

    @Override
    public String toString() {
        return "InnerReportCard{"
                + "overallGrade=" + overallGrade
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportCard.OverallReportCard.InnerReportCard) {
            ReportCard.OverallReportCard.InnerReportCard that = (ReportCard.OverallReportCard.InnerReportCard) o;
            // Matches any InnerReportCard whose getter returns an equal grade; overallGrade is
            // dereferenced directly, so equals and hashCode throw NullPointerException while it is
            // null.
            return (this.overallGrade.equals(that.getOverallGrade()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The result works out to 1000003 XOR the grade's hash.
        int h = 1;
        h *= 1000003;
        h ^= this.overallGrade.hashCode();
        return h;
    }

}
