/*
 * Immutable set of four link strings attached to pagination, parcelable on Android. first and last
 * are required and checked in the constructor, while next and prev are optional. Equality, hashing
 * and parceling all treat next and prev as nullable and dereference first and last directly.
 */
package vehicle.net;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PaginationLinks extends Api.Pages.Pagination.PaginationLinks {

    public static final Parcelable.Creator<AutoValue_PaginationLinks> CREATOR
            = new Parcelable.Creator<AutoValue_PaginationLinks>() {
        @Override
        public AutoValue_PaginationLinks createFromParcel(Parcel in) {
            return new AutoValue_PaginationLinks(in);
        }

        @Override
        public AutoValue_PaginationLinks[] newArray(int size) {
            return new AutoValue_PaginationLinks[size];
        }
    };

    private final String first;
    private final String last;
    private final String next;
    private final String prev;

    /**
     * Null checks run in field order, so when both first and last are null the exception names
     * first; next and prev are stored without checks.
     */
    AutoValue_PaginationLinks(
            String first,
            String last,
            String next,
            String prev) {
        if (first == null) {
            throw new NullPointerException("Null first");
        }
        this.first = first;
        if (last == null) {
            throw new NullPointerException("Null last");
        }
        this.last = last;
        this.next = next;
        this.prev = prev;
    }

    @Override
    public String getFirst() {
        return first;
    }

    @Override
    public String getLast() {
        return last;
    }

    @Override
    public String getNext() {
        return next;
    }

    @Override
    public String getPrev() {
        return prev;
    }

    /**
     * The label reads Links{...}, the same prefix RuleLinks prints, so only the field names tell
     * the two apart in logs.
     */
    @Override
    public String toString() {
        return "Links{"
                + "first=" + first + ", "
                + "last=" + last + ", "
                + "next=" + next + ", "
                + "prev=" + prev
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Api.Pages.Pagination.PaginationLinks) {
            Api.Pages.Pagination.PaginationLinks that = (Api.Pages.Pagination.PaginationLinks) o;
            return (this.first.equals(that.getFirst()))
                    && (this.last.equals(that.getLast()))
                    && ((this.next == null) ? (that.getNext() == null) : this.next.equals(that.getNext()))
                    && ((this.prev == null) ? (that.getPrev() == null) : this.prev.equals(that.getPrev()));
        }
        return false;
    }

    /**
     * Example: with next and prev both null, the last two steps multiply by 1000003 and XOR 0, so
     * the result depends only on first and last.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.first.hashCode();
        h *= 1000003;
        h ^= this.last.hashCode();
        h *= 1000003;
        h ^= (next == null) ? 0 : this.next.hashCode();
        h *= 1000003;
        h ^= (prev == null) ? 0 : this.prev.hashCode();
        return h;
    }

    private static final ClassLoader classLoader = AutoValue_PaginationLinks.class.getClassLoader();

    /**
     * Goes through the checking constructor, so a parcel whose first or last entry is null makes
     * unparceling throw NullPointerException.
     */
    private AutoValue_PaginationLinks(Parcel in) {
        this(
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader),
                (String) in.readValue(classLoader)
        );
    }

    /**
     * The order here defines the layout the Parcel constructor reads back: first, last, next,
     * prev.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(first);
        dest.writeValue(last);
        dest.writeValue(next);
        dest.writeValue(prev);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
