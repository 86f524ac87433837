package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NevilCCTest extends SchedulerTestBase {

    /**
     * Counts the rows still in the AIS queue, so a test can tell which entries a run consumed.
     */
    private static int queueSize() {
        return ais.queryForObject("SELECT count(*) FROM clickbox.queue", Integer.class);
    }

    @Test
    void customerDataIsStoredAtNccOnce() throws Exception {
        Path config = setUpInstitution("inst-a", true);
        newScheduler().run(false);
        // Customer data is keyed by sapid, here the 5000001 that world.json gives inst-a.
        Map<String, Object> data = world.customerData.get("5000001");
        assertEquals("12345678", data.get("ico"));
        assertEquals(List.of("11111001", "11111002"), data.get("icz"));
        assertEquals("1", data.get("tarif"));
        assertEquals("5000001", data.get("tenantSapId"));
        assertEquals("info@ordinace-a.test", data.get("communicationEmail"));
        assertEquals("2100-12-31T12:00:00", ((Map<?, ?>) data.get("signatureInfo")).get("validTo"));
        // The test takes the customerdata property turning to 2 as the sign that the data was
        // stored, which is what keeps a later run from storing it again.
        assertEquals("2", property("inst-a", "customerdata"));
        assertEquals("1", Config.getConfigVariable(config, "institution", "tarif"));
    }

    @Test
    void contractsOfActiveSapIdsAreStored() throws Exception {
        setUpInstitution("inst-b", true);
        newScheduler().run(false);
        // The contract lands as JSON text in the AIS contracts table, keyed by sapid and the
        // CLICKBOX_CONTRACT data type.
        String contract = ais.queryForObject("SELECT content FROM clickbox.contracts WHERE sapid = '5000002' AND data_type = 'CLICKBOX_CONTRACT'", String.class);
        assertEquals("contract-b", new Gson().fromJson(contract, Map.class).get("contractId"));
    }

    @Test
    void customerDataOfNccIsSetAtClickbox() throws Exception {
        setUpInstitution("inst-a", true);
        // Seeding NCC with other values before the run shows that they flow back into the
        // institution properties; the property names are lower case, so communicationEmail becomes
        // communicationemail.
        world.customerData.put("5000001", Map.of("tarif", "5", "ico", "99999999", "communicationEmail", "nova@ordinace-a.test"));
        newScheduler().run(false);
        assertEquals("5", property("inst-a", "tarif"));
        assertEquals("99999999", property("inst-a", "ico"));
        assertEquals("nova@ordinace-a.test", property("inst-a", "communicationemail"));
    }

    @Test
    void sapReplaceIsWrittenEverywhere() throws Exception {
        Path config = setUpInstitution("inst-a", true);
        world.sapReplaces.put("5000001", Map.of("sapId", "5000011", "ico", "11112222"));
        newScheduler().run(false);
        assertEquals("5000011", property("inst-a", "sapid"));
        assertEquals("11112222", property("inst-a", "ico"));
        assertEquals("5000011", Config.getConfigVariable(config, "institution", "sapid"));
        assertEquals("5000011", ais.queryForObject("SELECT sapid FROM clickbox.institutions WHERE vxinstitutionuid = 'inst-a'", String.class));
    }

    @Test
    void queuedTarifChangeIsAppliedAndTarif99Cleans() throws Exception {
        Path config = setUpInstitution("inst-a", true);
        queue("T", "{\"action\": \"UPDATE\", \"lifeInstitutionUid\": \"inst-a\", \"tarif\": \"4\", \"corporateAccountSapId\": \"5000001\", \"tenantSapId\": \"5000001\"}");
        // The second entry names a uid that no institution was set up for.
        queue("T", "{\"action\": \"UPDATE\", \"lifeInstitutionUid\": \"unknown-1\", \"tarif\": \"4\", \"corporateAccountSapId\": \"5000009\"}");
        newScheduler().run(true);
        assertEquals("4", property("inst-a", "tarif"));
        assertEquals("4", Config.getConfigVariable(config, "institution", "tarif"));
        assertEquals("4", world.customerData.get("5000001").get("tarif"));
        // The icz list survives the tarif change, so the update at NCC merges into the stored data
        // rather than replacing it.
        assertEquals(List.of("11111001", "11111002"), world.customerData.get("5000001").get("icz"));
        // Exactly one of the two queued entries is left after the run.
        assertEquals(1, queueSize());

        // The queue is emptied first, so only the tarif 99 entry is handled by the next run.
        ais.update("DELETE FROM clickbox.queue");
        queue("T", "{\"action\": \"UPDATE\", \"lifeInstitutionUid\": \"inst-a\", \"tarif\": \"99\", \"corporateAccountSapId\": \"5000001\"}");
        newScheduler().run(true);
        assertEquals("99", property("inst-a", "tarif"));
        // Tarif 99 removes the institution config file, and its queue entry is consumed.
        assertFalse(Files.exists(config));
        assertEquals(0, queueSize());
    }

    @Test
    void queuedOrganisationChangeIsApplied() throws Exception {
        setUpInstitution("inst-a", true);
        queue("O", "{\"institution\": \"inst-a\", \"ico\": \"55556666\", \"newsapid\": \"5000020\", \"oldsapid\": \"5000001\"}");
        newScheduler().run(true);
        assertEquals("55556666", property("inst-a", "ico"));
        assertEquals("5000020", property("inst-a", "sapid"));
        // The NCC data moves to the new sapid 5000020 and keeps tarif 1, which it had under the
        // old sapid.
        assertEquals("55556666", world.customerData.get("5000020").get("ico"));
        assertEquals("1", world.customerData.get("5000020").get("tarif"));
        assertEquals(0, queueSize());
    }

    @Test
    void asyncContractIsStoredAtNccOrStatusTellsWhyNot() throws Exception {
        // Only the module config is created; no institution is set up for these requests.
        ModuleConfiguration.createConfig("test");
        Path stored = asyncRequest("c1", "CONTRACT", "{\"sapid\": \"5000001\", \"email\": \"ordinace.a@clickbox.test\"}", null, "%PDF smlouva");
        // This request has no sapid, which the test expects to end in status 199.
        Path refused = asyncRequest("c2", "CONTRACT", "{\"email\": \"ordinace.a@clickbox.test\"}", null, "%PDF smlouva");
        newScheduler().run(true);
        assertEquals("100", asyncStatus(stored));
        assertTrue(Files.readString(stored.resolve("RESPONSE")).contains("contractId"));
        // NCC keeps the contract as Base64 of the bytes of the CONTRACT file.
        assertEquals("%PDF smlouva", new String(java.util.Base64.getDecoder().decode((String) world.contracts.get("5000001").get("contract"))));
        assertEquals("199", asyncStatus(refused));

        System.setProperty("nevilcc.server", "http://localhost:9");
        Path down = asyncRequest("c3", "CONTRACT", "{\"sapid\": \"5000001\"}", null, "%PDF smlouva");
        newScheduler().run(true);
        assertEquals("103", asyncStatus(down));
        assertFalse(Files.exists(down.resolve("RESPONSE")));
    }
}
