// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

public class SearchClientException extends Exception {

    public SearchClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
