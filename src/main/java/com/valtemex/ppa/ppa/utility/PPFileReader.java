/*
 * Manages two JSON stores on external storage. The first is a log object (myConfigObject) in a
 * file named by the gallerydb resource at the storage root, holding a timestamped logs array. The
 * second is a gallery object (myGalleryObject) in .galleryDB inside the gallery folder, whose log
 * array holds one record per photo keyed by the DB_ constants. getmSharedInstance loads the log
 * file once, while getDBJSONArray reads the gallery file lazily when the gallery object is empty.
 * Writers change memory and then overwrite the matching file, and writeImageMetaData stamps EXIF
 * date, GPS, orientation and a loft-distance note into a photo.
 */
package com.valtemex.ppa.ppa.utility;

import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.valtemex.ppa.ppa.GPS;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPFileReader {
    /**
     * Read from the string resource when the class loads, so PPAAppController must be ready first.
     * The same holds for the gallery folder fields below, which are set at construction.
     */
    public static String FILE_NAME = PPAAppController.getInstance().getString(R.string.gallerydb);
    private static PPFileReader mSharedInstance = null;
    public static String DB_NAME = "name";
    public static String DB_DATE = "date";
    public static String DB_TIME = "time";
    public static String DB_VALID = "isValid";
    public static String DB_TIMEINTERVAL = "interval";
    public static String DB_FILE_PATH = "filePath";
    public static String DB_UPLOAD_STATUS = "isUploaded";
    public static String RACE_ID = "raceid";
    public static String PHOTO_STATUS ="photostatus";


    /**
     * Key of the image-record array inside myGalleryObject, distinct from the logs key used in
     * myConfigObject.
     */
    public static String DB_KEY = "log";
    public static String DB_NAME_MIX = "namemixpanel";
    public static String DB_TIMEINTERVAL_MIX = "intervalmixpanel";
    public static String DB_DATE_MIX = "datemixpanel";
    public static String DB_TIME_MIX = "timemixpanel";
    public static String DB_VALID_MIX = "isValidmixpanel";
    public static String DB_Longitude_MIX = "latitudemix";
    public static String DB_Latitude_MIX = "longitudemix";
    public static String DB_lat1_MIX = "latitude1mix";
    public static String DB_long1_MIX = "longitude1mix";
    public static String DB_ser_LAT_MIX = "latitude";
    public static String DB_ser_LONG_MIX = "longitude";
    public static String DB_ser_LOFT_DIST_MIX = "loftDistance";

    public static String DB_BirdSubmitted = "isBirdSubmitted";

    SharedPreferences sharedpreferences;
    public JSONObject myConfigObject = new JSONObject();
    /**
     * Starts empty and is filled from .galleryDB only by getDBJSONArray, which addNewImage and
     * updateImage call before touching it.
     */
    public JSONObject myGalleryObject = new JSONObject();
    public JSONObject selectedJSONObject=null;
    /**
     * Shared by saveLog, getJSONArray and checkInitailSetup. getJSONArray sets its time zone, so
     * timestamps follow the device zone until that first call and Asia/Kolkata after it.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
    /**
     * This folder must exist before any gallery write; createGalleryDirectory makes it.
     */
    public String GALLERY_FOLDER_PATH = Environment.getExternalStorageDirectory()+"/"+PPAAppController.getInstance().getString(R.string.galleryfolder);
    public String GALLERY_DB_FILE_NAME = ".galleryDB";
    public String GALLERY_FOLDER_NAME = PPAAppController.getInstance().getString(R.string.galleryfolder);

    /**
     * Creates the single instance and loads the log file on the first call only; later calls reuse
     * it.
     */
    public static PPFileReader getmSharedInstance() {
        if(mSharedInstance==null){
            mSharedInstance = new PPFileReader();
            mSharedInstance.loadJsonObject();
        }
        return mSharedInstance;
    }

    /**
     * Gets the state of External Storage.
     * @return True if is Storage ReadOnly, otherwise false.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }


    /**
     * Gets the state of External Storage.
     * @return True if is Storage Available, otherwise false.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Follows the same flow as in PPAPreference. Nothing happens unless storage is mounted
     * writable, and a missing file is seeded by checkInitailSetup and re-read. Content under 2
     * characters, or content that fails to parse, leaves the current object in place.
     */
    public void loadJsonObject(){
        if(!isExternalStorageAvailable() || isExternalStorageReadOnly()){
            return;
        }
        String fileContent = readFromFile();
        if(fileContent==null){
            checkInitailSetup();
            fileContent = readFromFile();
        }
        try {
            if(fileContent!=null&& fileContent.length()>=2){
                myConfigObject = new JSONObject(fileContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyDataChanged(){

    }
    /**
     * Returns the live logs array inside myConfigObject, so appending to it changes the object
     * directly. If the array is absent, one with an App Installed entry is created in memory but
     * not saved. Returns null if reading the array throws.
     */
    public JSONArray getJSONArray(){
        Date date = new Date();
        formatter.setTimeZone(pondyTimeZone);
        String dateString = formatter.format(date);
        JSONArray array = null;
        try {
            if(myConfigObject.has("logs")){
                array = myConfigObject.getJSONArray("logs");
            }else{
                array = new JSONArray();
                array.put(dateString + ": App Installed");
                myConfigObject.put("logs",array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }
    /**
     * dateString is formatted before getJSONArray sets the formatter's zone. The entry 'timestamp:
     * value' is appended to the live array, and then the whole log file is rewritten.
     */
    public void saveLog(String value,boolean send){
        Date date = new Date();
        String dateString = formatter.format(date);
        JSONArray logArray = getJSONArray();
        logArray.put(dateString + ": " + value);
        saveToDisk();
    }
    /**
     * Overwrites .galleryDB in the gallery folder. If that folder is missing, createNewFile
     * throws, the IOException is printed and nothing is written.
     */
    public void writeLogToDB(String value){
        try {
            File myFile = new File(GALLERY_FOLDER_PATH,GALLERY_DB_FILE_NAME);
            if (!myFile.exists()){
                myFile.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(value.getBytes());
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * getDBJSONArray runs for its side effect of loading myGalleryObject from disk when it is
     * empty, and the array is then fetched again from the object or created if absent. The record
     * is appended even when one with the same name already exists. The gallery file is rewritten
     * afterwards, also after a caught exception.
     */
    public void addNewImage(JSONObject image){
        try {
            JSONArray logArray = getDBJSONArray();
            logArray = null;
            if(myGalleryObject==null){
                myGalleryObject = new JSONObject();
            }else if(myGalleryObject.has(DB_KEY)){
                logArray = myGalleryObject.getJSONArray(DB_KEY);
            }
            if(logArray==null){
                logArray = new JSONArray();
            }
            logArray.put(image);
            myGalleryObject.put(DB_KEY,logArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveGalleryDBToDisk();
    }


    /**
     * Names are compared case-insensitively, and an image without a name replaces nothing. A
     * record whose name matches no entry is not added, so new records go through addNewImage.
     */
    public void updateImage(JSONObject image){
        try {
            JSONArray logArray = getDBJSONArray();
            logArray = null;
            if(myGalleryObject==null){
                myGalleryObject = new JSONObject();
            }else{
                if(myGalleryObject.has(DB_KEY)){
                    logArray = myGalleryObject.getJSONArray(DB_KEY);
                }
                // replace every entry whose name matches the given image
                for(int i=0;i<logArray.length();i++){
                    JSONObject obj = logArray.getJSONObject(i);
                    if(image.has("name") && obj.has("name") && obj.getString("name").equalsIgnoreCase(image.getString("name"))){
                        logArray.put(i,image);
                    }
                }
            }
            myGalleryObject.put(DB_KEY,logArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveGalleryDBToDisk();
    }
    /**
     * Builds a record holding only the name, date and time keys; the other DB_ keys are absent
     * from it.
     */
    public void addNewImage(String name, String date,String time){
        try {
            JSONObject question = new JSONObject();
            question.put(DB_NAME, name);
            question.put(DB_DATE, date);
            question.put(DB_TIME, time);
            addNewImage(question);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads .galleryDB, giving null when the file is missing and the empty string on a read error.
     * Otherwise it returns the lines joined without breaks.
     */
    private String readFromLogFile() {
        String outputString = "";

        try {
            String filePath = GALLERY_FOLDER_PATH+"/"+GALLERY_DB_FILE_NAME;
            File myFile = new File(filePath );
            if(!myFile.exists()){
                return null;
            }
            FileInputStream  fIn = new FileInputStream(filePath);
            InputStreamReader myReader = new InputStreamReader(fIn);
            BufferedReader myBufReader = new BufferedReader(myReader);
            String aDataRow = "";
            StringBuilder aBuffer = new StringBuilder();
            while ((aDataRow = myBufReader.readLine()) != null) {
                aBuffer.append(aDataRow);
            }
            fIn.close();
            outputString = aBuffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return outputString;
    }

    /**
     * Stored through PPAPreference under lastKnownServersynDifference, so the value lives in that
     * other JSON file and putLong's reload rule applies.
     */
    public void saveLastTimeStampDifference(long logOffSetDate){
        PPAPreference.getSharedInstance().putLong("lastKnownServersynDifference", logOffSetDate);
    }
    /**
     * Replaces the whole image array with the given one, so the caller passes the entries to keep
     * rather than the ones to remove. The gallery file is then rewritten.
     */
    public void deleteSelectedObjects(JSONArray array){
        try {
            myGalleryObject.put(DB_KEY,array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveGalleryDBToDisk();
    }
    public void saveGalleryDBToDisk(){
        writeLogToDB(this.myGalleryObject.toString());
    }

    /**
     * Reads the file only while myGalleryObject is null or empty, so after the first successful
     * load later calls use memory. Returns the live array, or null when the log key is absent, the
     * file is missing or empty, or parsing fails.
     */
    public JSONArray getDBJSONArray(){
        try {
            if(myGalleryObject==null||myGalleryObject.length()==0){
                String dbString = readFromLogFile();
                if(dbString!=null&&dbString.length()>0){
                    try {
                        myGalleryObject = new JSONObject(dbString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if(myGalleryObject!=null&&myGalleryObject.has(DB_KEY)){
                return myGalleryObject.getJSONArray(DB_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Writes myConfigObject, the log store, to the root-level file; saveGalleryDBToDisk is the
     * gallery counterpart.
     */
    public void saveToDisk(){
        writeLogToFile(this.myConfigObject.toString());
    }
    /**
     * Seeds the logs array the same way getJSONArray does, but always writes the log file
     * afterwards.
     */
    public void checkInitailSetup(){
        Date date = new Date();
        String dateString = formatter.format(date);
        try {
            if(myConfigObject.has("logs")){
                JSONArray array = myConfigObject.getJSONArray("logs");
            }else{
                JSONArray array = new JSONArray();
                array.put(dateString + ": App Installed");
                myConfigObject.put("logs",array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveToDisk();
    }
    /**
     * mkdir creates just the final folder, whose parent is the external storage root.
     */
    public void createGalleryDirectory(){
        String galleryFolderPath = Environment.getExternalStorageDirectory() + "/" + GALLERY_FOLDER_NAME;
        File temp = new File(galleryFolderPath);
        if (!temp.exists()) {
            temp.mkdir();
        }
    }
    /**
     * Overwrites the root-level log file with value's bytes in the platform default charset.
     */
    public void writeLogToFile(String value){
        try {
            File myFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME );
            if (!myFile.exists()){
                myFile.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(value.getBytes());
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private String readFromFile() {
        String outputString = "";
        try {
            String filePath = Environment.getExternalStorageDirectory()+"/"+FILE_NAME;
            File myFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME );
            if(!myFile.exists()){
                return null;
            }
            FileInputStream  fIn = new FileInputStream(filePath);
            InputStreamReader myReader = new InputStreamReader(fIn);
            BufferedReader myBufReader = new BufferedReader(myReader);
            String aDataRow = "";
            StringBuilder aBuffer = new StringBuilder();
            while ((aDataRow = myBufReader.readLine()) != null) {
                aBuffer.append(aDataRow);
            }
            fIn.close();
            outputString = aBuffer.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return outputString;
    }

    public long getLastTimeStampDifference() {
        return PPAPreference.getSharedInstance().getLong("lastKnownServersynDifference", 0);
    }

    /**
     * Produces the long form with weekday name, month name, day, year and 12-hour time with
     * seconds, used for TAG_DATETIME.
     */
    SimpleDateFormat exifformatter = new SimpleDateFormat("EEEE, MMMM d, yyyy hh:mm:ss a");
    /**
     * Both formatters are switched to this zone when used. Field initialisers run at construction,
     * so it is set before any method reads it.
     */
    TimeZone pondyTimeZone = TimeZone.getTimeZone("Asia/Kolkata");
    public void writeImageMetaData(File imgFile , Date photoTakenDate,int orientation, double latitude ,double longitude) throws IOException {
        try {
            exifformatter.setTimeZone(pondyTimeZone);
            ExifInterface exif = new ExifInterface(imgFile.getCanonicalPath());
            String dateString = exifformatter.format(photoTakenDate);
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateString);
            exif.setAttribute(ExifInterface.TAG_COPYRIGHT, "PPA");
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, String.valueOf(photoTakenDate.getTime()));
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateString);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(longitude));
            // Files whose names contain liberation_ get no maker note, so
            // photoTakenDistanceFromLoft is not called for them.
            if(!imgFile.getName().contains("liberation_")){
                exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, PPAStoreRoom.photoTakenDistanceFromLoft(latitude, longitude));
            }
            // Only 90, 180 and 270 set the tag; any other angle, such as 0, leaves the orientation
            // the file already had.
            switch(orientation) {
                case 90:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                    break;
                case 180:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                    break;
                case 270:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                    break;
            }
            // No attribute reaches the file before saveAttributes. The reopened copy below reads
            // the stored values back for the log.
            exif.saveAttributes();
            ExifInterface savedExif = new ExifInterface(imgFile.getCanonicalPath());
            String copyright = savedExif.getAttribute(ExifInterface.TAG_COPYRIGHT);
            String datetime = savedExif.getAttribute(ExifInterface.TAG_DATETIME);
            String longt = savedExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String latt = savedExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            Log.v("latiResult" ,""+ longt +","+latitude);
            Log.v("TAG_COPYRIGHT",""+copyright );
            Log.v("datetime",""+datetime );

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
