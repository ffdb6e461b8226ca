/* Stand-in for the EBookDroid PDF library's Application base class: a plain Application here. */
package org.ebookdroid;

import android.app.Application;

public class EBookDroidApp extends Application {
}
