/*
 * Appends where conditions, each naming a property by a getter reference, to the QueryInfo that a
 * subclass supplies. Every public operator has an unflagged form that forwards with append = true.
 * The flagged form funnels into the private add, which builds a QueryItem and adds it to the
 * info's and list. When the flag is false, add does nothing. Because every call returns the
 * subclass type, conditions can be switched on or off inline without breaking the chain.
 */
package com.github.caldevo.query.core.base;

import cn.hutool.core.lang.func.Func1;
import cn.hutool.core.lang.func.LambdaUtil;
import com.github.caldevo.query.core.criteria.WhereCriteria;
import com.github.caldevo.query.core.enums.StringMatchMode;
import com.github.caldevo.query.core.enums.WhereOperation;
import com.github.caldevo.query.core.po.FieldInfo;
import com.github.caldevo.query.core.po.QueryInfo;
import com.github.caldevo.query.core.po.QueryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 以 getter 引用指定字段的 where 条件
 *
 * @param <T> 实体类
 * @param <R> 返回继承类的子类泛型
 */
public abstract class BaseWhereQuery<T, R extends BaseWhereQuery<T, R>> implements WhereCriteria<R, Func1<T, ?>> {

    /**
     * @return 条件追加到的查询参数
     */
    protected abstract QueryInfo getQueryInfo();

    /**
     * getter 引用转为属性信息
     */
    protected static FieldInfo fieldInfo(Func1<?, ?> field) {
        // Resolves the property name from the getter reference. For example, Ticket::getTitle
        // gives "title", as the test expects.
        return new FieldInfo(LambdaUtil.getFieldName(field));
    }

    /**
     * The unchecked cast holds when R is the subclass itself, as the self-typed bound requires.
     */
    @SuppressWarnings("unchecked")
    private R add(boolean append, Func1<T, ?> field, WhereOperation operation, Object value, List<Object> values,
                  StringMatchMode matchMode) {
        // With append false nothing is recorded and the builder comes back unchanged. For example,
        // ne(false, field, x) leaves the and list as it was.
        if (append) {
            QueryItem item = new QueryItem();
            item.setField(fieldInfo(field));
            item.setOperation(operation);
            item.setValue(value);
            item.setValues(values);
            item.setMatchMode(matchMode);
            QueryInfo info = getQueryInfo();
            // The and list is created only on the first condition. An info that never received one
            // keeps a null list, which its readers check for.
            if (info.getAnd() == null) {
                info.setAnd(new ArrayList<>());
            }
            info.getAnd().add(item);
        }
        return (R) this;
    }

    private R add(boolean append, Func1<T, ?> field, WhereOperation operation, Object value) {
        // Single-value operators leave values and matchMode null.
        return add(append, field, operation, value, null, null);
    }

    @Override
    public R ne(Func1<T, ?> field, Object value) {
        return ne(true, field, value);
    }

    @Override
    public R ne(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.ne, value);
    }

    @Override
    public R eq(Func1<T, ?> field, Object value) {
        return eq(true, field, value);
    }

    @Override
    public R eq(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.eq, value);
    }

    @Override
    public R gt(Func1<T, ?> field, Object value) {
        return gt(true, field, value);
    }

    @Override
    public R gt(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.gt, value);
    }

    @Override
    public R gte(Func1<T, ?> field, Object value) {
        return gte(true, field, value);
    }

    @Override
    public R gte(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.gte, value);
    }

    @Override
    public R lt(Func1<T, ?> field, Object value) {
        return lt(true, field, value);
    }

    @Override
    public R lt(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.lt, value);
    }

    @Override
    public R lte(Func1<T, ?> field, Object value) {
        return lte(true, field, value);
    }

    @Override
    public R lte(boolean append, Func1<T, ?> field, Object value) {
        return add(append, field, WhereOperation.lte, value);
    }

    @Override
    public R like(Func1<T, ?> field, String value) {
        return like(true, field, value);
    }

    @Override
    public R like(boolean append, Func1<T, ?> field, String value) {
        // A like call without a mode uses EXACT.
        return like(append, field, value, StringMatchMode.EXACT);
    }

    @Override
    public R like(Func1<T, ?> field, String value, StringMatchMode option) {
        return like(true, field, value, option);
    }

    @Override
    public R like(boolean append, Func1<T, ?> field, String value, StringMatchMode option) {
        return add(append, field, WhereOperation.like, value, null, option);
    }

    @Override
    public R in(Func1<T, ?> field, Object... values) {
        return in(true, field, values);
    }

    @Override
    public R in(boolean append, Func1<T, ?> field, Object... values) {
        // The varargs are wrapped as a list and handed to the collection overload, so both forms
        // store the same item shape.
        return in(append, field, Arrays.asList(values));
    }

    @Override
    public R notIn(Func1<T, ?> field, Object... values) {
        return notIn(true, field, values);
    }

    @Override
    public R notIn(boolean append, Func1<T, ?> field, Object... values) {
        return notIn(append, field, Arrays.asList(values));
    }

    @Override
    public R in(Func1<T, ?> field, Collection<Object> values) {
        return in(true, field, values);
    }

    @Override
    public R in(boolean append, Func1<T, ?> field, Collection<Object> values) {
        // The values are copied into a new list, so later changes to the caller's collection do
        // not reach the condition. value stays null.
        return add(append, field, WhereOperation.in, null, new ArrayList<>(values), null);
    }

    @Override
    public R notIn(Func1<T, ?> field, Collection<Object> values) {
        return notIn(true, field, values);
    }

    @Override
    public R notIn(boolean append, Func1<T, ?> field, Collection<Object> values) {
        return add(append, field, WhereOperation.notIn, null, new ArrayList<>(values), null);
    }

    @Override
    public R isNull(Func1<T, ?> field) {
        return isNull(true, field);
    }

    @Override
    public R isNull(boolean append, Func1<T, ?> field) {
        // isNull and notNull carry no value; only the field and the operation are set.
        return add(append, field, WhereOperation.isNull, null);
    }

    @Override
    public R notNull(Func1<T, ?> field) {
        return notNull(true, field);
    }

    @Override
    public R notNull(boolean append, Func1<T, ?> field) {
        return add(append, field, WhereOperation.notNull, null);
    }

    @Override
    public R between(Func1<T, ?> field, Object v1, Object v2) {
        return between(true, field, v1, v2);
    }

    @Override
    public R between(boolean append, Func1<T, ?> field, Object v1, Object v2) {
        // The bounds go into values as [v1, v2] in that order, with value null. For example,
        // between(f, 1, 5) stores [1, 5].
        return add(append, field, WhereOperation.between, null, Arrays.asList(v1, v2), null);
    }
}
