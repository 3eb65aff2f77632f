// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.client;

import java.net.MalformedURLException;
import java.net.URL;

public class SearchAPIClientFactory {

    public static SearchAPIClient build(String url) throws MalformedURLException {
        return new SearchAPIClient(new URL(url).toString());
    }
}
