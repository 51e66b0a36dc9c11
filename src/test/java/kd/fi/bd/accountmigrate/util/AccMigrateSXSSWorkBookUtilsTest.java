/*
 * Runs the account migration check for org 100 and table 42 over two loaded migrate rows. It
 * writes the check result into a streaming workbook file with AccMigrateSXSSWorkBookUtils, then
 * reads the file back with XSSFWorkbook. The read-back checks the description cell, the header row
 * and the only result row.
 */
package kd.fi.bd.accountmigrate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCheckService;

class AccMigrateSXSSWorkBookUtilsTest {

    @Test
    void writesTheCheckResultsIntoAWorkbook(@TempDir File dir) throws Exception {
        // HQ's cash account 1001 has a non-cash child 100101
        Host.boot();
        // The row 100101 has longnumber 1001_100101, which places it under 1001. It is the only
        // row without iscash, so its cash flag differs from its parent's.
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {"
                + "'bos_org': [{'id': 100, 'number': 'HQ', 'name': 'HQ'}], 'bos_org_structure': [{'id': 1, 'view': 10, 'org': 100}],"
                + "'bd_accounttable': [{'id': 42, 'number': 'T42', 'name': 'Chart A', 'org': 100}],"
                + "'bd_account_migrate': [{'id': 1, 'srcaccount': 'S1', 'number': '1001', 'longnumber': '1001', 'level': 1, 'createorg': 100,"
                + " 'accounttable': 42, 'enable': '1', 'accrualdirection': '1', 'orgcontrollevel': 1, 'iscash': true},"
                + "{'id': 2, 'srcaccount': 'S2', 'number': '100101', 'longnumber': '1001_100101', 'level': 2, 'createorg': 100,"
                + " 'accounttable': 42, 'enable': '1', 'accrualdirection': '1', 'orgcontrollevel': 1}]}}"));
        Map<String, Object> params = new HashMap<>();
        params.put("org", 100L);
        params.put("accounttable", 42L);
        // The check runs for the org and table given under the keys org and accounttable, here 100
        // and 42.
        Map<String, Object> checkResult = BDGLServiceFactory.getService(IAccountMigrateCheckService.class).checkAccMidTableDataByParamId(params);

        File file = new File(dir, AccMigrateSXSSWorkBookUtils.generateFileName());
        SXSSFWorkbook workbook = AccMigrateSXSSWorkBookUtils.fillDetailResultWorkbook(checkResult);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        // SXSSFWorkbook keeps flushed rows in temporary files. dispose deletes those files once
        // the workbook has been written out.
        workbook.dispose();

        // The file is read back with the non-streaming XSSFWorkbook, since rows a streaming
        // workbook has already flushed can no longer be read from it.
        try (InputStream in = new FileInputStream(file); XSSFWorkbook read = new XSSFWorkbook(in)) {
            Sheet sheet = read.getSheet("sheet1");
            String description = sheet.getRow(0).getCell(0).getStringCellValue();
            assertTrue(description.startsWith("1、根组织： HQ。"), description);
            // The check time is the date the check ran, compared as LocalDate.now() in its
            // yyyy-MM-dd text form.
            assertTrue(description.contains("2、检查时间： " + LocalDate.now() + "。"), description);
            assertTrue(description.contains("3、检查科目表： Chart A。"), description);
            assertEquals(Arrays.asList("组织名称", "科目编码", "源科目id", "检查结果"), cells(sheet.getRow(1)));
            // Only the child is reported. Its row gives the org name, the number, the source
            // account id S2 and a message naming the parent 1001 as a cash account.
            assertEquals(Arrays.asList("HQ", "100101", "S2", "当前组织（HQ）：上级科目“1001”是现金科目，此科目（100101）不是。"),
                    cells(sheet.getRow(2)));
            // getLastRowNum is zero-based, so 2 means exactly three rows: description, header and
            // one result. The parent 1001 adds no row.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    /**
     * getLastCellNum is one past the last cell index, so every cell from 0 up to it must exist and
     * hold text.
     */
    static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cells.add(row.getCell(i).getStringCellValue());
        }
        return cells;
    }
}
