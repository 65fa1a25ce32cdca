/*
 * Checks that route order follows the most recently saved route id. Ids are saved through
 * RouteListHelper and prepareRoutes is called on the router's own list. Sorting with
 * ROUTE_COMPARATOR must then put the last-saved route first.
 */
package com.pribenia.cast.dialog;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteListHelperTest {

    @Test
    public void theLastChosenRouteComesFirst() {
        Context context = RuntimeEnvironment.getApplication();
        List<MediaRouter.RouteInfo> routes = MediaRouter.getInstance(context).getRoutes();
        // Needs the router to report at least two routes; the two names only label positions 0 and
        // 1.
        MediaRouter.RouteInfo phone = routes.get(0), cast = routes.get(1);
        RouteListHelper.saveRouteId(context, cast.getId());
        RouteListHelper.saveRouteId(context, phone.getId());
        // Each check saves ids, then calls prepareRoutes, then sorts, so the comparator works
        // after the latest save.
        RouteListHelper.prepareRoutes(context, routes);
        Collections.sort(routes, RouteListHelper.ROUTE_COMPARATOR);
        assertTrue(routes.get(0) == phone);

        // Saving cast again, after phone, must bring it back to the front, so the order follows
        // the latest save and not the first one.
        RouteListHelper.saveRouteId(context, cast.getId());
        RouteListHelper.prepareRoutes(context, routes);
        Collections.sort(routes, RouteListHelper.ROUTE_COMPARATOR);
        assertTrue(routes.get(0) == cast);
    }
}
