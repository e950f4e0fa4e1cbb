/*
 * Lets page JavaScript control a Presentation on the secondary display. setSecondaryDisplayMode
 * creates the SecondaryPresentation lazily on the main thread for the selected live-video route,
 * then shows or hides it. updateSecondaryDisplay sends content to it through EventBus instead of a
 * direct reference.
 */
package cc.dormerex.senguocashier.v2;

import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;
import android.webkit.JavascriptInterface;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.greenrobot.eventbus.EventBus;

public class SecondaryDisplayWebAppInterface
{
    /**
     * Mode values sent from JavaScript. Any other value only triggers the lazy creation, creating
     * the presentation visible.
     */
    private static final int MODE_HIDE = 0;
    private static final int MODE_SHOW = 1;

    private final Context context;
    private SecondaryPresentation secondaryPresentation;

    public SecondaryDisplayWebAppInterface(Context context)
    {
        this.context = context;
    }

    private void initSecondaryDisplay(boolean visible)
    {
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

        if (route != null)
        {
            Display presentationDisplay = route.getPresentationDisplay();
            if (presentationDisplay != null)
            {
                secondaryPresentation = new SecondaryPresentation(context, presentationDisplay);
                // From Lollipop on, create() builds the content without showing it. Earlier
                // versions use show() followed by dismiss(), so onCreate still runs and registers
                // for updates even when the presentation is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    secondaryPresentation.create();
                    if (visible) secondaryPresentation.show();
                } else
                {
                    secondaryPresentation.show();
                    if (!visible) secondaryPresentation.dismiss();
                }
            }
        }
    }

    @JavascriptInterface
    public void updateSecondaryDisplay(String param)
    {
        // Called from page JavaScript. Delivery happens on the main thread through
        // SecondaryPresentation.onUpdate, and the event reaches no one until a presentation has
        // been created.
        EventBus.getDefault().post(new SecondaryPresentation.UpdateSecondaryDisplayEvent(param));
    }

    @JavascriptInterface
    public void setSecondaryDisplayMode(int mode)
    {
        // JavaScript bridge calls arrive off the main thread, so the work is posted to the thread
        // where the Presentation and its WebView must be used. With no route or display,
        // secondaryPresentation stays null and every later call repeats the lookup.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {

            if (secondaryPresentation == null)
            {
                initSecondaryDisplay(mode != MODE_HIDE);
            }

            switch (mode)
            {
                case MODE_HIDE:
                    if (secondaryPresentation != null && secondaryPresentation.isShowing())
                    {
                        secondaryPresentation.dismiss();
                    }
                    break;

                case MODE_SHOW:
                    if (secondaryPresentation != null && !secondaryPresentation.isShowing())
                    {
                        secondaryPresentation.show();
                    }
                    break;
                default:
                    break;
            }
        });
    }

}
