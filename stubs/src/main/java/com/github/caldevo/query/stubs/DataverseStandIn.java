/*
 * Keeps every write in the parsed JSON for as long as the server runs, so a new instance starts
 * again from the resource file. It routes by the path segment and its optional key in parentheses,
 * matching keys without case. Unlike Dataverse, it pages with a plain row offset in $skiptoken
 * rather than a paging cookie, so clients must follow nextLink as given.
 */
package com.github.caldevo.query.stubs;

import cn.hutool.core.io.IoUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the Dataverse Web API and its sign-in service (not Dataverse): serves the requests that
 * DataverseClient, MetadataService and DataverseDao send, on 127.0.0.1, from standin-data.json held in memory.
 * Tokens come from its own /token endpoint; a missing or unknown token gets 401.
 */
public class DataverseStandIn {

    public static final String API = "/api/data/v9.2/";
    private static final String FORMATTED_VALUE = "@OData.Community.Display.V1.FormattedValue";
    private static final Pattern PATH = Pattern.compile("(\\w+)(?:\\((.+)\\))?");
    private static final Pattern MAX_PAGE_SIZE = Pattern.compile("odata\\.maxpagesize=(\\d+)");

    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * @param port 0 for a free port
     */
    public DataverseStandIn(int port) throws IOException {
        data = JSON.parseObject(IoUtil.readUtf8(getClass().getResourceAsStream("/standin-data.json")), Feature.OrderedField);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext(API, this::api);
        server.start();
    }

    /**
     * @param args the port, 8080 when none is given
     */
    public static void main(String[] args) throws IOException {
        DataverseStandIn standIn = new DataverseStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Dataverse stand-in at " + standIn.getUrl() + API + ", tokens from " + standIn.getTokenUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getTokenUrl() {
        return getUrl() + "/token";
    }

    /**
     * Every token issued so far gets 401 from now on.
     */
    public void revokeTokens() {
        tokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private static class ODataError extends RuntimeException {
        private final int status;
        private final String code;

        ODataError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        // Issues a token for any request and ignores the grant and credentials that the Microsoft
        // identity platform checks; expires_in is only advertised, because a token stays accepted
        // until revokeTokens.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, new JSONObject(true).fluentPut("token_type", "Bearer").fluentPut("expires_in", 3600)
                .fluentPut("access_token", token));
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                throw new ODataError(401, "0x80072560", "The user is not authenticated");
            }
            String rawPath = exchange.getRequestURI().getRawPath().substring(API.length());
            Matcher path = PATH.matcher(URLDecoder.decode(rawPath, StandardCharsets.UTF_8));
            if (!path.matches()) {
                throw new ODataError(404, "0x8006088a", "Resource not found for the segment '" + rawPath + "'");
            }
            String name = path.group(1);
            String key = path.group(2);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if ("EntityDefinitions".equals(name) && "GET".equals(method)) {
                send(exchange, 200, definitions(key, params));
                return;
            }
            JSONObject set = data.getJSONObject("entitySets").getJSONObject(name);
            if (set == null) {
                throw new ODataError(404, "0x8006088a", "Resource not found for the segment '" + name + "'");
            }
            if (set.containsKey("status")) {
                // A set given a status in the data answers every request with that status, which
                // Dataverse has no counterpart for.
                throw new ODataError(set.getIntValue("status"), "0x80040220", "Refused by the stand-in's data for " + name);
            }
            JSONArray records = set.getJSONArray("records");
            JSONObject record = key == null ? null : records.stream().map(JSONObject.class::cast)
                    .filter(r -> key.equalsIgnoreCase(r.getString(set.getString("key")))).findFirst().orElse(null);
            if (key != null && record == null && !"PATCH".equals(method)) {
                throw new ODataError(404, "0x80040217", name + " With Id = " + key + " Does Not Exist");
            }
            switch (method) {
                case "GET":
                    send(exchange, 200, key == null ? list(exchange, name, set, params) : project(record, set, params.get("$select")));
                    return;
                case "POST":
                    if (key != null) {
                        throw new ODataError(405, "0x80060888", "POST is not allowed on a record");
                    }
                    write(exchange, name, set, null);
                    return;
                case "PATCH":
                    if (key == null) {
                        throw new ODataError(405, "0x80060888", "PATCH needs a key");
                    }
                    write(exchange, name, set, record != null ? record : new JSONObject(true).fluentPut(set.getString("key"), key));
                    return;
                case "DELETE":
                    if (key == null) {
                        throw new ODataError(405, "0x80060888", "DELETE needs a key");
                    }
                    records.remove(record);
                    send(exchange, 204, null);
                    return;
                default:
                    throw new ODataError(405, "0x80060888", method + " is not supported");
            }
        } catch (ODataError e) {
            send(exchange, e.status, new JSONObject().fluentPut("error", new JSONObject(true)
                    .fluentPut("code", e.code).fluentPut("message", e.getMessage())));
        } catch (IllegalArgumentException e) {
            send(exchange, 400, new JSONObject().fluentPut("error", new JSONObject(true)
                    .fluentPut("code", "0x80060888").fluentPut("message", e.getMessage())));
        }
    }

    private JSONObject list(HttpExchange exchange, String name, JSONObject set, Map<String, String> params) {
        List<JSONObject> matches = set.getJSONArray("records").stream().map(JSONObject.class::cast)
                .filter(ODataFilter.parse(params.get("$filter"))).collect(Collectors.toList());
        String orderBy = params.get("$orderby");
        if (orderBy != null) {
            Comparator<JSONObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<JSONObject> byField = (a, b) -> ODataFilter.compare(a.get(words[0]), b.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equals(words[1]) ? byField.reversed() : byField);
            }
            matches.sort(order);
        }
        if (params.containsKey("$top")) {
            matches = matches.subList(0, Math.min(matches.size(), Integer.parseInt(params.get("$top"))));
        }
        Matcher maxPageSize = MAX_PAGE_SIZE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Prefer")));
        // With no Prefer header the page size comes from the data, where Dataverse uses its own
        // default of 5000 rows.
        int pageSize = maxPageSize.find() ? Integer.parseInt(maxPageSize.group(1)) : data.getIntValue("pageSize");
        int skip = Integer.parseInt(params.getOrDefault("$skiptoken", "0"));
        JSONObject body = new JSONObject(true).fluentPut("@odata.context", getUrl() + API + "$metadata#" + name);
        if ("true".equals(params.get("$count"))) {
            body.put("@odata.count", matches.size());
        }
        body.put("value", matches.subList(Math.min(skip, matches.size()), Math.min(skip + pageSize, matches.size())).stream()
                .map(r -> project(r, set, params.get("$select"))).collect(Collectors.toList()));
        if (skip + pageSize < matches.size()) {
            String query = exchange.getRequestURI().getRawQuery().replaceAll("&?\\$skiptoken=\\d+", "");
            body.put("@odata.nextLink", getUrl() + exchange.getRequestURI().getRawPath() + "?" + query
                    + "&$skiptoken=" + (skip + pageSize));
        }
        return body;
    }

    /**
     * The selected properties (all without $select) and the key, with an option's formatted value.
     */
    private JSONObject project(JSONObject record, JSONObject set, String select) {
        Collection<String> names = select == null ? record.keySet() : Arrays.asList((set.getString("key") + "," + select).split(","));
        JSONObject options = set.getJSONObject("options");
        JSONObject out = new JSONObject(true);
        for (String name : names) {
            Object value = record.get(name);
            out.put(name, value);
            // The formatted value is always added, whereas Dataverse sends these annotations only
            // when the Prefer header asks for them through odata.include-annotations.
            if (options != null && options.containsKey(name) && value != null) {
                out.put(name + FORMATTED_VALUE, options.getJSONObject(name).getString(value.toString()));
            }
        }
        return out;
    }

    /**
     * POST (record null: a new key) or PATCH: the body's properties onto the record.
     */
    private void write(HttpExchange exchange, String name, JSONObject set, JSONObject record) throws IOException {
        String keyName = set.getString("key");
        JSONObject target = record != null ? record : new JSONObject(true).fluentPut(keyName, UUID.randomUUID().toString());
        target.putAll(JSON.parseObject(IoUtil.readUtf8(exchange.getRequestBody()), Feature.OrderedField));
        JSONArray records = set.getJSONArray("records");
        if (!records.contains(target)) {
            records.add(target);
        }
        exchange.getResponseHeaders().add("OData-EntityId", getUrl() + API + name + "(" + target.getString(keyName) + ")");
        send(exchange, 204, null);
    }

    /**
     * EntityDefinitions, or one by LogicalName='x' with its Attributes when $expand=Attributes.
     */
    private JSONObject definitions(String key, Map<String, String> params) {
        List<JSONObject> definitions = data.getJSONArray("EntityDefinitions").toJavaList(JSONObject.class);
        if (key == null) {
            // Without $select each definition gets only LogicalName, where Dataverse returns every
            // property.
            String select = params.getOrDefault("$select", "LogicalName");
            return new JSONObject().fluentPut("value", definitions.stream().map(d -> {
                JSONObject out = new JSONObject(true);
                Arrays.stream(select.split(",")).forEach(p -> out.put(p, d.get(p)));
                return out;
            }).collect(Collectors.toList()));
        }
        JSONObject definition = definitions.stream().filter(d -> key.equals("LogicalName='" + d.getString("LogicalName") + "'"))
                .findFirst().orElseThrow(() -> new ODataError(404, "0x80040217", "Could not find entity " + key));
        JSONObject out = new JSONObject(true);
        out.putAll(definition);
        if (!"Attributes".equals(params.get("$expand"))) {
            out.remove("Attributes");
        }
        return out;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; odata.metadata=minimal");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
