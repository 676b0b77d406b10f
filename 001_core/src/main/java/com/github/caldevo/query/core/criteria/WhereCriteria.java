package com.github.caldevo.query.core.criteria;

import com.github.caldevo.query.core.enums.StringMatchMode;

import java.util.Collection;

/**
 * 查询条件规范设定
 *
 * @param <P> 返回泛型
 * @param <F> 字段定义
 */
public interface WhereCriteria<P, F> {

    /**
     * 拼接不等于 !=
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P ne(F field, Object value);

    /**
     * 拼接不等于 !=
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P ne(boolean append, F field, Object value);

    /**
     * 拼接等于 =
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P eq(F field, Object value);

    /**
     * 拼接等于 =
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P eq(boolean append, F field, Object value);

    /**
     * 拼接大于 &gt;
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P gt(F field, Object value);

    /**
     * 拼接大于 &gt;
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P gt(boolean append, F field, Object value);

    /**
     * 拼接大于等于 &gt;=
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P gte(F field, Object value);

    /**
     * 拼接大于等于 &gt;=
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P gte(boolean append, F field, Object value);

    /**
     * 拼接小于 &lt;
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P lt(F field, Object value);

    /**
     * 拼接小于 &lt;
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P lt(boolean append, F field, Object value);

    /**
     * 拼接小于等于 &lt;=
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P lte(F field, Object value);

    /**
     * 拼接小于等于 &lt;=
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P lte(boolean append, F field, Object value);

    /**
     * 拼接 like 语法
     *
     * @param field 查询字段
     * @param value 查询值
     * @return 返回泛型对象
     */
    P like(F field, String value);

    /**
     * 拼接 like 语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @return 返回泛型对象
     */
    P like(boolean append, F field, String value);

    /**
     * 拼接 like 查询语法
     *
     * @param field  查询字段
     * @param value  查询值
     * @param option 匹配模式
     * @return 返回泛型对象
     * @see StringMatchMode
     */
    P like(F field, String value, StringMatchMode option);

    /**
     * 拼接 like 查询语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param value  查询值
     * @param option 匹配模式
     * @return 返回泛型对象
     * @see StringMatchMode
     */
    P like(boolean append, F field, String value, StringMatchMode option);

    /**
     * 拼接 in 语法
     *
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P in(F field, Object... values);

    /**
     * 拼接 in 语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P in(boolean append, F field, Object... values);

    /**
     * 拼接 not in 语法
     *
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P notIn(F field, Object... values);

    /**
     * 拼接 not in 语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P notIn(boolean append, F field, Object... values);



    /**
     * 拼接 in 语法
     *
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P in(F field, Collection<Object> values);

    /**
     * 拼接 in 语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P in(boolean append, F field, Collection<Object> values);

    /**
     * 拼接 not in 语法
     *
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P notIn(F field, Collection<Object> values);

    /**
     * 拼接 not in 语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param values 查询值
     * @return 返回泛型对象
     */
    P notIn(boolean append, F field, Collection<Object> values);



    /**
     * 拼接 is null语法
     *
     * @param field 查询字段
     * @return 返回泛型对象
     */
    P isNull(F field);

    /**
     * 拼接 is null语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @return 返回泛型对象
     */
    P isNull(boolean append, F field);

    /**
     * 拼接 not null语法
     *
     * @param field 查询字段
     * @return 返回泛型对象
     */
    P notNull(F field);

    /**
     * 拼接 not null语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @return 返回泛型对象
     */
    P notNull(boolean append, F field);

    /**
     * 拼接 between语法
     *
     * @param field 查询字段
     * @param v1    开始值
     * @param v2    结束值
     * @return 返回泛型对象
     */
    P between(F field, Object v1, Object v2);

    /**
     * 拼接 between语法
     *
     * @param append 是否追加
     * @param field  查询字段
     * @param v1     开始值
     * @param v2     结束值
     * @return 返回泛型对象
     */
    P between(boolean append, F field, Object v1, Object v2);
}
