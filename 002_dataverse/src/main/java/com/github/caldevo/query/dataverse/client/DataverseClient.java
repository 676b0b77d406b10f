/*
 * Sends OData requests to a Dataverse environment's Web API and turns the responses into
 * ODataResponse objects. Each public method builds an absolute URL under baseUrl (execute may
 * instead take a server-supplied nextLink) and funnels into executeWithRetry, which adds the
 * bearer token, the OData headers and the configured timeouts. A 401 causes one token refresh and
 * one repeat of the same request. Other non-2xx statuses go to handleError, which maps the status
 * to a specific exception. Only GET responses are parsed; write methods return nothing and report
 * success simply by not throwing.
 */
package com.github.caldevo.query.dataverse.client;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import com.github.caldevo.query.dataverse.auth.DataverseAuthProvider;
import com.github.caldevo.query.dataverse.config.DataverseConfig;
import com.github.caldevo.query.dataverse.exception.DataverseAuthException;
import com.github.caldevo.query.dataverse.exception.DataverseConnectionException;
import com.github.caldevo.query.dataverse.exception.DataverseQueryException;
import com.github.caldevo.query.dataverse.exception.EntityNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataverse HTTP 客户端
 * 负责发送 OData 请求到 Dataverse 并处理响应
 */
public class DataverseClient {

    private static final Logger log = LoggerFactory.getLogger(DataverseClient.class);

    @Getter
    private final String baseUrl;
    private final DataverseAuthProvider authProvider;
    /**
     * 连接与读取超时
     */
    @Getter
    private final DataverseConfig.HttpConfig http;

    /**
     * 构造函数
     *
     * @param environmentUrl Dataverse 环境 URL，如：https://org12345.crm.dynamics.com
     * @param authProvider   认证提供者，如 OAuth2AuthProvider
     */
    public DataverseClient(String environmentUrl, DataverseAuthProvider authProvider) {
        this(environmentUrl, authProvider, new DataverseConfig.HttpConfig());
    }

    /**
     * @param http 连接与读取超时
     */
    public DataverseClient(String environmentUrl, DataverseAuthProvider authProvider, DataverseConfig.HttpConfig http) {
        // The Web API path ends with a slash, so entity paths are appended directly;
        // environmentUrl is expected without a trailing slash, otherwise the URL gets a double
        // slash.
        this.baseUrl = environmentUrl + "/api/data/v9.2/";
        this.authProvider = authProvider;
        this.http = http;
    }

    /**
     * 执行 OData 查询
     *
     * @param query OData 查询对象
     * @param nextLink 下一页链接（可选）
     * @return OData 响应结果
     */
    public ODataResponse execute(ODataQuery query, String nextLink) {
        // A nextLink is the complete URL the server returned for the next page, so it is used
        // as-is and the query is ignored; pass null for the first page.
        String url = nextLink != null ? nextLink : buildUrl(query);
        return executeGet(url);
    }

    /**
     * GET 请求
     *
     * @param entityPath 实体路径和查询参数
     * @return OData 响应结果
     */
    public ODataResponse get(String entityPath) {
        // entityPath is relative to baseUrl and may carry a key and options, e.g.
        // "accounts(id)?$select=name".
        return executeGet(baseUrl + entityPath);
    }

    /**
     * POST 请求, 如创建记录
     *
     * @param entityPath 实体路径
     * @param json       JSON 请求体
     */
    public void post(String entityPath, String json) {
        executeWithRetry(Method.POST, baseUrl + entityPath, json, false);
    }

    /**
     * PATCH 请求, 按主键更新 (不存在时 Dataverse 会创建)
     */
    public void patch(String entityPath, String json) {
        executeWithRetry(Method.PATCH, baseUrl + entityPath, json, false);
    }

    /**
     * DELETE 请求
     */
    public void delete(String entityPath) {
        executeWithRetry(Method.DELETE, baseUrl + entityPath, null, false);
    }

    private ODataResponse executeGet(String url) {
        return executeWithRetry(Method.GET, url, null, false);
    }

    /**
     * 发送请求; 只有 GET 解析并返回响应, 写请求返回 null
     */
    private ODataResponse executeWithRetry(Method method, String url, String json, boolean isRetry) {
        try {
            // On the retry pass this reads the token that refreshToken just obtained, because the
            // provider caches it on refresh (or, with no cache, fetches a new one anyway).
            String accessToken = authProvider.getAccessToken();

            HttpRequest request = HttpRequest.of(url).method(method)
                    .setConnectionTimeout(http.getConnectTimeout())
                    .setReadTimeout(http.getReadTimeout())
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("OData-MaxVersion", "4.0")
                    .header("OData-Version", "4.0")
                    .header("Prefer", "odata.include-annotations=\"OData.Community.Display.V1.FormattedValue\"");

            if (json != null) {
                request.body(json, "application/json");
            }

            log.debug("Executing Dataverse {} request: {}", method, url);
            HttpResponse response = request.execute();

            // isOk covers only 2xx statuses, so redirects and informational codes also reach
            // handleError.
            if (!response.isOk()) {
                // 401错误且未重试过，触发token刷新后重试
                if (response.getStatus() == 401 && !isRetry) {
                    log.info("Token expired, attempting to refresh and retry");
                    authProvider.refreshToken();
                    // Passing true limits the recovery to one attempt: a second 401 goes to
                    // handleError and raises an authentication exception instead of looping.
                    return executeWithRetry(method, url, json, true);
                }

                // handleError throws on every path, so control reaches the return below only for
                // successful responses.
                handleError(response, url);
            }

            // Write requests (POST, PATCH, DELETE) often return an empty body, so only GET bodies
            // are parsed.
            return method == Method.GET ? parseResponse(response.body()) : null;

        } catch (Exception e) {
            // A LambdaQueryException whose message mentions timeout keeps its type.
            if (!(e instanceof LambdaQueryException) && (e.getCause() instanceof SocketTimeoutException ||
                e.getMessage() != null && e.getMessage().contains("timeout"))) {
                log.error("Connection timeout: {}", url, e);
                throw new DataverseConnectionException("Connection timeout: " + url, e);
            }

            // Exceptions of this family, including parse failures from parseResponse, pass through
            // without being wrapped again.
            if (e instanceof LambdaQueryException) {
                throw (LambdaQueryException) e;
            }

            // Anything else, such as a token acquisition failure or an I/O error, is wrapped with
            // the URL for context.
            log.error("Dataverse query failed: {}", url, e);
            throw new DataverseConnectionException("Dataverse query failed: " + url, e);
        }
    }

    /**
     * Only $filter is URL-encoded; select, orderBy and expand are appended raw, so they must
     * already be URL-safe. Example: entity "accounts", filter "name eq 'A'", top 10 gives
     * "accounts?$filter=name+eq+%27A%27&$top=10". A top of 0 or less adds no $top, and skip is
     * never sent.
     */
    private String buildUrl(ODataQuery query) {
        StringBuilder url = new StringBuilder(baseUrl);

        // 追加实体集名称
        url.append(query.getEntityName());

        // 添加查询参数
        List<String> params = new ArrayList<>();

        if (StrUtil.isNotBlank(query.getFilter())) {
            try {
                params.add("$filter=" + URLEncoder.encode(query.getFilter(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new LambdaQueryException("Failed to encode filter parameter", e);
            }
        }

        if (StrUtil.isNotBlank(query.getSelect())) {
            params.add("$select=" + query.getSelect());
        }

        if (StrUtil.isNotBlank(query.getOrderBy())) {
            params.add("$orderby=" + query.getOrderBy());
        }

        if (StrUtil.isNotBlank(query.getExpand())) {
            params.add("$expand=" + query.getExpand());
        }

        if (query.getTop() > 0) {
            params.add("$top=" + query.getTop());
        }

        if (query.isCount()) {
            params.add("$count=true");
        }

        if (!params.isEmpty()) {
            url.append("?").append(String.join("&", params));
        }

        return url.toString();
    }

    /**
     * 处理 HTTP 错误响应
     *
     * @param response HTTP 响应
     * @param url      请求 URL
     */
    private void handleError(HttpResponse response, String url) {
        // If the body is not JSON or lacks an "error" object, errorCode and errorMessage stay null
        // and each branch falls back to the status code and a generic message.
        int status = response.getStatus();
        String body = response.body();
        String errorCode = null;
        String errorMessage = null;

        // 尝试解析 OData 错误响应
        try {
            JSONObject json = JSON.parseObject(body);
            JSONObject error = json.getJSONObject("error");
            if (error != null) {
                errorCode = error.getString("code");
                errorMessage = error.getString("message");
            }
        } catch (Exception e) {
            log.debug("Failed to parse OData error response", e);
        }

        // 根据 HTTP 状态码选择异常类型
        if (status == 401) {
            // 认证失败
            String message = errorMessage != null ? errorMessage : "Authentication failed";
            throw new DataverseAuthException("Dataverse authentication failed [{}]: {} (URL: {})",
                    errorCode != null ? errorCode : "401", message, url);
        }

        if (status == 403) {
            // 权限不足
            String message = errorMessage != null ? errorMessage : "Access forbidden";
            throw new DataverseAuthException("Dataverse access forbidden [{}]: {} (URL: {})",
                errorCode != null ? errorCode : "403", message, url);
        }

        if (status == 404) {
            // 实体不存在
            // A 404 becomes EntityNotFoundException, using the entity set name taken from the URL.
            throw new EntityNotFoundException(extractEntityName(url), url);
        }

        // Reached only by 4xx codes other than 401, 403 and 404, typically 400 for a malformed
        // filter or an unknown field.
        if (status >= 400 && status < 500) {
            // 客户端错误（查询语法错误等）
            String message = errorMessage != null ? errorMessage : "Bad request";
            throw new DataverseQueryException(
                String.format("Dataverse query error [%s]: %s",
                    errorCode != null ? errorCode : String.valueOf(status), message),
                url
            );
        }

        if (status >= 500) {
            // 服务端错误
            String message = errorMessage != null ? errorMessage : "Server error";
            throw new DataverseConnectionException(
                String.format("Dataverse server error [%s]: %s (URL: {})",
                    errorCode != null ? errorCode : String.valueOf(status), message),
                url
            );
        }

        // 其他错误
        String message = errorMessage != null ? errorMessage : "Request failed";
        // Reached by non-2xx statuses below 400, such as 3xx redirects.
        throw new DataverseQueryException(
            String.format("Dataverse error [%s]: %s",
                errorCode != null ? errorCode : String.valueOf(status), message),
            url
        );
    }

    /**
     * 从 URL 中提取实体名称
     *
     * @param url 请求 URL
     * @return 实体名称
     */
    private String extractEntityName(String url) {
        // Example: baseUrl + "accounts(123)?$select=name" first loses the query to give
        // "accounts(123)", then the key to give "accounts". If the URL is shorter than baseUrl,
        // substring throws and "unknown" is returned.
        try {
            // 从 URL 中提取实体名称
            String path = url.substring(baseUrl.length());
            // 去掉查询参数
            int queryIndex = path.indexOf('?');
            if (queryIndex > 0) {
                path = path.substring(0, queryIndex);
            }
            // 去掉键控谓词
            int parenIndex = path.indexOf('(');
            if (parenIndex > 0) {
                path = path.substring(0, parenIndex);
            }
            return path;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Collection responses carry a "value" array; a single-record GET returns the record itself,
     * which is wrapped in a one-element array so callers always read a list. nextLink is null on
     * the last page, and count is null unless $count=true was requested.
     */
    private ODataResponse parseResponse(String body) {
        try {
            log.debug("Parsing OData response: {}", body);
            JSONObject json = JSON.parseObject(body);
            ODataResponse response = new ODataResponse();

            // 提取 value 数组
            JSONArray value = json.getJSONArray("value");
            if (value != null) {
                response.setValue(value);
            } else {
                // 处理单个对象响应的情况
                JSONArray singleValue = new JSONArray();
                singleValue.add(json);
                response.setValue(singleValue);
            }

            // 提取 nextLink
            String nextLink = json.getString("@odata.nextLink");
            response.setNextLink(nextLink);

            // 提取 count
            Long count = json.getLong("@odata.count");
            response.setCount(count);

            log.debug("Parsed OData response: {} records, nextLink={}, count={}",
                response.getValue() != null ? response.getValue().size() : 0,
                nextLink != null ? "present" : "null",
                count);

            return response;
        } catch (Exception e) {
            log.error("Failed to parse OData response", e);
            throw new LambdaQueryException("Failed to parse OData response", e);
        }
    }
}
