/*
 * Turns a dao interface into a DataverseDao: the DataverseDaoSelect on the interface names an
 * environment, and that name picks the DataverseClient from the map given at construction. The map
 * is stored as passed, not copied, and is read again on every createDao call. A name with no
 * client fails there with a LambdaQueryException that names both the environment and the
 * interface.
 */
package com.github.caldevo.query.dataverse;

import com.github.caldevo.query.core.base.BaseDao;
import com.github.caldevo.query.core.config.DaoFactory;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import com.github.caldevo.query.dataverse.annotation.DataverseDaoSelect;
import com.github.caldevo.query.dataverse.client.DataverseClient;

import java.util.Map;

/**
 * DataverseDao 工厂, 构造时注册到 JkQueryConfig; dao 使用其接口 environment 的客户端
 */
public class DataverseDaoFactory extends DaoFactory {

    private final Map<String, DataverseClient> clients;

    /**
     * @param clients 环境名称 → 客户端
     */
    public DataverseDaoFactory(Map<String, DataverseClient> clients) {
        super(DataverseDao.class);
        this.clients = clients;
    }

    /**
     * 实体类自身带 {@link DataverseDaoSelect} 时使用
     */
    @Override
    public <T> BaseDao<T, ?> createDao(Class<T> entityCls) {
        return createDao(entityCls, entityCls);
    }

    @Override
    public <T> BaseDao<T, ?> createDao(Class<T> entityCls, Class<?> daoInterface) {
        // daoInterface must carry DataverseDaoSelect; the one-argument overload passes the entity
        // class here.
        DataverseDaoSelect select = daoInterface.getAnnotation(DataverseDaoSelect.class);
        DataverseClient client = clients.get(select.environment());
        if (client == null) {
            throw new LambdaQueryException("No Dataverse environment '{}' for {}", select.environment(), daoInterface.getName());
        }
        return new DataverseDao<>(entityCls, select, client);
    }
}
