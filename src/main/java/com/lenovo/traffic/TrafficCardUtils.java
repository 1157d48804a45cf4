/*
 * Static helpers for the card list: dp/px conversion, reading and writing private files and
 * assets, and conversion between the card-list JSON and the list of maps used by
 * TrafficCardService. changeJsonToArray and changeArrayDataToJson share the format
 * {"cardList":[...]}, with one object per card. savaTrafficCardData feeds the latter into
 * writeFile. addPoint appends event names to PointLog.txt in the app's private directory.
 */
package com.lenovo.traffic;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficCardUtils {
    public static String CARD_lIST_PATH = "trafficcard/cardlists.json";
    public static String CARD_lIST_FILENAME = "cardlists.json";
    /**
     * The key under which each map's item is read back; the other three keys hold the same object.
     */
    public static final String CARD_NAME = "tv_traffic_card_name";
    private static final String CARD_ISDEFAULT = "tv_traffic_card_default";
    private static final String CARD_BG = "layout_traffic_card_bg";
    private static final String CARD_LOGO_BG= "iv_traffic_card_logo";
    private static final String CARD_UNOPEN= "layout_traffic_card_unopen";
    public static int TRAFFICCARD_REQUEST_CODE = 0x01;

    public TrafficCardUtils(){}
    public static  int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, so 21 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static  int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Guards the division; a zero density yields 0 instead of an infinite or NaN result cast
        // to int.
        if(scale==0){
            return 0;
        }
        // Example: 25 px at density 1.5 gives 16.67 + 0.5, so 17 dp.
        return (int) (pxValue / scale + 0.5f);
    }
    public static boolean isFileExist(String fileName, String path){
        File file = new File(path, fileName);
        // new File never returns null, so the result is just whether that path exists.
        if(file!=null){
            return file.exists();
        }
        return false;
    }
    public static void writeFile(String fileNameString,String writestr, Context mContext, int mode) throws IOException{
        if(mContext!=null){
            try{
                // MODE_PRIVATE truncates and replaces the file, while MODE_APPEND adds to its end;
                // callers choose which.
                FileOutputStream fout = mContext.openFileOutput(fileNameString, mode);
                if(fout!=null){
                    // Encodes with the platform default charset. Every exception in this block,
                    // null text included, is caught and printed, so the declared IOException does
                    // not reach callers from here.
                    byte [] bytes = writestr.getBytes();
                    fout.write(bytes);
                    fout.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public static String readFile(String fileName, Context mContext) throws IOException{
        // Returns null for a null context or null stream, an empty string if reading fails, and
        // otherwise the decoded contents.
        if(mContext==null){
            return null;
        }
        String res="";
        try{
            FileInputStream fin = mContext.openFileInput(fileName);
            if(fin==null){
                return null;
            }
            // Reads the whole file in one read sized by available().
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            String strRead = new String(buffer);
            // The contents pass through URLDecoder, so %xx sequences are decoded and '+' becomes a
            // space; writeFile applies no matching encoding.
            res = URLDecoder.decode(String.copyValueOf(strRead.toCharArray(), 0 , strRead.length()), "UTF-8");
            fin.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Read file from assets
     *
     * @param fileName
     * @return
     */
    public static String getFromAssets(String fileName, Context mContext){
        if(mContext==null){
            return null;
        }
        StringBuilder Result=new StringBuilder();
        try{
            InputStreamReader inputReader = new InputStreamReader(mContext.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line="";

            // Lines are joined without their line breaks, which JSON tolerates since raw newlines
            // there are only whitespace.
            while((line = bufReader.readLine()) != null)
                Result.append(line);
            bufReader.close();
            inputReader.close();
            return Result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the text read so far is returned, possibly empty.
        return Result.toString();
    }

    /**
     * Parse the card list json into the given list, replacing its contents
     * @param Json
     * @param mTrafficCardOpenItems
     * @param context
     */
    public static void changeJsonToArray(String Json,  ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardOpenItems, Context context){
        if(mTrafficCardOpenItems==null){
            return ;
        }
        // The list is cleared first, so an exception below leaves only the cards parsed before it.
        // Example: with three cards where the second lacks CardBG, getString throws on the missing
        // key and the list holds one card.
        mTrafficCardOpenItems.clear();
        JSONObject jsonObject = null;
        JSONArray aJsonArray =null;
        try {
            jsonObject = new JSONObject(Json);
            if(jsonObject==null || jsonObject.isNull("cardList")){
                return ;
            }
            String aString = jsonObject.getString("cardList");
            aJsonArray = new JSONArray(aString);
            if(aJsonArray==null){
                return ;
            }
            int count = aJsonArray.length();
            for(int i=0; i<count; i++){
                JSONObject item = aJsonArray.getJSONObject(i);
                if(item==null){
                    continue;
                }
                TrafficCardItem info = new TrafficCardItem();
                info.setmActionforLoadApk(item.getString("ActionForLoadApk"));
                info.setmAidlServiceClassName(item.getString("AidlServiceClassName"));
                info.setmPackageName(item.getString("PackageName"));
                info.setmCardAid(item.getString("CardAid"));
                info.setmCardBG(item.getString("CardBG"));
                // City and name come from string resources for every card; the JSON CardCity and
                // CardName keys are not read.
                info.setmCardCity(context.getResources().getString(R.string.card_city_beijing));
                info.setmCardLogoBG(item.getString("CardLogoBG"));
                info.setmCardName(context.getResources().getString(R.string.card_name_beijing));
                info.setmCardIsOpen(item.getBoolean("CardIsOpen"));
                // The same item is stored under all four keys, so a change made through one key is
                // seen through the others.
                HashMap<String, TrafficCardItem> map = new HashMap<String, TrafficCardItem>();
                map.put(CARD_BG, info);
                map.put(CARD_LOGO_BG, info);
                map.put(CARD_NAME,info);
                map.put(CARD_UNOPEN,info);
                mTrafficCardOpenItems.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Convert the card list to json
     * @return
     */
    public static String changeArrayDataToJson( ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardOpenItems){
        if(mTrafficCardOpenItems==null){
            return null;
        }
        TrafficCardItem itemInfo;
        try {
            JSONArray mJsonArray = new JSONArray();
            JSONObject mJsonObject= new JSONObject();
            int count = mTrafficCardOpenItems.size();
            for(int i = 0; i<count; i++){
                // A null map writes this empty item. JSONObject.put drops its null fields, leaving
                // only CardIsOpen false.
                itemInfo = new TrafficCardItem();
                if(mTrafficCardOpenItems.get(i)!=null){
                    itemInfo = mTrafficCardOpenItems.get(i).get(TrafficCardUtils.CARD_NAME);
                }
                if(itemInfo!=null){
                    JSONObject item = new JSONObject();
                    item.put("CardAid", itemInfo.getmCardAid());
                    item.put("CardBG", itemInfo.getmCardBG());
                    item.put("CardCity", itemInfo.getmCardCity());
                    item.put("CardLogoBG", itemInfo.getmCardLogoBG());
                    item.put("CardName", itemInfo.getmCardName());
                    item.put("ActionForLoadApk", itemInfo.getmActionforLoadApk());
                    item.put("AidlServiceClassName", itemInfo.getmAidlServiceClassName());
                    item.put("PackageName", itemInfo.getmPackageName());
                    // No default flag is written, so mCardIsDefault does not survive a save and
                    // reload.
                    item.put("CardIsOpen", itemInfo.ismCardIsOpen());
                    mJsonArray.put(item);
                }
            }
            mJsonObject.put("cardList", mJsonArray);
            return mJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null is returned when the list is null or a JSON put fails.
        return null;
    }
    /**
     * write the card list to filelist
     */
    public static void savaTrafficCardData(ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardItems, Context mContext){
        String s = changeArrayDataToJson(mTrafficCardItems);
        try {
            writeFile(CARD_lIST_FILENAME, s, mContext, Context.MODE_PRIVATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addPoint(Context mContext,String name){
        try {
            // Appends the name plus CRLF and two spaces, so entries accumulate in call order.
            writeFile("PointLog.txt",name+"\r\n  ", mContext,Context.MODE_APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
