// Stand-in for the CloudView Search API client library, which no registry serves: only the members that CommandCrawlIndexOnPremise calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchAnswer {

    private final Map<String, CategoryGroup> groups = new HashMap<>();
    private final List<Hit> hits = new ArrayList<>();

    // reads <Answer><Group id=".."><Category title=".." count=".."/></Group><Hit><Meta name=".." value=".."/></Hit></Answer>
    SearchAnswer(Element answer) {
        NodeList groupElements = answer.getElementsByTagName("Group");
        for (int i = 0; i < groupElements.getLength(); i++) {
            Element g = (Element) groupElements.item(i);
            CategoryGroup group = new CategoryGroup();
            NodeList categories = g.getElementsByTagName("Category");
            for (int j = 0; j < categories.getLength(); j++) {
                Element c = (Element) categories.item(j);
                group.categories.add(new Category(c.getAttribute("title"), Integer.parseInt(c.getAttribute("count"))));
            }
            groups.put(g.getAttribute("id"), group);
        }
        NodeList hitElements = answer.getElementsByTagName("Hit");
        for (int i = 0; i < hitElements.getLength(); i++) {
            Hit hit = new Hit();
            NodeList metas = ((Element) hitElements.item(i)).getElementsByTagName("Meta");
            for (int j = 0; j < metas.getLength(); j++) {
                Element m = (Element) metas.item(j);
                hit.metas.putIfAbsent(m.getAttribute("name"), new Meta(m.getAttribute("value")));
            }
            hits.add(hit);
        }
    }

    public CategoryGroup getCategoryGroup(String id) {
        return groups.get(id);
    }

    public List<Hit> getHits() {
        return hits;
    }
}
