/*
 * Maps one row of the appinfo table to an ORMLite entity, with the column names kept as public
 * constants for queries. Its only behaviour copies the primary key of an already stored row onto
 * this object.
 */
package calsator.client.core.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BizApp.TABLE_NAME)
public class BizApp {

    public static final String TABLE_NAME = "appinfo";
    public static final String ID = "_id";
    public static final String BIZAPP_ID = "bizapp_id";
    public static final String TYPE = "bizapp_type";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String SECURED_PATH = "secured_path";
    public static final String VERSION = "version";

    /**
     * The generated id starts at 0 on a new object and is filled in by the database on insert.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    public int id;
    @DatabaseField(columnName = BIZAPP_ID)
    public String bizappId;
    @DatabaseField(columnName = TYPE)
    public String type;
    @DatabaseField(columnName = TITLE)
    public String title;
    @DatabaseField(columnName = URL)
    public String url;
    @DatabaseField(columnName = SECURED_PATH)
    public String securedPath;
    @DatabaseField(columnName = VERSION)
    public String version;

    /**
     * Carries over the stored row's primary key so this object refers to that same row. With null
     * the id stays as it is.
     */
    public void setId(BizApp oldBizApp) {
        if (oldBizApp != null) {
            id = oldBizApp.id;
        }
    }
}
