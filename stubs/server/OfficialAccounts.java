// Stands in for the web search of WeChat official accounts (weixinwap): a results page, in HTML,
// of the accounts whose name holds the query, each a link to the account with the matched words
// marked as the search marks them (<!--red_beg-->...<!--red_end-->). The accounts are the ones
// the team lists by hand (StandInServer.addOfficialAccount).
package server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class OfficialAccounts implements Api.Endpoints {
    /** The accounts' links by name. */
    final Map<String, String> accounts = new LinkedHashMap<>();

    @Override
    public Api.Reply handle(String path, JSONObject p) {
        if (!path.equals("/weixinwap")) {
            return null;
        }
        String query = p.optString("query").trim();
        StringBuilder page = new StringBuilder("<html><body><ul>");
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            int at = query.isEmpty() ? -1 : account.getKey().indexOf(query);
            if (at >= 0) {
                page.append("<li><a href=\"").append(account.getValue().replace("&", "&amp;")).append("\">")
                        .append(account.getKey(), 0, at).append("<!--red_beg-->").append(query).append("<!--red_end-->")
                        .append(account.getKey().substring(at + query.length())).append("</a></li>");
            }
        }
        page.append("</ul></body></html>");
        return new Api.Reply(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }
}
