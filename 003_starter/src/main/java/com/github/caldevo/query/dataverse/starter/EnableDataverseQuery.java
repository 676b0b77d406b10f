package com.github.caldevo.query.dataverse.starter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用Dataverse查询支持的注解
 *
 * 在Spring Boot应用主类上使用此注解来启用Dataverse功能。
 * 这个注解会导入DataverseAutoConfiguration,自动配置所有Dataverse相关的Bean。
 *
 * 使用示例:
 * <pre>
 * {@code
 * @EnableDataverseQuery
 * @SpringBootApplication
 * public class MyApplication {
 *     public static void main(String[] args) {
 *         SpringApplication.run(MyApplication.class, args);
 *     }
 * }
 * }
 * </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(DataverseAutoConfiguration.class)
public @interface EnableDataverseQuery {
}
