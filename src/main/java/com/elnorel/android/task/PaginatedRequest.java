/*
 * Holds one page of a paginated server response: its payload, the URLs of the next and previous
 * pages and a count.
 */
package com.elnorel.android.task;

public class PaginatedRequest {

    public Object payload;
    public String nextUrl;
    public String previousUrl;
    public int count;

    public PaginatedRequest(Object payload,String next, String previous, int count){
        this.payload = payload;
        // The literal text "null", in any case, becomes a Java null; next and previous must not be
        // null themselves, as equalsIgnoreCase is called on them.
        this.nextUrl = next.equalsIgnoreCase("null") ? null : next;
        this.previousUrl = previous.equalsIgnoreCase("null") ? null : previous;
        this.count = count;
    }

    public Object getPayload() {
        return payload;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public int getCount() {
        return count;
    }

    public String getPreviousUrl() {
        return previousUrl;
    }
}
