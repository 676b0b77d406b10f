/*
 * Fluent query builder that records where conditions and the selected, excluded and ordered
 * properties into one BaseConditionsVo, which a dao later reads through getConditions. Where
 * methods inherited from BaseWhereQuery write into the where part of that object through
 * getQueryInfo. or() and or(Consumer) hang extra condition groups off that same where part. Every
 * builder method returns the subclass type, so calls chain in any order.
 */
package com.github.caldevo.query.core.base;

import cn.hutool.core.lang.func.Func1;
import com.github.caldevo.query.core.criteria.OrCriteria;
import com.github.caldevo.query.core.criteria.OrderCriteria;
import com.github.caldevo.query.core.criteria.SelectCriteria;
import com.github.caldevo.query.core.enums.OrderType;
import com.github.caldevo.query.core.po.BaseConditionsVo;
import com.github.caldevo.query.core.po.FieldInfo;
import com.github.caldevo.query.core.po.QueryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 带查询字段、排序与 or 语法的查询
 * 用法: {@code class CaseQuery extends BaseNestedWhereQuery<CaseEntity, CaseQuery> {}}
 *
 * @param <T> 实体类
 * @param <R> 返回继承类的子类泛型
 */
public abstract class BaseNestedWhereQuery<T, R extends BaseNestedWhereQuery<T, R>> extends BaseWhereQuery<T, R>
        implements SelectCriteria<R, Func1<T, ?>>, OrderCriteria<Func1<T, ?>, R>, OrCriteria<R, LambdaWhereQuery<T>, Func1<T, ?>> {

    /**
     * Shared by all builder methods. A dao reads it only after the chain is built, so later calls
     * still change what the dao sees.
     */
    private final BaseConditionsVo conditions = new BaseConditionsVo();

    /**
     * @return 查询参数
     */
    public BaseConditionsVo getConditions() {
        return conditions;
    }

    /**
     * Points the inherited where methods at the top-level where info, so their conditions are
     * and-ed at this level.
     */
    @Override
    protected QueryInfo getQueryInfo() {
        return conditions.getWhere();
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    @Override
    @SafeVarargs
    public final R select(Func1<T, ?>... fields) {
        return addAll(conditions.getSelectList(), fields);
    }

    @Override
    public R select(List<Object> fieldList) {
        for (Object field : fieldList) {
            // Getter references become property names. Any other element, such as a String, is
            // taken through its toString as the property name.
            conditions.getSelectList().add(field instanceof Func1 ? fieldInfo((Func1<?, ?>) field) : new FieldInfo(field.toString()));
        }
        return self();
    }

    @Override
    @SafeVarargs
    public final R exclude(Func1<T, ?>... fields) {
        return addAll(conditions.getExcludeList(), fields);
    }

    private R addAll(List<FieldInfo> list, Func1<T, ?>[] fields) {
        for (Func1<T, ?> field : fields) {
            list.add(fieldInfo(field));
        }
        return self();
    }

    @Override
    @SafeVarargs
    public final R orderAsc(Func1<T, ?>... fields) {
        return order(OrderType.asc, fields);
    }

    @Override
    @SafeVarargs
    public final R orderDesc(Func1<T, ?>... fields) {
        return order(OrderType.desc, fields);
    }

    private R order(OrderType type, Func1<T, ?>[] fields) {
        for (Func1<T, ?> field : fields) {
            // This is a map put, so ordering the same property again replaces its direction.
            conditions.getOrderMap().put(fieldInfo(field), type);
        }
        return self();
    }

    @Override
    public R or(Consumer<LambdaWhereQuery<T>> whereQuery) {
        // The group is created before the consumer runs, so even a consumer that adds nothing
        // leaves an empty group in the or list.
        whereQuery.accept(or());
        return self();
    }

    /**
     * 新建一个 or 分组; 条件整体为: 本层的 and 条件全部成立, 或任一 or 分组成立
     */
    @Override
    public LambdaWhereQuery<T> or() {
        QueryInfo group = new QueryInfo();
        if (getQueryInfo().getOr() == null) {
            getQueryInfo().setOr(new ArrayList<>());
        }
        // The group is added to the or list before it is returned, so conditions added to the
        // returned builder later still count. The builder offers only where methods, so groups
        // cannot open nested or groups.
        getQueryInfo().getOr().add(group);
        return new LambdaWhereQuery<>(group);
    }
}
