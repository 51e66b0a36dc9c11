package kd.fi.bd.business.service.account.imc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import host.Host;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.account.AccountQueryTemplate;
import kd.fi.bd.business.service.account.AccountQueryTemplate.SpecificType;
import kd.fi.bd.business.service.account.AccountQueryTemplate.UseRangeType;
import kd.fi.bd.interfaces.service.account.imc.IMCComputingService;
import kd.fi.bd.interfaces.service.account.imc.InMemComputingDataHelper;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IMCComputingServiceImplTest {

    static String account(long id, long mid, String number, String longNumber, String ctrl, String end, long table) {
        return "{'id': " + id + ", 'masterid': " + mid + ", 'number': '" + number + "', 'longnumber': '" + longNumber
            + "', 'level': " + longNumber.split("_").length + ", 'isleaf': true, 'enable': true, 'isjournal': false, 'isbank': false,"
            + " 'iscash': false, 'iscashequivalent': false, 'ismanual': false, 'ctrlstrategy': '" + ctrl + "', 'createorg': 1,"
            + " 'startdate': '" + (id == 15 ? "2024-01-01" : "2020-01-01") + "', 'enddate': '" + end + "', 'accounttable': " + table + "}";
    }

    static AccountQueryTemplate template(Long... orgs) {
        return AccountQueryTemplate.create(100L, new HashSet<>(Arrays.asList(orgs)));
    }

    @Test
    void answersIdsMasterIdsPairsAndNumbersFromTheIndex(@TempDir File dir) throws Exception {
        Host.boot();
        // 11 global, 12 private to org 1, 13 and 15 two versions of 100101 (13 ended 2023), 14 created by org 1 and
        // assigned to org 2; 21 belongs to another table
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'a1', 'user': 7},"
            + " 'entities': {'bd_accountview': [" + account(11, 11, "1001", "1001", "5", "2999-12-31", 100) + ", "
            + account(12, 12, "1002", "1002", "7", "2999-12-31", 100) + ", "
            + account(13, 13, "100101", "1001_100101", "5", "2023-12-31", 100) + ", "
            + account(15, 13, "100101", "1001_100101", "5", "2999-12-31", 100) + ", "
            + account(14, 14, "100201", "1002_100201", "3", "2999-12-31", 100) + ", "
            + account(21, 21, "9001", "9001", "5", "2999-12-31", 200) + "],"
            + " 'bd_asstacttype': [{'id': 501, 'flexfield': 'f0001'}]},"
            + " 'tables': {'t_fa_billparam': [{'fid': 1, 'fparam': 'fi.bd.account.imc.enable', 'fvalue': '1'},"
            + " {'fid': 2, 'fparam': 'fi.bd.account.imc.localpath', 'fvalue': '" + dir.getPath().replace('\\', '/') + "'}],"
            + " 't_bd_account_u': [{'fdataid': 14, 'fuseorgid': 2}], 't_bd_accountexc': [{'fdataid': 13, 'fuseorgid': 3}],"
            + " 't_bd_accountasstactitem': [{'fid': 13, 'fasstactitemid': 501}, {'fid': 14, 'fasstactitemid': 501}, {'fid': 15, 'fasstactitemid': 501}]}}"));
        InMemComputingDataHelper.existOrSubmitRepoInitTask(100, 0);
        ThreadService.awaitIdle(10000);
        long ver = DB.query(DBRoute.of("fi"), "select max(fid) from t_bd_imcdataversion", rs -> rs.next() ? rs.getLong(1) : 0L);
        IMCComputingService service = BDGLServiceFactory.getService(IMCComputingService.class);

        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 13L, 14L, 15L)), service.queryAccountIds(template(1L)));
        assertEquals(new HashSet<>(Arrays.asList(11L, 13L, 14L)), service.queryAccountMIds(template(2L)));
        // a number filter whose values are not text is kept for the database, not dropped
        AccountQueryTemplate numbersNotText = template(1L);
        numbersNotText.setOtherFilters(Collections.singletonList(new QFilter("number", "in", Collections.singletonList(1001))));
        assertEquals(1, numbersNotText.getNotSupportQFilters().size());
        // (id, master id) in index order: level 1 first
        assertEquals("[(11, 11), (12, 12), (13, 13), (15, 13), (14, 14)]", service.queryAccountIdsAndMIdList(template(1L)).toString());
        AccountQueryTemplate subOf1002 = template(1L);
        subOf1002.setNumberQueryType(SpecificType.SUBORDINATE_AND_SELF, Collections.singleton("1002"));
        assertEquals(new TreeSet<>(Arrays.asList("1002", "100201")), new TreeSet<>(service.queryAccountNumbers(subOf1002)));
        // in use on 2024-06-30 with assist f0001
        AccountQueryTemplate inUse = AccountQueryTemplate.create(100L, Collections.singleton(1L), Collections.singletonList("f0001"),
            new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-30"));
        assertEquals(new HashSet<>(Arrays.asList(14L, 15L)), service.queryAccountIds(inUse));
        // only the exclusion rows count for history use
        AccountQueryTemplate history = template(3L);
        history.setUseRangeType(UseRangeType.HISTORY_USE);
        assertEquals(Collections.singleton(13L), service.queryAccountIds(history));
        // org 1 has four master ids: a limit of three refuses the fourth
        DB.execute(DBRoute.of("fi"), "insert into t_fa_billparam(fid, fparam, fvalue) values (3, 'fi.bd.account.maxQueryIdSize', '3')");
        assertThrows(KDBizException.class, () -> new IMCComputingServiceImpl().queryAccountMIds(template(1L)));
        FileServiceFactory.getAttachmentFileService().delete(BDGLServiceFactory.getService(IMCVersionDAO.class).queryByID(ver).getDataUrl());
    }
}
