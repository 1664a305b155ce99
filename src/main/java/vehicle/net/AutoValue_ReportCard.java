/*
 * Immutable record tying one grade to an id, a device, a vehicle and a trip, parcelable on
 * Android. All five strings are required, and because the constructor rejects null, equals and
 * hashCode can dereference every field without null guards. The parcel constructor reads the
 * values back in the order writeToParcel writes them and passes them through the same checks.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_ReportCard extends ReportCard {

    public static final Parcelable.Creator<AutoValue_ReportCard> CREATOR
            = new Parcelable.Creator<AutoValue_ReportCard>() {
        @Override
        public AutoValue_ReportCard createFromParcel(Parcel in) {
            return new AutoValue_ReportCard(in);
        }

        @Override
        public AutoValue_ReportCard[] newArray(int size) {
            return new AutoValue_ReportCard[size];
        }
    };

    private final String id;
    private final String deviceId;
    private final String vehicleId;
    private final String tripId;
    private final String grade;

    /**
     * Checks run in declaration order, so the exception names the first null argument; for
     * example, a null tripId together with a null grade reports Null tripId.
     */
    AutoValue_ReportCard(
            String id,
            String deviceId,
            String vehicleId,
            String tripId,
            String grade) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (deviceId == null) {
            throw new NullPointerException("Null deviceId");
        }
        this.deviceId = deviceId;
        if (vehicleId == null) {
            throw new NullPointerException("Null vehicleId");
        }
        this.vehicleId = vehicleId;
        if (tripId == null) {
            throw new NullPointerException("Null tripId");
        }
        this.tripId = tripId;
        if (grade == null) {
            throw new NullPointerException("Null grade");
        }
        this.grade = grade;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getVehicleId() {
        return vehicleId;
    }

    @Override
    public String getTripId() {
        return tripId;
    }

    @Override
    public String getGrade() {
        return grade;
    }

    @Override
    public String toString() {
        return "ReportCard{"
                + "id=" + id + ", "
                + "deviceId=" + deviceId + ", "
                + "vehicleId=" + vehicleId + ", "
                + "tripId=" + tripId + ", "
                + "grade=" + grade
                + "}";
    }

    /**
     * Compares against any ReportCard through its getters, so an instance of another subclass
     * holding the same five strings counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportCard) {
            ReportCard that = (ReportCard) o;
            return (this.id.equals(that.getId()))
                    && (this.deviceId.equals(that.getDeviceId()))
                    && (this.vehicleId.equals(that.getVehicleId()))
                    && (this.tripId.equals(that.getTripId()))
                    && (this.grade.equals(that.getGrade()));
        }
        return false;
    }

    /**
     * Five rounds of h = (h * 1000003) ^ field.hashCode(), in the order id, deviceId, vehicleId,
     * tripId, grade; swapping values between two fields normally changes the result.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.id.hashCode();
        h *= 1000003;
        h ^= this.deviceId.hashCode();
        h *= 1000003;
        h ^= this.vehicleId.hashCode();
        h *= 1000003;
        h ^= this.tripId.hashCode();
        h *= 1000003;
        h ^= this.grade.hashCode();
        return h;
    }

    private static final ClassLoader classLoader = AutoValue_ReportCard.class.getClassLoader();

    /**
     * Five String casts in write order; a null entry reaches the main constructor and fails its
     * null check.
     */
    private AutoValue_ReportCard(Parcel in) {
        this(
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader)
        );
    }

    /**
     * writeValue tags each string with its type, and readValue relies on that tag when reading it
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(deviceId);
        dest.writeValue(vehicleId);
        dest.writeValue(tripId);
        dest.writeValue(grade);
    }

    /**
     * Zero, because nothing in this object needs special marshalling such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
