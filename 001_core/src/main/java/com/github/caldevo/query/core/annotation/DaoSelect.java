package com.github.caldevo.query.core.annotation;

import com.github.caldevo.query.core.criteria.DaoCriteria;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定Dao查询实现类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DaoSelect {
    /**
     * dao查询实体
     * @return dao查询实现类
     */
    Class<? extends DaoCriteria> daoCls();
}
