package com.telvator.bfgunityandroid;

public class bfgAlertUtilsUnityWrapper
{
    public static void showGenericErrorAlert(String errorMsg)
    {
    }

    public static void showCustomAlert(String title, String msg)
    {
    }

    public static void showWithFixedSizeText()
    {
    }

    public static void fixFontSize()
    {
    }
}
