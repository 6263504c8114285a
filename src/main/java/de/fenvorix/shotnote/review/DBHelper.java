/*
 * Wraps one SQLite database of five tables (snapnote, user, comment, category and the
 * snapnote_category link table) behind a single cached helper. Each insert, update and delete
 * method takes a writable handle and writes one table, except deleteSnapnote, which clears
 * dependent rows first. The raw getters return open cursors that the caller must close. The list
 * builders walk such cursors into Snapnote, Comment, Category and User objects and close the
 * cursors themselves. Building each Snapnote runs further queries for its user, categories and
 * comments, so one list call issues several queries per snapnote.
 */
package de.fenvorix.shotnote.review;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Database file name handed to SQLiteOpenHelper; changing it makes the helper open or create a
	 * different, empty file.
	 */
	static final String DATABASE_NAME = "SnapnoteDB";

	/**
	 * The one cached helper; both getInstance and invalidate read and write it while holding the
	 * DBHelper.class lock.
	 */
	private static DBHelper instance;

	/**
	 * Builds the helper lazily on the first call; later calls ignore their context and return the
	 * cached object, so the Context from the first call is the one kept. Being static
	 * synchronized, it locks DBHelper.class.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	/**
	 * Closes the cached helper and clears the reference; the next getInstance builds a fresh one.
	 */
	public void invalidate() {
		// Takes the same DBHelper.class monitor as getInstance, so a concurrent getInstance cannot
		// hand out the helper while it is being closed; it closes whatever instance is cached,
		// which need not be this object.
		synchronized (DBHelper.class) {
			if (instance != null) instance.close();
			instance = null;
		}
	}

	private DBHelper(Context context) {
		// Version 7: raising this number makes the next open call onUpgrade, which drops every
		// table.
		super(context, DATABASE_NAME, null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs when the database file is first created; IF NOT EXISTS lets onUpgrade reuse it
		// after dropping tables. Dates and the favourite/archived flags are stored as text, and
		// the flags are read back with Boolean.valueOf, so only "true" in any letter case reads as
		// true.
		db.execSQL("create table IF NOT EXISTS snapnote (id integer primary key, title text, imageuri text, user_id integer, date_time text, favourite text, archived text, FOREIGN KEY(user_id) REFERENCES user(id))");
		db.execSQL("create table IF NOT EXISTS user (id integer primary key, username text, picture text)");
		db.execSQL("create table IF NOT EXISTS comment (id integer primary key, user_id integer, snapnote_id integer, content text, date_time text, FOREIGN KEY(user_id) REFERENCES user(id), FOREIGN KEY(snapnote_id) REFERENCES snapnote(id))");
		// Names are unique, and ON CONFLICT IGNORE makes a duplicate insert skip quietly instead
		// of failing; since insertCategory lowercases first, "Work" and "work" collide.
		db.execSQL("create table IF NOT EXISTS category (id integer primary key, name text, color text, UNIQUE(name) ON conflict IGNORE)");
		db
				.execSQL("create table IF NOT EXISTS snapnote_category (id integer primary key, snapnote_id integer, category_id, FOREIGN KEY(snapnote_id) REFERENCES snapnote(id), FOREIGN KEY(category_id) REFERENCES category(id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade, whatever the old version, drops all five tables with their rows and
		// rebuilds the schema; no data is carried over.
		db.execSQL("DROP TABLE IF EXISTS snapnote");
		db.execSQL("DROP TABLE IF EXISTS category");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS comment");
		db.execSQL("DROP TABLE IF EXISTS snapnote_category");
		onCreate(db);
	}

	/**
	 * Returns false when insert fails and gives back -1; the new row id is only logged.
	 */
	public boolean insertSnapnote(String title, String imageUri, Integer user_id, String dateTime, String favourite, String archived) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", title);
		contentValues.put("imageuri", imageUri);
		contentValues.put("user_id", user_id);
		contentValues.put("date_time", dateTime);
		contentValues.put("favourite", favourite);
		// Flags are stored exactly as passed; getNewSnapnotes and getAllArchivedSnapnotes match
		// only the exact texts 'false' and 'true'.
		contentValues.put("archived", archived);
		long id = db.insert("snapnote", null, contentValues);
		Log.d("DBHelper", id + "");
		return id != -1;
	}

	public boolean insertComment(Integer user_id, Integer snapnote_id, String content, Date dateTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", user_id);
		contentValues.put("snapnote_id", snapnote_id);
		contentValues.put("content", content);
		// A formatter is built per call with a day-first pattern in the default locale and time
		// zone; getComments hands this text back unparsed.
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dateTime);
		contentValues.put("date_time", date);
		// The insert result is not checked, and true is returned in every case.
		db.insert("comment", null, contentValues);
		return true;
	}

	public boolean insertUser(String username, String image) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("username", username);
		contentValues.put("picture", image);
		db.insert("user", null, contentValues);
		return true;
	}

	public long insertCategory(String name, String color) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// Lowercased so stored names line up with the lowercased LIKE pattern in
		// getCategoriesByName and the unique rule ignores letter case.
		contentValues.put("name", name.toLowerCase());
		contentValues.put("color", color);
		// Returns the new row id, or -1 when the insert fails.
		return db.insert("category", null, contentValues);
	}

	public long insertCategory_snapnote(Integer snapnote_id, long category_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("snapnote_id", snapnote_id);
		contentValues.put("category_id", category_id);
		// Returns the row id or -1. The table has no unique rule on the pair, so the same link can
		// be stored twice.
		return db.insert("snapnote_category", null, contentValues);
	}

	public Cursor getSnapnote(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The cursor comes back open; closing it is the caller's job, as for every raw getter
		// here.
		Cursor res = db.rawQuery("select * from snapnote where id=" + id, null);
		return res;
	}

	public Cursor getUser(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from user where id=" + id, null);
		return res;
	}

	public Cursor getCategory(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from category where id=" + id, null);
		return res;
	}

	public Cursor getCategoriesByName(String name) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The name is lowercased and wrapped in %, giving a substring match: "Work" becomes
		// "%work%", which matches "work" and "homework". A % or _ typed in the name acts as a
		// wildcard.
		Cursor res = db.rawQuery("select * from category where name LIKE ?",
				new String[] { "%" + name.toLowerCase() + "%" });
		return res;
	}

	public Cursor getComment(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from comment where id=" + id, null);
		return res;
	}

	public Cursor getNewSnapnotes() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows whose archived text is null or anything other than exactly 'false' are left out.
		Cursor res = db.rawQuery("select * from snapnote where archived='false'", null);
		return res;
	}

	public Cursor getCommentsBySnapnote(Integer snapnote_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from comment where snapnote_id=" + snapnote_id, null);
		return res;
	}

	public Cursor getCategoriesBySnapnote(Integer snapnote_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Finds categories through the link table; because of IN, a category linked twice to the
		// same snapnote still comes back once.
		Cursor res = db.rawQuery("select * from category where id in (SELECT category_id FROM snapnote_category where snapnote_id="
				+ snapnote_id + ")", null);
		return res;
	}

	public Cursor getUserById(Integer user_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Same row as getUser; id is the primary key, so at most one row exists anyway.
		Cursor res = db.rawQuery("select * from user where id=" + user_id + " LIMIT 1", null);
		return res;
	}

	public boolean updateSnapnote(String title, String imageUri, Integer user_id, String dateTime, boolean favourite, boolean archived,
			Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", title);
		contentValues.put("imageuri", imageUri);
		contentValues.put("user_id", user_id);
		contentValues.put("date_time", dateTime);
		contentValues.put("favourite", Boolean.toString(favourite));
		contentValues.put("archived", Boolean.toString(archived));
		// Rewrites every column of row id, storing nulls where the arguments are null; the flags
		// become "true"/"false" text. The update count is not checked, so true is returned in
		// every case.
		db.update("snapnote", contentValues, "id = ? ", new String[] { Integer.toString(id) });
		return true;
	}

	public Integer deleteSnapnote(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Comment and link rows go first so none is left pointing at the removed id; the result is
		// the number of snapnote rows deleted, 0 if no row had that id.
		db.delete("comment", "snapnote_id = ? ", new String[] { Integer.toString(id) });
		db.delete("snapnote_category", "snapnote_id = ? ", new String[] { Integer.toString(id) });
		return db.delete("snapnote", "id = ? ", new String[] { Integer.toString(id) });
	}

	public Integer deleteComment(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("comment", "id = ? ", new String[] { Integer.toString(id) });
	}

	public Integer deleteCategory(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("category", "id = ? ", new String[] { Integer.toString(id) });
	}

	public Integer deleteCategoryFromSnapnote(Integer snapnote_id, Integer category_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every link row for the pair, including duplicates, and returns how many were
		// deleted.
		return db.delete("snapnote_category", "snapnote_id= " + snapnote_id + " AND category_id =" + category_id, null);
	}

	public ArrayList<Snapnote> getAllNewSnapnotes() {
		Cursor res = getNewSnapnotes();
		return getSnapnoteFromCursor(res);
	}

	/**
	 * Consumes and closes the cursor passed in; an empty cursor yields an empty list. For each row
	 * it runs three more queries: one for the user, one for the linked categories (a null name
	 * selects the by-snapnote branch of getCategories) and one for the comments.
	 */
	private ArrayList<Snapnote> getSnapnoteFromCursor(Cursor res) {
		ArrayList<Snapnote> array_list = new ArrayList<Snapnote>();
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			Snapnote snapnote = new Snapnote();
			snapnote.setId(res.getInt(res.getColumnIndex("id")));
			snapnote.setDate(res.getString(res.getColumnIndex("date_time")));
			snapnote.setTitle(res.getString(res.getColumnIndex("title")));
			String imageUri = res.getString(res.getColumnIndex("imageuri"));

			snapnote.setImage(imageUri);
			snapnote.setFavourite(Boolean.valueOf(res.getString(res.getColumnIndex("favourite"))));
			snapnote.setArchived(Boolean.valueOf(res.getString(res.getColumnIndex("archived"))));

			// If user_id matches no row, the snapnote gets a User whose fields are all null.
			snapnote.setUser(this.getUserEntity(res.getInt(res.getColumnIndex("user_id"))));
			snapnote.setCategories(getCategories(snapnote.getId(), null));
			snapnote.setComments(getComments(snapnote.getId()));
			array_list.add(snapnote);
			res.moveToNext();
		}
		res.close();
		return array_list;
	}

	public ArrayList<Comment> getComments(Integer id) {
		ArrayList<Comment> array_list = new ArrayList<Comment>();
		Cursor res = getCommentsBySnapnote(id);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			Comment comment = new Comment();
			// date_time is kept as the stored text, in the format written by insertComment or
			// updateComment.
			comment.setDateTime(res.getString(res.getColumnIndex("date_time")));
			comment.setContent(res.getString(res.getColumnIndex("content")));
			comment.setId(res.getInt(res.getColumnIndex("id")));
			comment.setUser(getUserEntity(res.getInt(res.getColumnIndex("user_id"))));
			comment.setSnapnoteId(res.getInt(res.getColumnIndex("snapnote_id")));
			array_list.add(comment);
			res.moveToNext();
		}
		res.close();

		return array_list;
	}


	/**
	 * A null name looks categories up by snapnote id. Any non-null name ignores id and runs the
	 * substring name search instead.
	 */
	public List<Category> getCategories(Integer id, String name) {
		List<Category> array_list = new ArrayList<Category>();
		Cursor res ;
		if(name == null){
			res = getCategoriesBySnapnote(id);
		}else{
			res = getCategoriesByName(name);
		}
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			Category category = new Category();
			category.setId(res.getInt(res.getColumnIndex("id")));
			category.setName(res.getString(res.getColumnIndex("name")));
			category.setColor(res.getString(res.getColumnIndex("color")));
			array_list.add(category);
			res.moveToNext();
		}
		res.close();

		return array_list;
	}

	/**
	 * Closes the cursor it is given, so the caller must not use it afterwards.
	 */
	public List<Category> getCategoriesByCursor(Cursor res) {
		List<Category> array_list = new ArrayList<Category>();
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			Category category = new Category();
			category.setId(res.getInt(res.getColumnIndex("id")));
			category.setName(res.getString(res.getColumnIndex("name")));
			category.setColor(res.getString(res.getColumnIndex("color")));
			array_list.add(category);
			res.moveToNext();
		}
		res.close();

		return array_list;
	}


	/**
	 * When no row matches, returns a User with all fields null rather than null.
	 */
	public User getUserEntity(Integer id) {
		User user = new User();
		Cursor user_cursor = getUser(id);
		user_cursor.moveToFirst();
		if (user_cursor.isAfterLast() == false) {
			user.setId(user_cursor.getInt(user_cursor.getColumnIndex("id")));
			user.setPictureUri(user_cursor.getString(user_cursor.getColumnIndex("picture")));
			user.setUsername(user_cursor.getString(user_cursor.getColumnIndex("username")));
		}
		user_cursor.close();
		return user;
	}

	/**
	 * Ids are joined as "3,7,9" for the IN clause. Archive filter: showArchived false keeps only
	 * unarchived rows; true with showNew false keeps only archived rows; true with showNew true
	 * applies no archive filter.
	 */
	public ArrayList<Snapnote> getSnapnoteIn(List<Integer> categoriesIds, boolean showArchived, boolean showNew) {
		StringBuilder categoriesIdsStringBuilder = new StringBuilder();
		String categoriesIdsString = "";
		if (!categoriesIds.isEmpty()) {
			for (Integer categoryId : categoriesIds) {
				categoriesIdsStringBuilder.append(categoryId);
				categoriesIdsStringBuilder.append(',');
			}
			// drop the trailing comma
			categoriesIdsString = categoriesIdsStringBuilder.substring(0, categoriesIdsStringBuilder.length() - 1);
		}
		SQLiteDatabase db = this.getReadableDatabase();
		// The "where 1=1" lets each optional filter begin with AND. For example, ids [4] with
		// showArchived false give "... AND id IN (select snapnote_id from snapnote_category where
		// category_id IN (4)) AND archived='false'". A snapnote linked to any listed category
		// matches, and only once. An empty list drops the category filter.
		String query = "select * from snapnote where 1=1"
				+ (categoriesIds.isEmpty() ? ("") : (" AND id IN (select snapnote_id from snapnote_category where category_id IN ("
						+ categoriesIdsString + "))")) + (!showArchived ? (" AND archived='false' ")
						: (!showNew ? " AND archived='true'" : ""));
		Cursor res = db.rawQuery(query, null);
		return getSnapnoteFromCursor(res);
	}

	public List<Category> getCategoriesIn(List<Integer> categoriesIds) {
		StringBuilder categoriesIdsStringBuilder = new StringBuilder();
		String categoriesIdsString = "";
		if (!categoriesIds.isEmpty()) {
			for (Integer categoryId : categoriesIds) {
				categoriesIdsStringBuilder.append(categoryId);
				categoriesIdsStringBuilder.append(',');
			}
			// drop the trailing comma
			categoriesIdsString = categoriesIdsStringBuilder.substring(0, categoriesIdsStringBuilder.length() - 1);
		}else{
			// Returns the shared immutable empty list without opening the database; callers cannot
			// add to it.
			return Collections.EMPTY_LIST;
		}


		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select * from category where 1=1"
				+ (categoriesIds.isEmpty() ? ("") : (" AND id IN ("
						+ categoriesIdsString + ")")) ;
		Cursor res = db.rawQuery(query, null);
		return getCategoriesByCursor(res);
	}

	public ArrayList<Snapnote> getAllArchivedSnapnotes() {
		Cursor res = getArchivedSnapnotes();
		return getSnapnoteFromCursor(res);
	}

	private Cursor getArchivedSnapnotes() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches only rows whose archived text is exactly 'true'.
		Cursor res = db.rawQuery("select * from snapnote where archived='true'", null);
		return res;
	}

	public boolean updateComment(Integer user_id, Integer snapnote_id, String content, Date dateTime, Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", user_id);
		contentValues.put("snapnote_id", snapnote_id);
		contentValues.put("content", content);
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dateTime);
		contentValues.put("date_time", date);
		// Replaces date_time with the newly formatted time. The update count is not checked, so
		// true is returned in every case.
		db.update("comment", contentValues, "id = ? ", new String[] { Integer.toString(id) });
		return true;
	}

}
