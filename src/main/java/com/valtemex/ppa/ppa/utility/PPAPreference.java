/*
 * Keeps app settings in one JSON object that mirrors a file named by the timedb string resource at
 * the root of external storage, and keeps a few values in two Android SharedPreferences files.
 * getSharedInstance builds the single instance and loads the file. Each put, remove or clear
 * changes the in-memory object and then rewrites the whole file through saveToDisk and
 * writeLogToFile. Reads come from memory, except that getLong and putLong first reload from disk
 * when fewer than three keys are held. Static helpers build device identification strings from
 * Build, TelephonyManager and Settings.Secure.
 */
package com.valtemex.ppa.ppa.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPAPreference {
    static PPAPreference mSharedInstance;
    /**
     * Resolved once, when the class loads, so PPAAppController.getInstance() must already return a
     * working context before any PPAPreference member is touched.
     */
    public static String FILE_NAME = PPAAppController.getInstance().getString(R.string.timedb);
    /**
     * This is the in-memory copy of the file. loadJsonObject and clear replace it with a new
     * object, so a reference held across those calls points at the old one.
     */
    public JSONObject myConfigObject = new JSONObject();

    /**
     * Creates the single instance and fills it from disk on the first call only; later calls
     * return the same object without re-reading the file.
     */
    public static PPAPreference getSharedInstance() {
        if(mSharedInstance==null){
            mSharedInstance = new PPAPreference();
            mSharedInstance.loadJsonObject();
        }
        return mSharedInstance;
    }

    /**
     * Each put stores into memory and then rewrites the complete file at once; nothing is batched,
     * so n puts mean n full writes.
     */
    public void putString(String key, String value) {
        try {
            myConfigObject.put(key, value);
            saveToDisk();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        try {
            myConfigObject.put(key, value);
            saveToDisk();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void putLong(String key, long value) {
        try {
            // With fewer than three keys in memory, the file is re-read first so the new value
            // lands on what disk holds. That covers memory holding only the logs array after a
            // fresh install, or nothing after clear.
            if(myConfigObject.length() < 3){
                loadJsonObject();
            }
            myConfigObject.put(key, value);
            saveToDisk();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The float is widened to double. A NaN or infinite value makes put throw JSONException, which
     * is printed, and neither memory nor the file changes.
     */
    public void putFloat(String key, float value) {
        try {
            myConfigObject.put(key, value);
            saveToDisk();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void putBoolean(String key, boolean value) {
        try {
            myConfigObject.put(key, value);
            saveToDisk();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void remove(String key) {
        myConfigObject.remove(key);
        saveToDisk();
    }
    /**
     * Leaves an empty object, so the file then holds {}. The next getLong or putLong sees zero
     * keys and re-reads that file.
     */
    public void clear() {
        myConfigObject = new JSONObject();
        saveToDisk();
    }
    /**
     * A missing key returns defaultValue. A lookup that throws leaves returnValue null, which also
     * falls back to defaultValue.
     */
    public String getString(String key, String defaultValue) {
        if(!myConfigObject.has(key)){
            return defaultValue;
        }
        String returnValue = null;
        try {
            returnValue = myConfigObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(returnValue==null){
            return defaultValue;
        }
        return returnValue;
    }

    /**
     * Only a missing key yields defaultValue. Unlike getString, a stored value that can't be read
     * as an int returns 0 instead.
     */
    public int getInt(String key, int defaultValue) {
        if(!myConfigObject.has(key)){
            return defaultValue;
        }
        int returnValue = 0;
        try {
            returnValue = myConfigObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
    public long getLong(String key, long defaultValue) {
        // Same reload rule as putLong: with under three keys in memory, the file is re-read before
        // the lookup, which covers an instance whose first load found nothing usable.
        if(myConfigObject.length() < 3){
            loadJsonObject();
        }
        if(!myConfigObject.has(key)){
            return defaultValue;
        }
        // A value that can't be read as a long returns 0, not defaultValue.
        long returnValue = 0;
        try {
            returnValue = myConfigObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
    /**
     * Package-private. The float default is widened to double, and a value that fails to read
     * gives 0.
     */
    double getDouble(String key, float defaultValue) {
        if(!myConfigObject.has(key)){
            return defaultValue;
        }
        double returnValue = 0;
        try {
            returnValue = myConfigObject.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (!myConfigObject.has(key)) {
            return defaultValue;
        }
        // A value getBoolean can't read returns false, whatever defaultValue is.
        boolean returnValue = false;
        try {
            returnValue = myConfigObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
    public boolean contains(String key){
        return myConfigObject.has(key);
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
     * Does nothing unless external storage is mounted writable, leaving the current object in
     * place. A missing file (readFromFile gives null) triggers checkInitailSetup, which writes the
     * logs array, and the file is then read again. Content shorter than 2 characters, such as the
     * empty string from a failed read, is skipped, so {} is the shortest accepted. A parse error
     * is printed and the old object stays.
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
    /**
     * Returns null only when the file does not exist and the empty string on a read error.
     * Otherwise it returns all lines joined without their line breaks, which JSON parsing
     * tolerates.
     */
    private String readFromFile() {
        String outputString = "";
        try {
            // filePath and myFile name the same location built two ways: the string opens the
            // stream and the File serves the existence check.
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
    /**
     * Serialises the whole object to one line of JSON and overwrites the file with it.
     */
    public void saveToDisk(){
        writeLogToFile(this.myConfigObject.toString());
    }
    /**
     * When the object has no logs array, seeds one holding a single entry: the current time in
     * day-month-year 12-hour form, followed by ': App Installed'. The file is written in both
     * cases.
     */
    public void checkInitailSetup(){
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        Date date = new Date();
        try {
            if(myConfigObject.has("logs")){

            }else{
                String formattedString = formatter.format(date);
                JSONArray array = new JSONArray();
                array.put(formattedString+": App Installed");
                myConfigObject.put("logs", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveToDisk();
    }

    /**
     * Truncates the file and replaces it with value's bytes in the platform default charset. An
     * IOException, for example from unwritable storage, is printed and not retried.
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
    /**
     * The interval values live in the lastTimeInterval SharedPreferences file, not in the JSON
     * file, and read as 0 when never set.
     */
    public long getLastSavedTimeDifference() {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("lastTimeInterval", Context.MODE_PRIVATE);
        return sharedPref.getLong("lastelapsedTimeInterval", 0);
    }
    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public void setLastSavedTimeDifference(long time) {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("lastTimeInterval", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("lastelapsedTimeInterval", time);
        editor.commit();
    }
    public long getLastMobileInterentTimeDifference() {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("lastTimeInterval", Context.MODE_PRIVATE);
        return sharedPref.getLong("mobileinternetInterval", 0);
    }
    public void setLastMobileInterentTimeDifference(long time) {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("lastTimeInterval", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("mobileinternetInterval", time);
        editor.commit();
    }
    /**
     * Clears both SharedPreferences files with apply, which writes asynchronously. The JSON file
     * and myConfigObject are left as they are.
     */
    public void clearPreference(){
        PPAAppController.getInstance().getSharedPreferences("lastTimeInterval", Context.MODE_PRIVATE).edit().clear().apply();
        PPAAppController.getInstance().getSharedPreferences("userRegistration", Context.MODE_PRIVATE).edit().clear().apply();
    }
    /**
     * Tries the telephony device id first, then falls back to ANDROID_ID when that is null or
     * empty. Any exception from either lookup is printed and the next step still runs. An
     * identifier of three or more characters is returned; a null or two-character value yields the
     * literal UNKNOWN DEVICE IMEI.
     */
    public static String getDeviceIMEI(){
        String deviceUniqueIdentifier = null;
        try {
            TelephonyManager tm = (TelephonyManager) PPAAppController.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                deviceUniqueIdentifier = tm.getDeviceId();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
                deviceUniqueIdentifier = Settings.Secure.getString(PPAAppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String OSVersionCommand = "getprop ro.hardware";
            Process process = Runtime.getRuntime().exec(OSVersionCommand);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            bufferedReader.readLine();
            process.destroy();
        } catch (IOException e) {
        }
        if(deviceUniqueIdentifier != null && deviceUniqueIdentifier.length()>2){
            return deviceUniqueIdentifier;
        }
        return "UNKNOWN DEVICE IMEI";
    }
    /**
     * The result starts with a space, then the model and the OS release separated by a space.
     */
    public static String getDeviceModalName(){
        return " "+Build.MODEL+" "+ Build.VERSION.RELEASE;
    }
    public static String getDeviceModal(){
        // The version's code name is the VERSION_CODES field holding SDK_INT; getFields has no set order.
        String codeName = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    codeName = field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // When no VERSION_CODES field matches SDK_INT, codeName stays empty and the result ends
        // with a trailing space.
        String ret = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " " + codeName;
        return ret;
    }
    public static String deviceOwnerName(){
        return "";
    }
    /**
     * The registration flag and the generic string values below share the userRegistration
     * SharedPreferences file, which clearPreference wipes.
     */
    public void setUserRegistered(boolean is){
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("userRegistration", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isDeviceRegeredWithName1", is);
        editor.commit();
    }
    public boolean checkUserRegistred() {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("userRegistration", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isDeviceRegeredWithName1", false);
    }
    public void setpreferenceString(String key, String value) {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("userRegistration", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key,value);
        Log.d("valuess",value);
        editor.commit();
    }
    /**
     * A missing key gives the empty string, which is also what gets logged.
     */
    public String getpreferenceString(String key) {
        SharedPreferences sharedPref = PPAAppController.getInstance().getSharedPreferences("userRegistration", Context.MODE_PRIVATE);
        String value = sharedPref.getString(key,"");
        Log.d("taken",value);
        return value;
    }
    /**
     * Parses the stored string. An empty or non-numeric value, such as the empty string from a
     * missing key, throws inside the try and 0 is returned; 42 stored as text gives 42.
     */
    public int getpreferenceIntFromString(String key) {
        String value = getpreferenceString(key);
        int converted = 0;
        try {
            converted = Integer.parseInt(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return converted;
    }
}
