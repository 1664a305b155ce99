/*
 * Value type for an aggregate report: a sample size, a map of grade counts and a nested
 * InnerReportCard. Equality and hashing combine all three fields in the same order. Comparing the
 * nested card delegates to that card's own grade comparison.
 */
package vehicle.net;

import com.google.gson.internal.LinkedTreeMap;

final class AutoValue_OverallReportCard
        extends ReportCard.OverallReportCard {

    private Integer tripSampleSize;

    private LinkedTreeMap<String, String> gradeCount;

    private InnerReportCard reportCard;

    @Override
    public Integer getTripSampleSize() {
        return tripSampleSize;
    }

    @Override
    public LinkedTreeMap<String, String> getGradeCount() {
        return gradeCount;
    }

    @Override
    InnerReportCard getReportCard() {
        return reportCard;
    }

    @Override
    public String toString() {
        return "OverallReportCard{"
                + "tripSampleSize=" + tripSampleSize + ", "
                + "gradeCount=" + gradeCount + ", "
                + "reportCard=" + reportCard
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportCard.OverallReportCard) {
            ReportCard.OverallReportCard that = (ReportCard.OverallReportCard) o;
            // tripSampleSize and reportCard are dereferenced, so both must be non-null here; a
            // null gradeCount matches only a null map. Map equality compares key/value pairs
            // regardless of order, and Integer.equals compares values, not references.
            return (this.tripSampleSize.equals(that.getTripSampleSize()))
                    && ((this.gradeCount == null) ? (that.getGradeCount() == null) : this.gradeCount.equals(that.getGradeCount()))
                    && (this.reportCard.equals(that.getReportCard()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.tripSampleSize.hashCode();
        h *= 1000003;
        h ^= (gradeCount == null) ? 0 : this.gradeCount.hashCode();
        h *= 1000003;
        h ^= this.reportCard.hashCode();
        return h;
    }

}
