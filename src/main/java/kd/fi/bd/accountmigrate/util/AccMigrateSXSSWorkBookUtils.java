/*
 * Builds a streaming Excel workbook that reports per-account check results for an account-table
 * migration. The sheet has a red, merged description in row 0 giving the root organisation, the
 * check date and the account table. Row 1 holds bold column headers, and one row per result starts
 * at row 2. The names of the table and the organisation are read from the database by id, and the
 * lookups are cached per thread under id-based keys. writeHeadLine must run before the data rows
 * are filled, because it is the method that creates "sheet1".
 */
package kd.fi.bd.accountmigrate.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.consts.BDCommonResource;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AccMigrateSXSSWorkBookUtils {

    public static SXSSFWorkbook fillDetailResultWorkbook(
            Map<String, Object> accountCheckResult) {

        // Streaming workbook that keeps up to 50000 rows in memory before flushing older rows to
        // temporary files.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        AccMigrateSXSSWorkBookUtils.writeHeadLine(wb, accountCheckResult);

        // Compresses those temporary files, which saves disk space at some CPU cost.
        wb.setCompressTempFiles(true);
        Sheet sh = wb.getSheet("sheet1");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> checkResSet = (List<Map<String, Object>>) accountCheckResult.get("result");
        // Rows 0 and 1 are taken by the description and the header, so data starts at row 2.
        int rowIndex = 2;
        Row row;
        Cell dcell0;
        Cell dcell1;
        Cell dcell2;
        Cell dcell3;
        String failedMsg;
        for (Map<String, Object> result : checkResSet) {
            row = sh.createRow(rowIndex);
            dcell0 = row.createCell(0);
            dcell1 = row.createCell(1);
            dcell2 = row.createCell(2);
            dcell3 = row.createCell(3);

            // The orgName, accNumber and srcAccId keys must be present and non-null, since
            // toString is called on each one.
            dcell0.setCellValue(result.get("orgName").toString());
            dcell1.setCellValue(result.get("accNumber").toString());
            dcell2.setCellValue(result.get("srcAccId").toString());

            // Reset on every row so a message from an earlier result cannot carry over to this
            // one.
            failedMsg = null;
            Object failedInfo = result.get("errorMessage");
            // 错误信息
            if (StringUtils.isNotBlank(failedInfo)) {
                // 转map
                @SuppressWarnings("unchecked")
                Map<String, String> failedInfoMap;
                // A JSON map error is turned into readable text through AccountControlTips. If the
                // text is not a JSON map, the catch keeps the raw text instead.
                try {
                    failedInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(String.valueOf(failedInfo), Map.class);
                    failedMsg = AccountControlTips.getControlMessage(failedInfoMap);
                } catch (Exception e) {
                    failedMsg = failedInfo.toString();
                }
            }

            if (!Objects.isNull(failedMsg)) {
                // Long messages are cut. A 300-character message becomes its first 254 characters,
                // while a 255-character message is kept as it is.
                failedMsg = failedMsg.length() > 255 ? failedMsg.substring(0, 254) : failedMsg;
            }
            // When there is no error message, a null is written, which stands for a passed check.
            dcell3.setCellValue(failedMsg);

            rowIndex++;
        }
        return wb;
    }

    public static void writeHeadLine(SXSSFWorkbook wb, Map<String, Object> accountCheckResult) {
        // Both ids are stored as objects in the map and parsed through their string form. A
        // missing key therefore fails with an exception before the sheet is created.
        String tableName = getTableName(Long.parseLong(accountCheckResult.get("accountTableId").toString()));
        String rootOrgName = getOrgName(Long.parseLong(accountCheckResult.get("orgId").toString()));
        Sheet sh = wb.createSheet("sheet1");
        Row row1 = sh.createRow(1);
        List<String> headerList = Arrays.asList(
                BDCommonResource.getOrgNameText(),
                BDCommonResource.getAccountNumberText(),
                BDCommonResource.getSrcAccountIdText(),
                BDCommonResource.getCheckResultText());

        // The description goes in row 0, above the header row created just before.
        writeDescription(wb, sh, rootOrgName, tableName, new Date());

        CellStyle headerCellStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerCellStyle.setFont(headerFont);

        int size = headerList.size();
        for (int i = 0; i < size; i++) {
            Cell cell = row1.createCell(i);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(headerCellStyle);
        }
    }

    protected static void writeDescription(SXSSFWorkbook wb, Sheet sh, String rootOrgName, String tableName, Date checkDate) {
        Row row = sh.createRow(0);
        CellStyle descCellStyle = wb.createCellStyle();
        Font desFont = wb.createFont();
        desFont.setColor(IndexedColors.RED.getIndex());
        desFont.setFontName("Calibri");
        desFont.setFontHeightInPoints((short) 11);
        // Merges columns 0 to 2 of row 0 so the description spans the first three columns.
        sh.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
        descCellStyle.setWrapText(true);
        descCellStyle.setFont(desFont);
        descCellStyle.setAlignment(HorizontalAlignment.LEFT);
        descCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
        Cell desCell = row.createCell(0);

        // The width is in 1/256ths of a character, so 5120 is 20 characters. Wrapping and a
        // 50-point row height make room for the three description lines.
        sh.setColumnWidth(0, 5120);
        row.setHeightInPoints(50);

        StringBuilder description = new StringBuilder();
        // Each line is a localized template with %s filled from the argument, ending in CRLF so
        // the wrapped cell shows three lines.
        String desc1 = ResManager.loadKDString(
                "1、根组织： %s。\r\n",
                "AccMigrateSXSSWorkBookUtils_0", "fi-bd-common",
                rootOrgName);
        String desc2 = ResManager.loadKDString(
                "2、检查时间： %s。\r\n",
                "AccMigrateSXSSWorkBookUtils_1", "fi-bd-common",
                new SimpleDateFormat("yyyy-MM-dd").format(parseCheckDate(checkDate)));
        String desc3 = ResManager.loadKDString(
                "3、检查科目表： %s。\r\n",
                "AccMigrateSXSSWorkBookUtils_2", "fi-bd-common", tableName);

        description.append(desc1);

        description.append(desc2);

        description.append(desc3);

        desCell.setCellValue(description.toString());

        desCell.setCellStyle(descCellStyle);
    }

    protected static Date parseCheckDate(Date checkDate) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd"); //设置时间转换格式
        try {
            // Formatting to yyyy-MM-dd and parsing back gives the same day at midnight. If the
            // parse fails, the original date is returned unchanged.
            checkDate = dt.parse(dt.format(checkDate)); //去掉时间部分, 只保留日期
            return checkDate;
        } catch (ParseException e) {
        }
        return checkDate;
    }

    public static String generateFileName() {
        // The date and the extension form one suffix, so the name ends in, for example,
        // "_2024-01-31.xlsx".
        String suffix = LocalDate.now().toString() + ".xlsx";
        return ResManager.loadKDString(
                "科目集成表检检查结果_%s",
                "AccMigrateSXSSWorkBookUtils_3", "fi-bd-common", suffix);
    }

    public static String getTableName(long accountTableId) {
        // The query only loads the name field, matched by id. queryOne's result is used without a
        // null check.
        return (String) ThreadCache.get("getTableName_" + accountTableId, () -> {
            DynamicObject accountTableDy =
                    QueryServiceHelper.queryOne("bd_accounttable", "name",
                            new QFilter("id", "=", accountTableId).toArray());
            return accountTableDy.getString("name");
        });
    }

    public static String getOrgName(long orgId) {
        // Uses the same caching pattern as getTableName, against bos_org and with its own key
        // prefix, so the two kinds of id cannot clash.
        return (String) ThreadCache.get("getOrgName_" + orgId, () -> {
            DynamicObject orgDy =
                    QueryServiceHelper.queryOne("bos_org", "name",
                            new QFilter("id", "=", orgId).toArray());
            return orgDy.getString("name");
        });
    }
}
