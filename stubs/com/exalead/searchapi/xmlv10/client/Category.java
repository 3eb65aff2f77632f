// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

public class Category {

    private final String title;
    private final int hitCount;

    Category(String title, int hitCount) {
        this.title = title;
        this.hitCount = hitCount;
    }

    public String getTitle() {
        return title;
    }

    public int getHitCount() {
        return hitCount;
    }
}
