/*
 * Maps DeviceTempBean objects to rows of the SQLite table "device_temp" for the greenDAO
 * framework. Properties lists the sixteen columns with their ordinal, Java type and column name,
 * and createTable builds the schema in that same order. bindValues writes an entity into a
 * prepared statement using 1-based parameters, and both readEntity methods read a cursor row
 * starting at a given offset. Column i of Properties is therefore parameter i+1 and cursor index
 * offset+i, and these three numberings must stay aligned. updateKeyAfterInsert stores the row id
 * SQLite assigns, so an inserted entity then reports a key through getKey and hasKey.
 */
package com.teldebex.yyzdwristband.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldebex.yyzdwristband.bean.DeviceTempBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "device_temp".
 */
public class DeviceTempBeanDao extends AbstractDao<DeviceTempBean, Long> {

    /**
     * The same table name is written as a literal inside createTable and dropTable, so renaming it
     * means changing all three places.
     */
    public static final String TABLENAME = "device_temp";

    /**
     * Properties of entity DeviceTempBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, and it maps to "_id". Its ordinal 0
         * corresponds to statement parameter 1 and cursor index offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceNo = new Property(1, String.class, "deviceNo", false, "DEVICE_NO");
        public final static Property DetecTime = new Property(2, String.class, "detecTime", false, "DETEC_TIME");
        /**
         * The three float properties are stored as REAL columns, bound as doubles and read back
         * with getFloat.
         */
        public final static Property BsTemp = new Property(3, float.class, "bsTemp", false, "BS_TEMP");
        public final static Property EnvTemp = new Property(4, float.class, "envTemp", false, "ENV_TEMP");
        public final static Property BiTemp = new Property(5, float.class, "biTemp", false, "BI_TEMP");
        public final static Property IsWear = new Property(6, int.class, "isWear", false, "IS_WEAR");
        public final static Property Rssi = new Property(7, int.class, "rssi", false, "RSSI");
        public final static Property Power = new Property(8, int.class, "power", false, "POWER");
        /**
         * DeviceType, PlaceName, Gps and Pack are the only nullable columns. Every other non-key
         * column is declared NOT NULL.
         */
        public final static Property DeviceType = new Property(9, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property PlaceName = new Property(10, String.class, "placeName", false, "PLACE_NAME");
        public final static Property Gps = new Property(11, String.class, "gps", false, "GPS");
        public final static Property Pack = new Property(12, String.class, "pack", false, "PACK");
        public final static Property Isupload = new Property(13, int.class, "isupload", false, "ISUPLOAD");
        public final static Property Temp_status_type = new Property(14, int.class, "temp_status_type", false, "TEMP_STATUS_TYPE");
        public final static Property Envhumidity = new Property(15, int.class, "envhumidity", false, "ENVHUMIDITY");
    }


    /**
     * Builds a DAO from configuration alone, with no session.
     */
    public DeviceTempBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also keeps the owning DaoSession, which greenDAO's base class holds for session-level work.
     */
    public DeviceTempBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, the CREATE statement does nothing if the table is already
        // present.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals and the bind and read indexes. For
        // example, ENV_TEMP is column 4, bound at parameter 5 and read at offset+4.
        db.execSQL("CREATE TABLE " + constraint + "\"device_temp\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEVICE_NO\" TEXT NOT NULL ," + // 1: deviceNo
                "\"DETEC_TIME\" TEXT NOT NULL ," + // 2: detecTime
                "\"BS_TEMP\" REAL NOT NULL ," + // 3: bsTemp
                "\"ENV_TEMP\" REAL NOT NULL ," + // 4: envTemp
                "\"BI_TEMP\" REAL NOT NULL ," + // 5: biTemp
                "\"IS_WEAR\" INTEGER NOT NULL ," + // 6: isWear
                "\"RSSI\" INTEGER NOT NULL ," + // 7: rssi
                "\"POWER\" INTEGER NOT NULL ," + // 8: power
                "\"DEVICE_TYPE\" TEXT," + // 9: deviceType
                "\"PLACE_NAME\" TEXT," + // 10: placeName
                "\"GPS\" TEXT," + // 11: gps
                "\"PACK\" TEXT," + // 12: pack
                "\"ISUPLOAD\" INTEGER NOT NULL ," + // 13: isupload
                "\"TEMP_STATUS_TYPE\" INTEGER NOT NULL ," + // 14: temp_status_type
                "\"ENVHUMIDITY\" INTEGER NOT NULL );"); // 15: envhumidity
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is true, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"device_temp\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceTempBean entity) {
        // The statement is reused across entities. Clearing it resets every parameter to NULL, so
        // a skipped nullable field does not keep the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, and the INTEGER PRIMARY KEY AUTOINCREMENT column then
        // assigns a fresh id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // deviceNo and detecTime are bound without a null check, matching their NOT NULL columns.
        // Callers must set both fields before the entity is written.
        stmt.bindString(2, entity.getDeviceNo());
        stmt.bindString(3, entity.getDetecTime());
        // Each float getter is widened to double for bindDouble.
        stmt.bindDouble(4, entity.getBsTemp());
        stmt.bindDouble(5, entity.getEnvTemp());
        stmt.bindDouble(6, entity.getBiTemp());
        stmt.bindLong(7, entity.getIsWear());
        stmt.bindLong(8, entity.getRssi());
        stmt.bindLong(9, entity.getPower());
 
        // A null deviceType is simply not bound. Because of clearBindings it is stored as NULL,
        // and the same holds for placeName, gps and pack below.
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(10, deviceType);
        }
 
        String placeName = entity.getPlaceName();
        if (placeName != null) {
            stmt.bindString(11, placeName);
        }
 
        String gps = entity.getGps();
        if (gps != null) {
            stmt.bindString(12, gps);
        }
 
        String pack = entity.getPack();
        if (pack != null) {
            stmt.bindString(13, pack);
        }
        // The last three int fields go to parameters 14 to 16, matching ordinals 13 to 15.
        stmt.bindLong(14, entity.getIsupload());
        stmt.bindLong(15, entity.getTemp_status_type());
        stmt.bindLong(16, entity.getEnvhumidity());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceTempBean entity) {
        // Same binding as the DatabaseStatement overload, but for Android's SQLiteStatement. Any
        // change to the column layout must be made in both methods.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getDeviceNo());
        stmt.bindString(3, entity.getDetecTime());
        stmt.bindDouble(4, entity.getBsTemp());
        stmt.bindDouble(5, entity.getEnvTemp());
        stmt.bindDouble(6, entity.getBiTemp());
        stmt.bindLong(7, entity.getIsWear());
        stmt.bindLong(8, entity.getRssi());
        stmt.bindLong(9, entity.getPower());
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(10, deviceType);
        }
 
        String placeName = entity.getPlaceName();
        if (placeName != null) {
            stmt.bindString(11, placeName);
        }
 
        String gps = entity.getGps();
        if (gps != null) {
            stmt.bindString(12, gps);
        }
 
        String pack = entity.getPack();
        if (pack != null) {
            stmt.bindString(13, pack);
        }
        stmt.bindLong(14, entity.getIsupload());
        stmt.bindLong(15, entity.getTemp_status_type());
        stmt.bindLong(16, entity.getEnvhumidity());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL, otherwise the stored id as a Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeviceTempBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. Only the id and the four nullable text
        // columns are checked with isNull, and the NOT NULL columns are read directly.
        DeviceTempBean entity = new DeviceTempBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // deviceNo
            cursor.getString(offset + 2), // detecTime
            cursor.getFloat(offset + 3), // bsTemp
            cursor.getFloat(offset + 4), // envTemp
            cursor.getFloat(offset + 5), // biTemp
            cursor.getInt(offset + 6), // isWear
            cursor.getInt(offset + 7), // rssi
            cursor.getInt(offset + 8), // power
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceType
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // placeName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // gps
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // pack
            cursor.getInt(offset + 13), // isupload
            cursor.getInt(offset + 14), // temp_status_type
            cursor.getInt(offset + 15) // envhumidity
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeviceTempBean entity, int offset) {
        // Fills an existing entity in place rather than allocating a new one, using the same
        // offsets as the constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceNo(cursor.getString(offset + 1));
        entity.setDetecTime(cursor.getString(offset + 2));
        entity.setBsTemp(cursor.getFloat(offset + 3));
        entity.setEnvTemp(cursor.getFloat(offset + 4));
        entity.setBiTemp(cursor.getFloat(offset + 5));
        entity.setIsWear(cursor.getInt(offset + 6));
        entity.setRssi(cursor.getInt(offset + 7));
        entity.setPower(cursor.getInt(offset + 8));
        entity.setDeviceType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPlaceName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGps(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPack(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setIsupload(cursor.getInt(offset + 13));
        entity.setTemp_status_type(cursor.getInt(offset + 14));
        entity.setEnvhumidity(cursor.getInt(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DeviceTempBean entity, long rowId) {
        // Copies the new row id into the entity and returns it boxed. For example, an insert that
        // gets row 42 leaves entity.getId() equal to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeviceTempBean entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DeviceTempBean entity) {
        // An entity has a key once its id is set, either by the caller or by updateKeyAfterInsert
        // after an insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks these entities as updatable, so greenDAO's base class can update
        // existing rows by their key.
        return true;
    }
    
}
