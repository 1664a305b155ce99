/*
 * Immutable rule built from identity fields, flags, optional polygon or radius boundaries, a list
 * of parametric boundaries, an object and links, parcelable on Android. The main constructor is
 * private, so instances come from the nested builder or from CREATOR. The builder first checks
 * that six required properties were set, then the constructor rejects nulls among id, name,
 * parametricBoundaries, object and links. The parcel constructor reads the eleven values in
 * exactly the order writeToParcel writes them.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;
import java.util.List;

final class AutoValue_Rule extends Rule {

    public static final Parcelable.Creator<AutoValue_Rule> CREATOR
            = new Parcelable.Creator<AutoValue_Rule>() {
        @Override
        public AutoValue_Rule createFromParcel(Parcel in) {
            return new AutoValue_Rule(in);
        }

        @Override
        public AutoValue_Rule[] newArray(int size) {
            return new AutoValue_Rule[size];
        }
    };

    private final String id;
    private final String name;
    /**
     * evaluated is primitive and cannot be null, whereas covered is a Boolean and may also be
     * null, which gives it three states.
     */
    private final boolean evaluated;
    private final Boolean covered;
    private final String createdAt;
    private final String deviceId;
    private final PolygonBoundary polygonBoundary;
    private final RadiusBoundary radiusBoundary;
    private final List<ParametricBoundary> parametricBoundaries;
    private final RuleObject object;
    private final RuleLinks links;

    /**
     * Nulls are rejected only for the five required object fields; covered, createdAt, deviceId
     * and both boundary objects may be null. The list reference is stored as given, without a
     * copy.
     */
    private AutoValue_Rule(
            String id,
            String name,
            boolean evaluated,
            Boolean covered,
            String createdAt,
            String deviceId,
            PolygonBoundary polygonBoundary,
            RadiusBoundary radiusBoundary,
            List<ParametricBoundary> parametricBoundaries,
            RuleObject object,
            RuleLinks links) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (name == null) {
            throw new NullPointerException("Null name");
        }
        this.name = name;
        this.evaluated = evaluated;
        this.covered = covered;
        this.createdAt = createdAt;
        this.deviceId = deviceId;
        this.polygonBoundary = polygonBoundary;
        this.radiusBoundary = radiusBoundary;
        if (parametricBoundaries == null) {
            throw new NullPointerException("Null parametricBoundaries");
        }
        this.parametricBoundaries = parametricBoundaries;
        if (object == null) {
            throw new NullPointerException("Null object");
        }
        this.object = object;
        if (links == null) {
            throw new NullPointerException("Null links");
        }
        this.links = links;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEvaluated() {
        return evaluated;
    }

    @Override
    public Boolean getCovered() {
        return covered;
    }

    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public PolygonBoundary getPolygonBoundary() {
        return polygonBoundary;
    }

    @Override
    public RadiusBoundary getRadiusBoundary() {
        return radiusBoundary;
    }

    @Override
    public List<ParametricBoundary> getParametricBoundaries() {
        return parametricBoundaries;
    }

    @Override
    public RuleObject getObject() {
        return object;
    }

    @Override
    RuleLinks getLinks() {
        return links;
    }

    /**
     * Prints every field, including the whole boundary list through each element's toString.
     */
    @Override
    public String toString() {
        return "Rule{"
                + "id=" + id + ", "
                + "name=" + name + ", "
                + "evaluated=" + evaluated + ", "
                + "covered=" + covered + ", "
                + "createdAt=" + createdAt + ", "
                + "deviceId=" + deviceId + ", "
                + "polygonBoundary=" + polygonBoundary + ", "
                + "radiusBoundary=" + radiusBoundary + ", "
                + "parametricBoundaries=" + parametricBoundaries + ", "
                + "object=" + object + ", "
                + "links=" + links
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Rule) {
            Rule that = (Rule) o;
            // Required fields are compared directly and the optional ones behind null guards. List
            // equality goes element by element in order, so the same boundaries in a different
            // order make two rules unequal.
            return (this.id.equals(that.getId()))
                    && (this.name.equals(that.getName()))
                    && (this.evaluated == that.isEvaluated())
                    && ((this.covered == null) ? (that.getCovered() == null) : this.covered.equals(that.getCovered()))
                    && ((this.createdAt == null) ? (that.getCreatedAt() == null) : this.createdAt.equals(that.getCreatedAt()))
                    && ((this.deviceId == null) ? (that.getDeviceId() == null) : this.deviceId.equals(that.getDeviceId()))
                    && ((this.polygonBoundary == null) ? (that.getPolygonBoundary() == null) : this.polygonBoundary.equals(that.getPolygonBoundary()))
                    && ((this.radiusBoundary == null) ? (that.getRadiusBoundary() == null) : this.radiusBoundary.equals(that.getRadiusBoundary()))
                    && (this.parametricBoundaries.equals(that.getParametricBoundaries()))
                    && (this.object.equals(that.getObject()))
                    && (this.links.equals(that.getLinks()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.id.hashCode();
        h *= 1000003;
        h ^= this.name.hashCode();
        h *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, which keeps this
        // step in line with hashing the boxed flag.
        h ^= this.evaluated ? 1231 : 1237;
        h *= 1000003;
        h ^= (covered == null) ? 0 : this.covered.hashCode();
        h *= 1000003;
        h ^= (createdAt == null) ? 0 : this.createdAt.hashCode();
        h *= 1000003;
        h ^= (deviceId == null) ? 0 : this.deviceId.hashCode();
        h *= 1000003;
        h ^= (polygonBoundary == null) ? 0 : this.polygonBoundary.hashCode();
        h *= 1000003;
        h ^= (radiusBoundary == null) ? 0 : this.radiusBoundary.hashCode();
        h *= 1000003;
        // The list hash depends on element order and on each ParametricBoundary's hashCode,
        // matching the ordered comparison in equals.
        h ^= this.parametricBoundaries.hashCode();
        h *= 1000003;
        h ^= this.object.hashCode();
        h *= 1000003;
        h ^= this.links.hashCode();
        return h;
    }

    /**
     * Passed to readValue so that Parcel can resolve the app's own classes when it rebuilds nested
     * values.
     */
    private static final ClassLoader classLoader = AutoValue_Rule.class.getClassLoader();

    /**
     * readValue returns boxed values. The third is unboxed into the boolean parameter and would
     * throw NullPointerException if it came back null, though writeToParcel always writes a
     * non-null Boolean there. The list comes back as a new list built by Parcel, not the object
     * that was written.
     */
    private AutoValue_Rule(Parcel in) {
        this(
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (Boolean) in.readValue(classLoader),
                (Boolean) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (PolygonBoundary) in.readValue(classLoader),
                (RadiusBoundary) in.readValue(classLoader),
                (List<ParametricBoundary>) in.readValue(classLoader),
                (RuleObject) in.readValue(classLoader),
                (RuleLinks) in.readValue(classLoader)
        );
    }

    /**
     * Writes eleven values in constructor order. Nested objects and every list element go through
     * writeValue, so each must be a type that writeValue accepts, or writing throws at runtime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(evaluated);
        dest.writeValue(covered);
        dest.writeValue(createdAt);
        dest.writeValue(deviceId);
        dest.writeValue(polygonBoundary);
        dest.writeValue(radiusBoundary);
        dest.writeValue(parametricBoundaries);
        dest.writeValue(object);
        dest.writeValue(links);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mutable builder that collects fields through chained setters; build leaves this state
     * untouched, so calling it again yields another Rule with the same values.
     */
    static final class AutoValue_Rule_Builder extends Rule.Builder {

        private String id;
        private String name;
        private boolean evaluated;
        private Boolean covered;
        private String createdAt;
        private String deviceId;
        private PolygonBoundary polygonBoundary;
        private RadiusBoundary radiusBoundary;
        private List<ParametricBoundary> parametricBoundaries;
        private RuleObject object;
        private RuleLinks links;
        // Tracks which of the six required properties have been set.
        private final BitSet set$ = new BitSet();

        /**
         * Bit 0 marks id as set even when the value passed is null; build then passes its check,
         * but the constructor throws Null id.
         */
        @Override
        public Rule.Builder setId(String id) {
            this.id = id;
            set$.set(0);
            return this;
        }

        @Override
        public Rule.Builder setName(String name) {
            this.name = name;
            set$.set(1);
            return this;
        }

        /**
         * Bit 2 records that evaluated was chosen, because a primitive false default cannot tell
         * set from unset.
         */
        @Override
        public Rule.Builder setEvaluated(boolean evaluated) {
            this.evaluated = evaluated;
            set$.set(2);
            return this;
        }

        /**
         * Optional properties touch no bit; any that are never set stay null in the built Rule.
         */
        @Override
        public Rule.Builder setCovered(Boolean covered) {
            this.covered = covered;
            return this;
        }

        @Override
        public Rule.Builder setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        @Override
        public Rule.Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public Rule.Builder setPolygonBoundary(PolygonBoundary polygonBoundary) {
            this.polygonBoundary = polygonBoundary;
            return this;
        }

        @Override
        public Rule.Builder setRadiusBoundary(RadiusBoundary radiusBoundary) {
            this.radiusBoundary = radiusBoundary;
            return this;
        }

        /**
         * Bit 3; the list is held by reference, so later changes the caller makes to it reach the
         * list passed to the Rule.
         */
        @Override
        public Rule.Builder setParametricBoundaries(List<ParametricBoundary> parametricBoundaries) {
            this.parametricBoundaries = parametricBoundaries;
            set$.set(3);
            return this;
        }

        @Override
        public Rule.Builder setObject(RuleObject object) {
            this.object = object;
            set$.set(4);
            return this;
        }

        @Override
        public Rule.Builder setLinks(RuleLinks links) {
            this.links = links;
            set$.set(5);
            return this;
        }

        /**
         * Fails fast when any of bits 0 to 5 is clear and lists each missing name in bit order.
         * For example, after only setId and setName the cardinality is 2, and the message reads
         * Missing required properties: evaluated parametricBoundaries object links.
         */
        @Override
        public Rule build() {
            if (set$.cardinality() < 6) {
                // Array positions must match the bit indices the setters use, or the message names
                // the wrong property.
                String[] fieldNames = {"id", "name", "evaluated", "parametricBoundaries", "object", "links"};
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    if (!set$.get(i)) {
                        builder.append(' ').append(fieldNames[i]);
                    }
                }
                throw new IllegalStateException("Missing required properties:" + builder);
            }
            return new AutoValue_Rule(
                    this.id,
                    this.name,
                    this.evaluated,
                    this.covered,
                    this.createdAt,
                    this.deviceId,
                    this.polygonBoundary,
                    this.radiusBoundary,
                    this.parametricBoundaries,
                    this.object,
                    this.links);
        }
    }

}
