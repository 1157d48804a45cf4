package com.lenovo.traffic.ese;

/**
 * Data structure used by getDefaultCard API, it includes a card's app id
 * and its type
 */
public class DefaultCard {
    String AID = "";
    String type = "";
}
