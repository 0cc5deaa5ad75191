/*
 * Answers location lookups from a bundled SQLite table, citylist, whose rows are told apart by the
 * type column. Type 1 rows carry rovince_id. Type 2 rows carry city_id and the parent rovince_id.
 * Type 3 rows carry area_id and the parent city_id. On first use the database file is copied from
 * a raw resource into a folder under the app root. After that, each public lookup opens the shared
 * handle if it is null or closed, runs its query and closes the handle before returning. Results
 * are strings, empty when no row matches, or lists of maps keyed id and name.
 */
package com.norterix.net.microsearchdoctor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.kwapp.net.fastdevelop.utils.FDFileUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CityDBManager {
	private final Context context;
	private SQLiteDatabase database;
	
	public static final String DB_NAME = "city.db";
	/**
	 * The field is static, so every constructor call reassigns it and all instances share it;
	 * openDatabase reads it, so an instance must be constructed before any lookup.
	 */
	public static String DB_PATH;

	public CityDBManager(Context context) {
		this.context = context;
		DB_PATH = FDFileUtil.getRootPath(context) + "/" + "calreToDoctor" + "/city";
	}
	
	private void openDatabase() {
		this.database=this.openDatabase(DB_PATH+"/"+DB_NAME);
	}

	/**
	 * Copies the bundled city database out of the raw resources on first use, then opens it.
	 */
	private SQLiteDatabase openDatabase(String dbfile) {
		// This stays null, and null is returned, if copying, renaming or opening throws
		// IOException; the error is only logged, not rethrown.
		SQLiteDatabase database=null;
		try {
			
			File f = new File(dbfile);
			// An existing file is reused as it is, so the raw resource is copied only when the
			// target file is absent.
			if (!(f.exists())) {
				
				File dir = new File(DB_PATH);
				dir.mkdirs();
				
				InputStream is = context.getResources().openRawResource(R.raw.city);
				// The resource is written to a .tmp file and renamed afterwards, so an interrupted
				// copy never leaves a partial file under the real name, and the next call copies
				// again.
				File tmp = new File(dbfile + ".tmp");
				try {
					FileOutputStream fos = new FileOutputStream(tmp);
					try {
						byte[] buffer = new byte[1024];
						int count = 0;
						// The copy runs in 1 KB chunks; read returns -1 at end of stream, which
						// ends the loop.
						while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
				// A failed rename becomes an IOException, which is caught below, so the method
				// returns null.
				if (!tmp.renameTo(f)) {
					throw new IOException("Could not move database into place");
				}
			}
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			return database;
		} catch (FileNotFoundException e) {
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
		}
		return database;
	}
	
	/**
	 * The name is matched with LIKE and no wildcards are added, so the whole name must match, with
	 * ASCII letters ignoring case, while % or _ in the input act as patterns; the first matching
	 * type 2 row's city_id is returned, or "" when none matches.
	 */
	public String getCityId(String cityStr){
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		String result = "";
		Cursor cur = database.query("citylist", new String[] { "city_id" },
				"name like ? and type=" + 2 , new String[] { String.valueOf(cityStr) }, null, null,
				null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				result = cur.getString(cur.getColumnIndex("city_id"));
			}
		}
		cur.close();
		closeDatabase();
		return result;
	}
	
	private void closeDatabase() {
		database.close();
	}

	/**
	 * Every type 1 row is returned as a map whose id comes from rovince_id, in whatever order
	 * SQLite yields them because no ordering is given; an empty table gives an empty list.
	 */
	public ArrayList<HashMap<String, Object>> getRovinceList() {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		
		Cursor cur = database.query("citylist", null, " type=" + 1 , null, null, null,
				null);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (cur != null) {
			while (cur.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cur.getString(cur.getColumnIndex("rovince_id")));
				map.put("name", cur.getString(cur.getColumnIndex("name")));
				list.add(map);
			}
		}
		cur.close();
		closeDatabase();
		return list;
	}
	/**
	 * Returns type 2 rows whose rovince_id equals id, with the map's id taken from city_id.
	 */
	public ArrayList<HashMap<String, Object>> getCityList(String id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		Cursor cur = database.query("citylist", null, " type=" + 2 + " and rovince_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (cur != null) {
			while (cur.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cur.getString(cur.getColumnIndex("city_id")));
				map.put("name", cur.getString(cur.getColumnIndex("name")));
				list.add(map);
			}
		}
		cur.close();
		closeDatabase();
		return list;
	}
	/**
	 * Returns type 3 rows whose city_id equals id, with the map's id taken from area_id.
	 */
	public ArrayList<HashMap<String, Object>> getAreaList(String id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		Cursor cur = database.query("citylist", null, " type=" + 3 + " and city_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (cur != null) {
			while (cur.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cur.getString(cur.getColumnIndex("area_id")));
				map.put("name", cur.getString(cur.getColumnIndex("name")));
				list.add(map);
			}
		}
		cur.close();
		closeDatabase();
		return list;
	}

	/**
	 * Uses the first matching type 3 row: its city_id yields the rovince_id through
	 * getProvinceIdByCityId, then both names are fetched and joined before the area name with no
	 * separator, so names A, B and C give "ABC".
	 */
	public String getAddressByAreaId(String area_id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}

		String result = "";
		Cursor cur = database.query("citylist", null, " type=" + 3 + " and area_id=?",
				new String[] { String.valueOf(area_id) }, null, null, null);
		if (cur != null && cur.moveToNext()) {
			String city_id = cur.getString(cur.getColumnIndex("city_id"));
			String rovince_id = getProvinceIdByCityId(city_id);
			result = getRovinceNameByRovinceId(rovince_id) + getCityNameByCityId(city_id)
					+ cur.getString(cur.getColumnIndex("name"));
			Log.d("ww", rovince_id+","+city_id+","+result);
		}
		cur.close();
		closeDatabase();
		return result;
	}
	
	public String getCityNameByCityId(String city_id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		String result = "";
		Cursor cur = database.query("citylist", null, " type=" + 2 + " and city_id=?",
				new String[] { String.valueOf(city_id) }, null, null, null);
		if (cur != null) {
			// If several rows match, the loop leaves the last row's value in result.
			while(cur.moveToNext()){
				result = cur.getString(cur.getColumnIndex("name"));
			}

		}
		cur.close();
		closeDatabase();
		return result;
	}

	public String getProvinceIdByCityId(String city_id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		String result = "";
		Cursor cur = database.query("citylist", null, " type=" + 2 + " and city_id=?",
				new String[] { String.valueOf(city_id) }, null, null, null);
		if (cur != null) {
			while(cur.moveToNext()){
				result = cur.getString(cur.getColumnIndex("rovince_id"));
			}

		}
		cur.close();
		closeDatabase();
		return result;
	}
	
	public String getRovinceNameByRovinceId(String rovince_id) {
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		String result = "";
		Cursor cur = database.query("citylist", null, " type=" + 1 + " and rovince_id=?",
				new String[] { String.valueOf(rovince_id) }, null, null, null);
		if (cur != null) {
			while(cur.moveToNext()){
				result = cur.getString(cur.getColumnIndex("name"));
			}

		}
		cur.close();
		closeDatabase();
		return result;
	}
	/**
	 * Resolves area_id to its city_id and then to the city name; when no area row matches, result
	 * stays "" and is still passed to getCityNameByCityId. Any Throwable is swallowed and the
	 * value reached so far is returned.
	 */
	public String getCityNameByAreaId(String area_id){
		if (database == null || database.isOpen() == false) {
			openDatabase();
		}
		String result = "";
		try {
			Cursor cur = database.query("citylist", new String[] { "city_id" },
					"area_id = ? and type=" + 3, new String[] { String.valueOf(area_id) }, null, null,
					null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					result = cur.getString(cur.getColumnIndex("city_id"));
				}
				result = getCityNameByCityId(result);
				cur.close();
			}

		} catch (Throwable e) {
		}


		closeDatabase();
		return result;
	}
	
	/**
	 * Looks up the id of the city saved from the last location fix, stripping the "\u5e02" suffix.
	 */
	public String getCityIdFromPosition(Context c){
		String cityName="";
		String cityId="";
		try {
			cityName =FDSharedPreferencesUtil.get(c,"msd", "loc_cityName") ;
			// Keeps the text before the first occurrence of the suffix character; a name made only
			// of that character splits into an empty array, so [0] throws and the catch below
			// makes the method return "".
			if (cityName.contains("\u5e02")) {
				cityName = cityName.split("\u5e02")[0];
			}
			cityId = getCityId(cityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return cityId;
	}
    	
}
