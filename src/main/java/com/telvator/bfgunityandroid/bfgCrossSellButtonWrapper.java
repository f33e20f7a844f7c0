/*
 * Exposes four static calls that pass straight through to bfgCrossSellButton: one returns the
 * button info string, and the others report that the button was shown at a game location, removed
 * or clicked.
 */
package com.telvator.bfgunityandroid;

import com.telvator.bfglib.bfgCrossSellButton.bfgCrossSellButton;

public class bfgCrossSellButtonWrapper
{

    public static String getCsbButtonInfo()
    {
        return bfgCrossSellButton.getCsbButtonInfo();
    }

    public static void csbButtonShownWithGameLocation(String location)
    {
        bfgCrossSellButton.csbButtonShownWithGameLocation(location);
    }

    public static void csbButtonRemoved()
    {
        bfgCrossSellButton.csbButtonRemoved();
    }

    public static void csbButtonClicked()
    {
        bfgCrossSellButton.csbButtonClicked();
    }

}
