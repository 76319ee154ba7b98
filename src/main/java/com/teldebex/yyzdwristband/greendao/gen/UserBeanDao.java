/*
 * Maps UserBean objects to rows of the SQLite table "user" and back, following the same pattern as
 * the device DAO. A property's ordinal fixes its column position, its cursor index after the
 * offset, and its bind parameter minus one. The id and eight text fields may be null and are left
 * unbound when they are. The three int fields are always bound and have NOT NULL columns. After an
 * insert, the assigned row id is written back into the entity.
 */
package com.teldebex.yyzdwristband.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldebex.yyzdwristband.bean.UserBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "user".
 * Columns follow the order of the all-arguments UserBean constructor.
 */
public class UserBeanDao extends AbstractDao<UserBean, Long> {

    /**
     * DaoConfig reads this field by name, while createTable and dropTable repeat the name
     * literally, so all three must stay equal.
     */
    public static final String TABLENAME = "user";

    /**
     * Properties of entity UserBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only key property; it is column 0 in cursor reads and parameter 1 in binds.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_name = new Property(1, String.class, "user_name", false, "USER_NAME");
        public final static Property Real_name = new Property(2, String.class, "real_name", false, "REAL_NAME");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Mobile = new Property(4, String.class, "mobile", false, "MOBILE");
        public final static Property Headimg_url = new Property(5, String.class, "headimg_url", false, "HEADIMG_URL");
        public final static Property Access_token = new Property(6, String.class, "access_token", false, "ACCESS_TOKEN");
        public final static Property Sex = new Property(7, int.class, "sex", false, "SEX");
        public final static Property App_openid = new Property(8, String.class, "app_openid", false, "APP_OPENID");
        public final static Property Unionid = new Property(9, String.class, "unionid", false, "UNIONID");
        public final static Property Is_bind_company_user = new Property(10, int.class, "is_bind_company_user", false, "IS_BIND_COMPANY_USER");
        /**
         * Ordinal 11 is the last, so the table has 12 columns and the last bind parameter is 12.
         */
        public final static Property Can_use_station = new Property(11, int.class, "can_use_station", false, "CAN_USE_STATION");
    }


    public UserBeanDao(DaoConfig config) {
        super(config);
    }
    
    public UserBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS the call does nothing on an existing table and does not check its
        // columns.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // String and Long fields map to nullable columns and int fields to NOT NULL columns, which
        // bindValues always fills.
        db.execSQL("CREATE TABLE " + constraint + "\"user\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_NAME\" TEXT," + // 1: user_name
                "\"REAL_NAME\" TEXT," + // 2: real_name
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"MOBILE\" TEXT," + // 4: mobile
                "\"HEADIMG_URL\" TEXT," + // 5: headimg_url
                "\"ACCESS_TOKEN\" TEXT," + // 6: access_token
                "\"SEX\" INTEGER NOT NULL ," + // 7: sex
                "\"APP_OPENID\" TEXT," + // 8: app_openid
                "\"UNIONID\" TEXT," + // 9: unionid
                "\"IS_BIND_COMPANY_USER\" INTEGER NOT NULL ," + // 10: is_bind_company_user
                "\"CAN_USE_STATION\" INTEGER NOT NULL );"); // 11: can_use_station
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserBean entity) {
        // Clearing first turns each unbound null string into NULL instead of a value left over
        // from the previous row bound to this cached statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the next row id for the AUTOINCREMENT
            // key.
            stmt.bindLong(1, id);
        }
 
        String user_name = entity.getUser_name();
        if (user_name != null) {
            stmt.bindString(2, user_name);
        }
 
        String real_name = entity.getReal_name();
        if (real_name != null) {
            stmt.bindString(3, real_name);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(5, mobile);
        }
 
        String headimg_url = entity.getHeadimg_url();
        if (headimg_url != null) {
            stmt.bindString(6, headimg_url);
        }
 
        String access_token = entity.getAccess_token();
        if (access_token != null) {
            stmt.bindString(7, access_token);
        }
        // sex has ordinal 7 and is bound unconditionally at parameter 8.
        stmt.bindLong(8, entity.getSex());
 
        String app_openid = entity.getApp_openid();
        if (app_openid != null) {
            stmt.bindString(9, app_openid);
        }
 
        String unionid = entity.getUnionid();
        if (unionid != null) {
            stmt.bindString(10, unionid);
        }
        stmt.bindLong(11, entity.getIs_bind_company_user());
        // The last parameter, 12. A new column needs a matching bind in both overloads and a read
        // in both readEntity methods.
        stmt.bindLong(12, entity.getCan_use_station());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserBean entity) {
        // Same bindings for callers that hold a raw Android SQLiteStatement; it must stay in step
        // with the overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String user_name = entity.getUser_name();
        if (user_name != null) {
            stmt.bindString(2, user_name);
        }
 
        String real_name = entity.getReal_name();
        if (real_name != null) {
            stmt.bindString(3, real_name);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(5, mobile);
        }
 
        String headimg_url = entity.getHeadimg_url();
        if (headimg_url != null) {
            stmt.bindString(6, headimg_url);
        }
 
        String access_token = entity.getAccess_token();
        if (access_token != null) {
            stmt.bindString(7, access_token);
        }
        stmt.bindLong(8, entity.getSex());
 
        String app_openid = entity.getApp_openid();
        if (app_openid != null) {
            stmt.bindString(9, app_openid);
        }
 
        String unionid = entity.getUnionid();
        if (unionid != null) {
            stmt.bindString(10, unionid);
        }
        stmt.bindLong(11, entity.getIs_bind_company_user());
        stmt.bindLong(12, entity.getCan_use_station());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads column offset + 0, the id, where offset is the first column of this entity in a
        // possibly wider cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserBean readEntity(Cursor cursor, int offset) {
        // Constructor argument order must match ordinal order; the isNull checks keep a NULL id or
        // NULL text as null.
        UserBean entity = new UserBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // real_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mobile
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // headimg_url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // access_token
            cursor.getInt(offset + 7), // sex
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // app_openid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // unionid
            cursor.getInt(offset + 10), // is_bind_company_user
            cursor.getInt(offset + 11) // can_use_station
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserBean entity, int offset) {
        // Refreshes an existing object field by field, reading columns in the same order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReal_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMobile(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHeadimg_url(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAccess_token(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSex(cursor.getInt(offset + 7));
        entity.setApp_openid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUnionid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIs_bind_company_user(cursor.getInt(offset + 10));
        entity.setCan_use_station(cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(UserBean entity, long rowId) {
        // Puts SQLite's new row id into the entity so that later updates target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserBean entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(UserBean entity) {
        // save() uses this to choose between insert and update: an object with no id has not been
        // stored yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to write the key and refreshed columns back into UserBean objects.
        return true;
    }
    
}
