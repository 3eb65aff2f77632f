// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroup {

    final List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }
}
