/*
 * Groups nested abstract types that describe paging data in replies. They declare only getters and
 * implement Parcelable, so a concrete subclass must supply both the values and the parceling.
 */
package vehicle.net;

import android.os.Parcelable;

/**
 * Types shared by the vehicle service's replies.
 */
public final class Api {

    public static final class Pages {

        /**
         * Position of a page within a paged reply.
         */
        public abstract static class Pagination implements Parcelable {

            public abstract int getTotal();

            public abstract int getLimit();

            public abstract int getOffset();

            public abstract PaginationLinks getLinks();

            /**
             * Nested in Pagination so that getLinks returns the first, last, next and previous
             * link strings together.
             */
            public abstract static class PaginationLinks implements Parcelable {

                public abstract String getFirst();

                public abstract String getLast();

                public abstract String getNext();

                public abstract String getPrev();
            }
        }
    }
}
