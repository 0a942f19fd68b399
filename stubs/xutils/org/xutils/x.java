// Stand-in for the xUtils library (org.xutils): entry point giving the view injector, HTTP, image loader and
// database managers; the application context comes from x.Ext.init(Application).
package org.xutils;

import android.app.Application;

import org.xutils.db.DbManagerImpl;
import org.xutils.http.HttpManager;
import org.xutils.image.ImageManager;
import org.xutils.view.ViewInjector;

import java.util.HashMap;
import java.util.Map;

public final class x {
    private static Application app;
    private static ViewInjector viewInjector;
    private static HttpManager httpManager;
    private static ImageManager imageManager;
    private static final Map<String, DbManagerImpl> dbs = new HashMap<>();

    private x() {
    }

    /**
     * Returns null until x.Ext.init has run, whereas xUtils throws a RuntimeException asking for
     * that init call.
     */
    public static Application app() {
        return app;
    }

    public static synchronized ViewInjector view() {
        if (viewInjector == null) {
            viewInjector = new ViewInjector();
        }
        return viewInjector;
    }

    public static synchronized HttpManager http() {
        if (httpManager == null) {
            httpManager = new HttpManager();
        }
        return httpManager;
    }

    public static synchronized ImageManager image() {
        if (imageManager == null) {
            imageManager = new ImageManager();
        }
        return imageManager;
    }

    public static synchronized DbManager getDb(DbManager.DaoConfig daoConfig) {
        DbManagerImpl db = dbs.get(daoConfig.getDbName());
        if (db == null) {
            db = new DbManagerImpl(app, daoConfig);
            dbs.put(daoConfig.getDbName(), db);
        }
        return db;
    }

    public static class Ext {
        /** Binds xUtils to this application; managers made for an earlier one are dropped. */
        public static synchronized void init(Application application) {
            app = application;
            httpManager = null;
            imageManager = null;
            for (DbManagerImpl db : dbs.values()) {
                db.close();
            }
            dbs.clear();
        }
    }
}
