package com.github.caldevo.query.dataverse;

import cn.hutool.core.lang.func.Func1;
import com.github.caldevo.query.core.base.BaseNestedWhereQuery;
import com.github.caldevo.query.core.config.JkQueryConfig;
import com.github.caldevo.query.core.enums.StringMatchMode;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import com.github.caldevo.query.core.interceptor.LambdaQueryInterceptor;
import com.github.caldevo.query.dataverse.annotation.DataverseDaoSelect;
import com.github.caldevo.query.dataverse.annotation.DataverseField;
import com.github.caldevo.query.dataverse.annotation.FormattedValue;
import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.client.ODataQuery;
import com.github.caldevo.query.stubs.DataverseStandIn;
import com.github.caldevo.query.stubs.StandInAuthProvider;
import lombok.Data;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataverseDaoTest {

    @Data
    public static class CaseEntity {
        @DataverseField(value = "new_caseid", primaryKey = true)
        private String id;
        @DataverseField("new_title")
        private String title;
        @DataverseField("new_severity")
        private Integer severity;
        @FormattedValue(sourceField = "new_severity")
        private String severityLabel;
        @DataverseField("new_hours")
        private BigDecimal hours;
        @DataverseField("new_closed")
        private Boolean closed;
        @DataverseField(value = "new_customer", lookup = true)
        private String customerId;
        @DataverseField(ignored = true)
        private String note;
    }

    public static class CaseQuery extends BaseNestedWhereQuery<CaseEntity, CaseQuery> {
    }

    @DataverseDaoSelect(entityName = "new_cases", primaryKey = "new_caseid")
    public interface CaseDataverseDao {
        List<CaseEntity> query(CaseQuery query);

        CaseEntity queryOne(CaseQuery query);

        Long count(CaseQuery query);

        int update(CaseEntity entity, CaseQuery query);

        int insert(CaseEntity caseEntity);

        int save(CaseEntity caseEntity);

        int deleteByQuery(CaseQuery query);
    }

    @DataverseDaoSelect(entityName = "new_cases", environment = "other")
    public interface OtherCaseDao {
        CaseEntity queryOne(CaseQuery query);

        int save(CaseEntity caseEntity);
    }

    @DataverseDaoSelect(entityName = "new_cases", environment = "nowhere")
    public interface LostCaseDao {
        CaseEntity queryOne(CaseQuery query);
    }

    private DataverseStandIn standIn;
    private DataverseClient client;
    private CaseDataverseDao dao;

    @BeforeEach
    void start() throws Exception {
        standIn = new DataverseStandIn(0);
        client = new DataverseClient(standIn.getUrl(), new StandInAuthProvider(standIn.getTokenUrl()));
        new DataverseDaoFactory(Map.of("default", client));
        dao = JkQueryConfig.getDao(CaseDataverseDao.class);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private static List<String> titles(List<CaseEntity> cases) {
        return cases.stream().map(CaseEntity::getTitle).collect(Collectors.toList());
    }

    @Test
    void queryReadsEveryPage() {
        List<CaseEntity> cases = dao.query(new CaseQuery().gte(CaseEntity::getSeverity, 2).orderDesc(CaseEntity::getHours));
        assertEquals(Arrays.asList("VPN drops", "New monitor", "Printer jammed", "O'Neil's laptop"), titles(cases));
    }

    @Test
    void queryOneReadsTheFirstOrNull() {
        assertEquals("7d1c7f2a-0000-4000-8000-000000000004",
                dao.queryOne(new CaseQuery().eq(CaseEntity::getTitle, "O'Neil's laptop")).getId());
        assertNull(dao.queryOne(new CaseQuery().eq(CaseEntity::getTitle, "nothing")));
    }

    @Test
    void countReadsTheServersCount() {
        assertEquals(2L, dao.count(new CaseQuery().eq(CaseEntity::getClosed, true)));
    }

    @Test
    void updatePatchesEveryMatch() {
        CaseEntity change = new CaseEntity();
        change.setHours(new BigDecimal("9"));
        assertEquals(2, dao.update(change, new CaseQuery().eq(CaseEntity::getClosed, true)));
        assertEquals(Arrays.asList("Password reset", "New monitor"), titles(dao.query(new CaseQuery().eq(CaseEntity::getHours, 9))));
    }

    @Test
    void insertPostsWritableFields() {
        CaseEntity created = new CaseEntity();
        created.setTitle("Broken chair");
        created.setSeverity(1);
        created.setSeverityLabel("ignored");
        created.setCustomerId("5b0c1e9d-0000-4000-8000-0000000000a1");
        created.setNote("kept local");
        assertEquals(1, dao.insert(created));
        CaseEntity read = dao.queryOne(new CaseQuery().eq(CaseEntity::getTitle, "Broken chair"));
        assertEquals("Low", read.getSeverityLabel());
        assertNull(read.getCustomerId());
        assertNull(read.getNote());
        assertEquals(6L, dao.count(new CaseQuery()));
    }

    @Test
    void saveUpdatesByKeyOrInserts() {
        CaseEntity existing = new CaseEntity();
        existing.setId("7d1c7f2a-0000-4000-8000-000000000003");
        existing.setTitle("VPN fixed");
        assertEquals(1, dao.save(existing));
        assertEquals(2, dao.queryOne(new CaseQuery().eq(CaseEntity::getTitle, "VPN fixed")).getSeverity());
        CaseEntity fresh = new CaseEntity();
        fresh.setTitle("Desk lamp");
        assertEquals(1, dao.save(fresh));
        assertEquals(6L, dao.count(new CaseQuery()));
    }

    @Test
    void deleteByQueryRemovesEveryMatch() {
        assertEquals(3, dao.deleteByQuery(new CaseQuery().in(CaseEntity::getSeverity, 1, 3)));
        assertEquals(Arrays.asList("New monitor", "VPN drops"), titles(dao.query(new CaseQuery().orderAsc(CaseEntity::getTitle))));
    }

    @Test
    void writesODataFromTheQueryAndMapsRecords() {
        DataverseDao<CaseEntity> odata = new DataverseDao<>(CaseEntity.class, CaseDataverseDao.class.getAnnotation(DataverseDaoSelect.class), client);
        CaseQuery query = new CaseQuery().ne(CaseEntity::getTitle, "x").gt(CaseEntity::getHours, 0).lte(CaseEntity::getHours, 5)
                .lt(CaseEntity::getSeverity, 4).like(CaseEntity::getTitle, "o", StringMatchMode.ANYWHERE)
                .like(CaseEntity::getTitle, "v", StringMatchMode.START).like(CaseEntity::getTitle, "s", StringMatchMode.END)
                .like(CaseEntity::getTitle, "VPN drops").notIn(CaseEntity::getSeverity, 1, 3).notNull(CaseEntity::getCustomerId)
                .between(CaseEntity::getHours, 1, 4).exclude(CaseEntity::getTitle, CaseEntity::getNote).orderAsc(CaseEntity::getSeverity)
                .or(q -> q.isNull(CaseEntity::getCustomerId).eq(CaseEntity::getId, UUID.fromString("7d1c7f2a-0000-4000-8000-000000000004")));
        ODataQuery built = odata.toODataQuery(query.getConditions());
        assertEquals("(new_title ne 'x' and new_hours gt 0 and new_hours le 5 and new_severity lt 4 and contains(new_title,'o')"
                + " and startswith(new_title,'v') and endswith(new_title,'s') and new_title eq 'VPN drops'"
                + " and (new_severity ne 1 and new_severity ne 3) and _new_customer_value ne null"
                + " and new_hours ge 1 and new_hours le 4) or (_new_customer_value eq null"
                + " and new_caseid eq 7d1c7f2a-0000-4000-8000-000000000004)", built.getFilter());
        assertEquals("new_caseid,new_severity,new_hours,new_closed,_new_customer_value", built.getSelect());
        assertEquals("new_severity%20asc", built.getOrderBy());

        List<CaseEntity> cases = dao.query(query);
        assertEquals(Arrays.asList("7d1c7f2a-0000-4000-8000-000000000003", "7d1c7f2a-0000-4000-8000-000000000004"),
                cases.stream().map(CaseEntity::getId).collect(Collectors.toList()));
        CaseEntity vpn = cases.get(0);
        assertNull(vpn.getTitle());
        assertEquals("Normal", vpn.getSeverityLabel());
        assertEquals("5b0c1e9d-0000-4000-8000-0000000000a1", vpn.getCustomerId());
        assertEquals(new BigDecimal("4"), vpn.getHours());

        assertThrows(LambdaQueryException.class, () -> dao.query(new CaseQuery().like(CaseEntity::getTitle, "^V", StringMatchMode.REGEX)));
        assertEquals("(new_title eq 'O''Neil''s laptop')", odata.toODataQuery(
                new CaseQuery().in(CaseEntity::getTitle, "O'Neil's laptop").getConditions()).getFilter());
    }

    @Test
    void daoUsesItsEnvironmentsClient() {
        // The default client targets a fixed local port rather than the URL of the server started
        // for this test. The save and read below can reach that server only through the 'other'
        // client.
        new DataverseDaoFactory(Map.of("default", new DataverseClient("http://127.0.0.1:9", new StandInAuthProvider(standIn.getTokenUrl())),
                "other", client));
        OtherCaseDao other = JkQueryConfig.getDao(OtherCaseDao.class);
        CaseEntity renamed = new CaseEntity();
        renamed.setId("7d1c7f2a-0000-4000-8000-000000000001");
        renamed.setTitle("Printer fixed");
        assertEquals(1, other.save(renamed));
        assertEquals(3, other.queryOne(new CaseQuery().eq(CaseEntity::getTitle, "Printer fixed")).getSeverity());
        LambdaQueryException lost = assertThrows(LambdaQueryException.class, () -> JkQueryConfig.getDao(LostCaseDao.class));
        assertTrue(lost.getMessage().contains("'nowhere'"));
    }

    @Test
    void registeredInterceptorChangesEachRead() {
        LambdaQueryInterceptor openOnly = new LambdaQueryInterceptor() {
            @Override
            @SuppressWarnings("unchecked")
            public void selectInterceptor(BaseNestedWhereQuery query) {
                query.eq((Func1<CaseEntity, Boolean>) CaseEntity::getClosed, false);
            }
        };
        JkQueryConfig.addInterceptor(openOnly);
        try {
            assertEquals(3L, dao.count(new CaseQuery()));
            assertEquals(Arrays.asList("O'Neil's laptop", "Printer jammed", "VPN drops"),
                    titles(dao.query(new CaseQuery().orderAsc(CaseEntity::getTitle))));
        } finally {
            JkQueryConfig.getInterceptors().remove(openOnly);
        }
    }
}
