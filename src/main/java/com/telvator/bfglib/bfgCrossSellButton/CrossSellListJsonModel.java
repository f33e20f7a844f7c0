/*
 * Parses a cross-sell list JSON string with Gson into a version, a bundle id and a list of
 * placements. The result is kept only if it passes validation. parse returns null for null input,
 * malformed JSON or any failed check, so callers get either a fully valid model or nothing.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class CrossSellListJsonModel implements JsonValidator
{
    private static final String TAG = CrossSellListJsonModel.class.getSimpleName();

    @SerializedName("version") @Expose
    private String version;

    @SerializedName("bundleId") @Expose
    private String bundleId;

    @SerializedName("placements") @Expose
    private List<Placement> placements = null;

    public String getVersion() {
        return version;
    }

    public String getBundleId() {
        return bundleId;
    }

    public List<Placement> getPlacements() {
        return placements;
    }

    @Nullable
    public static CrossSellListJsonModel parse(@NonNull String jsonStr)
    {
        // A null string returns null before Gson is called.
        if (bfgAssert.nullParameter(jsonStr))
        {
            return null;
        }

        CrossSellListJsonModel model = null;
        try
        {
            model = new Gson().fromJson(jsonStr, CrossSellListJsonModel.class);
            // A null model, or one that fails jsonIsValid, falls through to the final return null.
            if (model != null && model.jsonIsValid())
            {
                return model;
            }
        }
        catch (JsonSyntaxException ex)
        {
            // Only JsonSyntaxException is caught here, and the whole input string is logged with
            // the warning.
            bfgLog.w(TAG, String.format("Exception while parsing JSON: %s", jsonStr), ex);
        }

        return null;
    }

    @Override
    public boolean jsonIsValid()
    {
        // All three fields are required. An empty placements list still passes, because the loop
        // finds nothing invalid. The first invalid placement ends the scan.
        boolean valid = (version != null && bundleId != null && placements != null);
        if (valid)
        {
            for (Placement placement : placements)
            {
                if (!placement.jsonIsValid())
                {
                    bfgLog.w(TAG, "Placement JSON is invalid");
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }
}
