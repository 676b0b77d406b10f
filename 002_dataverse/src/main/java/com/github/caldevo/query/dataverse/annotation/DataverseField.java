package com.github.caldevo.query.dataverse.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dataverse字段映射注解
 *
 * 用于标注Entity中的实体字段，处理Dataverse特有的命名规则：
 * - 带公共前缀的字段（如 cr5a3_xxx）
 * - 带 _value 后缀的Lookup字段（如 _cr5a3_customer_value → cr5a3_customer）
 *
 * 属性说明：
 * - value: 实体字段名
 * - primaryKey: 是否为主键字段
 * - lookup: 是否为Lookup字段
 * - ignored: 是否忽略映射
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataverseField {

    /**
     * 实体字段名，默认为空字符串
     */
    String value() default "";

    /**
     * 标记是否为主键字段
     */
    boolean primaryKey() default false;

    /**
     * 标记是否为Lookup字段
     */
    boolean lookup() default false;

    /**
     * 标记是否忽略映射
     */
    boolean ignored() default false;

}
