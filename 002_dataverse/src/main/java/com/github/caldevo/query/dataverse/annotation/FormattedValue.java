package com.github.caldevo.query.dataverse.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dataverse @OData.Community.Display.V1.FormattedValue 注解
 *
 * 用于在Entity字段上标注 Lookup/OptionSet 的格式化显示值
 * 例如：severity 字段的 FormattedValue 注解表示从 severity@OData.Community.Display.V1.FormattedValue 读取
 *
 * 使用示例：
 * <pre>
 * &#64;FormattedValue(sourceField = "severity")
 * private String severityLabel; // 显示标签
 * </pre>
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FormattedValue {

    /**
     * 源字段名（从 Dataverse 返回的字段名）
     */
    String sourceField() default "";

}
