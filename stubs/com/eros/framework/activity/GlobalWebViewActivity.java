package com.eros.framework.activity;

/**
 * Stand-in for the Eros framework's web view page (the framework is not rebuilt here): it keeps
 * the latest card value handed to it.
 */
public class GlobalWebViewActivity {
    private static String cardValue;

    public static void setCardValue(String value) {
        cardValue = value;
    }
}
