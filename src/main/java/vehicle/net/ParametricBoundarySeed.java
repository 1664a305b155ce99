/*
 * Concrete builder-side carrier for a parametric boundary's parameter, min and max, with
 * value-style equality. It compares equal to any Rule.ParametricBoundary.Builder that exposes the
 * same three values. Its fields are private with no setters, so they stay as constructed.
 */
package vehicle.net;

final class ParametricBoundarySeed extends Rule.ParametricBoundary.Builder {

    private String parameter;

    private Float min;

    private Float max;

    /**
     * There is no null check: a null parameter is stored, and equals and hashCode then throw
     * NullPointerException when they dereference it.
     */
    ParametricBoundarySeed(String parameter, Float min, Float max) {
        this.parameter = parameter;
        this.min = min;
        this.max = max;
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
        return "Seed{"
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
        if (o instanceof Rule.ParametricBoundary.Builder) {
            Rule.ParametricBoundary.Builder that = (Rule.ParametricBoundary.Builder) o;
            return (this.parameter.equals(that.getParameter()))
                    && ((this.min == null) ? (that.getMin() == null) : this.min.equals(that.getMin()))
                    && ((this.max == null) ? (that.getMax() == null) : this.max.equals(that.getMax()));
        }
        return false;
    }

    /**
     * Three folding steps over parameter, min and max, with a null bound contributing 0.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.parameter.hashCode();
        h *= 1000003;
        h ^= (min == null) ? 0 : this.min.hashCode();
        h *= 1000003;
        h ^= (max == null) ? 0 : this.max.hashCode();
        return h;
    }

}
