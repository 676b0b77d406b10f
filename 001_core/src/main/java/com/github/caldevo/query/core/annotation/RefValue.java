package com.github.caldevo.query.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 关联其他Object 填充成功后 read值  赋值到对象
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RefValue {
    /**
     * 取出的属性字段名
     * 如: user.name 为获取user对象的name
     * .为输出根对象
     */
    String value();
}
