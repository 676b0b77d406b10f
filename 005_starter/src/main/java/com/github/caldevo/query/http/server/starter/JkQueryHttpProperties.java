/*
 * Holds Spring Boot settings bound from the jk-query.http prefix; httpServicePath stays /lambda
 * when no value is configured.
 */
package com.github.caldevo.query.http.server.starter;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("jk-query.http")
@Data
public class JkQueryHttpProperties {
    /**
     * http服务路径
     */
    private String httpServicePath="/lambda";
}
