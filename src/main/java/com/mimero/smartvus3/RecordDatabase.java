/*
 * Stores saved FrameData records in an SQLite table and exports them as CSV. Each record is
 * Java-serialized into the _patient column next to an app-assigned id, _realid, which is also
 * copied into FrameData.frameIndex. count holds the highest id handed out and is kept in
 * Preferences, so ids keep rising across restarts. records caches the decoded rows: getRecords
 * fills it from the table and returns copies, while addRecord, updateRecord, deleteRecord and
 * deleteAll change the table and the cache together.
 */
package com.mimero.smartvus3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.core.Preferences;

import com.mimero.smartvus.cn.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecordDatabase extends SQLiteOpenHelper {

	/**
	 * Preferences key under which count is persisted.
	 */
	private static String lengthKey = "smartUS_db_length";
	/**
	 * Highest _realid assigned so far; addRecord uses count + 1 for the next record.
	 */
	int count = 0;
	/**
	 * Decoded rows; an empty list counts as not loaded, so getRecords queries the table again on
	 * every call while it is empty.
	 */
	ArrayList<FrameData> records = new ArrayList<>();
    private Context context;
    public RecordDatabase(Context context ) {
		// Database and table are both named test, at schema version 1.
		super(context, "test", null, 1);
		count = Preferences.getInstance(null).getInt(lengthKey,0);
        this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		// _realid is the id every lookup here uses, separate from the autoincrement _id; the
		// serialized object is stored in _patient as a blob even though the column is declared
		// text.
		db.execSQL("CREATE TABLE if not exists [test]("
				+ "_id integer primary key autoincrement," + "_patient text,"
				+ "_realid integer)");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every saved record before recreating it.
		db.execSQL("DROP TABLE IF EXISTS " + "test");
		onCreate(db);
	}

    /**
     * Returns true, meaning comma-delimited CSV, when the default language matches none of the
     * listed prefixes; for those languages the default-locale DecimalFormat writes a comma as
     * decimal mark, and exportCsv uses semicolons instead.
     */
    private boolean usesCommaSeparator() {
        String language = Locale.getDefault().getLanguage();
        // List of languages that use commas as decimal separators
        return !language.startsWith("es") && !language.startsWith("pt") &&
                !language.startsWith("de") && !language.startsWith("el") &&
                !language.startsWith("da") && !language.startsWith("ru") &&
                !language.startsWith("nl") && !language.startsWith("it") &&
                !language.startsWith("fr");
    }

	/**
	 * Also resets the id counter to 0 and persists it, so the next addRecord assigns id 1 again.
	 */
	public void deleteAll(){
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		sqLiteDatabase.execSQL("delete from test");
		sqLiteDatabase.close();

        records.clear();
        count = 0;
        Preferences.getInstance(null).putInt(lengthKey, count);
	}

    /**
     * Builds a header and one row per record with a comma or semicolon delimiter, then writes it
     * to CSV/<date>/ under the app's external files dir; a csv_name of farm gives farm_<date>.csv,
     * and an empty or null name gives <date>.csv. A toast reports success or failure.
     */
    public void exportCsv(String csv_name){
        List<FrameData> json = getRecords();
        StringBuffer fileContent = new StringBuffer();
        if (usesCommaSeparator()) {
            fileContent.append(context.getString(R.string.id_db)
                    + ","
                    + context.getString(R.string.gender_db)
                    + ","
                    + context.getString(R.string.weight_db)
                    + ","
                    + context.getString(R.string.batch_db)
                    + ","
                    + context.getString(R.string.BackFact)
                    + ","
                    + context.getString(R.string.LoinDepth)
                    + ","
                    + context.getString(R.string.LoinArea)
                    + ","
                    + context.getString(R.string.pregstate_db)
                    + ","
                    + context.getString(R.string.farrow_db)
                    + ","
                    + context.getString(R.string.date)
                    + ","
                    + context.getString(R.string.note_db)
                    + "\r\n");
            for (FrameData rec : json) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String timeStamp = formatter.format(rec.frame.timestamp);
                String gender;
                String farrow, pregnancy;
                String note;
                // Type 1 is male, with farrow and pregnancy shown as --; any other type is female,
                // farrow comes from getUnit, and index 6 or 7 maps to Yes or No, anything else to
                // Other.
                if (rec.probe.getType() == 1) {
                    gender = context.getString(R.string.Male);
                    farrow = "--";
                    pregnancy = "--";
                } else {
                    gender = context.getString(R.string.Female);
                    farrow = rec.probe.getUnit();
                    if (rec.probe.getIndex() == 6) {
                        pregnancy = "Yes";
                    } else if (rec.probe.getIndex() == 7) {
                        pregnancy = "No";
                    } else {
                        pregnancy = "Other";
                    }
                }
                note = rec.probe.getNote();
                if(note == null || note.isEmpty()) {
                    note = "--";
                }

                // Back fat is (upper - lower) * scale and loin depth is (baseline - upper) *
                // scale, each left blank when its bound is not positive; lower 100, upper 120,
                // baseline 400 and scale 0.1 give 2.0mm and 28.0mm. The trace label fills the
                // loin-area column and the pregnancy column becomes --.
                if (rec.trace != null) {
                    float scale = rec.trace.getScale();
                    DecimalFormat df = new DecimalFormat("##0.0");
                    float upper = rec.trace.getUpperBound();
                    String backval = "";
                    if (upper > 0)
                        backval = df.format((rec.trace.getUpperBound() - rec.trace
                                .getLowerBound()) * scale) + "mm";
                    String loinval = "";
                    float base = rec.trace.getBaseline();
                    if (base > 0)
                        loinval = df.format((rec.trace.getBaseline() - rec.trace
                                .getUpperBound()) * scale) + "mm";

                    fileContent.append(rec.probe.getName() + "," + gender + ","
                            + rec.probe.getLabel() + "," + rec.probe.getTitle()
                            + "," + backval + "," + loinval + ","
                            + rec.trace.getLabel() + ",--," + farrow + ","
                            + timeStamp + "," + note + "\r\n");
                } else {
                    // Without a trace the three measurement columns are -- and the pregnancy value
                    // worked out above is written.
                    fileContent.append(rec.probe.getName() + "," + gender + ","
                            + rec.probe.getLabel() + "," + rec.probe.getTitle()
                            + "," + "--" + "," + "--" + ","
                            + "--" + "," + pregnancy + ","
                            + farrow + "," + timeStamp + "," + note + "\r\n");
                }
            }
        }else{
            // Same columns and rows as the comma branch, with semicolons so decimal commas stay
            // inside their fields.
            fileContent.append(context.getString(R.string.id_db)
                    + ";"
                    + context.getString(R.string.gender_db)
                    + ";"
                    + context.getString(R.string.weight_db)
                    + ";"
                    + context.getString(R.string.batch_db)
                    + ";"
                    + context.getString(R.string.BackFact)
                    + ";"
                    + context.getString(R.string.LoinDepth)
                    + ";"
                    + context.getString(R.string.LoinArea)
                    + ";"
                    + context.getString(R.string.pregstate_db)
                    + ";"
                    + context.getString(R.string.farrow_db)
                    + ";"
                    + context.getString(R.string.date)
                    + ";"
                    + context.getString(R.string.note_db)
                    + "\r\n");
            for (FrameData rec : json) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String timeStamp = formatter.format(rec.frame.timestamp);
                String gender;
                String farrow, pregnancy;
                String note;
                if (rec.probe.getType() == 1) {
                    gender = context.getString(R.string.Male);
                    farrow = "--";
                    pregnancy = "--";
                } else {
                    gender = context.getString(R.string.Female);
                    farrow = rec.probe.getUnit();
                    if (rec.probe.getIndex() == 6) {
                        pregnancy = "Yes";
                    } else if (rec.probe.getIndex() == 7) {
                        pregnancy = "No";
                    } else {
                        pregnancy = "Other";
                    }
                }
                note = rec.probe.getNote();
                if(note == null || note.isEmpty()) {
                    note = "--";
                }

                if (rec.trace != null) {
                    float scale = rec.trace.getScale();
                    DecimalFormat df = new DecimalFormat("##0.0");
                    float upper = rec.trace.getUpperBound();
                    String backval = "";
                    if (upper > 0)
                        backval = df.format((rec.trace.getUpperBound() - rec.trace
                                .getLowerBound()) * scale) + "mm";
                    String loinval = "";
                    float base = rec.trace.getBaseline();
                    if (base > 0)
                        loinval = df.format((rec.trace.getBaseline() - rec.trace
                                .getUpperBound()) * scale) + "mm";

                    fileContent.append(rec.probe.getName() + ";" + gender + ";"
                            + rec.probe.getLabel() + ";" + rec.probe.getTitle()
                            + ";" + backval + ";" + loinval + ";"
                            + rec.trace.getLabel() + ";--;" + farrow + ";"
                            + timeStamp + ";" + note + "\r\n");
                } else {
                    fileContent.append(rec.probe.getName() + ";" + gender + ";"
                            + rec.probe.getLabel() + ";" + rec.probe.getTitle()
                            + ";" + "--" + ";" + "--" + ";"
                            + "--" + ";" + pregnancy + ";"
                            + farrow + ";" + timeStamp + ";" + note + "\r\n");
                }
            }
        }
        //write the .csv file
        try{
            // The date names both the subfolder and the file, so a second export on the same day
            // with the same csv_name replaces the first.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
            String fileName = date + ".csv";
            if(csv_name != null && !csv_name.isEmpty()){
                fileName = csv_name.toString() + "_" + fileName;
            }

            String content = fileContent.toString();

            File dir_csv = new File(context.getExternalFilesDir(null), "CSV");
            if (!dir_csv.exists()) {//判断文件目录是否存在
                dir_csv.mkdirs();
            }
            File dir_date = new File(dir_csv, date);
            if (!dir_date.exists()) {//判断文件目录是否存在
                dir_date.mkdirs();
            }

            File file = new File(dir_date, fileName);
            OutputStream output = new FileOutputStream(file);
            // UTF-8 byte order mark, written before the text so readers detect the encoding.
            output.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            output.write(content.getBytes());
            output.close();
            Toast.makeText(context, context.getString(R.string.db_complete),Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.db_failed),Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Removes the row whose _realid equals index and the first cached record with that frameIndex;
	 * count is left as it is, so the id is not handed out again.
	 */
	public void deleteRecord(int index) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		sqLiteDatabase.delete("test", "_realid=?",
				new String[] { Integer.toString(index) });

		for (FrameData rec : records) {
			if (rec.frameIndex == index) {
				records.remove(rec);
				// Leaving right after the removal keeps the for-each iterator from stepping over
				// the changed list.
				break;
			}
		}
	}

    public ArrayList<FrameData> getRecords() {

		// Callers get a copy, so changing the returned list does not alter the cache.
		if (records.size() > 0) {
            ArrayList<FrameData> temp = new ArrayList<>();
            temp.addAll(records);
			return temp;
		}

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        if(sqLiteDatabase.isDbLockedByCurrentThread()){
            sqLiteDatabase.notifyAll();
        }
		Cursor cursor = sqLiteDatabase.rawQuery("select * from test", null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A row that fails to deserialize is logged and skipped, so the cache can hold
				// fewer records than the table.
				byte[] tempObjectByte = cursor.getBlob(cursor.getColumnIndex("_patient"));
		        //用于包装字节数组输入流，其中包含将从该流读取的数据.
		        ByteArrayInputStream bais = new ByteArrayInputStream(tempObjectByte);
		        ObjectInputStream objectInputStream = null;
				try {
					//将原始数据的流用对象输入流进行包装，形成对象的输入流
					objectInputStream = new ObjectInputStream(bais);
					//通过对象输入流的readObject()方法读取对象
					FrameData userDetails = (FrameData)objectInputStream.readObject();
					// frameIndex comes from the row's _realid, not from the serialized object.
					userDetails.frameIndex = cursor.getInt(cursor.getColumnIndex("_realid"));
					records.add(userDetails);
					objectInputStream.close();
					bais.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	            //这里需要一个FrameData.class文件才能正确读取
			}
			cursor.close();
		}

		// The next id, count + 1, must be above every stored _realid.
		for (FrameData rec : records) {
			// A saved count of 3 with rows up to _realid 5 raises count to 5, so the next
			// addRecord uses 6.
			if (count < rec.frameIndex)
				count = rec.frameIndex;
		}

        ArrayList<FrameData> temp = new ArrayList<>();
        temp.addAll(records);
		return temp;
	}

	/**
	 * Serializes the record and stores it under id count + 1, then sets record.frameIndex, appends
	 * it to the cache and saves count to Preferences; returns the new id.
	 */
	public long addRecord(FrameData record){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectOutputStream objectOutputStream;
        byte[] objectByte = null;
        try {
            objectOutputStream = new ObjectOutputStream(baos);
            objectOutputStream.writeObject(record);
            objectOutputStream.flush();
            objectByte = baos.toByteArray();
            objectOutputStream.close();
            baos.close();
			ContentValues cv = new ContentValues();
			++count;
			cv.put("_patient", objectByte);
			cv.put("_realid", count);
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			sqLiteDatabase.insert("test", null, cv);
			sqLiteDatabase.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        record.frameIndex = count;
		records.add(record);
		Preferences.getInstance(null).putInt(lengthKey, count);
		return count;
	}

	/**
	 * Overwrites the serialized object in the row whose _realid is index and puts record at the
	 * same position in the cache, keeping list order; record.frameIndex is not set here, and with
	 * no cached match only the table changes.
	 */
	public void updateRecord(FrameData record,int index){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectOutputStream objectOutputStream;
        byte[] objectByte = null;
        try {
            objectOutputStream = new ObjectOutputStream(baos);
            objectOutputStream.writeObject(record);
            objectOutputStream.flush();
            objectByte = baos.toByteArray();
            objectOutputStream.close();
            baos.close();
			ContentValues cv = new ContentValues();
			cv.put("_patient", objectByte);
			String[] whereValues = new String[1];
			whereValues[0] = Integer.toString(index);
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			sqLiteDatabase.update("test", cv, "_realid=?", whereValues);

			sqLiteDatabase.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

		for(int i=0;i<records.size(); ++i){
			FrameData rec = records.get(i);
			if(rec.frameIndex == index){
				records.remove(i);
				records.add(i,record);
				break;
			}
		}
	}
}
