// Host: lets TabHost run its own code under Robolectric, whose default TabHost shadow keeps tabs to itself
// (no tab views in the TabWidget), with its TabSpec. Named in src/test/resources/robolectric.properties.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
