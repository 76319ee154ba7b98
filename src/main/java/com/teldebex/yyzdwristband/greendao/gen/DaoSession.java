/*
 * Gives one unit of database access over the four entity tables. The constructor copies each
 * DaoConfig from the master's map and sets its identity scope to the requested type. It then
 * builds one DAO per config and registers each DAO under its entity class, so generic session
 * calls find the matching DAO. The getters return these same instances for the life of the
 * session.
 */
package com.teldebex.yyzdwristband.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.bean.UserBean;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig deviceBeanDaoConfig;
    private final DaoConfig deviceTempBeanDaoConfig;
    private final DaoConfig settingBeanDaoConfig;
    private final DaoConfig userBeanDaoConfig;

    private final DeviceBeanDao deviceBeanDao;
    private final DeviceTempBeanDao deviceTempBeanDao;
    private final SettingBeanDao settingBeanDao;
    private final UserBeanDao userBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope; initialising the master's shared
        // config directly would make sessions share one cache.
        deviceBeanDaoConfig = daoConfigMap.get(DeviceBeanDao.class).clone();
        deviceBeanDaoConfig.initIdentityScope(type);

        deviceTempBeanDaoConfig = daoConfigMap.get(DeviceTempBeanDao.class).clone();
        deviceTempBeanDaoConfig.initIdentityScope(type);

        settingBeanDaoConfig = daoConfigMap.get(SettingBeanDao.class).clone();
        settingBeanDaoConfig.initIdentityScope(type);

        userBeanDaoConfig = daoConfigMap.get(UserBeanDao.class).clone();
        userBeanDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, because each DAO
        // takes its scope from the config it is given.
        deviceBeanDao = new DeviceBeanDao(deviceBeanDaoConfig, this);
        deviceTempBeanDao = new DeviceTempBeanDao(deviceTempBeanDaoConfig, this);
        settingBeanDao = new SettingBeanDao(settingBeanDaoConfig, this);
        userBeanDao = new UserBeanDao(userBeanDaoConfig, this);

        // Maps each entity class to its DAO, so session calls such as insert(entity) pick the DAO
        // by the entity's class.
        registerDao(DeviceBean.class, deviceBeanDao);
        registerDao(DeviceTempBean.class, deviceTempBeanDao);
        registerDao(SettingBean.class, settingBeanDao);
        registerDao(UserBean.class, userBeanDao);
    }
    
    public DeviceBeanDao getDeviceBeanDao() {
        return deviceBeanDao;
    }

    public DeviceTempBeanDao getDeviceTempBeanDao() {
        return deviceTempBeanDao;
    }

    public SettingBeanDao getSettingBeanDao() {
        return settingBeanDao;
    }

    public UserBeanDao getUserBeanDao() {
        return userBeanDao;
    }

}
