// Stand-in for the Application base class AnalyticsApp extends (a library's, under a shortened
// name); it adds nothing to android.app.Application.
package b.n;

import android.app.Application;

public class b_2 extends Application {
}
