package com.github.caldevo.query.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 关联其他Object 填充成功后 set值到目标对象中
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SetRefValue {


    /**
     * 给对象赋值的属性字段名
     * 如: userInfo.name 为给当前对象的userInfo对象的name赋值
     * .为当前根对象
     */
    String value();
}
