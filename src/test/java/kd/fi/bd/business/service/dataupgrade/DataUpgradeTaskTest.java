/*
 * Registers two upgrade services with DataUpgradeHelper and checks the upgrade rows and schedule
 * plan this writes. It then runs DataUpgradeTask and checks each upgrade's effect on the H2
 * database: the assist type limit parameter and a new cash-flow column.
 */
package kd.fi.bd.business.service.dataupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2;
import kd.bos.orm.impl.EntityStore;
import kd.fi.bd.business.service.dataupgrade.impl.AsstTypeLimitSizeUpgradeServiceImpl;
import kd.fi.bd.business.service.dataupgrade.impl.CashFlowCurrencyIndexUpgradeServiceImpl;

class DataUpgradeTaskTest {

    @Test
    void registeredUpgradesRunOnceThroughTheTask() throws Exception {
        StringBuilder items = new StringBuilder();
        // Rows 0 to 16 go to account 1 and rows 17 to 19 to account 2, which gives 17 and 3 assist
        // items.
        for (int i = 0; i < 20; i++) {
            // 17 assist items on account 1, 3 on account 2
            items.append(i == 0 ? "" : ",").append("{\"fid\":").append(i < 17 ? 1 : 2).append(",\"fasstactitemid\":").append(i).append('}');
        }
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":7},\"tables\":{"
                + "\"t_bd_accountasstactitem\":[" + items + "],"
                + "\"t_fa_billparam\":[{\"fid\":1,\"fparam\":\"fi.bd.assttype.limitsize\",\"fvalue\":\"15\"}]}}"));

        DataUpgradeHelper.addTask("asstTypeLimitSize", AsstTypeLimitSizeUpgradeServiceImpl.class.getName());
        // The repeated registration adds no row, so there are two rows in all, one per task name,
        // and the first has status "0" before any run.
        DataUpgradeHelper.addTask("asstTypeLimitSize", AsstTypeLimitSizeUpgradeServiceImpl.class.getName());
        DataUpgradeHelper.addTask("cashFlowCurrencyIndex", CashFlowCurrencyIndexUpgradeServiceImpl.class.getName());
        List<DynamicObject> rows = EntityStore.all("bd_gl_dataupgrade");
        assertEquals(2, rows.size());
        assertEquals("0", rows.get(0).getString("status"));
        // the second registration finds the first one's pending plan and makes none
        List<DynamicObject> plans = EntityStore.all("sch_schedule");
        assertEquals(1, plans.size());
        // The plan number begins with the 17 characters "GlDataUpgradeTask".
        assertEquals("GlDataUpgradeTask", plans.get(0).getString("number").substring(0, 17));

        // Results are keyed by the task names given at registration, and the cash-flow check
        // prints that upgrade's message if it fails.
        Map<String, UpgradeResult> results = new DataUpgradeTask().execute();
        assertTrue(results.get("asstTypeLimitSize").isSuccess());
        assertTrue(results.get("cashFlowCurrencyIndex").isSuccess(), results.get("cashFlowCurrencyIndex").getMessage());
        for (DynamicObject row : EntityStore.all("bd_gl_dataupgrade")) {
            // After the run every upgrade row has status "1".
            assertEquals("1", row.getString("status"));
        }
        try (Connection con = H2.connection()) {
            ResultSet rs = con.createStatement().executeQuery(
                    "select fvalue from t_fa_billparam where fparam = 'fi.bd.assttype.limitsize'");
            rs.next();
            // The limit parameter goes from 15 to 17, the item count of account 1.
            assertEquals("17", rs.getString(1));
            // The cash-flow upgrade adds column fcurrencyid to t_gl_cashflow. lower() makes the
            // match independent of the case in which H2 stores names.
            rs = con.createStatement().executeQuery("select count(*) from information_schema.columns "
                    + "where lower(table_name) = 't_gl_cashflow' and lower(column_name) = 'fcurrencyid'");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
