/*
 * Immutable paging descriptor (total, limit, offset and an optional links object) that can travel
 * through an Android Parcel. The Parcel constructor reads the four values in the same order that
 * writeToParcel writes them. CREATOR is the entry point Android uses to rebuild an instance, and
 * equals and hashCode cover all four fields.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Pagination extends Api.Pages.Pagination {

    /**
     * Android looks up this static field by name to unparcel the class; newArray supplies typed
     * arrays for bulk reads.
     */
    public static final Parcelable.Creator<AutoValue_Pagination> CREATOR
            = new Parcelable.Creator<AutoValue_Pagination>() {
        @Override
        public AutoValue_Pagination createFromParcel(Parcel in) {
            return new AutoValue_Pagination(in);
        }

        @Override
        public AutoValue_Pagination[] newArray(int size) {
            return new AutoValue_Pagination[size];
        }
    };

    private final int total;
    private final int limit;
    private final int offset;
    private final PaginationLinks links;

    /**
     * links is not checked and may be null; the int fields carry no range check here.
     */
    AutoValue_Pagination(
            int total,
            int limit,
            int offset,
            PaginationLinks links) {
        this.total = total;
        this.limit = limit;
        this.offset = offset;
        this.links = links;
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public PaginationLinks getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return "Pagination{"
                + "total=" + total + ", "
                + "limit=" + limit + ", "
                + "offset=" + offset + ", "
                + "links=" + links
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Api.Pages.Pagination) {
            Api.Pages.Pagination that = (Api.Pages.Pagination) o;
            return (this.total == that.getTotal())
                    && (this.limit == that.getLimit())
                    && (this.offset == that.getOffset())
                    && ((this.links == null) ? (that.getLinks() == null) : this.links.equals(that.getLinks()));
        }
        return false;
    }

    /**
     * Each field is folded in as h = (h * 1000003) ^ value, with int overflow wrapping; the ints
     * are mixed in directly and a null links contributes 0 at its step.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.total;
        h *= 1000003;
        h ^= this.limit;
        h *= 1000003;
        h ^= this.offset;
        h *= 1000003;
        h ^= (links == null) ? 0 : this.links.hashCode();
        return h;
    }

    private static final ClassLoader classLoader = AutoValue_Pagination.class.getClassLoader();

    /**
     * readValue returns boxed Integers, which are unboxed into the int parameters; the read order
     * must stay identical to writeToParcel, or values land in the wrong fields.
     */
    private AutoValue_Pagination(Parcel in) {
        this(
                (Integer) in.readValue(classLoader),
                (Integer) in.readValue(classLoader),
                (Integer) in.readValue(classLoader),
                (PaginationLinks) in.readValue(classLoader)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(total);
        dest.writeValue(limit);
        dest.writeValue(offset);
        dest.writeValue(links);
    }

    /**
     * Zero, because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
