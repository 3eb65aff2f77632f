// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class SearchClient {

    private final String url;

    public SearchClient(String url) {
        this.url = url;
    }

    public SearchQuery newSearchQuery() {
        return new SearchQuery();
    }

    public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
        final String request = url + "/search?" + query.toQueryString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new SearchClientException("search-api answered HTTP " + connection.getResponseCode() + " to "
                        + request, null);
            }
            try (InputStream in = connection.getInputStream()) {
                return new SearchAnswer(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement());
            }
        } catch (SearchClientException e) {
            throw e;
        } catch (Exception e) {
            throw new SearchClientException("search-api request failed : " + request, e);
        }
    }

    public void close() {
        // one connection a request: nothing is held open
    }
}
