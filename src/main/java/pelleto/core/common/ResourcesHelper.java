package pelleto.core.common;

import android.content.Context;

import com.telvator.robinhoodlegendsgooglef2p.R;

public class ResourcesHelper
{
    /**
     * The small icon of local notifications is the app icon.
     */
    public static int GetNotificationIcon(Context context)
    {
        return R.drawable.app_icon;
    }
}
