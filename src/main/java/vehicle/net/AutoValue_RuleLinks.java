/*
 * Immutable trio of link strings belonging to a rule, parcelable on Android. self is required and
 * checked in the constructor, while events and subscriptions may be null. Equality, hashing and
 * parceling all keep that split, dereferencing self directly and guarding the other two.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_RuleLinks extends Rule.RuleLinks {

    public static final Parcelable.Creator<AutoValue_RuleLinks> CREATOR
            = new Parcelable.Creator<AutoValue_RuleLinks>() {
        @Override
        public AutoValue_RuleLinks createFromParcel(Parcel in) {
            return new AutoValue_RuleLinks(in);
        }

        @Override
        public AutoValue_RuleLinks[] newArray(int size) {
            return new AutoValue_RuleLinks[size];
        }
    };

    private final String self;
    private final String events;
    private final String subscriptions;

    /**
     * Package-private, unlike Rule's constructor; only self is checked, so a null self fails here
     * and during unparceling alike.
     */
    AutoValue_RuleLinks(
            String self,
            String events,
            String subscriptions) {
        if (self == null) {
            throw new NullPointerException("Null self");
        }
        this.self = self;
        this.events = events;
        this.subscriptions = subscriptions;
    }

    @Override
    public String getSelf() {
        return self;
    }

    @Override
    public String getEvents() {
        return events;
    }

    @Override
    public String getSubscriptions() {
        return subscriptions;
    }

    @Override
    public String toString() {
        return "Links{"
                + "self=" + self + ", "
                + "events=" + events + ", "
                + "subscriptions=" + subscriptions
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Rule.RuleLinks) {
            Rule.RuleLinks that = (Rule.RuleLinks) o;
            // Compares against any RuleLinks through its getters; a null events or subscriptions
            // matches only null on the other side.
            return (this.self.equals(that.getSelf()))
                    && ((this.events == null) ? (that.getEvents() == null) : this.events.equals(that.getEvents()))
                    && ((this.subscriptions == null) ? (that.getSubscriptions() == null) : this.subscriptions.equals(that.getSubscriptions()));
        }
        return false;
    }

    /**
     * Example: with events and subscriptions both null, h ends as ((1000003 ^ selfHash) * 1000003)
     * * 1000003 under int overflow, XOR 0 twice.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.self.hashCode();
        h *= 1000003;
        h ^= (events == null) ? 0 : this.events.hashCode();
        h *= 1000003;
        h ^= (subscriptions == null) ? 0 : this.subscriptions.hashCode();
        return h;
    }

    private static final ClassLoader classLoader = AutoValue_RuleLinks.class.getClassLoader();

    /**
     * Reads self, events and subscriptions in the order writeToParcel writes them; reordering
     * either side swaps values between fields.
     */
    private AutoValue_RuleLinks(Parcel in) {
        this(
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(self);
        dest.writeValue(events);
        dest.writeValue(subscriptions);
    }

    /**
     * Zero, as the object holds only strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
