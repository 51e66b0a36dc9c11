/*
 * One schema SQL file shipped with the module: the app it belongs to and its file name. The file
 * is read from the classpath at dbschema/<app>/<fileName> and runs on the app's database route.
 */
package kd.fi.bd.business.service.dbschema;

public class DBSchemaSqlFile {

    private final String app;
    private final String fileName;

    public DBSchemaSqlFile(String app, String fileName) {
        this.app = app;
        this.fileName = fileName;
    }

    public String getApp() {
        return app;
    }

    public String getResourcePath() {
        return "dbschema/" + app + "/" + fileName;
    }

    @Override
    public String toString() {
        return getResourcePath();
    }
}
