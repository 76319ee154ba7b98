/*
 * Maps DeviceBean objects to rows of the SQLite table "device" and back, for greenDAO's insert,
 * load, query and update calls. Properties gives each column an ordinal. That ordinal is the
 * column's position in the CREATE statement and its cursor index after the offset in readKey and
 * readEntity. Plus one, it is also the parameter index in both bindValues methods, so all of these
 * must change together. An insert leaves a null id unbound so SQLite assigns one, which
 * updateKeyAfterInsert then writes back into the entity.
 */
package com.teldebex.yyzdwristband.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldebex.yyzdwristband.bean.DeviceBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "device".
 * Columns follow the order of the all-arguments DeviceBean constructor; the fields that are not
 * columns (cuTempBean, bindway, bluetoothConnected) are not stored.
 */
public class DeviceBeanDao extends AbstractDao<DeviceBean, Long> {

    /**
     * DaoConfig reads this field by name to build the DAO's SQL, while createTable and dropTable
     * spell the name out literally, so all three must stay equal.
     */
    public static final String TABLENAME = "device";

    /**
     * Properties of entity DeviceBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary-key property, mapped to "_id"; ordinal 0 makes it column 0 in every
         * cursor read and parameter 1 in every bind.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AliasName = new Property(1, String.class, "aliasName", false, "ALIAS_NAME");
        public final static Property DeviceNo = new Property(2, String.class, "deviceNo", false, "DEVICE_NO");
        public final static Property DeviceType = new Property(3, int.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property AddType = new Property(4, int.class, "addType", false, "ADD_TYPE");
        public final static Property CurrTemp = new Property(5, float.class, "currTemp", false, "CURR_TEMP");
        public final static Property CurrPower = new Property(6, float.class, "currPower", false, "CURR_POWER");
        public final static Property Setwarn = new Property(7, int.class, "setwarn", false, "SETWARN");
        public final static Property AddTime = new Property(8, String.class, "addTime", false, "ADD_TIME");
        public final static Property UpdateTime = new Property(9, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Status = new Property(10, int.class, "status", false, "STATUS");
        public final static Property Isupload = new Property(11, int.class, "isupload", false, "ISUPLOAD");
        public final static Property BindUserId = new Property(12, int.class, "bindUserId", false, "BIND_USER_ID");
        /**
         * Its property string starts with a capital letter, unlike the others, while the column is
         * still LAST_DETEC_TIME.
         */
        public final static Property LastDetecTime = new Property(13, String.class, "LastDetecTime", false, "LAST_DETEC_TIME");
        public final static Property ServerId = new Property(14, int.class, "serverId", false, "SERVER_ID");
        /**
         * Declared int, unlike the other time fields, which are strings, so it is stored in an
         * INTEGER column and read with getInt.
         */
        public final static Property LastBlueConnectTime = new Property(15, int.class, "lastBlueConnectTime", false, "LAST_BLUE_CONNECT_TIME");
        public final static Property LastWearChangeTime = new Property(16, String.class, "lastWearChangeTime", false, "LAST_WEAR_CHANGE_TIME");
        public final static Property IsWear = new Property(17, int.class, "isWear", false, "IS_WEAR");
        /**
         * Float properties map to REAL columns; they are bound as double and read back with
         * getFloat, and widening a float to double and narrowing it back is exact, so 37.3f
         * returns as the same float.
         */
        public final static Property Alarm_temp_high = new Property(18, float.class, "alarm_temp_high", false, "ALARM_TEMP_HIGH");
        public final static Property Alarm_temp_set_type = new Property(19, int.class, "alarm_temp_set_type", false, "ALARM_TEMP_SET_TYPE");
        public final static Property Alarm_temp_duration = new Property(20, int.class, "alarm_temp_duration", false, "ALARM_TEMP_DURATION");
        public final static Property Alarm_temp_duration_set_type = new Property(21, int.class, "alarm_temp_duration_set_type", false, "ALARM_TEMP_DURATION_SET_TYPE");
        public final static Property Temp_status_start_time = new Property(22, String.class, "temp_status_start_time", false, "TEMP_STATUS_START_TIME");
        public final static Property Temp_status_type = new Property(23, int.class, "temp_status_type", false, "TEMP_STATUS_TYPE");
        public final static Property BleDisconnectAlert = new Property(24, int.class, "bleDisconnectAlert", false, "BLE_DISCONNECT_ALERT");
        /**
         * Ordinal 25 is the last, so the table has 26 columns and the last bind parameter is 26.
         */
        public final static Property Alarm_temp_low = new Property(25, float.class, "alarm_temp_low", false, "ALARM_TEMP_LOW");
    }


    public DeviceBeanDao(DaoConfig config) {
        super(config);
    }
    
    public DeviceBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS the statement does nothing when "device" already exists, and the
        // existing columns are not compared with this definition.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Object-typed fields (Long, String) get nullable columns and primitive fields get NOT
        // NULL, which holds because bindValues always binds every primitive.
        db.execSQL("CREATE TABLE " + constraint + "\"device\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ALIAS_NAME\" TEXT," + // 1: aliasName
                "\"DEVICE_NO\" TEXT," + // 2: deviceNo
                "\"DEVICE_TYPE\" INTEGER NOT NULL ," + // 3: deviceType
                "\"ADD_TYPE\" INTEGER NOT NULL ," + // 4: addType
                "\"CURR_TEMP\" REAL NOT NULL ," + // 5: currTemp
                "\"CURR_POWER\" REAL NOT NULL ," + // 6: currPower
                "\"SETWARN\" INTEGER NOT NULL ," + // 7: setwarn
                "\"ADD_TIME\" TEXT," + // 8: addTime
                "\"UPDATE_TIME\" TEXT," + // 9: updateTime
                "\"STATUS\" INTEGER NOT NULL ," + // 10: status
                "\"ISUPLOAD\" INTEGER NOT NULL ," + // 11: isupload
                "\"BIND_USER_ID\" INTEGER NOT NULL ," + // 12: bindUserId
                "\"LAST_DETEC_TIME\" TEXT," + // 13: LastDetecTime
                "\"SERVER_ID\" INTEGER NOT NULL ," + // 14: serverId
                "\"LAST_BLUE_CONNECT_TIME\" INTEGER NOT NULL ," + // 15: lastBlueConnectTime
                "\"LAST_WEAR_CHANGE_TIME\" TEXT," + // 16: lastWearChangeTime
                "\"IS_WEAR\" INTEGER NOT NULL ," + // 17: isWear
                "\"ALARM_TEMP_HIGH\" REAL NOT NULL ," + // 18: alarm_temp_high
                "\"ALARM_TEMP_SET_TYPE\" INTEGER NOT NULL ," + // 19: alarm_temp_set_type
                "\"ALARM_TEMP_DURATION\" INTEGER NOT NULL ," + // 20: alarm_temp_duration
                "\"ALARM_TEMP_DURATION_SET_TYPE\" INTEGER NOT NULL ," + // 21: alarm_temp_duration_set_type
                "\"TEMP_STATUS_START_TIME\" TEXT," + // 22: temp_status_start_time
                "\"TEMP_STATUS_TYPE\" INTEGER NOT NULL ," + // 23: temp_status_type
                "\"BLE_DISCONNECT_ALERT\" INTEGER NOT NULL ," + // 24: bleDisconnectAlert
                "\"ALARM_TEMP_LOW\" REAL NOT NULL );"); // 25: alarm_temp_low
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"device\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceBean entity) {
        // The insert statement is cached and reused. Because null strings are handled by not
        // binding them, only cleared bindings make such a parameter NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bound only when set: an unbound id is NULL, and SQLite then picks the next row id
            // for the AUTOINCREMENT key.
            stmt.bindLong(1, id);
        }
 
        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(2, aliasName);
        }
 
        String deviceNo = entity.getDeviceNo();
        if (deviceNo != null) {
            stmt.bindString(3, deviceNo);
        }
        // Primitive fields cannot be null, so they are bound unconditionally at the ordinal plus
        // one; for example, deviceType has ordinal 3 and goes to parameter 4.
        stmt.bindLong(4, entity.getDeviceType());
        stmt.bindLong(5, entity.getAddType());
        // currTemp is a float that is widened to double for binding, and the REAL column stores it
        // without loss.
        stmt.bindDouble(6, entity.getCurrTemp());
        stmt.bindDouble(7, entity.getCurrPower());
        stmt.bindLong(8, entity.getSetwarn());
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(9, addTime);
        }
 
        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(10, updateTime);
        }
        stmt.bindLong(11, entity.getStatus());
        stmt.bindLong(12, entity.getIsupload());
        stmt.bindLong(13, entity.getBindUserId());
 
        // Nullable text, like the other String columns: left unbound, and therefore NULL, when the
        // entity holds null.
        String LastDetecTime = entity.getLastDetecTime();
        if (LastDetecTime != null) {
            stmt.bindString(14, LastDetecTime);
        }
        stmt.bindLong(15, entity.getServerId());
        stmt.bindLong(16, entity.getLastBlueConnectTime());
 
        String lastWearChangeTime = entity.getLastWearChangeTime();
        if (lastWearChangeTime != null) {
            stmt.bindString(17, lastWearChangeTime);
        }
        stmt.bindLong(18, entity.getIsWear());
        // alarm_temp_high has ordinal 18 and is bound at parameter 19.
        stmt.bindDouble(19, entity.getAlarm_temp_high());
        stmt.bindLong(20, entity.getAlarm_temp_set_type());
        stmt.bindLong(21, entity.getAlarm_temp_duration());
        stmt.bindLong(22, entity.getAlarm_temp_duration_set_type());
 
        String temp_status_start_time = entity.getTemp_status_start_time();
        if (temp_status_start_time != null) {
            stmt.bindString(23, temp_status_start_time);
        }
        stmt.bindLong(24, entity.getTemp_status_type());
        stmt.bindLong(25, entity.getBleDisconnectAlert());
        // Ends at parameter 26 for ordinal 25. A new column needs a bind here, a bind in the
        // SQLiteStatement overload and a read in both readEntity methods.
        stmt.bindDouble(26, entity.getAlarm_temp_low());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceBean entity) {
        // Same bindings as the DatabaseStatement overload, for callers that hold a raw Android
        // SQLiteStatement; the two bodies must stay in step, or rows written through one path will
        // differ from rows written through the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(2, aliasName);
        }
 
        String deviceNo = entity.getDeviceNo();
        if (deviceNo != null) {
            stmt.bindString(3, deviceNo);
        }
        stmt.bindLong(4, entity.getDeviceType());
        stmt.bindLong(5, entity.getAddType());
        stmt.bindDouble(6, entity.getCurrTemp());
        stmt.bindDouble(7, entity.getCurrPower());
        stmt.bindLong(8, entity.getSetwarn());
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(9, addTime);
        }
 
        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(10, updateTime);
        }
        stmt.bindLong(11, entity.getStatus());
        stmt.bindLong(12, entity.getIsupload());
        stmt.bindLong(13, entity.getBindUserId());
 
        String LastDetecTime = entity.getLastDetecTime();
        if (LastDetecTime != null) {
            stmt.bindString(14, LastDetecTime);
        }
        stmt.bindLong(15, entity.getServerId());
        stmt.bindLong(16, entity.getLastBlueConnectTime());
 
        String lastWearChangeTime = entity.getLastWearChangeTime();
        if (lastWearChangeTime != null) {
            stmt.bindString(17, lastWearChangeTime);
        }
        stmt.bindLong(18, entity.getIsWear());
        stmt.bindDouble(19, entity.getAlarm_temp_high());
        stmt.bindLong(20, entity.getAlarm_temp_set_type());
        stmt.bindLong(21, entity.getAlarm_temp_duration());
        stmt.bindLong(22, entity.getAlarm_temp_duration_set_type());
 
        String temp_status_start_time = entity.getTemp_status_start_time();
        if (temp_status_start_time != null) {
            stmt.bindString(23, temp_status_start_time);
        }
        stmt.bindLong(24, entity.getTemp_status_type());
        stmt.bindLong(25, entity.getBleDisconnectAlert());
        stmt.bindDouble(26, entity.getAlarm_temp_low());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; for example, with three
        // columns of another table first, the offset is 3 and the id is column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeviceBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-arguments constructor, so argument order must match
        // ordinal order. Nullable columns are tested with isNull so that NULL becomes null; NOT
        // NULL columns are read directly.
        DeviceBean entity = new DeviceBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // aliasName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceNo
            cursor.getInt(offset + 3), // deviceType
            cursor.getInt(offset + 4), // addType
            cursor.getFloat(offset + 5), // currTemp
            cursor.getFloat(offset + 6), // currPower
            cursor.getInt(offset + 7), // setwarn
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // addTime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // updateTime
            cursor.getInt(offset + 10), // status
            cursor.getInt(offset + 11), // isupload
            cursor.getInt(offset + 12), // bindUserId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // LastDetecTime
            cursor.getInt(offset + 14), // serverId
            cursor.getInt(offset + 15), // lastBlueConnectTime
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // lastWearChangeTime
            cursor.getInt(offset + 17), // isWear
            cursor.getFloat(offset + 18), // alarm_temp_high
            cursor.getInt(offset + 19), // alarm_temp_set_type
            cursor.getInt(offset + 20), // alarm_temp_duration
            cursor.getInt(offset + 21), // alarm_temp_duration_set_type
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // temp_status_start_time
            cursor.getInt(offset + 23), // temp_status_type
            cursor.getInt(offset + 24), // bleDisconnectAlert
            cursor.getFloat(offset + 25) // alarm_temp_low
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeviceBean entity, int offset) {
        // Fills an existing object instead of creating one, reading columns in the same order;
        // greenDAO uses this when it refreshes an entity it already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAliasName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceNo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceType(cursor.getInt(offset + 3));
        entity.setAddType(cursor.getInt(offset + 4));
        entity.setCurrTemp(cursor.getFloat(offset + 5));
        entity.setCurrPower(cursor.getFloat(offset + 6));
        entity.setSetwarn(cursor.getInt(offset + 7));
        entity.setAddTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUpdateTime(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStatus(cursor.getInt(offset + 10));
        entity.setIsupload(cursor.getInt(offset + 11));
        entity.setBindUserId(cursor.getInt(offset + 12));
        entity.setLastDetecTime(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setServerId(cursor.getInt(offset + 14));
        entity.setLastBlueConnectTime(cursor.getInt(offset + 15));
        entity.setLastWearChangeTime(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setIsWear(cursor.getInt(offset + 17));
        entity.setAlarm_temp_high(cursor.getFloat(offset + 18));
        entity.setAlarm_temp_set_type(cursor.getInt(offset + 19));
        entity.setAlarm_temp_duration(cursor.getInt(offset + 20));
        entity.setAlarm_temp_duration_set_type(cursor.getInt(offset + 21));
        entity.setTemp_status_start_time(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setTemp_status_type(cursor.getInt(offset + 23));
        entity.setBleDisconnectAlert(cursor.getInt(offset + 24));
        entity.setAlarm_temp_low(cursor.getFloat(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DeviceBean entity, long rowId) {
        // rowId is the id SQLite assigned on insert; storing it lets a later update or delete of
        // the same object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeviceBean entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DeviceBean entity) {
        // True once the id is set, as it is after an insert or a load; save() uses this to insert
        // an object that has no id and update one that has.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the DAO write into entity objects, as updateKeyAfterInsert and the in-place
        // readEntity do.
        return true;
    }
    
}
