package com.github.caldevo.query.dataverse.metadata;

import com.github.caldevo.query.dataverse.client.DataverseClient;
import com.github.caldevo.query.dataverse.exception.EntityNotFoundException;
import com.github.caldevo.query.stubs.DataverseStandIn;
import com.github.caldevo.query.stubs.StandInAuthProvider;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetadataServiceTest {

    @Test
    void readsCachesAndClearsEntityMetadata() throws Exception {
        DataverseStandIn standIn = new DataverseStandIn(0);
        try {
            MetadataService service = new MetadataService(
                    new DataverseClient(standIn.getUrl(), new StandInAuthProvider(standIn.getTokenUrl())));
            EntityMetadata cases = service.getEntityMetadata("new_case");
            assertEquals("Case", cases.getDisplayName());
            assertEquals("new_caseid", cases.getPrimaryIdAttribute());
            assertEquals("new_title", cases.getPrimaryNameAttribute());
            assertEquals(5, cases.getFields().size());
            assertTrue(cases.getField("new_caseid").isPrimaryKey());
            FieldMetadata title = cases.getField("new_title");
            assertEquals("Title", title.getDisplayName());
            assertEquals("String", title.getAttributeType());
            assertTrue(title.isRequired());
            assertEquals(200, title.getMaxLength());
            assertFalse(cases.getField("new_hours").isRequired());
            assertEquals(1000.0, cases.getField("new_hours").getMaxValue());
            assertEquals(Collections.singletonList("contact"), cases.getField("new_customer").getLookupTargets());

            assertSame(cases, service.getEntityMetadata("new_case"));
            service.clearCache("new_case");
            EntityMetadata again = service.getEntityMetadata("new_case");
            assertNotSame(cases, again);
            service.clearCache();
            assertNotSame(again, service.getEntityMetadata("new_case"));

            assertEquals(Arrays.asList("new_case", "contact"), service.listAllEntities());
            assertThrows(EntityNotFoundException.class, () -> service.getEntityMetadata("new_nothing"));
        } finally {
            standIn.stop();
        }
    }
}
