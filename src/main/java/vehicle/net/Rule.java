/*
 * Declares a Parcelable rule tied to a device. It carries optional polygon, radius and parametric
 * boundaries, the object it applies to, and a set of link strings. Every value is reached through
 * abstract accessors and set through the abstract Builder, whose setters each return the builder
 * so calls can be chained before build(). A parametric boundary pairs a parameter name with a
 * boxed minimum and maximum.
 */
package vehicle.net;

import android.os.Parcelable;

import java.util.List;

/**
 * A rule watched on a device: its boundaries, the object it applies to and its links. Instances are
 * AutoValue_Rule, made by Rule.Builder or read from a Parcel.
 */
public abstract class Rule implements Parcelable {

    public abstract String getId();

    public abstract String getName();

    /**
     * This is a primitive, so it always has a value; getCovered below is boxed and may return
     * null.
     */
    public abstract boolean isEvaluated();

    public abstract Boolean getCovered();

    public abstract String getCreatedAt();

    public abstract String getDeviceId();

    public abstract PolygonBoundary getPolygonBoundary();

    public abstract RadiusBoundary getRadiusBoundary();

    public abstract List<ParametricBoundary> getParametricBoundaries();

    public abstract RuleObject getObject();

    /**
     * This accessor is package-private, so the links are read only from inside this package.
     */
    abstract RuleLinks getLinks();

    public abstract static class PolygonBoundary implements Parcelable {
    }

    public abstract static class RadiusBoundary implements Parcelable {
    }

    public abstract static class RuleObject implements Parcelable {
    }

    /**
     * Holds three link strings: the rule itself, its events and its subscriptions.
     */
    public abstract static class RuleLinks implements Parcelable {

        public abstract String getSelf();

        public abstract String getEvents();

        public abstract String getSubscriptions();
    }

    public abstract static class ParametricBoundary implements Parcelable {

        public abstract String getId();

        public abstract String getParameter();

        /**
         * The bounds are boxed Floats, so either one may be null.
         */
        public abstract Float getMin();

        public abstract Float getMax();

        /**
         * A boundary's parameter and bounds before it has an id.
         */
        public abstract static class Builder {

            public abstract String getParameter();

            public abstract Float getMin();

            public abstract Float getMax();
        }
    }

    /**
     * Every setter returns the builder, so a rule is assembled in one chained expression ended by
     * build().
     */
    public abstract static class Builder {

        public abstract Builder setId(String id);

        public abstract Builder setName(String name);

        /**
         * Takes a primitive, so evaluated can't be left null the way covered can.
         */
        public abstract Builder setEvaluated(boolean evaluated);

        public abstract Builder setCovered(Boolean covered);

        public abstract Builder setCreatedAt(String createdAt);

        public abstract Builder setDeviceId(String deviceId);

        public abstract Builder setPolygonBoundary(PolygonBoundary polygonBoundary);

        public abstract Builder setRadiusBoundary(RadiusBoundary radiusBoundary);

        public abstract Builder setParametricBoundaries(List<ParametricBoundary> parametricBoundaries);

        public abstract Builder setObject(RuleObject object);

        public abstract Builder setLinks(RuleLinks links);

        public abstract Rule build();
    }
}
