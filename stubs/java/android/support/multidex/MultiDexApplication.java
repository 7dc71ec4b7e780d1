// Stand-in for android.support.multidex.MultiDexApplication, which Maven Central does not serve:
// an Application, with no secondary dex files to load here.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application
{
}
