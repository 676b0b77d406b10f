/*
 * Hands HttpClientDao to the DaoFactory constructor, and createDao builds a new HttpClientDao for
 * each entity class it is asked for.
 */
package com.github.caldevo.query.http.client;

import com.github.caldevo.query.core.base.BaseDao;
import com.github.caldevo.query.core.config.DaoFactory;

public class HttpClientFactory extends DaoFactory {
    public HttpClientFactory() {
        super(HttpClientDao.class);
    }

    @Override
    public <T> BaseDao<T,?> createDao(Class<T> entityCls) {
        return new HttpClientDao<>(entityCls);
    }
}
