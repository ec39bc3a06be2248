package solmevia.comandaeletronica.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The device's own SQLite store for the card reader: the profile found by the reader's
 * auto-config and the "use the profile" flag. Both live in the single row 1 of the table perfil;
 * the profile is kept as its serialized bytes.
 */
public class ProfileDatabase {
	private static final String DB_NAME = "leitormagnetico.db";

	private Context context;
	private SQLiteDatabase db;
	private StructConfigParameters profile = null;

	public ProfileDatabase(Context context) {
		this.context = context;
	}

	public void initializeDB() {
		// Must run before any other method: db stays null until then. closeDB is the only method
		// that tolerates that.
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS perfil (idPerfil INTEGER PRIMARY KEY, usarPerfil INTEGER NOT NULL, estrutura BLOB)");
		// OR IGNORE keeps an existing row 1 and its values. On the first run it creates the row
		// with the flag off and no profile. Every query below relies on row 1.
		db.execSQL("INSERT OR IGNORE INTO perfil (idPerfil, usarPerfil) VALUES (1, 0)");
	}

	public boolean getIsUseAutoConfigProfile() {
		Cursor c = db.rawQuery("SELECT usarPerfil FROM perfil WHERE idPerfil = 1", null);
		try {
			// Any value but 1 counts as off.
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	public void checkOnUseAutoConfigProfile() {
		db.execSQL("UPDATE perfil SET usarPerfil = ? WHERE idPerfil = 1", new Object[] { 1 });
	}

	public void uncheckOnUseAutoConfigProfile() {
		db.execSQL("UPDATE perfil SET usarPerfil = ? WHERE idPerfil = 1", new Object[] { 0 });
	}

	/**
	 * Reads the stored profile into getProfile(); false when none has been stored (or it cannot
	 * be read), leaving getProfile() as it was.
	 */
	public boolean updateProfileFromDB() {
		Cursor c = db.rawQuery("SELECT estrutura FROM perfil WHERE idPerfil = 1", null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) return false;
			// Needs the Java-serialized form insertResultIntoDB wrote. Bytes that no longer match
			// the class throw, and the method returns false.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
			profile = (StructConfigParameters) in.readObject();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			c.close();
		}
	}

	public StructConfigParameters getProfile() {
		return profile;
	}

	public void setProfile(StructConfigParameters profile) {
		this.profile = profile;
	}

	/** Stores the profile given to setProfile, replacing the one stored before. */
	public void insertResultIntoDB() {
		// A null profile stores NULL, which updateProfileFromDB then reports as none stored.
		byte[] estrutura = null;
		try {
			if (profile != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(profile);
				out.close();
				estrutura = bytes.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When serializing fails, nothing is written and the stored profile stays.
			return;
		}
		db.execSQL("UPDATE perfil SET estrutura = ? WHERE idPerfil = 1", new Object[] { estrutura });
	}

	public void closeDB() {
		if (db != null) db.close();
	}
}
