// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.HashMap;
import java.util.Map;

public class Hit {

    final Map<String, Meta> metas = new HashMap<>();

    public Meta getMeta(String name) {
        return metas.get(name);
    }
}
