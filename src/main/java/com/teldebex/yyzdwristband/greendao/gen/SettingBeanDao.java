/*
 * Maps SettingBean objects to and from rows of the SQLite table "setting" through greenDAO's
 * AbstractDao. Properties gives each of the 30 columns an ordinal, Java type, property name, key
 * flag and column name, and createTable declares the same columns in the same order. bindValues
 * writes an entity into a prepared statement at parameter index ordinal + 1, and both readEntity
 * methods read it back from a cursor at offset + ordinal. Properties, the CREATE TABLE text, both
 * bindValues overloads and both readers must therefore stay in lockstep: adding, removing or
 * reordering a column means editing all six places together.
 */
package com.teldebex.yyzdwristband.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldebex.yyzdwristband.bean.SettingBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "setting".
*/
public class SettingBeanDao extends AbstractDao<SettingBean, Long> {

    /**
     * The same table name is also written as a separate quoted literal inside createTable and
     * dropTable, so a rename has to change all three strings.
     */
    public static final String TABLENAME = "setting";

    /**
     * Properties of entity SettingBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the only property flagged as primary key, and the only one whose column
         * name "_id" does not follow the upper-case pattern. Its boxed Long type lets null mean
         * "not yet inserted".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AboutUsUrl = new Property(1, String.class, "aboutUsUrl", false, "ABOUT_US_URL");
        public final static Property FollowMpUrl = new Property(2, String.class, "followMpUrl", false, "FOLLOW_MP_URL");
        public final static Property UserProtocolUrl = new Property(3, String.class, "userProtocolUrl", false, "USER_PROTOCOL_URL");
        /**
         * The two float properties are stored as REAL columns. They are bound through bindDouble
         * and read back with getFloat, so a value written from a float returns exactly as the same
         * float.
         */
        public final static Property TemperatureNormalLow = new Property(4, float.class, "temperatureNormalLow", false, "TEMPERATURE_NORMAL_LOW");
        public final static Property TemperatureNormalHigh = new Property(5, float.class, "temperatureNormalHigh", false, "TEMPERATURE_NORMAL_HIGH");
        public final static Property BindTipsBlueTooth = new Property(6, String.class, "bindTipsBlueTooth", false, "BIND_TIPS_BLUE_TOOTH");
        public final static Property BindTipsNumber = new Property(7, String.class, "bindTipsNumber", false, "BIND_TIPS_NUMBER");
        /**
         * Every int and long property maps to an INTEGER NOT NULL column and is read without an
         * isNull check. The readers therefore rely on the NOT NULL constraint to keep NULL out of
         * these columns.
         */
        public final static Property LoginShowApple = new Property(8, int.class, "loginShowApple", false, "LOGIN_SHOW_APPLE");
        public final static Property LoginShowWechat = new Property(9, int.class, "loginShowWechat", false, "LOGIN_SHOW_WECHAT");
        public final static Property Corf = new Property(10, int.class, "corf", false, "CORF");
        public final static Property MaxTimeInterval = new Property(11, int.class, "maxTimeInterval", false, "MAX_TIME_INTERVAL");
        public final static Property MaxSaveTempDay = new Property(12, int.class, "maxSaveTempDay", false, "MAX_SAVE_TEMP_DAY");
        public final static Property AutoCheckAppUpdate = new Property(13, int.class, "autoCheckAppUpdate", false, "AUTO_CHECK_APP_UPDATE");
        /**
         * currentDeviceId is the only primitive long column, so it is bound with bindLong and read
         * with getLong rather than getInt, keeping values beyond the int range intact.
         */
        public final static Property CurrentDeviceId = new Property(14, long.class, "currentDeviceId", false, "CURRENT_DEVICE_ID");
        public final static Property DevicePowerPoliceValue = new Property(15, int.class, "devicePowerPoliceValue", false, "DEVICE_POWER_POLICE_VALUE");
        public final static Property Maxlasthour = new Property(16, int.class, "maxlasthour", false, "MAXLASTHOUR");
        public final static Property VipNoticeUrl = new Property(17, String.class, "vipNoticeUrl", false, "VIP_NOTICE_URL");
        public final static Property CompanyMobileUrl = new Property(18, String.class, "companyMobileUrl", false, "COMPANY_MOBILE_URL");
        public final static Property Device_temperature_error_min = new Property(19, int.class, "device_temperature_error_min", false, "DEVICE_TEMPERATURE_ERROR_MIN");
        public final static Property Device_temperature_error_max = new Property(20, int.class, "device_temperature_error_max", false, "DEVICE_TEMPERATURE_ERROR_MAX");
        public final static Property AppOpenBaseStation = new Property(21, int.class, "appOpenBaseStation", false, "APP_OPEN_BASE_STATION");
        public final static Property UserUseHelpDocUrl = new Property(22, String.class, "userUseHelpDocUrl", false, "USER_USE_HELP_DOC_URL");
        public final static Property Min_threshold = new Property(23, int.class, "min_threshold", false, "MIN_THRESHOLD");
        public final static Property Max_threshold = new Property(24, int.class, "max_threshold", false, "MAX_THRESHOLD");
        public final static Property BleDataInterval = new Property(25, int.class, "bleDataInterval", false, "BLE_DATA_INTERVAL");
        public final static Property BleOnlineMaxInterval = new Property(26, int.class, "bleOnlineMaxInterval", false, "BLE_ONLINE_MAX_INTERVAL");
        /**
         * String properties such as this one map to nullable TEXT columns. A null field is simply
         * left unbound on write, and an SQL NULL is turned back into null on read.
         */
        public final static Property Calculationfix = new Property(27, String.class, "calculationfix", false, "CALCULATIONFIX");
        public final static Property PrivacyPolicyUrl = new Property(28, String.class, "privacyPolicyUrl", false, "PRIVACY_POLICY_URL");
        public final static Property Wristble_prefix = new Property(29, String.class, "wristble_prefix", false, "WRISTBLE_PREFIX");
    }


    /**
     * Hands the table configuration to AbstractDao without a session. The overload below also
     * passes the owning DaoSession.
     */
    public SettingBeanDao(DaoConfig config) {
        super(config);
    }
    
    public SettingBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists, so it
        // can run on every database open. With false, it throws if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here defines the cursor positions that readKey and readEntity use, and
        // the order of the bindValues parameters. INTEGER PRIMARY KEY AUTOINCREMENT on _id makes
        // SQLite choose a new, never-reused row id whenever the id parameter is left NULL on
        // insert.
        db.execSQL("CREATE TABLE " + constraint + "\"setting\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ABOUT_US_URL\" TEXT," + // 1: aboutUsUrl
                "\"FOLLOW_MP_URL\" TEXT," + // 2: followMpUrl
                "\"USER_PROTOCOL_URL\" TEXT," + // 3: userProtocolUrl
                "\"TEMPERATURE_NORMAL_LOW\" REAL NOT NULL ," + // 4: temperatureNormalLow
                "\"TEMPERATURE_NORMAL_HIGH\" REAL NOT NULL ," + // 5: temperatureNormalHigh
                "\"BIND_TIPS_BLUE_TOOTH\" TEXT," + // 6: bindTipsBlueTooth
                "\"BIND_TIPS_NUMBER\" TEXT," + // 7: bindTipsNumber
                "\"LOGIN_SHOW_APPLE\" INTEGER NOT NULL ," + // 8: loginShowApple
                "\"LOGIN_SHOW_WECHAT\" INTEGER NOT NULL ," + // 9: loginShowWechat
                "\"CORF\" INTEGER NOT NULL ," + // 10: corf
                "\"MAX_TIME_INTERVAL\" INTEGER NOT NULL ," + // 11: maxTimeInterval
                "\"MAX_SAVE_TEMP_DAY\" INTEGER NOT NULL ," + // 12: maxSaveTempDay
                "\"AUTO_CHECK_APP_UPDATE\" INTEGER NOT NULL ," + // 13: autoCheckAppUpdate
                "\"CURRENT_DEVICE_ID\" INTEGER NOT NULL ," + // 14: currentDeviceId
                "\"DEVICE_POWER_POLICE_VALUE\" INTEGER NOT NULL ," + // 15: devicePowerPoliceValue
                "\"MAXLASTHOUR\" INTEGER NOT NULL ," + // 16: maxlasthour
                "\"VIP_NOTICE_URL\" TEXT," + // 17: vipNoticeUrl
                "\"COMPANY_MOBILE_URL\" TEXT," + // 18: companyMobileUrl
                "\"DEVICE_TEMPERATURE_ERROR_MIN\" INTEGER NOT NULL ," + // 19: device_temperature_error_min
                "\"DEVICE_TEMPERATURE_ERROR_MAX\" INTEGER NOT NULL ," + // 20: device_temperature_error_max
                "\"APP_OPEN_BASE_STATION\" INTEGER NOT NULL ," + // 21: appOpenBaseStation
                "\"USER_USE_HELP_DOC_URL\" TEXT," + // 22: userUseHelpDocUrl
                "\"MIN_THRESHOLD\" INTEGER NOT NULL ," + // 23: min_threshold
                "\"MAX_THRESHOLD\" INTEGER NOT NULL ," + // 24: max_threshold
                "\"BLE_DATA_INTERVAL\" INTEGER NOT NULL ," + // 25: bleDataInterval
                "\"BLE_ONLINE_MAX_INTERVAL\" INTEGER NOT NULL ," + // 26: bleOnlineMaxInterval
                "\"CALCULATIONFIX\" TEXT," + // 27: calculationfix
                "\"PRIVACY_POLICY_URL\" TEXT," + // 28: privacyPolicyUrl
                "\"WRISTBLE_PREFIX\" TEXT);"); // 29: wristble_prefix
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For example, ifExists true yields DROP TABLE IF EXISTS "setting", which succeeds even
        // when the table is missing. With false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"setting\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SettingBean entity) {
        // Prepared statements are reused across entities, and a null string field skips its bind
        // call. Clearing first resets every parameter to NULL; without it, a skipped index would
        // keep the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL. On insert, SQLite then generates the key, which
        // updateKeyAfterInsert copies back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String aboutUsUrl = entity.getAboutUsUrl();
        if (aboutUsUrl != null) {
            stmt.bindString(2, aboutUsUrl);
        }
 
        String followMpUrl = entity.getFollowMpUrl();
        if (followMpUrl != null) {
            stmt.bindString(3, followMpUrl);
        }
 
        String userProtocolUrl = entity.getUserProtocolUrl();
        if (userProtocolUrl != null) {
            stmt.bindString(4, userProtocolUrl);
        }
        // Each float widens to double without loss before binding. Parameter 5 is ordinal 4 plus
        // one, since statement parameters count from 1 while ordinals count from 0.
        stmt.bindDouble(5, entity.getTemperatureNormalLow());
        stmt.bindDouble(6, entity.getTemperatureNormalHigh());
 
        String bindTipsBlueTooth = entity.getBindTipsBlueTooth();
        if (bindTipsBlueTooth != null) {
            stmt.bindString(7, bindTipsBlueTooth);
        }
 
        String bindTipsNumber = entity.getBindTipsNumber();
        if (bindTipsNumber != null) {
            stmt.bindString(8, bindTipsNumber);
        }
        // The int getters widen to long for bindLong. Parameters 9 through 17 cover ordinals 8
        // through 16 in order.
        stmt.bindLong(9, entity.getLoginShowApple());
        stmt.bindLong(10, entity.getLoginShowWechat());
        stmt.bindLong(11, entity.getCorf());
        stmt.bindLong(12, entity.getMaxTimeInterval());
        stmt.bindLong(13, entity.getMaxSaveTempDay());
        stmt.bindLong(14, entity.getAutoCheckAppUpdate());
        // currentDeviceId, ordinal 14, lands at parameter 15 and is already a long, so it is bound
        // without widening.
        stmt.bindLong(15, entity.getCurrentDeviceId());
        stmt.bindLong(16, entity.getDevicePowerPoliceValue());
        stmt.bindLong(17, entity.getMaxlasthour());
 
        String vipNoticeUrl = entity.getVipNoticeUrl();
        if (vipNoticeUrl != null) {
            stmt.bindString(18, vipNoticeUrl);
        }
 
        String companyMobileUrl = entity.getCompanyMobileUrl();
        if (companyMobileUrl != null) {
            stmt.bindString(19, companyMobileUrl);
        }
        // The two device_temperature_error values and appOpenBaseStation fill parameters 20 to 22,
        // ordinals 19 to 21, all as NOT NULL integers.
        stmt.bindLong(20, entity.getDevice_temperature_error_min());
        stmt.bindLong(21, entity.getDevice_temperature_error_max());
        stmt.bindLong(22, entity.getAppOpenBaseStation());
 
        String userUseHelpDocUrl = entity.getUserUseHelpDocUrl();
        if (userUseHelpDocUrl != null) {
            stmt.bindString(23, userUseHelpDocUrl);
        }
        // Ordinals 23 to 26 occupy parameters 24 to 27. Swapping any two of these lines would
        // silently store one value in the other's column, because both are plain integers.
        stmt.bindLong(24, entity.getMin_threshold());
        stmt.bindLong(25, entity.getMax_threshold());
        stmt.bindLong(26, entity.getBleDataInterval());
        stmt.bindLong(27, entity.getBleOnlineMaxInterval());
 
        String calculationfix = entity.getCalculationfix();
        if (calculationfix != null) {
            stmt.bindString(28, calculationfix);
        }
 
        String privacyPolicyUrl = entity.getPrivacyPolicyUrl();
        if (privacyPolicyUrl != null) {
            stmt.bindString(29, privacyPolicyUrl);
        }
 
        // Parameter 30 is the last of the 30 placeholders, matching ordinal 29, the final column
        // in createTable.
        String wristble_prefix = entity.getWristble_prefix();
        if (wristble_prefix != null) {
            stmt.bindString(30, wristble_prefix);
        }
    }

    /**
     * This overload binds a raw Android SQLiteStatement instead of greenDAO's DatabaseStatement
     * wrapper, and repeats the same index-to-field mapping line for line. A change to one overload
     * must be copied to the other, or the two statement paths will write different rows.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SettingBean entity) {
        // The reset is needed for the same reason as in the other overload: skipped null strings
        // must become NULL instead of keeping the last entity's binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String aboutUsUrl = entity.getAboutUsUrl();
        if (aboutUsUrl != null) {
            stmt.bindString(2, aboutUsUrl);
        }
 
        String followMpUrl = entity.getFollowMpUrl();
        if (followMpUrl != null) {
            stmt.bindString(3, followMpUrl);
        }
 
        String userProtocolUrl = entity.getUserProtocolUrl();
        if (userProtocolUrl != null) {
            stmt.bindString(4, userProtocolUrl);
        }
        stmt.bindDouble(5, entity.getTemperatureNormalLow());
        stmt.bindDouble(6, entity.getTemperatureNormalHigh());
 
        String bindTipsBlueTooth = entity.getBindTipsBlueTooth();
        if (bindTipsBlueTooth != null) {
            stmt.bindString(7, bindTipsBlueTooth);
        }
 
        String bindTipsNumber = entity.getBindTipsNumber();
        if (bindTipsNumber != null) {
            stmt.bindString(8, bindTipsNumber);
        }
        stmt.bindLong(9, entity.getLoginShowApple());
        stmt.bindLong(10, entity.getLoginShowWechat());
        stmt.bindLong(11, entity.getCorf());
        stmt.bindLong(12, entity.getMaxTimeInterval());
        stmt.bindLong(13, entity.getMaxSaveTempDay());
        stmt.bindLong(14, entity.getAutoCheckAppUpdate());
        // As in the other overload, currentDeviceId at parameter 15 is the only value bound
        // straight from a long getter.
        stmt.bindLong(15, entity.getCurrentDeviceId());
        stmt.bindLong(16, entity.getDevicePowerPoliceValue());
        stmt.bindLong(17, entity.getMaxlasthour());
 
        String vipNoticeUrl = entity.getVipNoticeUrl();
        if (vipNoticeUrl != null) {
            stmt.bindString(18, vipNoticeUrl);
        }
 
        String companyMobileUrl = entity.getCompanyMobileUrl();
        if (companyMobileUrl != null) {
            stmt.bindString(19, companyMobileUrl);
        }
        stmt.bindLong(20, entity.getDevice_temperature_error_min());
        stmt.bindLong(21, entity.getDevice_temperature_error_max());
        stmt.bindLong(22, entity.getAppOpenBaseStation());
 
        String userUseHelpDocUrl = entity.getUserUseHelpDocUrl();
        if (userUseHelpDocUrl != null) {
            stmt.bindString(23, userUseHelpDocUrl);
        }
        stmt.bindLong(24, entity.getMin_threshold());
        stmt.bindLong(25, entity.getMax_threshold());
        stmt.bindLong(26, entity.getBleDataInterval());
        stmt.bindLong(27, entity.getBleOnlineMaxInterval());
 
        String calculationfix = entity.getCalculationfix();
        if (calculationfix != null) {
            stmt.bindString(28, calculationfix);
        }
 
        String privacyPolicyUrl = entity.getPrivacyPolicyUrl();
        if (privacyPolicyUrl != null) {
            stmt.bindString(29, privacyPolicyUrl);
        }
 
        String wristble_prefix = entity.getWristble_prefix();
        if (wristble_prefix != null) {
            // Ordinal 29 becomes parameter 30 here as well, so both overloads fill exactly the
            // same 30 placeholders.
            stmt.bindString(30, wristble_prefix);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start partway through a wider cursor row. For
        // example, with offset 5, the id is read from cursor column 5, and a NULL there gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SettingBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow ordinal order, each read at offset + ordinal. For example,
        // with offset 0, currentDeviceId comes from column 14; with offset 10, it comes from
        // column 24. Strings and the id are null-checked, while primitives are read directly.
        SettingBean entity = new SettingBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // aboutUsUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // followMpUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userProtocolUrl
            cursor.getFloat(offset + 4), // temperatureNormalLow
            cursor.getFloat(offset + 5), // temperatureNormalHigh
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // bindTipsBlueTooth
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // bindTipsNumber
            cursor.getInt(offset + 8), // loginShowApple
            cursor.getInt(offset + 9), // loginShowWechat
            cursor.getInt(offset + 10), // corf
            cursor.getInt(offset + 11), // maxTimeInterval
            cursor.getInt(offset + 12), // maxSaveTempDay
            cursor.getInt(offset + 13), // autoCheckAppUpdate
            cursor.getLong(offset + 14), // currentDeviceId
            cursor.getInt(offset + 15), // devicePowerPoliceValue
            cursor.getInt(offset + 16), // maxlasthour
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // vipNoticeUrl
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // companyMobileUrl
            cursor.getInt(offset + 19), // device_temperature_error_min
            cursor.getInt(offset + 20), // device_temperature_error_max
            cursor.getInt(offset + 21), // appOpenBaseStation
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // userUseHelpDocUrl
            cursor.getInt(offset + 23), // min_threshold
            cursor.getInt(offset + 24), // max_threshold
            cursor.getInt(offset + 25), // bleDataInterval
            cursor.getInt(offset + 26), // bleOnlineMaxInterval
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // calculationfix
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // privacyPolicyUrl
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29) // wristble_prefix
        );
        // The new object is handed back without any identity-scope lookup. Caching or reusing
        // instances, if it happens, is left to AbstractDao.
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SettingBean entity, int offset) {
        // Unlike the constructor path, this fills an existing instance in place. Every field is
        // overwritten, including nullable strings set back to null, so none of the entity's
        // previous values survive a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAboutUsUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFollowMpUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserProtocolUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTemperatureNormalLow(cursor.getFloat(offset + 4));
        entity.setTemperatureNormalHigh(cursor.getFloat(offset + 5));
        entity.setBindTipsBlueTooth(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBindTipsNumber(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLoginShowApple(cursor.getInt(offset + 8));
        entity.setLoginShowWechat(cursor.getInt(offset + 9));
        entity.setCorf(cursor.getInt(offset + 10));
        entity.setMaxTimeInterval(cursor.getInt(offset + 11));
        entity.setMaxSaveTempDay(cursor.getInt(offset + 12));
        entity.setAutoCheckAppUpdate(cursor.getInt(offset + 13));
        // Like the constructor path, this reads the long column with getLong, so device ids beyond
        // the int range are not truncated.
        entity.setCurrentDeviceId(cursor.getLong(offset + 14));
        entity.setDevicePowerPoliceValue(cursor.getInt(offset + 15));
        entity.setMaxlasthour(cursor.getInt(offset + 16));
        entity.setVipNoticeUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setCompanyMobileUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDevice_temperature_error_min(cursor.getInt(offset + 19));
        entity.setDevice_temperature_error_max(cursor.getInt(offset + 20));
        entity.setAppOpenBaseStation(cursor.getInt(offset + 21));
        entity.setUserUseHelpDocUrl(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setMin_threshold(cursor.getInt(offset + 23));
        entity.setMax_threshold(cursor.getInt(offset + 24));
        entity.setBleDataInterval(cursor.getInt(offset + 25));
        entity.setBleOnlineMaxInterval(cursor.getInt(offset + 26));
        entity.setCalculationfix(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setPrivacyPolicyUrl(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        // The final setter reads column offset + 29, so the cursor must expose all 30 columns of
        // this entity starting at offset.
        entity.setWristble_prefix(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SettingBean entity, long rowId) {
        // rowId is the id SQLite assigned during insert. Writing it into the entity lets later
        // updates and deletes find the row, and the boxed return value is what AbstractDao uses as
        // the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SettingBean entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SettingBean entity) {
        // Unlike getKey, this dereferences the entity directly, so callers must pass a non-null
        // entity. A false result means the entity has no id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that update and refresh operations are allowed for
        // SettingBean rows.
        return true;
    }
    
}
