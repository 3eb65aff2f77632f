// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchQuery {

    private final List<String> parameters = new ArrayList<>();

    public SearchQuery addParameter(String name, String value) {
        parameters.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public SearchQuery setQuery(String query) {
        return addParameter("q", query);
    }

    String toQueryString() {
        return String.join("&", parameters);
    }
}
