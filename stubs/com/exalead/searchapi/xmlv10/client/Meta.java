// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

public class Meta {

    private final String value;

    Meta(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
