/*
 * Persists objects of one bean class in one SQLite table by reflecting over the class's public
 * fields. Each public non-final field whose type is a key of TYPES becomes a column named after
 * the field. The table is built from that list when the database file is first made, or when
 * createTable is called. Writes turn a bean into ContentValues with bean2ContentValues, which
 * leaves out fields marked primary. Reads turn each cursor row back into a new bean with
 * cursor2Bean. Every operation goes through the single connection in sqlDb, which the constructor
 * opens.
 */
package com.fenveren.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 用反射实现的 数据库助手  和beans
 *
 ***/
public class AutoSaveDBHelper<T> extends SQLiteOpenHelper {
    
    /**
     * Maps a field's Java type to its column type. Keys are primitive types, so only primitive,
     * String and byte[] fields become columns, and boolean and long are stored as INTEGER, so a long
     * primary key is SQLite's row id.
     */
    public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
    
    static {
        // Under SQLite's affinity rules, BYTE and SHORT columns get NUMERIC affinity, while FLOAT
        // and DOUBLE get REAL.
        TYPES.put(Byte.TYPE, "BYTE");
        TYPES.put(Boolean.TYPE, "INTEGER");
        TYPES.put(Short.TYPE, "SHORT");
        TYPES.put(Integer.TYPE, "INTEGER");
        TYPES.put(Long.TYPE, "INTEGER");
        TYPES.put(String.class, "TEXT");
        TYPES.put(byte[].class, "BLOB");
        TYPES.put(Float.TYPE, "FLOAT");
        TYPES.put(Double.TYPE, "DOUBLE");
    }
    
    
    /**
     * Reflected over both to build the table and to create a bean for each row read.
     */
    private Class<T> beanClass;
    private String tableName;
    /**
     * Shared by every read and write; it is opened once in the constructor and held for the
     * helper's lifetime.
     */
    public SQLiteDatabase sqlDb;
    
    /**
     * The table is named after the class's simple name, so two bean classes with the same simple
     * name share one table. The fields are assigned before getWritableDatabase because opening a
     * new database file calls onCreate, which reads beanClass and tableName.
     */
    public AutoSaveDBHelper(Context context, String dbName, Class<T> beanClass, int version) {
        super(context, dbName, null, version);
        this.beanClass = beanClass;
        this.tableName = beanClass.getSimpleName();
        sqlDb = this.getWritableDatabase();
    }
    
    /**
     * Takes an explicit table name, which lets one bean class back several tables in one database
     * file.
     */
    public AutoSaveDBHelper(Context context, String dbName, String tableName, Class<T> beanClass, int version) {
        super(context, dbName, null, version);
        this.beanClass = beanClass;
        this.tableName = tableName;
        sqlDb = this.getWritableDatabase();
    }
    
    /**
     * SQLiteOpenHelper calls this only when the database is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // tableName -> className
        // fileName  ->  标注
        // 利用反射构建table Sql
        db.execSQL(this.getTableBuildingSQL());
    }

    /**
     * Needed when a helper opens an existing database file with a new table name, since onCreate
     * does not run then; IF NOT EXISTS makes a repeat call do nothing.
     */
    public void createTable(){
        String sql = this.getTableBuildingSQL();
        sqlDb.execSQL(sql);
    }
    
    /**
     * Example: a bean with public long id marked primary and autoincrement, plus public String
     * name. If getFields lists id first, the loop walks from the end and builds CREATE TABLE IF
     * NOT EXISTS Bean(name TEXT,id INTEGER PRIMARY KEY AUTOINCREMENT).
     */
    private String getTableBuildingSQL() {
        StringBuilder sqlSB = new StringBuilder();
        
        sqlSB.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(");
        // getFields returns public fields, including inherited ones, in no particular order.
        Field[] fields = beanClass.getFields();
        int count = 0;
        //for可能不是按照字母排序的
        for (int i = fields.length - 1; i >= 0; i--) {
            Field field = fields[i];
            String fieldTypeName = TYPES.get(field.getType());
            // Fields of other types, such as a boxed Integer or a List, get no column.
            if (fieldTypeName != null && !nouseField(field)) {
                // count only works as a flag: it goes from 0 to 1 at the first column, so every
                // later column is preceded by a comma.
                if (count != 0)
                    sqlSB.append(",");
                else
                    count++;
                sqlSB.append(field.getName() + " " + fieldTypeName);
                if (field.isAnnotationPresent(primary.class)) {
                    sqlSB.append(" PRIMARY KEY");
                    // The == holds because the map value is the same interned literal.
                    // AUTOINCREMENT is therefore added only for int, long and boolean keys, and
                    // SQLite accepts it only on an INTEGER PRIMARY KEY.
                    if ("INTEGER" == TYPES.get(field.getType())
                            && field.isAnnotationPresent(autoincrement.class)) {
                        sqlSB.append(" AUTOINCREMENT");
                    }
                }
            }
        }
        sqlSB.append(")");
        return sqlSB.toString();
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops the table with all its rows and rebuilds it from the current
        // fields, so stored beans do not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
    
    /**
     * Returns the new row id, or -1 when SQLite reports an error or the conversion throws. Primary
     * fields are left out of the values, so SQLite assigns an INTEGER key.
     */
    public synchronized long insert(T data){
		long re = -1;
    	try{
    		re = sqlDb.insert(tableName, null, this.bean2ContentValues(data));
		}catch (Exception e){
    		e.printStackTrace();
		}
		return re;
	}



	/**
	 * All-or-nothing insert: rows are committed only if every insert succeeds. A null or empty
	 * list counts as success, and no transaction is started.
	 */
	public synchronized boolean insertList(List<T> list){
    	if (list==null||list.size()<=0){
    		return true;
		}

		boolean isSuccess = true;
    	try{
			//批量插入
			sqlDb.beginTransaction();
			for (T t: list) {
				long re = sqlDb.insert(tableName, null, this.bean2ContentValues(t));
				// Example: with three beans whose second insert returns -1, the loop stops and
				// setTransactionSuccessful is skipped. endTransaction then rolls back the first
				// row, so the table is unchanged and false is returned.
				if (re<0){
					isSuccess = false;
					break;
				}
			}
			if (isSuccess){
				sqlDb.setTransactionSuccessful();
			}
		}catch (Exception e){
    		e.printStackTrace();
    		return false;
		}finally {
			try{
				if (sqlDb!=null){
					// Runs on the success, failure and exception paths alike; the transaction
					// commits only if it was marked successful.
					sqlDb.endTransaction();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
    	return isSuccess;
	}
    
    /**
     * Takes the values as given, so unlike insert(T) the caller can set the primary key column.
     */
    public synchronized long insert(ContentValues values){
    	long re = 0;
    	try{
    		re = sqlDb.insert(tableName, null, values);
		}catch (Exception e){
    		e.printStackTrace();
    		re = -1;
		}
		return re;
    }
    
    /**
     * Returns the number of rows removed, or -1 on an exception; a null where removes every row.
     */
    public synchronized int delete(String where, String[] whereArgs){
        try {
            return sqlDb.delete(tableName, where, whereArgs);
        } catch (Exception e) {
			e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The key is never among the values, so it stays unchanged. Every other mapped field with a
     * non-null value overwrites its column in each matched row. Returns the number of changed
     * rows, or -1 on an exception.
     */
    public synchronized int update(T data, String where, String[] whereArgs){
        try {
            return sqlDb.update(tableName, this.bean2ContentValues(data), where, whereArgs);
        } catch (Exception e) {
			e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns null if the query throws. The cursor is closed only after cursor2Bean has copied
     * every row into beans.
     */
    public synchronized ArrayList<T> getAll() {
        Cursor cursor = null;
        ArrayList<T> list = null;
        try {
            cursor = sqlDb.rawQuery("select * from " + tableName, null);
            list = cursor2Bean(cursor);
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }
    
    /**
     * orderBy is pasted into the SQL, and the order is always descending: getAll("id") runs select
     * * from Table order by id desc.
     */
    public synchronized ArrayList<T> getAll(String orderBy) {
        Cursor cursor = null;
        ArrayList<T> list = null;
        try {
            cursor = sqlDb.rawQuery("select * from " + tableName + " order by " + orderBy+" desc", null);
            list = cursor2Bean(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }
    
    /**
     * A sql not starting with select or SELECT is taken as a where clause, so query("name=?",
     * {"a"}) runs select * from Table where name=?. Returns a list only when at least one row
     * matches; no rows and errors both give null.
     */
    public synchronized ArrayList<T> query(String sql, String[] selcetArgs) {
        Cursor mCursor = null;
        ArrayList<T> list = new ArrayList<>();
        try {
            
            String newSql = sql;
            if (!sql.startsWith("select") && !sql.startsWith("SELECT"))
                newSql = "select * from " + tableName + " where " + sql;
			mCursor = sqlDb.rawQuery(newSql, selcetArgs);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    list = cursor2Bean(mCursor);
                    return list;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mCursor != null)
                    mCursor.close();
            } catch (Exception e2) {
            }
        }
        return null;
    }
    
    /**
     * Applies the same where-clause rewrite as query, but only checks the row count: true when at
     * least one row matches, false when none do or the query throws.
     */
    public boolean queryIsExist(String sql, String[] selcetArgs) {
        Cursor mCursor = null;
        boolean value = false;
        try {
            String newSql = sql;
            if (!sql.startsWith("select") && !sql.startsWith("SELECT"))
                newSql = "select * from " + tableName + " where " + sql;
			mCursor = sqlDb.rawQuery(newSql, selcetArgs);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    value = true;
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
            try {
                if (mCursor != null)
                    mCursor.close();
            } catch (Exception e2) {
            }
        }
        return value;
    }
    
    /**
     * The branch is chosen by the runtime type of each value. A null String or byte[] matches no
     * branch, so its column is left out: it is NULL after an insert and unchanged after an update.
     * Booleans are bound as 1 or 0, which cursor2Bean reads back with getInt(index) == 1.
     */
    public ContentValues bean2ContentValues(T data) {
        ContentValues values = new ContentValues();
        Field[] fields = beanClass.getFields();

		try {
			for (Field field : fields) {
				if (!field.isAccessible())
					field.setAccessible(true);
				if (field.isAnnotationPresent(primary.class)
						|| nouseField(field))
					continue;
				String fieldName = field.getName();
				Object value = field.get(data);

				if (value instanceof String)
					values.put(fieldName, (String) value);
				else if (value instanceof Integer)
					values.put(fieldName, (Integer) value);
				else if (value instanceof Double)
					values.put(fieldName, (Double) value);
				else if (value instanceof Long)
					values.put(fieldName, (Long) value);
				else if (value instanceof Float)
					values.put(fieldName, (Float) value);
				else if (value instanceof Boolean)
					values.put(fieldName, (Boolean) value);
				else if (value instanceof Byte)
					values.put(fieldName, (Byte) value);
				else if (value instanceof Short)
					values.put(fieldName, (Short) value);
				else if (value instanceof byte[])
					values.put(fieldName, (byte[]) value);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        return values;
    }
    
    /**
     * Precondition: a non-null cursor. Reading starts at the first row if the cursor has not moved
     * yet, otherwise at its current row, and runs to the end. Each row becomes a new bean made
     * through the no-argument constructor, and fields with no matching column keep their default
     * values.
     */
    public ArrayList<T> cursor2Bean(Cursor cursor) {
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        ArrayList<T> list = new ArrayList<>();
        Field[] fields = beanClass.getFields();
        
        // On an empty cursor moveToFirst fails, but the do loop still runs once. The first read of
        // a matching column then throws, the catch drops that bean, and the result is an empty
        // list.
        do {
            T data = null;
            try {
                // If construction fails, data stays null, the next field.set on it throws, and
                // that row is skipped.
                data = beanClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                for (Field field : fields) {
                    if (!field.isAccessible())
                        field.setAccessible(true);
                    if (nouseField(field))
                        continue;
                    int index = cursor.getColumnIndex(field.getName());
                    if (index == -1)
                        continue;
                    
                    if (field.isAccessible())
                        field.setAccessible(true);
                    Class<?> type = field.getType();
					// Byte is read with getShort and narrowed by the cast. A boolean is true only
					// for the stored value 1, and any other value reads as false.
					if (type == String.class)
						field.set(data, cursor.getString(index));
					else if (type == Integer.TYPE)
						field.set(data, cursor.getInt(index));
					else if (type == Double.TYPE)
						field.set(data, cursor.getDouble(index));
					else if (type == Long.TYPE)
						field.set(data, cursor.getLong(index));
					else if (type == Float.TYPE)
						field.set(data, cursor.getFloat(index));
					else if (type == Boolean.TYPE)
						field.set(data, cursor.getInt(index) == 1);
					else if (type == Byte.TYPE)
						field.set(data, (byte) cursor.getShort(index));
					else if (type == Short.TYPE)
						field.set(data, cursor.getShort(index));
					else if (type == byte[].class)
						field.set(data, cursor.getBlob(index));
                }
                // Reached only when every field was set without an exception, so a row that fails
                // partway is left out rather than added half filled.
                list.add(data);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (cursor.moveToNext());
        return list;
    }
    
    /**
     * True for fields that are not public or are final; such fields get no column and are neither
     * written nor read back. Example: public final int MAX in a bean is ignored.
     */
    private boolean nouseField(Field field) {
        int modifiers = field.getModifiers();
        return (modifiers & Modifier.PUBLIC) == 0
                || (modifiers & Modifier.FINAL) != 0;
    }
    
}
