/*
 * Opens the local SQLite database through OrmLite and keeps one table of OrderEntity rows. The
 * table is created on the first open, and an upgrade drops it and creates it again, so any stored
 * rows are lost. getOrderDao builds the DAO the first time it is asked for and caches it, and
 * close clears the cache so the next call fetches a new one.
 */
package com.selbeno.mall.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selbeno.mall.entity.OrderEntity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 本地数据库，只有未登录时的购物车表 OrderEntity。
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "selbeno.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<OrderEntity, Integer> orderDao;

	public DatabaseHelper(Context context) {
		// Passing null for the cursor factory uses SQLite's default; raising DATABASE_VERSION is
		// what makes onUpgrade run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrderEntity.class);
		} catch (SQLException e) {
			// onCreate cannot declare the checked SQLException, so it is wrapped, and a failure
			// here aborts opening the database.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors when the table does not exist; the drop discards
			// every saved cart row.
			TableUtils.dropTable(connectionSource, OrderEntity.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Dao<OrderEntity, Integer> getOrderDao() throws SQLException {
		if (orderDao == null) {
			orderDao = getDao(OrderEntity.class);
		}
		return orderDao;
	}

	@Override
	public void close() {
		super.close();
		// Cleared so a later getOrderDao call does not return a DAO tied to the closed connection.
		orderDao = null;
	}
}
