/*
 * Serializable value object for one transit card. TrafficCardUtils.changeJsonToArray fills it and
 * changeArrayDataToJson writes it back; they move every field except mCardIsDefault and
 * mConection3rd through JSON keys, so the default flag exists only on the in-memory object.
 * TrafficCardService toggles the open and default flags on items it has just loaded.
 */
package com.lenovo.traffic;

import java.io.Serializable;

public class TrafficCardItem  implements Serializable {
    /**
     * Kept fixed so serialized items stay readable across builds while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String mActionforLoadApk;
    private String mAidlServiceClassName;
    private String mPackageName;
    private boolean mCardIsDefault;
    private boolean mCardIsOpen;
    /**
     * Like mCardCity, this is set from a string resource when parsing rather than from the JSON,
     * though changeArrayDataToJson writes it out as CardName.
     */
    private String mCardName;
    /**
     * Filled from a string resource on parsing and written to JSON as CardCity.
     */
    private String mCardCity;
    /**
     * Compared with the cardaid extra of card broadcasts; it is the key by which
     * TrafficCardService finds a card.
     */
    private String mCardAid;
    private String mCardBG;
    private String mCardLogoBG;
    /**
     * Serializing an item with a non-null value here needs that object to be Serializable too, or
     * writeObject throws NotSerializableException.
     */
    private Conection3rd mConection3rd;
    public Conection3rd getmConection3rd() {
        return mConection3rd;
    }
    public void setmConection3rd(Conection3rd mConection3rd) {
        this.mConection3rd = mConection3rd;
    }
    public String getmCardName() {
        return mCardName;
    }
    public void setmCardName(String cardName) {
        this.mCardName = cardName;
    }
    public String getmCardCity() {
        return mCardCity;
    }
    public void setmCardCity(String cardCity) {
        this.mCardCity = cardCity;
    }
    public boolean ismCardIsDefault() {
        return mCardIsDefault;
    }
    public void setmCardIsDefault(boolean cardIsDefault) {
        this.mCardIsDefault = cardIsDefault;
    }
    public boolean ismCardIsOpen() {
        return mCardIsOpen;
    }
    public void setmCardIsOpen(boolean cardIsOpen) {
        this.mCardIsOpen = cardIsOpen;
    }
    public String getmPackageName() {
        return mPackageName;
    }
    public void setmPackageName(String packageName) {
        this.mPackageName = packageName;
    }
    public String getmAidlServiceClassName() {
        return mAidlServiceClassName;
    }
    public void setmAidlServiceClassName(String aidlServiceClassName) {
        this.mAidlServiceClassName = aidlServiceClassName;
    }
    public String getmActionforLoadApk() {
        return mActionforLoadApk;
    }
    public void setmActionforLoadApk(String actionforLoadApk) {
        this.mActionforLoadApk = actionforLoadApk;
    }
    public String getmCardAid() {
        return mCardAid;
    }
    public void setmCardAid(String cardAid) {
        this.mCardAid = cardAid;
    }
    public String getmCardLogoBG() {
        return mCardLogoBG;
    }
    public void setmCardLogoBG(String cardLogoBG) {
        this.mCardLogoBG = cardLogoBG;
    }
    public String getmCardBG() {
        return mCardBG;
    }
    public void setmCardBG(String cardBG) {
        this.mCardBG = cardBG;
    }
}
