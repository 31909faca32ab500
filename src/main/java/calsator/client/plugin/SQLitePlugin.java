package calsator.client.plugin;

import android.app.Activity;

import calsator.android.core.R;
import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPSQLite;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLitePlugin extends PluginBase {
	private static final Logger mLog = LoggerFactory.getLogger(SQLitePlugin.class);

	private final static String ACTION_OPEN = "open";
	private final static String ACTION_CLOSE = "close";
	private final static String ACTION_PRAGMA_STATEMENT = "executePragmaStatement";
	private final static String ACTION_SQL_BATCH = "executeSqlBatch";

	public SQLitePlugin(Activity activity) {
		super(activity);
	}

	/**
	 * Closes every open database when the plugin is destroyed, whatever the page left open.
	 */
	@Override
	public void onDestroy() {
		DAPSQLite.closeAll();
	}

	@Override
	public void execute(final String action, final PluginData pluginData) throws Exception {

		String[] params = pluginData.getParams();
		switch (action) {
			case ACTION_OPEN:
				if (params.length != 1) {
					pluginData.setInvalidParamError();
				} else {
					String name = params[0];
					if (DAPSQLite.open(getContext(), name, null) == false) {
						pluginData.setExecuteError();
					}
				}
				break;
			case ACTION_CLOSE:
				if (params.length != 1) {
					pluginData.setInvalidParamError();
				} else {
					String name = params[0];
					if (DAPSQLite.close(name) == false) {
						// Unlike open, a failed close reports the specific database-not-found
						// message.
						pluginData.setExecuteError(R.string.sqlite_not_found_db);
					}
				}
				break;
			case ACTION_PRAGMA_STATEMENT:
				if (params.length != 2) {
					pluginData.setInvalidParamError();
				} else {
					String dbName = params[0];
					String statement = params[1];
					DAPSQLite.executePragmaStatement(getContext(), dbName, statement, (status, result) -> {
						switch (status) {
							case 0:
								pluginData.setExecuteError((String) result);
								break;
							case 1:
								// A null result on success leaves the payload unset, so the reply
								// is success with the default payload; otherwise the rows are sent
								// nested, as [[...]].
								if (result != null) {
									pluginData.setResultData((JSONArray) result);
								}
								break;
							default:
								pluginData.setExecuteError();
								break;
						}
					});
				}
				break;
			case ACTION_SQL_BATCH:
				if (params.length != 2) {
					pluginData.setInvalidParamError();
				} else {
					String dbName = params[0];
					// params[1] must be JSON array text; malformed text throws JSONException out
					// of execute before any query runs.
					JSONArray sqlQueries = new JSONArray(params[1]);
					DAPSQLite.executeSqlBatch(getContext(), dbName, sqlQueries, (status, result) -> {
						switch (status) {
							case 0:
								pluginData.setExecuteError((String) result);
								break;
							case 1:
								// A successful batch sends no data.
								break;
							default:
								pluginData.setExecuteError();
								break;
						}
					});
				}
				break;
			default:
				pluginData.setInvalidActionError();
				break;
		}
	}
}
