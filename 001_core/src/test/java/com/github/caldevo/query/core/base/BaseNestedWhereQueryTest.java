/*
 * Builds one query through the whole fluent API, then checks what lands in BaseConditionsVo: the
 * conditions, or groups, select, exclude and order entries. Two helpers render each and list as
 * "field op value [values] mode", joined by semicolons, so the assertions compare short strings.
 */
package com.github.caldevo.query.core.base;

import cn.hutool.core.lang.func.Func1;
import com.github.caldevo.query.core.enums.OrderType;
import com.github.caldevo.query.core.enums.StringMatchMode;
import com.github.caldevo.query.core.enums.WhereOperation;
import com.github.caldevo.query.core.po.BaseConditionsVo;
import com.github.caldevo.query.core.po.FieldInfo;
import com.github.caldevo.query.core.po.QueryInfo;
import com.github.caldevo.query.core.po.QueryItem;
import lombok.Data;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BaseNestedWhereQueryTest {

    @Data
    static class Ticket {
        private String title;
        private Integer priority;
        private String owner;
    }

    static class TicketQuery extends BaseNestedWhereQuery<Ticket, TicketQuery> {
    }

    /**
     * An info without an and list renders as the empty string.
     */
    private static String describe(QueryInfo info) {
        return info.getAnd() == null ? "" : info.getAnd().stream().map(BaseNestedWhereQueryTest::describe)
                .collect(Collectors.joining(";"));
    }

    /**
     * Single-value items print their value. Multi-value items print null and then the list, e.g.
     * "priority in null [1, 2]".
     */
    private static String describe(QueryItem item) {
        return item.getField().getName() + " " + item.getOperation() + " " + item.getValue()
                + (item.getValues() == null ? "" : " " + item.getValues())
                + (item.getMatchMode() == null ? "" : " " + item.getMatchMode());
    }

    @Test
    void buildsConditionsSelectAndOrder() {
        // Calls turned off by their flag, such as ne with false here, must leave no trace in the
        // expected output.
        TicketQuery query = new TicketQuery()
                .eq(Ticket::getTitle, "a")
                .ne(false, Ticket::getTitle, "skipped")
                .gte(Ticket::getPriority, 2)
                .like(Ticket::getOwner, "bo")
                .like(Ticket::getOwner, "x", StringMatchMode.START)
                .in(Ticket::getPriority, 1, 2)
                .notIn(Ticket::getPriority, Arrays.asList(3))
                .isNull(Ticket::getOwner)
                .between(Ticket::getPriority, 1, 5)
                .or(q -> q.eq(Ticket::getOwner, "ann").lt(Ticket::getPriority, 1))
                .select(Ticket::getTitle)
                .select(Arrays.asList((Func1<Ticket, ?>) Ticket::getPriority, "owner"))
                .exclude(Ticket::getOwner)
                .orderDesc(Ticket::getOwner)
                .orderAsc(Ticket::getTitle);
        // A second or group, built from the returned builder after the chain ends. Its gt(false)
        // is dropped, leaving only notNull.
        query.or().notNull(Ticket::getTitle).gt(false, Ticket::getPriority, 9);

        BaseConditionsVo vo = query.getConditions();
        assertEquals("title eq a;priority gte 2;owner like bo EXACT;owner like x START;"
                + "priority in null [1, 2];priority notIn null [3];owner isNull null;priority between null [1, 5]",
                describe(vo.getWhere()));
        List<QueryInfo> or = vo.getWhere().getOr();
        // One group comes from or(Consumer) and one from or().
        assertEquals(2, or.size());
        assertEquals("owner eq ann;priority lt 1", describe(or.get(0)));
        assertEquals("title notNull null", describe(or.get(1)));
        // Groups are built through LambdaWhereQuery, which cannot open nested groups, so the
        // group's own or list stays null.
        assertNull(or.get(0).getOr());
        // The select list keeps call order and mixes getter references with the plain string
        // "owner".
        assertEquals(Arrays.asList(new FieldInfo("title"), new FieldInfo("priority"), new FieldInfo("owner")), vo.getSelectList());
        assertEquals(Arrays.asList(new FieldInfo("owner")), vo.getExcludeList());
        assertEquals(OrderType.desc, vo.getOrderMap().get(new FieldInfo("owner")));
        // Order entries are expected in call order, owner before title.
        assertEquals(Arrays.asList(new FieldInfo("owner"), new FieldInfo("title")),
                List.copyOf(vo.getOrderMap().keySet()));
        assertEquals(WhereOperation.eq, vo.getWhere().getAnd().get(0).getOperation());
    }
}
