package com.github.caldevo.query.dataverse.annotation;

import com.github.caldevo.query.core.annotation.DaoSelect;
import com.github.caldevo.query.dataverse.DataverseDao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dataverse 查询接口注解
 * 用于快捷动态代理查询接口
 *
 * 使用示例：
 * <pre>
 * &#64;DataverseDaoSelect(entityName = "new_case", primaryKey = "new_caseid")
 * public interface CaseDataverseDao {
 *
 *     // 查询方法
 *     List&lt;CaseEntity&gt; query(CaseQuery query);
 *
 *     CaseEntity queryOne(CaseQuery query);
 *
 *     Long count(CaseQuery query);
 *
 *     // 更新方法
 *     int update(CaseEntity entity, CaseQuery query);
 *
 *     // 插入方法（使用 Entity，而非 Dto）
 *     int insert(CaseEntity caseEntity);
 *
 *     // 保存方法
 *     int save(CaseEntity caseEntity);
 *
 *     // 删除方法
 *     int deleteByQuery(CaseQuery query);
 * }
 * </pre>
 *
 * 配置说明：
 * <ul>
 *   <li>entityName: Dataverse entity 名称（OData 实体名称）</li>
 *   <li>primaryKey: 主键字段名（可选，默认为空字符串）</li>
 *   <li>environment: 环境名称（可选，默认为 "default"）</li>
 * </ul>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@DaoSelect(daoCls = DataverseDao.class)
public @interface DataverseDaoSelect {

    /**
     * Dataverse entity 名称（OData 实体名称）
     *
     * @return 实体名称
     */
    String entityName();

    /**
     * 主键字段名
     * 用于按主键更新或删除数据
     * 默认为空字符串
     */
    String primaryKey() default "";

    /**
     * 环境名称
     * 默认为 "default"
     *
     * @return 环境名称
     */
    String environment() default "default";
}
