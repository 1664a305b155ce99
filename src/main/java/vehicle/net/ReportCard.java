/*
 * Declares the Parcelable trip grade and a nested summary of grades over a sample of trips. Both
 * expose only abstract accessors, so every value comes from a concrete subclass.
 */
package vehicle.net;

import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Grade of a trip driven by a vehicle.
 */
public abstract class ReportCard implements Parcelable {

    public abstract String getId();

    public abstract String getDeviceId();

    public abstract String getVehicleId();

    public abstract String getTripId();

    public abstract String getGrade();

    /**
     * Grades over a sample of trips.
     */
    public abstract static class OverallReportCard {

        public abstract Integer getTripSampleSize();

        /**
         * The grade counts are held in Gson's insertion-ordered LinkedTreeMap, keyed and valued by
         * strings.
         */
        public abstract LinkedTreeMap<String, String> getGradeCount();

        abstract InnerReportCard getReportCard();

        public abstract static class InnerReportCard {

            public abstract String getOverallGrade();
        }
    }
}
