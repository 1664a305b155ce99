/*
 * Immutable bound on one named parameter, with an optional minimum and maximum, that can be
 * parceled on Android. Both constructors are private, so outside this class instances come only
 * from CREATOR. The parcel constructor reads id, parameter, min and max in the order writeToParcel
 * writes them, then hands them to the checking constructor.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_ParametricBoundary extends Rule.ParametricBoundary {

    public static final Parcelable.Creator<AutoValue_ParametricBoundary> CREATOR
            = new Parcelable.Creator<AutoValue_ParametricBoundary>() {
        @Override
        public AutoValue_ParametricBoundary createFromParcel(Parcel in) {
            return new AutoValue_ParametricBoundary(in);
        }

        @Override
        public AutoValue_ParametricBoundary[] newArray(int size) {
            return new AutoValue_ParametricBoundary[size];
        }
    };

    private final String id;
    private final String parameter;
    private final Float min;
    private final Float max;

    /**
     * id and parameter are required; min and max are stored unchecked, so either may be null and
     * nothing here requires min to be below max.
     */
    private AutoValue_ParametricBoundary(
            String id,
            String parameter,
            Float min,
            Float max) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (parameter == null) {
            throw new NullPointerException("Null parameter");
        }
        this.parameter = parameter;
        this.min = min;
        this.max = max;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getParameter() {
        return parameter;
    }

    @Override
    public Float getMin() {
        return min;
    }

    @Override
    public Float getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "ParametricBoundary{"
                + "id=" + id + ", "
                + "parameter=" + parameter + ", "
                + "min=" + min + ", "
                + "max=" + max
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Rule.ParametricBoundary) {
            Rule.ParametricBoundary that = (Rule.ParametricBoundary) o;
            // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ; a
            // null bound matches only another null bound.
            return (this.id.equals(that.getId()))
                    && (this.parameter.equals(that.getParameter()))
                    && ((this.min == null) ? (that.getMin() == null) : this.min.equals(that.getMin()))
                    && ((this.max == null) ? (that.getMax() == null) : this.max.equals(that.getMax()));
        }
        return false;
    }

    /**
     * The hash follows the same field order as equals, and a null bound adds 0 at its step.
     * Float.hashCode uses the same bits as Float.equals, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.id.hashCode();
        h *= 1000003;
        h ^= this.parameter.hashCode();
        h *= 1000003;
        h ^= (min == null) ? 0 : this.min.hashCode();
        h *= 1000003;
        h ^= (max == null) ? 0 : this.max.hashCode();
        return h;
    }

    private static final ClassLoader classLoader = AutoValue_ParametricBoundary.class.getClassLoader();

    /**
     * readValue yields boxed Floats, which may be null because writeToParcel writes null bounds as
     * null values; the main constructor then re-checks id and parameter.
     */
    private AutoValue_ParametricBoundary(Parcel in) {
        this(
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (Float) in.readValue(classLoader),
                (Float) in.readValue(classLoader)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(parameter);
        dest.writeValue(min);
        dest.writeValue(max);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
