/*
 * Checks the messages getDao gives in two cases: when an interface lacks DaoSelect, and when no
 * factory is registered for its daoCls. Both messages name the interface.
 */
package com.github.caldevo.query.core.config;

import com.github.caldevo.query.core.annotation.DaoSelect;
import com.github.caldevo.query.core.base.BaseDao;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JkQueryConfigTest {

    interface PlainDao {
        String queryOne(Object query);
    }

    /**
     * No DaoFactory is created for this class in the test, so nothing is registered under it.
     */
    abstract static class UnregisteredDao extends BaseDao<String, Object> {
        UnregisteredDao() {
            super(String.class);
        }
    }

    @DaoSelect(daoCls = UnregisteredDao.class)
    interface OrphanDao {
        String queryOne(Object query);
    }

    @Test
    void namesTheInterfaceWhenItCannotBeServed() {
        assertEquals(PlainDao.class.getName() + " has no @DaoSelect annotation",
                assertThrows(LambdaQueryException.class, () -> JkQueryConfig.getDao(PlainDao.class)).getMessage());
        // The message has its {} placeholders filled with the dao class name and then the
        // interface name.
        String message = assertThrows(LambdaQueryException.class, () -> JkQueryConfig.getDao(OrphanDao.class)).getMessage();
        assertEquals("No DaoFactory registered for " + UnregisteredDao.class.getName() + " (dao interface "
                + OrphanDao.class.getName() + ")", message);
    }
}
