package com.fensavik.system;

/**
 * 数据访问接口的父接口，XxxDAO继承本接口后其实现类XxxDAOImpl注册为数据库交易
 */
public interface MiniserviceBaseDao {

}
