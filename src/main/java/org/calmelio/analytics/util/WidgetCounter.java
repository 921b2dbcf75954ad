/*
 * Counts the home-screen widgets this app has placed. It gathers the widget ids registered for
 * four widget provider classes through AppWidgetManager. It keeps only ids for which WidgetPrefs
 * holds a "title" value, treating the others as not fully set up. hasNoWidgets and
 * countRealWidgets both rebuild this filtered list on every call; nothing is cached.
 */
package org.calmelio.analytics.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.widget.BarChartWidget;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.TotalComparisonWidget;
import org.calmelio.analytics.widget.TotalWidget;

public class WidgetCounter {

    public static Integer countRealWidgets(Context context) {
        Integer count = getRealWidgets(context).size();
        System.out.println("===================getRealWidgetCount " + count);
        return count;
    }

    /**
     * The list from getWidgets is newly built, so filtering it in place does not affect any other
     * caller.
     */
    public static List<Integer> getRealWidgets(Context context) {

        List<Integer> widgetIds = getWidgets(context);
        // drop widgets that have no stored title
        for (int i = widgetIds.size() - 1; i >= 0; i--) {
            System.out.println("===================title " + WidgetPrefs.getString("title", null, context, widgetIds.get(i)));
            if (WidgetPrefs.getString("title", null, context, widgetIds.get(i)) == null) {
                // remove(int) removes by index here, not by the Integer id. Walking from the end
                // means removals never shift entries that have not been checked yet.
                widgetIds.remove(i);
            }
        }

        return widgetIds;
    }

    /**
     * Ids are concatenated in provider order: line chart, bar chart, total, then total comparison.
     * The lists are not de-duplicated.
     */
    public static List<Integer> getWidgets(Context context) {
        List<Integer> widgetIds = new ArrayList<Integer>();

        List<Integer> lineChartIds = BaseWidget.toIntegerList(AppWidgetManager
                .getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), LineChartWidget.class)));
        List<Integer> barChartIds = BaseWidget.toIntegerList(AppWidgetManager
                .getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), BarChartWidget.class)));
        List<Integer> totalWidgetIds = BaseWidget.toIntegerList(AppWidgetManager
                .getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), TotalWidget.class)));
        List<Integer> totalComparisonWidgetIds = BaseWidget.toIntegerList(AppWidgetManager
                .getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), TotalComparisonWidget.class)));

        widgetIds.addAll(lineChartIds);
        widgetIds.addAll(barChartIds);
        widgetIds.addAll(totalWidgetIds);
        widgetIds.addAll(totalComparisonWidgetIds);
        System.out.println("===================getWidgets " + widgetIds);
        return widgetIds;
    }

    /**
     * True when no widget with a stored title remains.
     */
    public static boolean hasNoWidgets(Context context) {
        Integer count = countRealWidgets(context);
        System.out.println("===================getWidgetCount " + count);
        return countRealWidgets(context) < 1;
    }
}
