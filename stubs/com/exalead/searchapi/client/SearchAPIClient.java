// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.client;

import com.exalead.searchapi.xmlv10.client.SearchClient;

public class SearchAPIClient {

    private final String url;

    SearchAPIClient(String url) {
        this.url = url;
    }

    public SearchClient searchClient(String name) {
        return new SearchClient(url + "/" + name);
    }
}
