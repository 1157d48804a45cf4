/*
 * Shared constants: a city name, two broadcast-style action strings, two bundle-style keys, six
 * integer card status codes from 0 to 5, and an agreement page address.
 */
package com.vellavio.trafficcardsinterface;

public class TrafficCardInterfaceConstants {
	public static final String TRAFFICCARD_CITYNAME_BEIJING = "beijing";
	public static final String ACTION_TRAFFICCARD_OPENED = "com.lenovo.wallet.trafficcard.opened";
	public static final String ACTION_TRAFFICCARD_DELETED = "com.lenovo.wallet.trafficcard.deleted";
	public static final String ERROR_CODE = "ErrorCode";
	public static final String KEY_CARDS_STATUS_LIST = "CardStatusList";
	
	/**
	 * Each status code is a distinct int, so any of these values can be stored in a single int
	 * field.
	 */
	public static final int CARD_STATUS_ISSUED = 0;
	public static final int CARD_STATUS_ISSUING = 1;
	public static final int CARD_STATUS_EMPTY = 2;
	public static final int CARD_STATUS_LOCKED = 3;
	public static final int CARD_STATUS_DELETED = 4;
	public static final int CARD_STATUS_BALCKLISTD = 5;
	
	public static final String LENOVO_USER_AGREEMENT_URL = "http://static.example/wallet/bus_card_agreement.html";
}
