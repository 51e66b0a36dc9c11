/*
 * Runs schema SQL files shipped with the module. Each file is read from the classpath, split into
 * statements at semicolons (line comments starting with "--" are dropped first), and each
 * statement runs on the database route named by the file's app. A missing file or a failing
 * statement stops the run with an exception naming the file.
 */
package kd.fi.bd.business.service.dbschema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class DBSchemaServiceHelper {

    private static final Log LOG = LogFactory.getLog(DBSchemaServiceHelper.class);

    public static void execute(List<DBSchemaSqlFile> sqlFiles) {
        for (DBSchemaSqlFile sqlFile : sqlFiles) {
            DBRoute route = DBRoute.of(sqlFile.getApp());
            for (String sql : splitStatements(readFile(sqlFile))) {
                LOG.info("DBSchemaServiceHelper execute " + sqlFile + ": " + sql);
                DB.execute(route, sql);
            }
        }
    }

    private static String readFile(DBSchemaSqlFile sqlFile) {
        String path = sqlFile.getResourcePath();
        try (InputStream in = DBSchemaServiceHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("schema sql file not found: " + path);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("read schema sql file failed: " + path, e);
        }
    }

    static List<String> splitStatements(String text) {
        StringBuilder noComments = new StringBuilder(text.length());
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("--")) {
                noComments.append(line).append('\n');
            }
        }
        List<String> statements = new ArrayList<>();
        for (String part : noComments.toString().split(";")) {
            String sql = part.trim();
            if (!sql.isEmpty()) {
                statements.add(sql);
            }
        }
        return statements;
    }
}
